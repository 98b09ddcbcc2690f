/*
 * Drives spoken announcements through Android TextToSpeech. setEnabled creates the engine lazily.
 * onInit finishes setup, switching to the Google engine when that is forced and installed, then
 * posts VoiceRepeatTask, which calls setAnnounceState to show and speak the state message. The
 * announcing flag gates speak, and setAnnounceState is the only place it becomes true, and only
 * when ttsReady holds. lastSpokenTime feeds isIdle, and lastEnabledTime lets announceIfDue switch
 * announcing off once the settings' announce interval has passed.
 */
package pellera.skiapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import pellera.skiapp.lite.R;
import pellera.skiapp.services.SkiAppService;

public final class VoiceAnnouncer implements TextToSpeech.OnInitListener {

    /**
     * A Handler built with no arguments binds to the constructing thread's Looper, so the
     * constructor needs a thread that has one.
     */
    private final Handler handler = new Handler();

    private TextToSpeech tts;
    /**
     * Package-visible so VoiceRepeatTask can pass it back into setAnnounceState.
     */
    boolean ttsReady;
    private boolean announcing;

    private final String disabledMessage;
    private final String enabledMessage;

    private long lastEnabledTime;
    private long lastSpokenTime;

    private final SkiAppService service;
    private final SkiApplication appContext;

    private final AppSettings settings;
    private final Runnable repeatTask = new VoiceRepeatTask(this);

    public VoiceAnnouncer(SkiAppService service, SkiApplication appContext, AppSettings settings) {
        this.service = service;
        this.appContext = appContext;
        this.settings = settings;

        enabledMessage = service.getResources().getString(R.string.voice_enabled_message);
        disabledMessage = service.getResources().getString(R.string.voice_disabled_message);
    }

    /**
     * Announcing is always cleared, but the engine and ttsReady are touched only when an engine
     * exists.
     */
    public final void shutdown() {
        announcing = false;
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
            ttsReady = false;
        }
    }

    /**
     * Presence of the package is the test; NameNotFoundException means it is not installed.
     */
    public static boolean isGoogleTtsInstalled(Context context) {
        final PackageManager manager = context.getPackageManager();
        try {
            manager.getPackageInfo("com.google.android.tts", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
        }
        return false;
    }

    /**
     * Tries the store app's market URI first, then the web page. FLAG_ACTIVITY_NEW_TASK is needed
     * because the context may not be an Activity, and a second ActivityNotFoundException
     * propagates to the caller.
     */
    public static void openGoogleTtsInstall(Context context) {
        Uri uri = Uri.parse("market://details?id=com.google.android.tts");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return;
        }
        catch (ActivityNotFoundException ex){
        }
        uri  = Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.tts");
        intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The request is ANDed with readiness, so an unready engine always ends up off. The toast is
     * always shown, but the message is queued behind pending speech only when the engine is ready
     * and withTone is set. lastSpokenTime is reset even when nothing is spoken.
     */
    final void setAnnounceState(boolean isAnnouncing, boolean withTone) {
        isAnnouncing &= ttsReady;
        announcing = isAnnouncing;
        final String msgToSay;
        msgToSay = isAnnouncing ? enabledMessage : disabledMessage;
        Toast.makeText(service, msgToSay, Toast.LENGTH_LONG).show();
        if (ttsReady) {
            if (withTone) {
                tts.speak(msgToSay, TextToSpeech.QUEUE_ADD, null);
            }
        }
        service.onComplete();
        final long now = System.currentTimeMillis();
        lastSpokenTime = now;
        if (isAnnouncing) {
            lastEnabledTime = now;
        }
    }

    /**
     * On failure, the engine is released and Google's TTS data installer is opened. status is then
     * not SUCCESS, so ttsReady stays false. A failed engine switch also shuts down and leaves
     * ttsReady false.
     */
    @Override
    public final void onInit(int status) {
        ttsReady = false;
        if (status != TextToSpeech.SUCCESS) {
            shutdown();
            if (service != null) {
                final Intent intent = new Intent();
                intent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage("com.google.android.tts");
                service.startActivity(intent);
            }
        }
        if (status == TextToSpeech.SUCCESS && settings.isForceGoogleTts() && isGoogleTtsInstalled(service)) {
            status = tts.setEngineByPackageName("com.google.android.tts");
            if (status != TextToSpeech.SUCCESS) {
                shutdown();
                if (appContext.isDebugMode()) {
                    Toast.makeText(service, "Failed to set TTS Engine to \"com.google.android.tts\"", Toast.LENGTH_LONG).show();
                }
            }
        }
        if (status == TextToSpeech.SUCCESS) {
            ttsReady = true;
        }
        if (ttsReady && tts != null) {
            // Speak an empty string, then announce the current state after a short delay.
            tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
            handler.postDelayed(repeatTask, 500L);
        }
    }

    /**
     * QUEUE_FLUSH drops any utterance still pending; while announcing is off the call does
     * nothing.
     */
    public final void speak(String message) {
        if (announcing) {
            tts.speak(message, TextToSpeech.QUEUE_FLUSH, null);
            lastSpokenTime = System.currentTimeMillis();
        }
    }

    /**
     * With a ready engine the change applies immediately. Otherwise the engine is created, and
     * onInit's delayed VoiceRepeatTask turns announcing on with the spoken message, whatever
     * withTone was.
     */
    public final void setEnabled(boolean enable, boolean withTone) {
        if (announcing == enable)
            return;
        if (ttsReady)
            setAnnounceState(enable, withTone);
        if (tts == null) {
            tts = new TextToSpeech(service, this);
        }
    }

    /**
     * Re-creates the engine so a changed engine setting takes effect; announcing resumes if it
     * was on.
     */
    public final void reloadSettings() {
        // Captured before shutdown clears it. When it was false, setEnabled returns early and no
        // engine is created.
        final boolean wasAnnouncing = announcing;
        shutdown();
        setEnabled(wasAnnouncing, false);
    }

    public final boolean isEnabled() {
        return announcing;
    }

    /**
     * True only while announcing and silent for at least getVoiceTalkInterval ms, which defaults
     * to 7000.
     */
    public final boolean isIdle() {
        return announcing && System.currentTimeMillis() - lastSpokenTime >= settings.getVoiceTalkInterval();
    }

    public final void announceIfDue() {
        final long announceInterval = settings.getAnnounceInterval();
        // While the app is active the interval is 120000, so announcing switches itself off with
        // the spoken message two minutes after it was turned on; an inactive app returns 0 and
        // nothing happens.
        if (announceInterval > 0 && announcing && System.currentTimeMillis() - lastEnabledTime > announceInterval) {
            setEnabled(false, true);
        }
    }
}
