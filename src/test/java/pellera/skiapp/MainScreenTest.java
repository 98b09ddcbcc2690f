package pellera.skiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.view.menu.MenuBuilder;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.Menu;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import pellera.skiapp.activities.MainSwipeActivity;
import pellera.skiapp.kmlexport.StageTimeline;
import pellera.skiapp.lite.R;
import pellera.skiapp.services.SkiAppService;

/**
 * Main screen jobs (B): recording, GPS status, voice, shin sensor, new stage, quit, feedback and
 * the start-up prompts. Host stand-in: Robolectric leaves the app's wall clock real while the
 * looper clock is fake; instrumenting the app's package makes System.currentTimeMillis follow the
 * looper clock as on a phone, and the clock is set to today before launch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "pellera.skiapp")
public class MainScreenTest {
	private MainSwipeActivity main;
	private SkiAppService service;
	private int startId;

	private void launch() throws Exception {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		main = (MainSwipeActivity) RunApp.launch();
		service = main.getService();
		startCommands();
	}

	/** Hands every recorded startService intent to the running service, as the phone does. */
	private void startCommands() {
		Intent intent;
		while ((intent = shadowOf(TestApp.app()).getNextStartedService()) != null)
			service.onStartCommand(intent, 0, ++startId);
	}

	private void click(int itemId) {
		shadowOf(main).clickMenuItem(itemId);
		startCommands();
		TestApp.idle(0);
	}

	private static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/** The showing dialog with this title (start-up shows several at once). */
	private static AlertDialog dialog(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				return (AlertDialog) d;
		return null;
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		TestApp.idle(0);
	}

	private Intent nextActivity() {
		return shadowOf(main).getNextStartedActivity();
	}

	private static String text(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private static LocationManager gps(boolean enabled) {
		shadowOf(TestApp.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) TestApp.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
		return lm;
	}

	/** Delivers the fixes through the location manager, one a second, as the GPS receiver does. */
	private static void send(LocationManager lm, SkiPoint... fixes) {
		for (SkiPoint p : fixes) {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(p.position.latitude);
			l.setLongitude(p.position.longitude);
			l.setAltitude(p.position.altitude);
			l.setTime(p.timestamp);
			l.setElapsedRealtimeNanos(p.timestamp * 1_000_000L);
			l.setAccuracy(p.width);
			l.setSpeed(p.height);
			shadowOf(lm).simulateLocation(l);
		}
		TestApp.idle(0);
	}

	private static String[] string(int... ids) {
		String[] s = new String[ids.length];
		for (int i = 0; i < ids.length; i++)
			s[i] = TestApp.app().getString(ids[i]);
		return s;
	}

	/** The record item starts live GPS in the foreground, fixes become segments, a second tap stops. */
	@Test
	public void recordItemRecordsLiveGpsInTheForeground() throws Exception {
		launch();
		LocationManager lm = gps(true);
		click(R.id.record_menu);
		assertFalse(service.isGpsIdle());
		assertTrue(service.getGpsFeeder().isRunning());
		assertEquals(string(R.string.gps_button_status_2)[0], text(shadowOf(service).getLastForegroundNotification()));

		send(lm, TestApp.skiDay(System.currentTimeMillis(), 3));
		NotificationManager nm = (NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(string(R.string.service_active_message)[0], text(shadowOf(nm).getNotification(1234)));
		TestApp.idle(65_000); // no fix for longer than the signal timeout ends the run
		StageTimeline timeline = TestApp.app().getCache();
		assertEquals(1, timeline.getStageCount());
		for (int i = 0; i < 6; i++)
			assertEquals("segment " + i, i % 2 == 0 ? 2 : 3, timeline.getSegment(i).state);

		click(R.id.record_menu);
		assertTrue(service.isGpsIdle());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	/** The GPS item shows the current fix; its hints button opens the usage hints; GPS off asks to enable it. */
	@Test
	public void gpsItemShowsStatusOrAsksToEnableGps() throws Exception {
		launch();
		LocationManager lm = gps(true);
		click(R.id.record_menu);
		GnssStatus.Builder sats = new GnssStatus.Builder();
		for (int i = 1; i <= 9; i++)
			sats.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30f, 45f, 90f, true, true, i <= 7, false, 0f, false, 0f);
		shadowOf(lm).simulateGnssStatus(sats.build());
		send(lm, new SkiPoint(47.5, 11.25, 1500, System.currentTimeMillis(), 12f, 10f, 0));

		click(R.id.gps_menu);
		String status = message(latest());
		for (String part : new String[] {"Satellites: 7", "excellent (0.00mi)", "N47°30'00''", "E11°15'00''", "4921ft", "22mph"})
			assertTrue(status, status.contains(part));
		NotificationManager nm = (NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(string(R.string.service_active_message)[0], text(shadowOf(nm).getNotification(1234)));
		press(latest(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(string(R.string.gpsusage_dialog_title)[0], shadowOf(latest()).getTitle());

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		click(R.id.gps_menu);
		assertEquals(string(R.string.enable_gps_dialog_title)[0], shadowOf(latest()).getTitle());
		press(latest(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextActivity().getAction());
	}

	/** Voice on shows the lite limit, speaks the downhill speed, and turns itself off after 120 s. */
	@Test
	public void voiceItemSpeaksSpeedWithinTheLiteLimit() throws Exception {
		launch();
		click(R.id.voice_menu);
		AlertDialog limit = latest();
		assertTrue(message(limit), message(limit).contains(" 120 "));
		press(limit, DialogInterface.BUTTON_POSITIVE);
		assertEquals(TestApp.app().getString(R.string.pro_version_market_url), nextActivity().getDataString());

		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine has connected
		TestApp.idle(500);
		String on = string(R.string.voice_enabled_message)[0];
		assertEquals(on, ShadowToast.getTextOfLatestToast());
		assertEquals(on, shadowOf(tts).getLastSpokenText());
		assertTrue(service.getRecorder().isEnabled());

		TestApp.idle(7000); // the quiet period between announcements
		TestApp.feed(service, TestApp.skiDay(System.currentTimeMillis(), 1));
		assertEquals("26", shadowOf(tts).getLastSpokenText()); // 12 m/s downhill in mph (US locale)

		TestApp.idle(121_000);
		assertFalse(service.getRecorder().isEnabled());
		assertEquals(string(R.string.voice_disabled_message)[0], ShadowToast.getTextOfLatestToast());
	}

	/** The shin item is hidden in this edition; its handler asks to switch Bluetooth on and toggles the feeder. */
	@Test
	public void shinItemIsHiddenAndAsksForBluetooth() throws Exception {
		launch();
		Menu menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.shin_menu).isVisible());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		click(R.id.shin_menu);
		assertNotNull(service.getShinFeeder());
		assertEquals(string(R.string.shin_sensor_status_1)[0], text(shadowOf(service).getLastForegroundNotification()));
		assertEquals(string(R.string.enable_bluetooth_dialog_title)[0], shadowOf(latest()).getTitle());
		press(latest(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, nextActivity().getAction());

		click(R.id.shin_menu);
		assertTrue(service.isShinIdle());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	/** The new-stage item closes the current stage, so later fixes start another one. */
	@Test
	public void newStageItemStartsAnotherStage() throws Exception {
		launch();
		LocationManager lm = gps(true);
		click(R.id.record_menu);
		SkiPoint[] day = TestApp.skiDay(System.currentTimeMillis(), 2);
		send(lm, Arrays.copyOfRange(day, 0, 300));
		click(R.id.new_stage_menu);
		send(lm, Arrays.copyOfRange(day, 300, 600));
		TestApp.idle(65_000);
		assertEquals(2, TestApp.app().getCache().getStageCount());
	}

	/** Back asks; Cancel stays, Background finishes with the service running, Quit stops the service too. */
	@Test
	public void backOffersCancelBackgroundAndQuit() throws Exception {
		launch();
		String title = string(R.string.quit_dialog_title)[0];
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog quit = dialog(title);
		press(quit, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(quit.isShowing());
		assertFalse(main.isFinishing());

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		press(dialog(title), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(main.isFinishing());
		assertNull(shadowOf(TestApp.app()).peekNextStartedService());

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		press(dialog(title), DialogInterface.BUTTON_POSITIVE);
		Intent stop = shadowOf(TestApp.app()).peekNextStartedService();
		assertEquals(0, stop.getIntExtra("MODE", -1));
		startCommands();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	/** Feedback opens a mail chooser with address, device subject and system info; no mail app gives a toast. */
	@Test
	public void feedbackItemComposesAMail() throws Exception {
		launch();
		click(R.id.feedback);
		Intent chooser = nextActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String androidId = Settings.Secure.getString(main.getContentResolver(), Settings.Secure.ANDROID_ID);
		assertEquals(TestApp.app().getString(R.string.feedback_subject) + " - " + androidId, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains(TestApp.app().getString(R.string.app_name_free) + ": ") && body.contains("Android: ") && body.contains("Locale: "));

		shadowOf(TestApp.app()).checkActivities(true);
		click(R.id.feedback);
		assertEquals(TestApp.app().getString(R.string.mail_no_clients), ShadowToast.getTextOfLatestToast());
	}

	/** Without location access the disclosure leads to the fine, then the background request; a refusal gives a toast. */
	@Test
	public void locationPermissionIsAskedStepByStep() throws Exception {
		launch();
		press(dialog(string(R.string.skiapp_disclaimer_background_gps_dialog_title)[0]), DialogInterface.BUTTON_POSITIVE);
		press(dialog(string(R.string.skiapp_requires_fine_gps_dialog_title)[0]), DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.PermissionsRequest fine = shadowOf(main).getLastRequestedPermission();
		assertEquals(3, fine.requestCode);
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, fine.requestedPermissions[0]);

		main.onRequestPermissionsResult(3, new String[0], new int[0]);
		assertEquals("a cancelled request counts as refused", TestApp.app().getString(R.string.skiapp_manual_location_permission_setup_required), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		main.onRequestPermissionsResult(3, fine.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(TestApp.app().getString(R.string.skiapp_manual_location_permission_setup_required), ShadowToast.getTextOfLatestToast());

		shadowOf(TestApp.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		main.onRequestPermissionsResult(3, fine.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		press(dialog(string(R.string.skiapp_requires_background_gps_dialog_title)[0]), DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.PermissionsRequest background = shadowOf(main).getLastRequestedPermission();
		assertEquals(4, background.requestCode);
		assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, background.requestedPermissions[0]);
	}

	/** Without storage access the main screen requests it (code 1). */
	@Test
	public void storagePermissionIsRequested() throws Exception {
		launch();
		ShadowActivity.PermissionsRequest storage = shadowOf(main).getLastRequestedPermission();
		assertEquals(1, storage.requestCode);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
	}

	/** The battery prompt opens the exemption request; where that cannot start, the user confirms by hand. */
	@Test
	public void batteryPromptRequestsTheExemption() throws Exception {
		launch();
		String title = string(R.string.disable_battery_optimization_dialog_title)[0];
		press(dialog(title), DialogInterface.BUTTON_POSITIVE);
		Intent request = nextActivity();
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
		assertEquals("package:" + main.getPackageName(), request.getDataString());

		TestApp.idle(6 * 60_000); // snoozed for 5 minutes
		resume();
		shadowOf(TestApp.app()).checkActivities(true);
		press(dialog(title), DialogInterface.BUTTON_POSITIVE);
		press(dialog(string(R.string.fake_confirm_disable_battery_optimization_dialog_title)[0]), DialogInterface.BUTTON_POSITIVE);
		assertFalse(TestApp.app().getController().isDozeCheckEnabled());
	}

	/** After ten starts and no postponement the rate prompt (not the buy hint) opens the store; rated, it stays off. */
	@Test
	public void ratePromptOpensTheStoreOnce() throws Exception {
		TestApp.app().getSharedPreferences("SKIAPP_PREFERENCES_LITE", Context.MODE_PRIVATE).edit()
				.putInt("appLaunchCounter", 10).putLong("earliestRateTime", 0).commit();
		launch();
		String name = TestApp.app().getString(R.string.app_name_free);
		String[] t = string(R.string.rate_app_dialog_title1, R.string.rate_app_dialog_title2, R.string.buy_dialog_title);
		assertNull(dialog(t[2]));
		press(dialog(t[0] + " \"" + name + "\" " + t[1]), DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=" + TestApp.app().getString(R.string.package_lite), nextActivity().getDataString());

		TestApp.idle(61_000); // autosave
		assertEquals(Long.MAX_VALUE / 2, TestApp.app().getSharedPreferences("SKIAPP_PREFERENCES_LITE", Context.MODE_PRIVATE).getLong("earliestRateTime", 0));
		resume();
		assertNull(dialog(t[0] + " \"" + name + "\" " + t[1]));
	}

	/** The buy-pro hint opens the pro store page, and comes back only after a week. */
	@Test
	public void buyHintOpensTheProPageWeekly() throws Exception {
		launch();
		String title = string(R.string.buy_dialog_title)[0];
		press(dialog(title), DialogInterface.BUTTON_POSITIVE);
		assertEquals(TestApp.app().getString(R.string.pro_version_market_url), nextActivity().getDataString());
		assertNull(dialog(title));

		resume();
		assertNull(dialog(title));
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 8 * 86_400_000L);
		resume();
		assertNotNull(dialog(title));
	}

	private void resume() {
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		TestApp.idle(0);
	}
}
