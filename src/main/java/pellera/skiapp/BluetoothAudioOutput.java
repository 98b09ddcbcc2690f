/*
 * Mixes left and right sample buffers into one stereo static AudioTrack, and keeps two
 * BluetoothReaderThread instances matching the adapter's enabled state. The constructor registers
 * a receiver for adapter state changes, then starts or stops the reader threads to match the
 * current state. A filter state change rebuilds the track and mix buffer sized from
 * getCoefficientB. processBuffer interleaves samples into that buffer and replays it. Both methods
 * synchronize on this object, so the track is never replaced while a buffer is being written.
 * reset stops the threads, unregisters the receiver and releases the track, so it belongs at the
 * end of the object's life.
 */
package pellera.skiapp;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import pellera.skiapp.audio.effect.AudioEffect;
import pellera.skiapp.services.SkiAppService;
import pellera.skiapp.tonecache.ToneGenerator;

import java.util.UUID;

import static pellera.skiapp.modes.Mode.MODE_FIRST;
import static pellera.skiapp.modes.Mode.MODE_SECOND;

public final class BluetoothAudioOutput extends AudioEffect {

    private AudioTrack audioTrack;

    private short[] mixBuffer;

    private final Context context;

    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Registered in the constructor and unregistered in reset; unregistering an unknown receiver
     * throws, so reset runs once.
     */
    private final BroadcastReceiver stateReceiver = new BluetoothStateReceiver(this);

    private BluetoothReaderThread leftChannel;
    private BluetoothReaderThread rightChannel;

    /**
     * Parsed once when the class loads.
     */
    final static UUID sppUuid;
    static {
        UUID.fromString("00000000-0000-1000-8000-00805f9b34fb");
        sppUuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    }

    public BluetoothAudioOutput(SkiAppService context, BluetoothAdapter adapter) {
        super(context, 44100, 0.25f, 0.0875f);
        this.context  = context;
        this.bluetoothAdapter = adapter;
        this.context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        if (isStreaming()) {
            startChannels();
        } else {
            stopChannels();
        }
    }

    /**
     * Both channel fields are replaced before notifications.onComplete runs, so listeners see the
     * new pair.
     */
    final void startChannels() {
        leftChannel = new BluetoothReaderThread(this, bluetoothAdapter, MODE_FIRST);
        rightChannel = new BluetoothReaderThread(this, bluetoothAdapter, MODE_SECOND);

        notifications.onComplete();
    }

    @Override
    public final void reset() {
        if (isStreaming()) {
            stopChannels();
        }
        context.unregisterReceiver(stateReceiver);
        // A static track that never received data is not initialised and must not be stopped.
        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.stop();
        }
        audioTrack.release();
    }

    /**
     * Both threads are cancelled before either is joined, so they wind down in parallel. Each join
     * waits at most 3 s; an interrupted wait is ignored and the field is cleared either way.
     */
    final void stopChannels() {
        if (leftChannel != null) {
            leftChannel.cancel();
        }
        if (rightChannel != null) {
            rightChannel.cancel();
        }
        if (leftChannel != null) {
            // Wait for the left thread to finish.
            try {
                leftChannel.join(3000);
            }
            catch (InterruptedException ex) {
            }
            leftChannel = null;
        }
        if (rightChannel != null) {
            // Wait for the right thread to finish.
            try {
                rightChannel.join(3000);
            }
            catch (InterruptedException ex) {
            }
            rightChannel = null;
        }
        notifications.onComplete();
    }

    /**
     * Passes the elapsed time to whichever reader threads exist before the base class handles the
     * tick.
     */
    @Override
    public final void tick(long timeElapsed) {
        if (leftChannel != null) {
            leftChannel.addIdleTime(timeElapsed);
        }
        if (rightChannel != null) {
            rightChannel.addIdleTime(timeElapsed);
        }
        super.tick(timeElapsed);
    }

    /**
     * The mix buffer length depends on getCoefficientB, so the track is rebuilt after every state
     * change.
     */
    @Override
    protected final void setFilterState(final ToneGenerator newState) {
        super.setFilterState(newState);
        recreateAudioTrack();
    }

    /**
     * Allocates two interleaved shorts per frame. For example, with sampleRate 44100 and
     * getCoefficientB 0.25, the duration is 0.5 s: 22050 frames, 44100 shorts and an 88200-byte
     * static buffer.
     */
    private synchronized void recreateAudioTrack() {
        final float fSeconds = getCoefficientB() * 2.0f;
        final int interleavedCount = (int)Math.ceil(sampleRate * fSeconds) << 1;

        if (audioTrack != null) {
            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.stop();
            }
            audioTrack.release();
            audioTrack = null;
        }

        mixBuffer = new short[interleavedCount];

        // In MODE_STATIC the size given is in bytes and must hold the whole clip, hence two bytes
        // per 16-bit sample.
        audioTrack = new AudioTrack (AudioManager.STREAM_MUSIC,
            44100, AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_16BIT, mixBuffer.length << 1,
            AudioTrack.MODE_STATIC);

        // AudioTrack.setVolume exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            audioTrack.setVolume(1.0f);
        }
    }

    @Override
    protected final void processBuffer(final short[] left, final short[] right) {
        synchronized (this) {
            // Limits the copy to the shorter input and to half the mix buffer, so the interleaved
            // result always fits.
            final int count = Math.min(left.length, Math.min(right.length, mixBuffer.length / 2));
            int pos = 0;
            for (int n = 0; n < count; ++n) {
                mixBuffer[pos++] = left[n];
                mixBuffer[pos++] = right[n];
            }
            // A playing static track is stopped and its data reloaded so that the new write starts
            // from the beginning of the buffer.
            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.stop();
                audioTrack.reloadStaticData();
            }
            // The write variant with a blocking mode exists only from API 23.
            if (Build.VERSION.SDK_INT >= 23) {
                audioTrack.write(mixBuffer, 0, count << 1, AudioTrack.WRITE_BLOCKING);
            }
            else {
                audioTrack.write(mixBuffer, 0, count << 1);
            }
            audioTrack.play();
        }
    }

    /**
     * isActive and isReady report whether the first and second reader threads have a device;
     * isStreaming reports whether the adapter is present and enabled.
     */
    @Override
    public final boolean isActive() { return leftChannel != null && leftChannel.hasDevice(); }
    @Override
    public final boolean isReady() { return rightChannel != null && rightChannel.hasDevice(); }
    @Override
    public final boolean isStreaming() { return bluetoothAdapter != null && bluetoothAdapter.isEnabled(); }
}
