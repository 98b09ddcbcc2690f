/*
 * Produces a short stereo tone burst as two arrays of 16-bit samples. The tone is a sine at the
 * set frequency, shaped by a Hann window, cut after its last whole period, then panned by delaying
 * and attenuating one channel. Work is lazy and runs in two stages: setFrequency invalidates the
 * mono table, which is fetched from or stored in an ItemCache keyed by frequency and gain, while
 * setPan invalidates only the channel arrays. The getters run any pending stage and return the
 * same internal arrays each time.
 */
package pellera.skiapp.tonecache;

public final class ToneGenerator {

    private final static int CACHE_SIZE = 16;

    private final static float MIN_PAN_ANGLE = -90.0F;
    private final static float MAX_PAN_ANGLE = 90.0F;
    private final static float MID_PAN_FREQ = 500.0F;
    private final static float HIGH_PAN_FREQ = 4000.0F;

    private final int sampleRate;
    private final float cutoff;
    private final float depth;

    private final int halfWidth;
    private final int shift;
    private final int length;

    private final ItemCache cache;

    private float[] table;
    private boolean tableReady;
    private boolean samplesReady;

    private final short[] leftSamples;
    private final short[] rightSamples;

    private float gain;
    private float frequency;
    private float pan;
    private float panAngle;

    /**
     * With sampleRate 44100, cutoff 0.05 and depth 0.1, halfWidth is 2205, shift is ceil(38.57) =
     * 39 and length is 2244. shift matches the largest delay updateSamples can compute, rounded
     * up.
     */
    public ToneGenerator(final int sampleRate, final float cutoff,
                         final float depth, final int cacheSize) {
        this.sampleRate = sampleRate;
        this.cutoff = Math.min(Math.max(cutoff, 0.5F / 512.0F), 2.0F);
        this.depth = Math.min(Math.max(depth, 0.05F), 0.15F);

        halfWidth = (int) Math.ceil(this.cutoff * sampleRate);
        shift = (int) Math.ceil(this.depth * 3.0F * 0.002915452F * sampleRate);
        length = halfWidth + shift;

        this.cache = new ItemCache(CACHE_SIZE);

        table = null;

        leftSamples = new short[length];
        rightSamples = new short[length];

        gain = 1.0F;
        frequency = 1000.0F;
        pan = 0.0F;
    }

    /**
     * Clears the table so both shift-long paddings stay zero, then writes halfWidth samples
     * starting at index shift.
     */
    private void fillTable() {
        for (int i = 0; i < table.length; i++)
            table[i] = 0.0F;

        // t0 is the end of the last whole period within cutoff seconds. For example, 450 Hz and
        // 0.05 s give floor(22.5) = 22 periods, so t0 = 22/450 ≈ 0.0489 s; later samples are
        // silenced.
        final double t0 = Math.floor(frequency * cutoff) / frequency;
        final double samplePeriod = 1 / (double) sampleRate;
        final double t2 = 2 * Math.PI * frequency;

        // compute envelope function
        for (int sampleCount = 0; sampleCount < halfWidth; sampleCount++) {
            // Hanning window
            final double arg;
            // A one-sample window uses arg 1, which avoids dividing by zero and gives envelope 0.
            if (halfWidth > 1)
                arg = (double) sampleCount / (double) (halfWidth - 1);
            else
                arg = 1.0;
            final float envelope = 0.5F * (1.0F
                    - (float) Math.cos(2 * Math.PI * arg));

            final double innerArg = sampleCount * samplePeriod;

            // amplitude modulated sine wave in sample
            final float amplitude = 32767 * ((float) Math.sin(innerArg * t2) *
                    gain * envelope);

            // silence everything after the last complete period
            table[shift + sampleCount] = (innerArg >= t0) ? 0.0F : amplitude;
        }
    }

    private void updateSamples() {
        if (!tableReady) {
            samplesReady = false;

            if (cache != null) {
                final long timestamp = System.currentTimeMillis();
                float[] cachedTable = cache.fetch(frequency, gain, timestamp);
                if (cachedTable == null) {
                    // The size halfWidth + 2 * shift lets a channel read shifted by up to shift
                    // samples either way stay in bounds.
                    table = new float[halfWidth + shift + shift];
                    fillTable();
                    cache.put(frequency, gain, table, timestamp);
                } else
                    table = cachedTable;
            } else
                fillTable();

            tableReady = true;
        }

        if (!samplesReady) {
            float phaseDifference = depth * panAngle * 0.002915452F;

            // ratio is 0 up to 3750 Hz and 1 from 4250 Hz, rising linearly between; it blends
            // timeDiff from 3 down to 2.
            final float lambda = (frequency - HIGH_PAN_FREQ) / MID_PAN_FREQ + 0.5F;
            final float min = 0.0F;
            final float max = 1.0F;

            float ratio;
            if (lambda < min)
                ratio = min;
            else if (lambda > max)
                ratio = max;
            else
                ratio = lambda;

            float timeDiff = (1.0F - ratio) * 3.0F + ratio * 2.0F;
            // delay takes the sign of panAngle, and its size never exceeds shift, since timeDiff ≤
            // 3 and round(x) ≤ ceil(x).
            int delay = Math.round(timeDiff * phaseDifference * sampleRate);
            // For example, 1000 Hz fully panned gives 0.5; at pan 0 both factors are 1.
            float factor = 1.0F / (1.0F + (float) Math.pow(frequency / 1000.0F, 0.8F) *
                    (float) Math.abs(panAngle));

            factor *= (panAngle < 0.0F) ? -1.0F : 1.0F;
            float leftFac = (factor > 0) ? factor : 1.0F;
            float rightFac = (factor < 0) ? -factor : 1.0F;

            // A positive delay makes left read from shift - delay + i, so the left tone starts
            // delay samples late and is scaled down; a negative delay does the same to right.
            int leftOffset = (delay > 0) ? -delay : 0;
            int rightOffset = (delay < 0) ? delay : 0;

            for (int i = 0; i < length; i++) {
                float left = leftFac * table[shift + leftOffset + i];
                float right = rightFac * table[shift + rightOffset + i];
                leftSamples[i] = (short) Math.round(left);
                rightSamples[i] = (short) Math.round(right);
            }

            samplesReady = true;
        }
    }

    public final float getDepth() {
        return depth;
    }

    /**
     * Clamped to [-90, 90]; panAngle is a sine, so it lies in [-1, 1]. Only the channel stage is
     * invalidated, since the table does not depend on pan.
     */
    public final void setPan(float value) {
        value = Math.min(Math.max(value, MIN_PAN_ANGLE), MAX_PAN_ANGLE);
        if (this.pan != value) {
            this.pan = value;
            panAngle = (float) Math.sin(this.pan * 0.017453292F);
            samplesReady = false;
        }
    }

    public final float getCutoff() {
        return cutoff;
    }

    /**
     * Clamped to [200, 12000]; a change invalidates both stages, since each table is built for one
     * frequency.
     */
    public final void setFrequency(float value) {
        final float frequencyLowerBound = 200.0F;
        final float frequencyUpperBound = 12000.0F;
        float frequency = Math.min(Math.max(value, frequencyLowerBound), frequencyUpperBound);
        if (this.frequency != frequency) {
            this.frequency = frequency;
            tableReady = false;
            samplesReady = false;
        }
    }

    /**
     * Both channels are built together, and the returned internal array is overwritten by the next
     * recomputation.
     */
    public final short[] getLeftSamples() {
        updateSamples();
        return leftSamples;
    }

    public final short[] getRightSamples() {
        updateSamples();
        return rightSamples;
    }
}
