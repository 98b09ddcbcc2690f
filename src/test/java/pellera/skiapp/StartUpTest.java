/*
 * Robolectric tests of the lite app's start-up: application defaults, the title screen's timed
 * splash, its terms, licence and pro dialogs, import into an installed pro edition, unpacking and
 * migration of stored data, and the main screen's tabs. The title screen times itself by the wall
 * clock, so run polls the main looper in real time until an activity starts or a new alert dialog
 * appears. startUp repeats that, answering each dialog with its positive button. Two application
 * subclasses prepare the package manager, and for import also the lite preferences and an
 * old-format day, before the lite application's own onCreate runs.
 */
package pellera.skiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import pellera.skiapp.activities.MainSwipeActivity;
import pellera.skiapp.activities.TitleActivity;
import pellera.skiapp.lite.GlobalStateLite;
import pellera.skiapp.lite.R;
import pellera.skiapp.storage.ContentStorage;

/** Process start, title screen, its dialogs, data import/unpack/migration, main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
	/**
	 * Package name of the pro edition that ProInstalled registers and that "Open Pro" must launch.
	 */
	static final String PRO = "pellera.skiapp.pro";
	/**
	 * Base time written into the old-format day; migration must carry it into the stage's begin
	 * time.
	 */
	static final long DAY_START = 1_600_000_000_000L;

	@Test
	public void applicationBuildsLiteStorageAndDefaults() {
		SkiApplication app = TestApp.app();
		ContentStorage storage = app.getLocationSource();
		assertFalse(storage.getProUnlocked());
		assertEquals("SKIAPP_PREFERENCES_LITE", storage.getPrefsName());
		// With no pro installed, the storage targets the lite package itself.
		assertEquals(app.getPackageName(), storage.getTargetContext().getPackageName());
		assertEquals(6, app.getVersionCode());
		assertEquals(30, app.getController().getUserAge());
		assertTrue("US locale starts imperial", app.getController().hasUnitFlag(1));
	}

	@Test
	public void splashPreparesStorageAndOpensMainAfterTwoSeconds() throws Exception {
		SkiApplication app = TestApp.app();
		// A fresh agreement confirmation skips the terms dialog, so the splash can run straight
		// through to the main screen.
		prefs(app).edit().putLong("lastAgreementMessageConfirmation", System.currentTimeMillis()).commit();
		// A file left in the tmp directory, which start-up must delete.
		File stale = new File(app.getDir("tmp", 0), "stale");
		assertTrue(stale.createNewFile());
		TitleActivity title = title();
		// After one second the splash is still showing; within six more seconds the main screen
		// starts and the title finishes.
		assertNull("still on the splash", run(title, 1000));
		assertMain(run(title, 6000));
		assertTrue(title.isFinishing());
		assertFalse(stale.exists());
		File mapBase = new File(app.getDir("maps", 0), "skiapp_mapbase.zip");
		try (AssetFileDescriptor raw = app.getResources().openRawResourceFd(R.raw.skiapp_mapbase)) {
			// The map base zip is copied out of the raw resource; equal lengths show that the copy
			// is complete.
			assertEquals(raw.getLength(), mapBase.length());
		}
		assertTrue(new File(app.getCacheDir(), "osmdroid").isDirectory());
		assertTrue(new File(app.getDataDir(), "app_v_6/stages").isDirectory());

		// with the service running (launcher tapped again) the title goes straight to main
		RunApp.bindService(app);
		TitleActivity again = title();
		assertMain(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void agreementDeclineClosesAcceptOpensMain() throws Exception {
		TitleActivity title = title();
		// Without a stored confirmation the splash ends in the terms dialog, not an activity.
		assertNull(run(title, 6000));
		AlertDialog dialog = dialog();
		assertEquals("Terms of use", shadowOf(dialog).getTitle());
		// Back does not close the dialog; the neutral button declines, finishing the title without
		// starting anything.
		dialog.onBackPressed();
		assertSame("Back leaves the choice open", dialog, dialog());
		click(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(title.isFinishing());
		assertNull(shadowOf(title).getNextStartedActivity());

		title = title();
		assertNull(run(title, 6000));
		// Accepting starts the main screen and stores a confirmation recent enough for
		// isAgreementRecent.
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertMain(shadowOf(title).getNextStartedActivity());
		assertTrue(TestApp.app().getController().isAgreementRecent());
	}

	@Test
	@Config(application = ProInstalled.class)
	public void liteAsksToUseInstalledPro() throws Exception {
		// ProInstalled makes the storage report pro as unlocked.
		assertTrue(TestApp.app().getLocationSource().getProUnlocked());
		TitleActivity title = toUpgradeDialog();
		assertEquals("Open Pro", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// "Open Pro" finishes the title and starts the pro package with the launcher category; a
		// second title is then kept in lite by "Stay".
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(title.isFinishing());
		Intent pro = shadowOf(title).getNextStartedActivity();
		assertEquals(PRO, pro.getComponent().getPackageName());
		assertTrue(pro.hasCategory(Intent.CATEGORY_LAUNCHER));

		title = toUpgradeDialog();
		assertEquals("Stay", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertMain(shadowOf(title).getNextStartedActivity());
	}

	@Test
	public void licenceMessagesOfferProReportAndRetry() throws Exception {
		TitleActivity title = title();
		// Message 4 reports a missing licence; its positive button finishes the title and opens a
		// view intent for the pro listing.
		title.onMessage(4, null);
		AlertDialog dialog = dialog();
		assertEquals("No valid licence was found.", shadowOf(dialog).getMessage());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(title.isFinishing());
		Intent market = shadowOf(title).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("https://www.example.com/skiapp/pro", market.getDataString());

		title = title();
		// Message 9 shows the licence error; its neutral button sends a mail through a chooser
		// whose text must contain the given error code.
		title.onMessage(9, "E42");
		assertEquals("Licence error", shadowOf(dialog()).getTitle());
		click(dialog(), DialogInterface.BUTTON_NEUTRAL);
		Intent chooser = shadowOf(title).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("E42"));
		// Finishes this title so the next part starts on a fresh one.
		title.finish();

		// retry asks the licence again; its "valid" answer is confirmed, then start-up goes on
		title = title();
		title.onMessage(3, null);
		// The first positive answer retries, the second confirms the valid licence; the splash
		// then ends in the terms dialog.
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("The licence is valid.", shadowOf(dialog()).getMessage());
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertNull(run(title, 6000));
		click(dialog(), DialogInterface.BUTTON_POSITIVE); // terms of use
		assertMain(shadowOf(title).getNextStartedActivity());
	}

	@Test
	@Config(application = ProWithLiteData.class)
	public void liteDataIsImportedIntoInstalledPro() throws Exception {
		SkiApplication app = TestApp.app();
		// The pro data directory comes from the package info that ProInstalled registered.
		File proDir = app.getLocationSource().getTargetContext().getDataDir();
		TitleActivity title = toUpgradeDialog();
		// Choosing to stay imports the lite data: the active preferences become the pro ones, the
		// age of 44 is carried over and the old day becomes stage 1 in the pro directory.
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertMain(shadowOf(title).getNextStartedActivity());
		assertEquals("SKIAPP_PREFERENCES_PRO", app.getLocationSource().getActivePrefsName());
		assertEquals(44, app.getController().getUserAge());
		assertTrue(new File(proDir, "app_v_6/stages/stage_00000001/stage.hdr").isFile());
		assertEquals(1, app.getCache().getStageCount());
	}

	@Test
	public void firstRunUnpacksInitialContent() throws Exception {
		SkiApplication app = TestApp.app();
		assertMain(startUp(title()));
		File version = new File(app.getDataDir(), "app_v_6");
		// Deletes the version directory after a full start-up, then calls the private
		// unpackInitialContent by reflection to show that it rebuilds the stages directory by
		// itself.
		TrackBuffer.deleteRecursive(version);
		Method unpack = ContentStorage.class.getDeclaredMethod("unpackInitialContent", Context.class);
		unpack.setAccessible(true);
		unpack.invoke(app.getLocationSource(), app);
		assertTrue(new File(version, "stages").isDirectory());
	}

	@Test
	public void oldDayDataIsMigratedToCurrentStages() throws Exception {
		SkiApplication app = TestApp.app();
		File days = app.getDir("days", 0);
		// An old-format day in the days directory must become stage 1, and the days directory must
		// then be gone.
		writeOldDay(new File(days, "day_1"), "Powder day");
		assertMain(startUp(title()));
		File stage = new File(app.getDataDir(), "app_v_6/stages/stage_00000001");
		assertTrue(new File(stage, "stage.hdr").isFile());
		assertFalse(days.exists());
		assertEquals(1, app.getCache().getStageCount());
		Stage migrated = app.getCache().getStage(0);
		// The day's type-1 block text comes back as the stage's second name; its one segment and
		// its base time survive too.
		assertEquals("Powder day", migrated.getName2());
		assertEquals(DAY_START, migrated.getTimeBegin());
		assertEquals(1, migrated.loadBody().size());
	}

	@Test
	public void newerDataStopsStartUpWithFailureDialog() throws Exception {
		SkiApplication app = TestApp.app();
		// A data directory numbered above the current 6 stops start-up with the failure dialog,
		// which stays up for three more seconds.
		File future = new File(app.getDataDir(), "app_v_9/stages");
		assertTrue(new File(future, "stage_00000001").mkdirs());
		TitleActivity title = title();
		assertNull(run(title, 6000));
		AlertDialog dialog = dialog();
		assertEquals("The licence check failed.", shadowOf(dialog).getMessage());
		assertNull(run(title, 3000));
		assertSame("never proceeds", dialog, dialog());
		// OK finishes the title without starting anything and leaves the newer data in place.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(title.isFinishing());
		assertNull(shadowOf(title).getNextStartedActivity());
		assertTrue(future.isDirectory());
	}

	@Test
	public void mainScreenHasTabsOpensOnSegmentsAndBindsService() throws Exception {
		MainSwipeActivity main = (MainSwipeActivity) RunApp.launch();
		ActionBar bar = main.getSupportActionBar();
		String[] names = { "Storage", "Settings", "Map", "Segments", "Statistics", "Days" };
		assertEquals(names.length, bar.getTabCount());
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], bar.getTabAt(i).getText());
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// The main screen opens on index 3, the segments tab, in both the pager and the action
		// bar.
		assertEquals(3, pager.getCurrentItem());
		assertEquals(3, bar.getSelectedNavigationIndex());
		for (int i = 0; i < names.length; i++) {
			bar.selectTab(bar.getTabAt(i));
			TestApp.idle(500);
			assertEquals(i, pager.getCurrentItem());
			// Selecting a tab moves the pager and creates that page, found under the tag
			// FragmentPagerAdapter gives it: "android:switcher:", the pager id and the position.
			assertNotNull(names[i], main.getSupportFragmentManager()
					.findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getView());
		}
		// Moving the pager updates the selected tab too, so the link works both ways.
		pager.setCurrentItem(1);
		TestApp.idle(500);
		assertEquals(1, bar.getSelectedNavigationIndex());
		assertNotNull(main.getService());
		// The application holds exactly one bound service connection.
		assertEquals(1, shadowOf(TestApp.app()).getBoundServiceConnections().size());
	}

	// ------------------------------------------------------------------------------------------

	static SharedPreferences prefs(Context context) {
		// The lite preferences file, written by tests and by ProWithLiteData before the
		// application reads it.
		return context.getSharedPreferences("SKIAPP_PREFERENCES_LITE", Context.MODE_PRIVATE);
	}

	static TitleActivity title() {
		Context app = TestApp.app();
		// Built from the package's launch intent, so the title sees the same intent as a launcher
		// tap.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return (TitleActivity) Robolectric.buildActivity(TitleActivity.class, intent).setup().get();
	}

	/**
	 * Runs the looper and background tasks until the screen starts an activity or shows a new
	 * dialog. The title screen times itself with the wall clock, so this waits in real time.
	 */
	static Intent run(Activity activity, long millis) throws InterruptedException {
		// The dialog showing on entry is remembered, so only a different dialog ends the wait
		// early.
		AlertDialog shown = dialog();
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			// Sleeping lets wall-clock timers and background threads move on; idling then runs
			// what they posted to the main looper.
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null)
				return next;
			if (dialog() != null && dialog() != shown)
				return null;
		}
		return null;
	}

	/** Runs the start-up, answering the positive button of each dialog, until an activity starts. */
	static Intent startUp(TitleActivity title) throws InterruptedException {
		// Up to five rounds of six seconds each: a started activity is returned at once, otherwise
		// any showing dialog gets its positive button; null after five rounds.
		for (int i = 0; i < 5; i++) {
			Intent next = run(title, 6000);
			if (next != null)
				return next;
			if (dialog() != null)
				click(dialog(), DialogInterface.BUTTON_POSITIVE);
		}
		return null;
	}

	static AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only a showing alert that is not a progress dialog counts, so a progress shown during
		// start-up neither ends run nor gets clicked.
		return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idles the main looper so the click's handlers run before the next check.
		ShadowLooper.idleMainLooper();
	}

	static void assertMain(Intent intent) {
		assertNotNull("main screen started", intent);
		assertEquals(MainSwipeActivity.class.getName(), intent.getComponent().getClassName());
	}

	/** Starts the title screen, accepts the terms of use if asked and expects the use-pro prompt. */
	static TitleActivity toUpgradeDialog() throws Exception {
		TitleActivity title = title();
		assertNull(run(title, 6000));
		// The terms dialog comes only when no recent confirmation is stored: ProWithLiteData
		// stores one, ProInstalled does not.
		if ("Terms of use".equals(shadowOf(dialog()).getTitle())) {
			click(dialog(), DialogInterface.BUTTON_POSITIVE);
		}
		assertEquals("Pro version installed", shadowOf(dialog()).getTitle());
		return title;
	}

	/** A day directory in the old (version 5) format that migrate.store reads: a .day file and one .seg file. */
	static void writeOldDay(File dir, String name) throws IOException {
		// mkdirs must create the directory, so an existing one fails the test.
		assertTrue(dir.mkdirs());
		// The .day file holds an int 1, then a name block of type 1 and an empty block of type 2.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "day.day")))) {
			out.writeInt(1);
			block(out, 1, name);
			block(out, 2, "");
		}
		// Three points set the sizes of both data blocks below.
		int points = 3;
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "00000000.seg")))) {
			out.writeInt(1);
			out.writeInt(0);
			out.writeInt(96);
			out.writeInt(0);
			for (int i = 0; i < 4; i++)
				out.writeFloat(0f);
			out.writeLong(600_000); // duration
			out.writeLong(DAY_START); // base time
			for (float f : new float[] { 900f, 1200f, 1500f, 15f, 10f, 0.4f, -0.1f })
				out.writeFloat(f);
			out.writeInt(0); // first sequence
			out.writeInt(points);
			out.writeLong(DAY_START);
			out.writeLong(1000);
			out.writeFloat(1500f);
			out.writeInt(points);
			block(out, 1, "Run");
			block(out, 4, "");
			out.writeInt(2);
			// Byte length of the type-2 block: 3 points times 3 values times 8 bytes per double is
			// 72.
			out.writeInt(points * 3 * 8);
			for (int i = 0; i < points * 3; i++)
				out.writeDouble(i);
			out.writeInt(3);
			// Byte length of the type-3 block: 3 points times 9 values times 4 bytes per float is
			// 108.
			out.writeInt(points * 9 * 4);
			for (int i = 0; i < points * 9; i++)
				out.writeFloat(i);
			// Last, a type-99 header with length zero.
			out.writeInt(99);
			out.writeInt(0);
		}
	}

	/**
	 * A block is its type, its byte length, then the text as two-byte chars, so "Run" gets length
	 * 6.
	 */
	private static void block(DataOutputStream out, int type, String text) throws IOException {
		out.writeInt(type);
		out.writeInt(text.length() * 2);
		out.writeChars(text);
	}

	/**
	 * Test stand-in for a phone on which the pro edition is installed before the lite process
	 * starts (Robolectric creates the application before a test method runs).
	 */
	public static class ProInstalled extends GlobalStateLite {
		@Override
		public void onCreate() {
			PackageInfo info = new PackageInfo();
			info.packageName = PRO;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = PRO;
			// The pro data directory sits beside this app's, in the same parent directory.
			info.applicationInfo.dataDir = new File(getDataDir().getParentFile(), PRO + "-dataDir").getPath();
			ShadowPackageManager pm = shadowOf(getPackageManager());
			pm.installPackage(info);
			ComponentName launcher = new ComponentName(PRO, "pellera.skiapp.activities.TitleActivity");
			// The launcher activity and its MAIN/LAUNCHER filter are what "Open Pro" resolves to.
			pm.addActivityIfNotPresent(launcher);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			try {
				// Any exception from registering the filter fails the test as an AssertionError,
				// since onCreate cannot throw a checked one.
				pm.addIntentFilterForActivity(launcher, filter);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			// The pro package is registered before the lite application's own start-up, so that
			// start-up already finds it.
			super.onCreate();
		}
	}

	/** As {@link ProInstalled}, with settings and an old-format day recorded by the lite edition. */
	public static class ProWithLiteData extends ProInstalled {
		@Override
		public void onCreate() {
			// Written before super.onCreate so the lite preferences and the old day exist when the
			// application starts; 44 is the age that import must carry over.
			prefs(this).edit().putInt("userAge", 44)
					.putLong("lastAgreementMessageConfirmation", System.currentTimeMillis()).commit();
			try {
				writeOldDay(new File(getDir("days", MODE_PRIVATE), "day_1"), "Lite day");
			} catch (IOException e) {
				throw new AssertionError(e);
			}
			super.onCreate();
		}
	}
}
