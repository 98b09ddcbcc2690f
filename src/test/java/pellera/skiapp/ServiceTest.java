package pellera.skiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.AudioTrack;
import android.os.SystemClock;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPowerManager;

import pellera.skiapp.activities.MainSwipeActivity;
import pellera.skiapp.audio.effect.AudioEffect;
import pellera.skiapp.lite.R;
import pellera.skiapp.services.SkiAppService;

/**
 * Service jobs (M): foreground recording service, periodic autosave, shin-sensor tones. Host
 * stand-in: Robolectric leaves the app's wall clock real while the looper clock is fake;
 * instrumenting the app's package makes System.currentTimeMillis follow the looper clock as on a
 * phone, set to today before launch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "pellera.skiapp")
public class ServiceTest {

	/**
	 * Host stand-in: Robolectric hands every Bluetooth device the same socket; a phone gives each
	 * sensor board its own RFCOMM connection.
	 */
	@Implements(BluetoothDevice.class)
	public static class SensorBoard extends ShadowBluetoothDevice {
		static final Map<String, BluetoothSocket> sockets = new ConcurrentHashMap<>();
		@RealObject
		BluetoothDevice device;

		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
			return sockets.computeIfAbsent(device.getAddress(), a -> Shadow.newInstanceOf(BluetoothSocket.class));
		}
	}

	/** Host stand-in: Robolectric's AudioTrack drops 16-bit writes; a phone plays them. Keeps them here. */
	@Implements(AudioTrack.class)
	public static class ToneSink extends ShadowAudioTrack {
		static final List<short[]> written = new CopyOnWriteArrayList<>();

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			written.add(Arrays.copyOfRange(data, offset, offset + size));
			return size;
		}
	}

	private SkiAppService launch() throws Exception {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		return ((MainSwipeActivity) RunApp.launch()).getService();
	}

	private static SharedPreferences prefs() {
		return TestApp.app().getSharedPreferences("SKIAPP_PREFERENCES_LITE", Context.MODE_PRIVATE);
	}

	private static int stageFiles() {
		String[] names = TestApp.app().getCache().getDirectory().list();
		return names == null ? 0 : names.length;
	}

	private static String text(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private static String notification() {
		NotificationManager nm = (NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE);
		return text(shadowOf(nm).getNotification(1234));
	}

	/** With immediate start the service records in the foreground at once; MODE 0 stops it, and its end saves. */
	@Test
	public void serviceRecordsInTheForegroundUntilStopped() throws Exception {
		prefs().edit().putBoolean("immediateStart", true).commit();
		shadowOf(TestApp.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) TestApp.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		SkiAppService service = launch();

		assertFalse(service.isGpsIdle());
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertEquals(1234, shadowOf(service).getLastForegroundNotificationId());
		assertEquals(TestApp.app().getString(R.string.gps_button_status_2), text(n));
		assertEquals(MainSwipeActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		TestApp.feed(service, TestApp.skiDay(System.currentTimeMillis(), 1));
		assertEquals(0, stageFiles());
		Intent start = new Intent(TestApp.app(), SkiAppService.class);
		assertEquals(Service.START_STICKY, service.onStartCommand(start.putExtra("MODE", 1), 0, 1));
		assertEquals(Service.START_NOT_STICKY, service.onStartCommand(start.putExtra("MODE", 0), 0, 2));
		assertTrue(shadowOf(service).isStoppedBySelf());

		service.onDestroy(); // the system ends the stopped service once its clients unbind
		assertFalse(TestApp.app().isRunning());
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(stageFiles() > 0);
		assertTrue(prefs().getBoolean("immediateStart", false));
	}

	/** While the service runs, recorded stages, settings and the session timer are saved once a minute. */
	@Test
	public void serviceSavesEveryMinute() throws Exception {
		SkiAppService service = launch();
		TestApp.app().getController().setUserAge(44);
		TestApp.feed(service, TestApp.skiDay(System.currentTimeMillis(), 1));
		File timer = new File(TestApp.app().getFilesDir(), "wd");
		TestApp.idle(30_000);
		assertEquals(0, stageFiles());
		assertEquals(-1, prefs().getInt("userAge", -1));
		assertFalse(timer.exists());

		TestApp.idle(31_000);
		assertTrue(stageFiles() > 0);
		assertEquals(44, prefs().getInt("userAge", -1));
		assertTrue(timer.isFile());
	}

	/** Bytes from both paired shin boards become a stereo tone, the notification shows both, silence drops them. */
	@Test
	@Config(shadows = {SensorBoard.class, ToneSink.class})
	public void shinSensorBytesBecomeStereoTones() throws Exception {
		SkiAppService service = launch();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice left = board("00:11:22:33:44:01", "ESP32_Left");
		BluetoothDevice right = board("00:11:22:33:44:02", "ESP32_Right");
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(left, right)));

		service.startShinPressureFeeder();
		AudioEffect effect = service.getShinFeeder();
		assertTrue(effect.isActive() && effect.isReady()); // both boards found
		OutputStream leftBytes = shadowOf(socket(left)).getInputStreamFeeder();
		OutputStream rightBytes = shadowOf(socket(right)).getInputStreamFeeder();
		leftBytes.write(75);
		rightBytes.write(50);
		for (int i = 0; i < 250 && !(effect.isFirstSourceActive() && effect.isSecondSourceActive()); i++)
			Thread.sleep(20);
		TestApp.idle(2500); // the service tick renders the tone and refreshes the notification

		short[] tone = ToneSink.written.get(ToneSink.written.size() - 1);
		int leftPeak = 0, rightPeak = 0;
		for (int i = 0; i + 1 < tone.length; i += 2) {
			leftPeak = Math.max(leftPeak, Math.abs(tone[i]));
			rightPeak = Math.max(rightPeak, Math.abs(tone[i + 1]));
		}
		assertTrue(leftPeak + " > " + rightPeak, leftPeak > rightPeak && rightPeak > 0); // the stronger left side is louder
		assertEquals(TestApp.app().getString(R.string.shin_sensor_status_8), notification());

		TestApp.idle(5000); // more than 6 s without a byte
		assertFalse(effect.isFirstSourceActive() || effect.isSecondSourceActive());
		TestApp.idle(2500);
		assertEquals(TestApp.app().getString(R.string.shin_sensor_status_5), notification());

		leftBytes.close(); // the boards go away, so the readers can end
		rightBytes.close();
		service.stopShinPressureFeeder();
		assertTrue(service.isShinIdle());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	private static BluetoothDevice board(String address, String name) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		return device;
	}

	private static BluetoothSocket socket(BluetoothDevice device) throws Exception {
		return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
	}
}
