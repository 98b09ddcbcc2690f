package pellera.skiapp;

import pellera.skiapp.segment.TrackOptions;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Ring buffer of the most recent {@link SkiPoint} samples.
 * Smooths the altitude of newly added samples and forwards each sample to the registered listener.
 */
public class SampleHistory
{
    private static final int INITIAL_NUM_NODES = 32;
    private final TrackOptions settings;
    private int start;
	private int end;
	private int size;
	private SkiPoint[] samples;
	private final int capacity;
	private final int mask;
	private TrackBuffer listener;
	private int totalAdded;
	private int validCount;
	/**
	 * Sized to match the 14-sample cap on correctionCount.
	 */
	private float[] scratch = new float[14];

    /**
     * Create the history with a given capacity
     * @param maxSamples number of sample values to store before overwriting the oldest; must be a power of two
     */
	public SampleHistory(int maxSamples, TrackOptions options)
	{
        settings = options;
		start = end = size = validCount;
		// Sizes below 32 are raised to 32.
		capacity = Math.max(maxSamples, INITIAL_NUM_NODES);
        mask = capacity - 1;

        // Only a power of two has no bits in common with itself minus one; for example, 48 & 47 =
        // 32 is rejected. Index wrap-around relies on "& mask".
        if((mask & capacity) != 0)
            throw new IllegalArgumentException("passed history size of " + capacity + " is not a 2^n value");

		samples = new SkiPoint[capacity];
	}

	/**
	 * Piecewise cubic kernel: 1 at u = 0, 0.25 at u = 1 from both sides, and 0 from u = 2 on.
	 * Callers pass non-negative u for time-ordered samples.
	 */
	private static float kernel(float u)
	{
	  if(u <= 1.f)
		return 1.f - 1.5f * u * u + 0.75f * u * u * u;
	  else
	  if(u < 2.f)
		return (2.f - u) * (2.f - u) * (2.f - u) * 0.25f;
	  else
		return 0.f;
	}

	/**
	 * Sorts the first count entries of scratch and averages the middle 60%. For count 5 this
	 * averages indices 1 to 3. Callers pass at least 4, so high is always greater than low.
	 */
	private float trimmedMean(int count)
    {
        float sum = 0.f;

        Arrays.sort(scratch, 0, count);

        int low  = (int)(count * 0.2f + 0.5f);
        int high = (int)(count * 0.8f + 0.5f);
        for(int i = low; i < high; i++)
            sum += scratch[i];

        return sum * (1.f / (high - low));
    }

    /**
     * Finds the newest {@link SkiPoint} that is at least {@code distance} away from the newest sample
     * @param sample unused
     * @param distance minimum distance between the two points
     * @return offset of the found sample from the newest one, or -1 if there is none
     */
    public int findIndexByDistance(int sample, float distance)
    {
        if(size <= 0)
            return -1;

        SkiPoint base = samples[(end -1) & mask];

        // Scans from the second-newest sample toward the oldest, so the first match is the newest
        // one that qualifies.
        for(int i = size - 2; i >= 0; --i)
        {
            SkiPoint current = samples[(start + i) & mask];
            if(current.position.distanceTo(base.position) >= distance)
            {
                int index = size - 1 - i;
                // An Error is thrown if the offset computed from the oldest side does not map back
                // to the same sample from the newest side.
                if(getFromNewest(index) == current)
                    return index;
                throw new Error("unexpected state, assert failed!");
            }
        }
        return -1;
    }

    /**
     * Finds the newest {@link SkiPoint} whose timestamp is at least {@code span} milliseconds before the timestamp of the sample at offset {@code sample}
     * @param sample offset of the reference sample from the newest one
     * @param span time span between the two points
     * @return offset of the found sample from the newest one, or -1 if there is none
     */
    public int findIndexByTime(int sample, long span)
    {
        // An offset outside the stored samples yields -1.
        if(size <= sample || sample < 0)
            return -1;

        SkiPoint base = samples[(end -1 - sample) & mask];

        for(int current = (size - 2) - sample; current >= 0; --current)
        {
            SkiPoint point = samples[(start + current) & mask];
            long diff = base.timestamp - point.timestamp;

            if(diff >= span)
                return size - 1 - current;

            // If a timestamp goes backwards, current is set to 0 so the loop ends after this step.
            if(diff < 0)
                current = 0;
        }
        return -1;
    }

    /**
     * Gets the most recent sample in the history
     * @return null if history empty
     */
	public SkiPoint peekNewest()
	{
		return (end != start) ? samples[(end - 1) & mask] : null;
	}

    /**
     * Gets the i-th sample from the newest, ie i = 0 returns the array index {@code end-1}
     * @param i offset
     * @return null if the value of i is not less than the current number of samples
     */
	public SkiPoint getFromNewest(int i)
	{
		return i < size ? samples[(end - 1 - i) & mask] : null;
	}

    /**
     * Sets the listener that receives every added sample
     * @param buffer buffer instance that receives callbacks for sample processing
     */
	public void setListener(TrackBuffer buffer)
	{
        listener = buffer;
	}

    /**
     * Adds the specified {@link SkiPoint} to the history and smooths the altitude of the newest samples
     * @param sample sample point that will be added to the history; null restarts the smoothing
     */
	public void add(SkiPoint sample)
	{
        // A null sample is not stored; it only restarts the count of samples that smoothing and
        // derivatives may use.
        if(sample == null)
        {
            validCount = 0;
        }
        else
        {
            ++totalAdded;

            samples[end] = sample;
            end = ((end + 1) & mask);

            // When end catches up with start, the oldest sample is dropped, so the buffer holds at
            // most capacity - 1 samples, for example 31 for a capacity of 32.
            if (end == start)
            {
                samples[start] = null;
                start = ((start + 1) & mask);
            }
            size = ((end - start) & mask);

            validCount++;
            // validCount never exceeds the number of stored samples.
            validCount = (validCount > size) ? size: validCount;
        }

        final SkiPoint point0 = (validCount > 0) ? samples[(end - 1) & mask] : null;
        final SkiPoint point1 = (validCount >= 2) ? samples[(end - 1 - 1) & mask] : null;
        final SkiPoint point2 = (validCount >= 3) ? samples[(end - 1 - 2) & mask] : null;

        // average the base altitude of the newest points
        if(validCount >= 2)
        {
            float altitude = (float)(point0.position.altitude + point1.position.altitude) * 0.5f;
            point0.setBaseAltitude(altitude);
            point1.setBaseAltitude(altitude);
        }
        if(validCount >= 3)
        {
            // With three samples, point1 gets a 1-2-1 weighted average, replacing the two-point
            // value. For example, altitudes of 110, 104 and 100 from newest to oldest give 104.5.
            point1.setBaseAltitude((float)(point0.position.altitude + point1.position.altitude * 2.f + point2.position.altitude) * 0.25f);
        }

        final int MIN_KERNEL = 3;
        final float LERP_AMP  = 1.0f;

        // derivatives of base altitude and speed from three-point finite differences
        int offsetCount = Math.min(3, validCount);
        for(int o = 0; o < offsetCount; ++o)
        {
            SkiPoint[] arr = samples;
            int idx = (end - 1 - o) & mask;
            SkiPoint current = arr[idx];

            float dxdt   = 0;
            float dvdt   = 0;
            float d2xdt2 = 0;
            // With fewer than four valid samples, the stored derivatives are zero.
            if(MIN_KERNEL < validCount)
            {
                // the newest point is differentiated at the end of its stencil, older ones at its center
                boolean first = o == 0;
                boolean left = !first;

                // For o = 0 and o = 1 the stencil is offsets 0, 1 and 2; for o = 2 it is offsets
                // 1, 2 and 3. This is why at least four valid samples are required.
                int cs0 = (end - 1 - ((o-1) + (first?1:0))) & mask;
                int cs1 = (end - 1 - ((o+0) + (first?1:0))) & mask;
                int cs2 = (end - 1 - ((o+1) + (first?1:0))) & mask;
                SkiPoint s0 = arr[cs0];
                SkiPoint s1 = arr[cs1];
                SkiPoint s2 = arr[cs2];
                // Converts milliseconds to seconds.
                float dt = 0.001f;

                float dt01 = (s0.timestamp - s1.timestamp) * dt;
                float dt02 = (s0.timestamp - s2.timestamp) * dt;
                float dt12 = (s1.timestamp - s2.timestamp) * dt;

                // Timestamps must strictly increase through the stencil; otherwise the derivatives
                // stay zero.
                if(dt01 > 0.f && dt12 > 0.f)
                {
                    float q10 = 1.f / (dt01 * dt02);
                    float q11 = -1.f / (dt01 * dt12);
                    float q12 = 1.f / (dt02 * dt12);

                    // These are three-point derivative weights, taken at s1 when left is true and
                    // at s0 otherwise. For samples 1 s apart they are 1.5, -2 and 0.5 at s0, and
                    // 0.5, 0 and -0.5 at s1.
                    float c0 = q10 * (left ? dt12 : dt01 + dt02);
                    float c1 = q11 * (left ? dt12 - dt01 : dt02);
                    float c2 = q12 * (left ? -dt01 : dt01);

                    dxdt   = s0.getBaseAltitude() * c0 + s1.getBaseAltitude() * c1 + s2.getBaseAltitude() * c2;
                    d2xdt2 = (q10 * s0.getBaseAltitude() + q11 * s1.getBaseAltitude() + q12 * s2.getBaseAltitude()) * 2;
                    dvdt   = c0 * s0.height + c1 * s1.height + c2 * s2.height;
                }
            }

            float offset = dxdt * 9.78f + current.height * dvdt + d2xdt2 * dxdt;

            current.setLateralOffset(offset);
            current.setVerticalOffset(dxdt);
        }

        // Capped at 14, the length of scratch. Values above 3 need at least five valid samples.
        int correctionCount = Math.min(14, validCount - 1);
        if(settings != null && correctionCount > 3 && settings.isAltitudeCorrectionEnabled())
        {
            for (int i = 0; i < correctionCount; ++i)
            {
                SkiPoint point = samples[(end - 1 - i) & mask];
                scratch[i] = point.getLateralOffset();
            }
            float meanLateral = trimmedMean(correctionCount);

            for (int i = 0; i < correctionCount; ++i)
            {
                SkiPoint point = samples[(end - 1 - i) & mask];
                scratch[i] = point.getSlope();
            }
            float meanSlope = trimmedMean(correctionCount);

            for (int i = 0; i < correctionCount; ++i)
            {
                SkiPoint point = samples[(end - 1 - i) & mask];
                scratch[i] = point.height * 0.5f * point.height;
            }
            float meanEnergy = trimmedMean(correctionCount);

            float lateralMin = 2;

            // The reference is at least 2, so invLatRef is at most 0.5.
            float invLatRef = 1.f / Math.max(Math.max(Math.abs(meanLateral), 0.1f * meanEnergy), lateralMin);
            float dt = 0.001f;

            // correct the current altitude of the two newest points, the older one first
            for (int o = 1; o >= 0; --o)
            {
                // The older point (o = 1) is corrected first, because the pass for the newest
                // point uses that corrected altitude as its previous value.
                boolean first = o == 0;
                boolean left = !first;
                int cs0 = (end - 1 - ((o - 1) + (first ? 1 : 0))) & mask;
                int cs1 = (end - 1 - ((o + 0) + (first ? 1 : 0))) & mask;
                int cs2 = (end - 1 - ((o + 1) + (first ? 1 : 0))) & mask;
                SkiPoint s0 = samples[cs0];
                SkiPoint s1 = samples[cs1];
                SkiPoint s2 = samples[cs2];
                SkiPoint target = left ? s1 : s0;
                SkiPoint previous = left ? s2 : s1;

                float dt01 = (s0.timestamp - s1.timestamp) * dt;
                float dt02 = (s0.timestamp - s2.timestamp) * dt;
                float dt12 = (s1.timestamp - s2.timestamp) * dt;

                if (dt01 > 0.f && dt12 > 0.f)
                {
                    float q10 = 1.f / (dt01 * dt02);
                    float q11 = -1.f / (dt01 * dt12);
                    float q12 = 1.f / (dt02 * dt12);

                    float c0 = q10 * (left ? dt12 : dt01 + dt02);
                    float c1 = q11 * (left ? dt12 - dt01 : dt02);
                    float c2 = q12 * (left ? -dt01 : dt01);

                    float d1 = s0.getCurrentAltitude() * c0 + s1.getCurrentAltitude() * c1 + s2.getCurrentAltitude() * c2;
                    float d2 = (q10 * s0.getCurrentAltitude() + q11 * s1.getCurrentAltitude() + q12 * s2.getCurrentAltitude()) * 2;

                    float dvdt = c0 * s0.height + c1 * s1.height + c2 * s2.height;
                    float lateral = d1 * 9.78f + target.height * dvdt + d1 * d2;

                    lateral = Math.max(Math.abs((lateral - meanLateral) * invLatRef) - 0.1f, 0);
                    // A deviation of 0 keeps the weight at 1, so the base altitude is used fully;
                    // a deviation of 3 gives 0.1. The weight never drops below 0.01.
                    float lowpassBooster = Math.max((1.0f / (1.0f + lateral * lateral)), 0.01f);

                    final float estimate = previous.getCurrentAltitude() + target.height * meanSlope * (target.timestamp - previous.timestamp) * dt;
                    final float diff = target.getBaseAltitude() * lowpassBooster + (1.f - lowpassBooster) * estimate - previous.getCurrentAltitude();
                    final float step = target.getBaseAltitude() - previous.getCurrentAltitude();
                    final float ppos = step > 0 ? step * LERP_AMP : 0;
                    final float pneg = step < 0 ? step * LERP_AMP : 0;

                    // The correction is kept between 0 and step. The current altitude moves from
                    // previous toward the base altitude without passing it. For example, with
                    // previous at 100 and base at 104, corr stays within 0 to 4.
                    float corr = Math.min(diff, ppos);
                    corr = Math.max(corr, pneg);

                    target.setCurrentAltitude(previous.getCurrentAltitude() + corr);
                }
            }
        }

        // sample is null after a reset
        if(listener != null)
            listener.addFix(this, sample);
	}
		
	public void writeTo(DataOutputStream dos) throws IOException
	{
		// Samples are written as a count, followed by the samples from oldest to newest.
		dos.writeInt(size);
		for(int i = 0; i < size; ++i)
		{
			SkiPoint node = samples[(start + i) & mask];
			node.write(dos);
		}
	}

    /**
     * Kernel-weighted average of the {@code height} values around the sample at offset {@code sample}
     * @param sample offset of the center sample from the newest one
     * @param span kernel width in milliseconds
     */
    public float estimate(int sample, long span)
    {
        // sample must be between 0 and size - 1, and span must be non-zero.
        SkiPoint point = samples[(end - 1 - sample) & mask];

        float dt = 1.f / span;

        float altitude = point.height;
        // The center sample counts with weight 1, the kernel value at u = 0.
        float weight6 = 1.f;

        // Walks toward newer samples and stops at the first zero weight; the next loop does the
        // same toward older ones.
        for(int i = 1; i <= sample; ++i)
        {
            SkiPoint current = samples[(end - 1 - sample + i) & mask];

            float w = kernel(dt * (current.timestamp - point.timestamp));
            if(w > 0.f)
            {
                altitude += w * current.height;
                weight6   += w;
            }
            else
                i = sample;
        }

        for(int i = 1, count = size - sample; i < count; ++i)
        {
            SkiPoint current = samples[(end - 1 - sample - i) & mask];

            float w = kernel(dt * (point.timestamp - current.timestamp));
            if(w > 0.f)
            {
                altitude += w * current.height;
                weight6   += w;
            }
            else
                i = count;
        }

        return altitude / weight6;
    }

    /**
     * Gets the time between the first and the last sample in the history (in milliseconds), or zero if there are no samples yet
     */
	public synchronized long getSpan() { return size > 0 ? samples[(size-1 + start) & mask].timestamp - samples[start].timestamp : 0; }

    /**
     * Generates a short summary of the current history
     * @return a human-readable string with the sample count, history length and span
     */
	public String describe()
	{
		String ret = new StringBuffer().append("Ups " + totalAdded + ", histLen = " + size + ", span = " + (getSpan() / 1000d) + "s\n").toString();

		return ret;
	}
}
