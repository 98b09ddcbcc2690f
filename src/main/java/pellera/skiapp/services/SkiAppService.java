/*
 * Runs the ski session as an Android service. It owns at most one GPS feeder, either live or
 * replayed from a file, and at most one Bluetooth shin sensor feeder, and it holds a wake lock and
 * a foreground notification while either exists. Clients bind through LocalBinder and call the
 * start and stop methods. Each of those methods, and each listener change, ends in onComplete,
 * which updates the session timer, tells the ServiceListener and refreshes the notification. A
 * Handler posts UpdateRunnable every 2500 ms while running is set, ticking both feeders and the
 * announcer. onResult thins incoming points by the configured interval before handing them to the
 * application's recorder and, at times, to the voice announcer.
 */
package pellera.skiapp.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import pellera.skiapp.AppSettings;
import pellera.skiapp.BluetoothAudioOutput;
import pellera.skiapp.GpsLocationProvider;
import pellera.skiapp.LocationTracker;
import pellera.skiapp.ReplayLocationProvider;
import pellera.skiapp.SkiApplication;
import pellera.skiapp.SkiPoint;
import pellera.skiapp.StationaryTimer;
import pellera.skiapp.TrackBuffer;
import pellera.skiapp.VoiceAnnouncer;
import pellera.skiapp.activities.MainSwipeActivity;
import pellera.skiapp.callback.Callback;
import pellera.skiapp.notify.SessionNotifier;
import pellera.skiapp.segment.StorageLocations;
import pellera.skiapp.audio.effect.AudioEffect;
import pellera.skiapp.lite.R;
import pellera.skiapp.files.BackupFile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class SkiAppService extends Service implements Callback {
    /**
     * Notification channel id. It must match the channel that onCreate creates, or Android O and
     * later will not show the notification.
     */
    private static String channelId = "SkiAppChannel_02";
    private static String logFileName = "SkiAppService_log.txt";
    SkiApplication app;
    /**
     * Posted every 2500 ms. Handler() binds to the Looper of the thread that creates it, so each
     * tick runs on the service's main thread.
     */
    private final Runnable updateTask = new UpdateRunnable(this);
    private final Handler handler = new Handler();
    /**
     * Set in onCreate and cleared in onDestroy. While it is false, scheduleUpdate stops reposting
     * the tick and onComplete stops touching the notification.
     */
    private boolean running;
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;

    private NotificationManager notificationManager;
    /**
     * Non-null only while the service is in the foreground. onComplete uses it to decide whether
     * to refresh the notification, and reuses its content intent when rebuilding.
     */
    private Notification currentNotification;
    private ServiceListener listener;

    // Last status values shown in the notification
    private int lastGpsStatus;
    private int lastShinStatus;

    SessionNotifier gpsFeeder;
    AudioEffect shinFeeder;

    VoiceAnnouncer recorder;
    /**
     * Timestamp of the last point that onResult passed on. It starts at 0, so the first point
     * passes once its timestamp reaches the configured duration.
     */
    private long lastSampleTime = 0;

    @Override
    public IBinder onBind(Intent intent) {
        log("onBind( " + intent + " )");
        // Each bind gets a fresh binder, and every binder points at this same service instance.
        return new LocalBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        log("onUnbind( " + intent + " )");
        // Returning true makes Android call onRebind instead of onBind when a client binds again
        // after all clients have unbound.
        return true;

    }

    @Override
    public void onCreate() {
        this.app = (SkiApplication) getApplication();
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        this.powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        log("onCreate();");
        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "SkiApp";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            notificationManager.createNotificationChannel(channel);
        }

        // Creation fails outright when the application has no settings, because the announcer, the
        // immediate start and onResult all read them.
        StringBuffer sb = new StringBuffer();
        boolean fail = false;
        if (getSetup() == null) {
            sb.append("setup is null\n");
            fail = true;
        } else {
            sb.append("setup is valid\n");
        }
        if (fail) {
            throw new IllegalStateException(sb.toString());
        }

        this.recorder = new VoiceAnnouncer(this, app, getSetup());

        if (app.isDebugMode()) {
            Toast.makeText(this, "service " + getClass().getName() + " created.", Toast.LENGTH_SHORT).show();
        }

        // Running is marked in both the application and this service before the optional immediate
        // GPS start and the first scheduled tick.
        app.setRunning(true);
        running = true;
        if (getSetup() != null && getSetup().isImmediateStart()) {
            startLiveGps2();
        }

        // Starts the self-repeating update loop; each UpdateRunnable run calls scheduleUpdate
        // again.
        scheduleUpdate();
    }

    @Override
    public void onDestroy() {
        log("onDestroy()\n\n\n");

        // Clearing running first means a tick that is still pending does not repost itself. It
        // also means onComplete posts no notification while the feeders are released.
        running = false;
        app.setRunning(false);
        // Releasing the GPS feeder also sends a null point through onResult.
        releaseGpsFeeder();
        releaseShinFeeder();
        if (this.recorder != null) {
            this.recorder.shutdown();
        }
        releaseWakeLock();

        if (app.isDebugMode()) {
            Toast.makeText(this, "service " + getClass().getName() + " destroyed.", Toast.LENGTH_SHORT).show();
        }
    }

    final void scheduleUpdate() {
        if (running) {
            // The 2500 ms delay matches the elapsed time that UpdateRunnable passes to the
            // feeders' tick methods.
            handler.postDelayed(updateTask, 2500);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent or extras the mode stays 1, and extras that lack MODE give -1. Every
        // mode except 0 keeps the service sticky, so Android recreates it after killing it.
        int desiredMode = 1;
        if (intent != null) {
            Bundle ex = intent.getExtras();
            if (ex != null) {
                desiredMode = ex.getInt("MODE", -1);
            }
        }

        int restartMode = Service.START_STICKY;
        switch (desiredMode) {
            case 0:
                // stopSelf(startId) stops the service only if startId is the latest start request,
                // and START_NOT_STICKY tells Android not to recreate the service.
                restartMode = Service.START_NOT_STICKY;
                stopSelf(startId);
                break;
        }
        log("onStartCommand( " + intent + ", flags=" + flags + ", startId=" + startId + "), desiredMode=" + desiredMode + ", restartMode=" + restartMode);
        return restartMode;
    }

    // Returns null when the status is unchanged and no update is forced
    private Notification buildNotification(boolean forceUpdate, PendingIntent contentIntent) {
        // -1 means no GPS feeder is running and 0 means a running feeder with no current point.
        // Any other value is the point's level, capped at 2 below.
        int gpsStatus = -1;
        if (gpsFeeder != null && gpsFeeder.isRunning()) {
            SkiPoint point = gpsFeeder.currentState();
            if (point != null) {
                gpsStatus = point.levelFor(app.getConfig());
            } else {
                gpsStatus = 0;
            }
        }

        if (gpsStatus > 2) {
            gpsStatus = 2;
        }

        // Bit flags: 1 active, 2 ready, 4 first source, 8 second source
        int shinStatus = -1;
        // Stays -1 when there is no feeder or the feeder is not streaming; otherwise the bits are
        // combined as noted above.
        if (this.shinFeeder != null && this.shinFeeder.isStreaming()) {
            shinStatus = (this.shinFeeder.isActive()) ? 1 : 0;
            if (this.shinFeeder.isReady()) {
                shinStatus |= 2;
            }
            if (this.shinFeeder.isFirstSourceActive()) {
                shinStatus |= 4;
            }
            if (this.shinFeeder.isSecondSourceActive()) {
                shinStatus |= 8;
            }
        }

        Notification notification = null;
        // A notification is built only when a status changed or the caller forces it, so repeated
        // onComplete calls do not re-post an identical notification.
        if (gpsStatus != lastGpsStatus || shinStatus != lastShinStatus || forceUpdate) {
            // Lollipop and later get the silhouette icons. lp falls back to the inactive icon
            // unless GPS is at level 2.
            int ld = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.service_logo_inactive_silhouette : R.drawable.service_logo_bw);
            int lp = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.service_logo_active_silhouette : R.drawable.service_logo);
            int resGps = 0;
            if (gpsStatus < 0) {
                lp = ld;
                resGps = R.string.gps_button_status_1;
            } else if (gpsStatus == 0) {
                lp = ld;
                resGps = R.string.gps_button_status_2;
            } else if (gpsStatus == 1) {
                lp = ld;
                resGps = R.string.gps_button_status_3;
            } else {
                resGps = R.string.service_active_message;
            }

            int resShin = 0;
            if (shinStatus < 0) {
                resShin = R.string.shin_sensor_status_1;
            } else if ((shinStatus & 3) == 3) {
                if ((shinStatus & 12) == 0) {
                    resShin = R.string.shin_sensor_status_5;
                } else if ((shinStatus & 12) == 4) {
                    resShin = R.string.shin_sensor_status_6;
                } else if ((shinStatus & 12) == 8) {
                    resShin = R.string.shin_sensor_status_7;
                } else {
                    resShin = R.string.shin_sensor_status_8;
                }
            } else if ((shinStatus & 3) == 0) {
                resShin = R.string.shin_sensor_status_2;
            } else if ((shinStatus & 3) == 1) {
                resShin = R.string.shin_sensor_status_4;
            } else {
                resShin = R.string.shin_sensor_status_3;
            }

            // These are stored only when a notification is built, so the next comparison is
            // against what was last shown.
            lastGpsStatus = gpsStatus;
            lastShinStatus = shinStatus;

            String text = "";
            // The text parts depend on which feeders exist, not on their status; with neither
            // feeder the text stays empty.
            if (shinFeeder != null && gpsFeeder != null) {
                text = getString(resGps) + " | " + getString(resShin);
            } else if (gpsFeeder != null) {
                text = getString(resGps);
            } else if (shinFeeder != null) {
                text = getString(resShin);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = new Notification
                        .Builder(this, channelId)
                        .setContentTitle((String) getApplicationInfo().loadLabel(getPackageManager()))
                        .setContentIntent(contentIntent)
                        .setContentText(text)
                        .setSmallIcon(lp)
                        .build();
            } else {
                // Before Android O there are no channels, so the support library builder is used
                // without a channel id.
                notification = new android.support.v4.app.NotificationCompat.Builder(this)
                        .setContentTitle((String) getApplicationInfo().loadLabel(getPackageManager()))
                        .setContentIntent(contentIntent)
                        .setContentText(text)
                        .setSmallIcon(lp)
                        .build();
            }
        }

        return notification;
    }

    private void releaseWakeLock() {
        // The isHeld check avoids releasing a lock that is not held, which would throw; the field
        // is cleared either way.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }

    private void enterForeground() {
        StationaryTimer timer = (app != null ? app.getSessionTimer() : null);
        if (timer != null) {
            long time = System.currentTimeMillis();
            timer.updateStationary(time, 125000);
            timer.restart(time);
        }
        // Tapping the notification brings back MainSwipeActivity, reusing an existing instance at
        // the top of the stack rather than stacking a new one.
        Intent notificationIntent = new Intent(this, MainSwipeActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        // Any earlier lock is released first, so repeated starts hold only one partial wake lock,
        // which keeps the CPU running while the screen is off.
        releaseWakeLock();
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();
        }
        // Forcing the build guarantees a non-null notification for startForeground. onComplete
        // posts with the same id 1234, so later updates replace this notification.
        currentNotification = buildNotification(true, pendingIntent);
        startForeground(1234, currentNotification);
    }

    private void exitForeground() {
        StationaryTimer timer = (app != null ? app.getSessionTimer() : null);
        if (timer != null) {
            long time = System.currentTimeMillis();
            timer.updateStationary(time, 125000);
            timer.setCheckpointMillis(time);
        }
        // With the notification cleared, onComplete stops posting updates until enterForeground
        // runs again.
        currentNotification = null;
        releaseWakeLock();
        // Passing true also removes the notification.
        super.stopForeground(true);
    }

    private void releaseGpsFeeder() {
        if (gpsFeeder != null) {
            gpsFeeder.reset();
            gpsFeeder = null;
        }
        // This runs even when there is no feeder. It sends a null point, which onResult always
        // passes to the application's recorder and never speaks.
        onResult(null);
    }

    private void releaseShinFeeder() {
        if (shinFeeder != null) {
            shinFeeder.reset();
            shinFeeder = null;
        }
    }

    /**
     * True only when neither feeder exists. The stop methods use it to leave the foreground only
     * after the last feeder is gone.
     */
    private boolean isIdle() {
        return isGpsIdle() && isShinIdle();
    }

    @Override
    public final synchronized void onComplete() {
        StationaryTimer timer = (app != null ? app.getSessionTimer() : null);
        if (timer != null) {
            long time = System.currentTimeMillis();
            timer.updateStationary(time, 125000);
            timer.setStartMillis(time);
        }
        if (listener != null) {
            listener.onServiceUpdated(this);
        }
        if (currentNotification != null && notificationManager != null && running) {
            Notification notification = buildNotification(false, currentNotification.contentIntent);
            if (notification != null) {
                currentNotification = notification;
                notificationManager.notify(1234, currentNotification);
            }
        }
    }

    // Passes a point on only when the configured interval has passed since the last one
    @Override
    public final void onResult(SkiPoint point) {

        // A null point keeps doLog true, so the null is passed to the recorder. ok stays false for
        // it, so nothing is spoken.
        boolean doLog = true;
        boolean ok = false;
        if (point != null) {
            ok = true;
            // Example with a duration of 5000: after a last sample at 10000, a point at 13000
            // gives a delta of 3000 and is dropped, leaving lastSampleTime unchanged. A point at
            // 15000 passes and becomes the new last sample. A negative delta, from an earlier
            // timestamp, always passes.
            long deltaTimestamp = point.timestamp - lastSampleTime;
            if (deltaTimestamp < 0 || deltaTimestamp >= getSetup().getDuration()) {
                doLog = true;
            } else {
                doLog = false;
            }

            lastSampleTime = doLog ? point.timestamp : lastSampleTime;
        }

        if (doLog) {
            app.getRecorder().add(point);

            // Speech starts only when the announcer is not busy, so points that arrive during an
            // announcement are recorded but not spoken.
            if (this.recorder.isIdle()) {
                if (ok) {
                    if (app.getPipeline().getCurrentIndex() == 3) {
                        // point.height is the speed in m/s. The cast truncates toward zero, e.g.
                        // factor 3.6 and speed 12.5 give 45.0, spoken as 45.
                        String value = Integer.toString((int) (app.getTrackStore().getSpeedFactor() * point.height));
                        this.recorder.speak(value);
                    }
                }

            }

        }
    }

    public final void startPlayback2(BackupFile trackFile) {
        log("startPlayback(fileName=" + trackFile.getName() + ")");
        // At most one GPS feeder exists at a time: the previous one, live or replay, is reset
        // first.
        releaseGpsFeeder();
        ReplayLocationProvider playback = new ReplayLocationProvider(this, trackFile);
        playback.setPlaying(true);
        gpsFeeder = playback;
        // onComplete refreshes the listener and any existing notification before enterForeground
        // forces a rebuild.
        onComplete();
        enterForeground();
    }

    public final void setListener(ServiceListener newListener) {
        this.listener = newListener;
        onComplete();
    }

    public final void startLiveGps2() {
        log("startLiveGps()");
        releaseGpsFeeder();
        LocationManager locationManager = (LocationManager) getSystemService(Service.LOCATION_SERVICE);
        // Android N and later use LocationTracker and older versions use GpsLocationProvider. Both
        // receive this service and the current settings.
        gpsFeeder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? new LocationTracker(this, locationManager, getSetup()) : new GpsLocationProvider(this, locationManager, getSetup()));
        onComplete();
        enterForeground();
    }

    public final void stopGps2() {
        log("stopGps()");
        releaseGpsFeeder();
        // While the shin feeder still exists the service stays in the foreground and only
        // refreshes its notification.
        if (isIdle()) {
            exitForeground();
        } else {
            onComplete();
        }
    }

    public final void startShinPressureFeeder() {
        log("startBluetoothShinPressureDataFeeder()");
        releaseShinFeeder();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // On a device without Bluetooth no feeder is created and the foreground state does not
        // change; the call only logs.
        if (adapter != null) {
            shinFeeder = new BluetoothAudioOutput(this, adapter);
            onComplete();
            enterForeground();
        } else {
            log("no bluetooth support");
        }
    }

    public final void stopShinPressureFeeder() {
        log("stopShinPressureDataFeeder()");
        releaseShinFeeder();
        // Mirrors stopGps2: the service leaves the foreground only if GPS is idle too.
        if (isIdle()) {
            exitForeground();
        } else {
            onComplete();
        }
    }

    public final SessionNotifier getGpsFeeder() {
        return gpsFeeder;
    }

    public final AudioEffect getShinFeeder() {
        return shinFeeder;
    }

    public final ReplayLocationProvider getPlayback() {
        // Returns null when the GPS feeder is live or absent.
        return gpsFeeder instanceof ReplayLocationProvider ? (ReplayLocationProvider) gpsFeeder : null;
    }

    public final VoiceAnnouncer getRecorder() {
        return this.recorder;
    }

    public final boolean isGpsIdle() {
        // Idle means there is no feeder object, whether or not an existing feeder is running.
        return gpsFeeder == null;
    }

    public final boolean isShinIdle() {
        return shinFeeder == null;
    }

    // Appends to the service log file, only in debug mode
    private void log(String text) {
        // Logging is skipped when storage locations are unavailable.
        StorageLocations sl = app != null ? app.getLocationSource() : null;
        if (sl != null && app.isDebugMode()) {
            File file = new File(sl.downloadDir(), logFileName);
            try {
                FileWriter out;
                out = new FileWriter(file, true);
                try {
                    // Embedded newlines become CRLF to match the CRLF ending written after each
                    // entry, and each entry is prefixed by a timestamp.
                    String line = text.replace("\n", "\r\n");
                    out.write(TrackBuffer.timestampName());
                    out.write(": ");
                    out.write(line);
                    out.write("\r\n");
                } finally {
                    // close runs in finally, so the file is closed even when a write fails. Any
                    // IOException is then dropped, so logging never stops the service.
                    out.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    private AppSettings getSetup() {
        // Returns null until onCreate has set app.
        return app != null ? app.getController() : null;
    }
}
