package pellera.skiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.github.machinarius.preferencefragment.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import pellera.skiapp.activities.MainSwipeActivity;
import pellera.skiapp.lite.R;

/**
 * Settings tab jobs (D). Host stand-in: Robolectric leaves the app's wall clock real while the
 * looper clock is fake; instrumenting the app's package makes System.currentTimeMillis follow the
 * looper clock as on a phone (so the one-minute autosave can be reached), set to today first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "pellera.skiapp")
public class SettingsTest {
	private MainSwipeActivity main;
	private PreferenceFragment page;

	/** Launches the app and opens the Settings tab. */
	private AppSettings openSettings() throws Exception {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		main = (MainSwipeActivity) RunApp.launch();
		ActionBar bar = main.getSupportActionBar();
		bar.selectTab(bar.getTabAt(1));
		TestApp.idle(500);
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof PreferenceFragment)
				page = (PreferenceFragment) f;
		return TestApp.app().getController();
	}

	/** Taps the preference's row in the settings list, as the user does. */
	private Preference tap(String key) {
		Preference pref = page.findPreference(key);
		ListView list = page.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == pref)
				list.performItemClick(null, i, adapter.getItemId(i));
		TestApp.idle(0);
		return pref;
	}

	/** Taps a list preference and picks the entry at index. */
	private void choose(String key, int index) {
		tap(key);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		TestApp.idle(0);
	}

	/** Taps a body-data preference, types text and presses OK; returns the editor dialog. */
	private AlertDialog enter(String key, String text) {
		tap(key);
		AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) editor.findViewById(android.R.id.edit)).setText(text);
		editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle(0);
		return editor;
	}

	private static SharedPreferences saved() {
		return TestApp.app().getSharedPreferences("SKIAPP_PREFERENCES_LITE", Context.MODE_PRIVATE);
	}

	/** Each general preference writes its setting, and the autosave stores them. */
	@Test
	public void generalPreferencesAreAppliedAndSaved() throws Exception {
		AppSettings settings = openSettings();
		int units = settings.hasUnitFlag(1) ? 6 : 7; // en_US starts imperial: the tap clears the length flag
		assertTrue(((CheckBoxPreference) tap("immediate_start")).isChecked());
		tap("imperial_length_units");
		choose("user_gender", 1);
		choose("color_theme", 0);
		choose("track_view_details", 2);
		choose("map_view_type", 0);
		assertTrue(settings.isImmediateStart());
		assertEquals(units, (settings.hasUnitFlag(1) ? 1 : 0) | (settings.hasUnitFlag(2) ? 2 : 0) | (settings.hasUnitFlag(4) ? 4 : 0));
		assertTrue(settings.isUserFemale());
		assertEquals(0, settings.getThemeIndex());
		assertEquals(2, settings.getTrackQuality());
		assertEquals(0, settings.getMapType());

		TestApp.idle(61_000); // the service's autosave
		SharedPreferences prefs = saved();
		assertTrue(prefs.getBoolean("immediateStart", false));
		assertEquals(units, prefs.getInt("units", -1));
		assertTrue(prefs.getBoolean("userIsFemale", false));
		assertEquals(0, prefs.getInt("themeIndex", -1));
		assertEquals(2, prefs.getInt("simlifiedTrackQuality", -1));
		assertEquals(0, prefs.getInt("mapType", -1));
	}

	/** Forcing Google TTS without the engine unchecks and offers the install; with it the choice sticks. */
	@Test
	public void forceGoogleTtsNeedsTheEngine() throws Exception {
		AppSettings settings = openSettings();
		CheckBoxPreference force = (CheckBoxPreference) tap("force_google_tts_engine");
		assertFalse(force.isChecked());
		assertFalse(settings.isForceGoogleTts());
		AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.install_google_tts_dialog_title), shadowOf(install).getTitle());
		install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle(0);
		assertEquals("market://details?id=com.google.android.tts", shadowOf(main).getNextStartedActivity().getDataString());

		PackageInfo engine = new PackageInfo();
		engine.packageName = "com.google.android.tts";
		shadowOf(main.getPackageManager()).installPackage(engine);
		tap("force_google_tts_engine");
		assertTrue(force.isChecked());
		assertTrue(settings.isForceGoogleTts());
		TestApp.idle(61_000);
		assertTrue(saved().getBoolean("forceGoogleTtsEngine", false));
	}

	/** Body data shows value and unit, rejects text that is no number, converts and clamps valid input. */
	@Test
	public void bodyDataIsValidatedAndConverted() throws Exception {
		AppSettings settings = openSettings();
		tap("user_height");
		AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
		EditText field = (EditText) editor.findViewById(android.R.id.edit);
		assertEquals("71", field.getText().toString()); // 1.8 m in inches (en_US starts imperial)
		assertEquals("in:", ((TextView) editor.findViewById(R.id.unit_edit_text_dialog_label)).getText().toString());

		field.setText("abc");
		editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle(0);
		assertTrue(editor.isShowing());
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(error).getMessage().toString().contains("abc"));
		assertEquals(1.8f, settings.getUserHeight(), 1e-6);

		field.setText("60");
		editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle(0);
		assertFalse(editor.isShowing());
		assertEquals(60 / 39.370068f, settings.getUserHeight(), 1e-4);
		enter("user_weight", "165");
		assertEquals(165 / 2.2046225f, settings.getUserWeight(), 1e-3);
		enter("user_age", "250");
		assertEquals(100, settings.getUserAge());
	}
}
