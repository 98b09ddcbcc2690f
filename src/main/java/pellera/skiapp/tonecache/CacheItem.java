/*
 * Pairs a sample array with the frequency and amplitude it was built for and its last use time.
 * ItemCache keeps items sorted with compare and evicts by timestamp.
 */
package pellera.skiapp.tonecache;

final class CacheItem {
    private float frequency;
    private float amplitude;
    public final float[] samples;
    public long lastUsageTimestamp;

    public CacheItem(final float frequency, final float amplitude, final float[] samples,
                     final long timestamp) {
        this.frequency = frequency;
        this.amplitude = amplitude;
        // The array reference is stored as given, so the cache and its callers share it.
        this.samples = samples;
        this.lastUsageTimestamp = timestamp;
    }

    /**
     * Orders by frequency, then amplitude, using Float.compare, so -0.0 sorts below 0.0 and NaN
     * above all. It returns 0 only when both values match.
     */
    public final int compare(final float frequency, final float amplitude) {
        final int tmp = Float.compare(this.frequency, frequency);
        if (tmp == 0)
            return Float.compare(this.amplitude, amplitude);
        else
            return tmp;
    }

    @Override
    public final String toString() {
        return "BufferMasterCacheItem{" +
                "frequency=" + frequency +
                ", amplitude=" + amplitude +
                ", lastUsageTimestamp=" + lastUsageTimestamp +
                '}';
    }
}
