/*
 * Reaches the About screen as a user would, by a menu click on the launched main activity, then
 * builds AboutActivity from the very intent that click started. It checks the name and version
 * texts, and then checks that each of the three buttons fires an ACTION_VIEW intent carrying the
 * URL at the same index.
 */
package pellera.skiapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pellera.skiapp.activities.AboutActivity;
import pellera.skiapp.lite.R;

/** The About screen from the main menu and its three web links. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Test
	public void aboutShowsEditionAndOpensItsLinks() throws Exception {
		Activity main = RunApp.launch();
		shadowOf(main).clickMenuItem(R.id.about);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
		Activity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		assertEquals("SkiApp Lite", ((TextView) about.findViewById(R.id.appNameText)).getText().toString());
		assertEquals("Version 1.6", ((TextView) about.findViewById(R.id.versionText)).getText().toString());

		// buttons and urls are parallel arrays, so a new link must go into both at the same index,
		// or the loop pairs a button with the wrong address.
		int[] buttons = { R.id.visitWebsiteButton, R.id.visitFaqButton, R.id.visitAnnouncementsButton };
		String[] urls = { "https://www.example.com/skiapp/", "https://www.example.com/skiapp/faq",
				"https://www.example.com/skiapp/news" };
		for (int i = 0; i < buttons.length; i++) {
			about.findViewById(buttons[i]).performClick();
			Intent link = shadowOf(about).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, link.getAction());
			assertEquals(urls[i], link.getDataString());
		}
	}
}
