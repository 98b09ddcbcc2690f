package pellera.skiapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;

import pellera.skiapp.activities.MainSwipeActivity;
import pellera.skiapp.kmlexport.StageTimeline;
import pellera.skiapp.lite.R;

/** Shared steps of the stage and segment screen tests: recorded days, tabs, rows and dialogs. */
final class StageFixture {
	static final long DAY = 86_400_000L;

	private StageFixture() {
	}

	/** Launches the app and records one ski day per entry of runs; the last day ended minutes ago. */
	static MainSwipeActivity recordDays(int... runs) throws Exception {
		MainSwipeActivity main = launch();
		long now = System.currentTimeMillis();
		for (int i = 0; i < runs.length; i++)
			TestApp.feed(main.getService(), TestApp.skiDay(now - (runs.length - 1 - i) * DAY - runs[i] * 300_000L - 600_000L, runs[i]));
		return main;
	}

	/** Launches the app; the user closes the buy-pro hint the main screen shows on its first resume. */
	static MainSwipeActivity launch() throws Exception {
		MainSwipeActivity main = (MainSwipeActivity) RunApp.launch();
		if (dialog() != null)
			dialog().cancel();
		TestApp.idle(100);
		// and leaves the system permission prompt of that resume unanswered
		while (started(main) != null)
			;
		return main;
	}

	static StageTimeline timeline() {
		return TestApp.app().getCache();
	}

	static void tab(Activity activity, int index) {
		android.support.v7.app.ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
		bar.selectTab(bar.getTabAt(index));
		TestApp.idle(500);
	}

	/** The view of the page the pager shows now. */
	static View page(Activity activity) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Taps the row at position as the list's click listener is called by a tap. */
	static void tapRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		TestApp.idle(500);
	}

	static AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		TestApp.idle(500);
	}

	static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Starts a screen from the intent a list tap produced. */
	static Activity open(Intent intent) throws Exception {
		ShadowAlertDialog.reset();
		return RunApp.start(intent);
	}
}
