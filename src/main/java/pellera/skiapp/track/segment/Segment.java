/*
 * Summarizes one stretch of a ski track. A segment can be built from buffered kinematic samples,
 * from two existing segments merged end to end, as a copy, or from a binary stream. Each point is
 * kept as three position doubles plus nine per-point floats. The buffer and merge constructors
 * derive the totals (duration, length, altitude and speed ranges, mean load) and choose the
 * dominant motion mode from time-weighted mode fractions; the copy and stream constructors take
 * these values over. The pending flag ties the segment to its SegmentTrack listener: notifyChanged
 * queues it once, save writes it through writeTo and queues it again on failure, and the reading
 * constructor queues it when the stored data was incomplete.
 */
package pellera.skiapp.track.segment;

import android.content.res.Resources;

import pellera.skiapp.GeoPoint2;
import pellera.skiapp.SkiPoint;
import pellera.skiapp.TrackBuffer;
import pellera.skiapp.io.BinaryReader;
import pellera.skiapp.io.BinaryWriter;
import pellera.skiapp.lite.R;
import pellera.skiapp.segment.Kinematics;
import pellera.skiapp.segment.SegmentTrack;
import pellera.skiapp.segment.StorageLocations;
import pellera.skiapp.segment.Vec3d;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

public class Segment {
    private SegmentTrack listener;
    /**
     * True while the segment is not queued with the listener. notifyChanged clears it after
     * queueing, save sets it back before writing, and save does nothing unless it is false.
     */
    private boolean pending = true;
    /**
     * Index of the dominant motion mode; when the constructors compute it, it lies in 0 to 3.
     * toString uses it to index Kinematics.modeNames.
     */
    public int state;
    /**
     * Time per mode: summed milliseconds during construction, then divided by duration to give the
     * fraction of time spent in each of the four modes.
     */
    private float[] directionSums = new float[4];
    public final long duration;
    public final long startTime;
    public final float length;
    private float ascent;
    private float descent;
    public final float minHeight;
    public final float maxHeight;
    private final float minSpeed;
    private final float maxSpeed;
    public final float maxGrade;
    public final float minGrade;
    public final int sequenceStart;
    public final int sequenceEnd;
    public final int timeZoneOffset;
    public final float meanSlope;
    public final int pointCount;
    /**
     * Three doubles per point (x, y, z of the sample frame origin), in the same point order as
     * pointData.
     */
    public final double[] positions;
    /**
     * Nine floats per point in the layout written by fillPoint; slots 2 and 4 hold distance and
     * elapsed seconds counted from the first point.
     */
    public final float[] pointData;
    private String name;
    private String note;
    private float speedFactor;
    /**
     * Source samples, kept only when requested at construction. Copies and segments read from a
     * stream leave this null, which also stops a merge from keeping points.
     */
    public final Kinematics[] points;

    /**
     * Signed difference of two 31-bit sequence numbers that wrap at 0x7fffffff: the difference is
     * masked to 31 bits and bit 30 is copied into the sign bit. For example, first 0 and second 1
     * give 0x7fffffff, which has bit 30 set and becomes -1. First 1 and second 0x7fffffff give 2,
     * because the counter wraps to 0 and then to 1.
     */
    public static int wrappedDelta(int first, int second) {
        int delta = (first - second) & 0x7fffffff;
        return delta | (((delta & 0x40000000) << 1) & 0x80000000);
    }

    /**
     * Summarizes the buffer samples from offset up to the last one. An offset below zero counts as
     * zero; an offset above buffer.size() gives a negative point count, so the array allocation
     * throws. Point 0 is the last buffered sample and each following point comes from one index
     * lower, so positions and pointData run in the reverse of buffer order.
     */
    public Segment(SegmentTrack listener, TrackBuffer buffer, int offset, boolean keepPoints,
                   int number) {
        this.listener = listener;
        this.sequenceStart = number;
        // The segment spans one sequence step; the mask keeps the end in 31-bit space, so
        // 0x7fffffff is followed by 0.
        this.sequenceEnd = (number + 1) & 0x7fffffff;
        // ZONE_OFFSET is the standard zone offset only, without any daylight saving shift.
        this.timeZoneOffset = Calendar.getInstance().get(java.util.Calendar.ZONE_OFFSET);
        int totalPoints = buffer.size();
        if (offset < 0) {
            offset = 0;
        }
        this.pointCount = totalPoints - offset;
        this.positions = new double[this.pointCount * 3];
        this.pointData = new float[this.pointCount * 9];
        this.points =
                keepPoints ? new Kinematics[this.pointCount] : null;
        float minH, maxH, minSpd, maxSpd, minProgress, maxProgress;
        float loadSum;
        double dist, ascentSum, descentSum;
        long dur;
        int mode;
        if (this.pointCount > 0) {
            // The buffer holds the newest sample last; walk it backwards from there
            Kinematics pd = buffer.sampleAt(totalPoints - 1);
            this.startTime = pd.time;
            minSpd = pd.speed;
            minH = (float) pd.state.altitude;
            maxProgress = pd.progress;
            long pt = pd.time;
            mode = pd.getMaxLoadIndex();
            this.positions[0] = pd.frame.origin.x;
            this.positions[1] = pd.frame.origin.y;
            this.positions[2] = pd.frame.origin.z;
            // The first point gets distance 0 and elapsed time 0; every later point carries
            // running totals.
            fillPoint(this.pointData, 0, pd, 0.0f, 0L);
            if (keepPoints) {
                this.points[0] = pd;
            }
            int prevMode = mode;
            minProgress = maxProgress;
            maxH = minH;
            float prevH = maxH;
            descentSum = 0.0;
            dist = 0.0;
            loadSum = 0.0f;
            dur = 0L;
            int ds = 3;
            int dOfs = 9;
            int i = 1;
            maxSpd = minSpd;
            ascentSum = 0.0;
            for (int i3 = totalPoints - 2; i3 >= offset; i3--) {
                Kinematics pd2 = buffer.sampleAt(i3);
                float speed = pd2.speed;
                float altitude = (float) pd2.state.altitude;
                float progress = pd2.progress;
                long time = pd2.time;
                int nextMode = pd2.getMaxLoadIndex();
                // Altitude change against the previous point, used to split each step into a
                // vertical part and a horizontal part.
                float dh = altitude - prevH;
                long dt = time - pt;
                pt = time;
                dist += pd2.frame.origin.distance(pd.frame.origin);
                double squared = pd2.frame.origin.distanceSquared(pd.frame.origin);
                float dtf = dt;
                // Step length squared minus altitude change squared is the horizontal part
                // squared; a negative result adds zero instead of NaN. A 5 m step with 3 m of
                // altitude change adds 4 to ascent and 3 to descent.
                double horizontal = squared - dh * dh;
                ascentSum += horizontal >= 0.0 ? Math.sqrt(horizontal) : 0.0;
                descentSum += Math.abs(dh);
                dur += dt;
                minH = minH < altitude ? minH : altitude;
                maxH = maxH > altitude ? maxH : altitude;
                minSpd = minSpd < speed ? minSpd : speed;
                maxSpd = maxSpd > speed ? maxSpd : speed;
                minProgress = minProgress < progress ? minProgress : progress;
                maxProgress = maxProgress > progress ? maxProgress : progress;
                this.positions[ds] = pd2.frame.origin.x;
                this.positions[ds + 1] = pd2.frame.origin.y;
                this.positions[ds + 2] = pd2.frame.origin.z;
                fillPoint(this.pointData, dOfs, pd2, (float) dist, dur);
                if (keepPoints) {
                    this.points[i] = pd2;
                }
                // Load factor is weighted by interval length, which makes meanSlope a
                // time-weighted average.
                loadSum += pd2.loadFactor * dtf;
                // Each interval is split evenly between the modes at its two ends; a 200 ms
                // interval from mode 3 to mode 2 adds 100 to each.
                this.directionSums[prevMode] += 0.5f * dtf;
                this.directionSums[nextMode] += 0.5f * dtf;
                ds += 3;
                dOfs += 9;
                i++;
                pd = pd2;
                prevMode = nextMode;
                prevH = altitude;
            }
        } else {
            // An empty range yields a zero-length segment with mode 0.
            dur = 0L;
            this.startTime = 0L;
            ascentSum = 0.0;
            minSpd = 0.0f;
            maxProgress = 0.0f;
            descentSum = 0.0;
            minProgress = 0.0f;
            dist = 0.0;
            maxSpd = 0.0f;
            minH = 0.0f;
            maxH = 0.0f;
            loadSum = 0.0f;
            mode = 0;
        }
        this.duration = dur;
        this.length = (float) dist;
        this.ascent = (float) ascentSum;
        this.descent = (float) descentSum;
        this.minHeight = minH;
        this.maxHeight = maxH;
        this.minSpeed = minSpd;
        this.maxSpeed = maxSpd;
        this.minGrade = maxProgress;
        this.maxGrade = minProgress;
        float total = this.duration;
        // With zero duration this float division does not throw; it yields NaN or an infinity.
        this.meanSlope = loadSum / total;
        // Each sum becomes a fraction of total time, and the mode with the largest weighted
        // fraction wins. Because the comparison is >=, a later mode wins ties: with equal weights
        // and fractions of 0.5 for modes 1 and 3, mode 3 is chosen.
        if (total > 0.0f) {
            mode = 0;
            for (int i = 0; i < 4; i++) {
                this.directionSums[i] /= total;
                if (this.directionSums[i] * Kinematics.modeWeights[i] >= this.directionSums[mode] * Kinematics.modeWeights[mode]) {
                    mode = i;
                }
            }
        } else {
            // With no elapsed time, the segment is attributed entirely to the first sample's mode,
            // or to mode 0 when there are no points.
            this.directionSums[mode] = 1.0f;
        }
        this.state = mode;
        // The new segment starts unnamed with an empty note; notifyChanged then queues it with its
        // listener.
        setName(null);
        this.note = "";
        this.speedFactor = computeSpeedFactor();
        notifyChanged();
    }

    /**
     * Merges two segments using all points of each. Argument order does not matter, because the
     * private constructor orders the segments by start time.
     */
    public Segment(SegmentTrack listener, Segment first, Segment second) {
        this(listener, first, 0, first.pointCount, second, 0, second.pointCount);
    }

    /**
     * Both segments need at least one point: the last early point and the first late point are
     * read before any count is checked, so an empty side throws.
     */
    private Segment(SegmentTrack listener, Segment first, int firstIn, int firstOut, Segment second,
                    int secondIn, int secondOut) {
        this.listener = listener;
        // Equal start times keep first as the early segment.
        boolean swapped = (first.startTime - second.startTime) > 0;
        boolean hasPoints = (first.points != null) && (second.points != null);
        Segment early = swapped ? second : first;
        Segment late = swapped ? first : second;
        int earlyCount = swapped ? secondOut : firstOut;
        int lateOut = swapped ? firstOut : secondOut;
        // Absolute end time of the early segment: its start plus the last point's elapsed seconds
        // in milliseconds. A start of 10,000 and an elapsed time of 12.5 s give 22,500.
        long globalTimeEarly = early.startTime + (long) (early.pointData[(earlyCount - 1) * 9 + 4] * 1000.0f);
        // Skip leading points of the later segment that lie no more than 500 ms after the earlier one ends
        boolean running = true;
        int counter = 0;
        while (running) {
            if (late.startTime + (long) (late.pointData[counter * 9 + 4] * 1000.0f) - globalTimeEarly <= 500L) {
                // If every late point overlaps, counter reaches lateOut and the late segment
                // contributes no points.
                running = ++counter < lateOut;
            } else {
                running = false;
            }
        }
        int lateIn = counter;
        int lateCount = lateOut - lateIn;

        this.sequenceStart = early.sequenceStart;
        this.sequenceEnd = late.sequenceEnd;
        this.pointCount = earlyCount + lateCount;
        // Absolute time of the first early point, so the merged elapsed column can start at zero.
        this.startTime = early.startTime + (long) (early.pointData[4] * 1000.0f);
        this.timeZoneOffset = early.timeZoneOffset;

        this.positions = new double[this.pointCount * 3];
        this.pointData = new float[this.pointCount * 9];

        this.points = hasPoints ? new Kinematics[this.pointCount] : null;

        // The early points are copied whole, then the late points from lateIn onward directly
        // after them, in all three arrays.
        for (int i = 0; i < (earlyCount * 3); ++i) this.positions[i + 0] = early.positions[i + 0];
        for (int i = 0; i < (lateCount * 3); ++i) this.positions[i + (earlyCount * 3)] = late.positions[i + (lateIn * 3)];
        for (int i = 0; i < (earlyCount * 9); ++i) this.pointData[i + 0] = early.pointData[i + 0];
        for (int i = 0; i < (lateCount * 9); ++i) this.pointData[i + (earlyCount * 9)] = late.pointData[i + (lateIn * 9)];
        if (hasPoints) {
            for (int i = 0; i < earlyCount; ++i) this.points[i + 0] = early.points[i + 0];
            for (int i = 0; i < lateCount; ++i) this.points[i + earlyCount] = late.points[i + lateIn];
        }

        float loadSum = 0.0f;
        long dur;
        double h, dH, distSum;
        float minH, maxH, minSpd, maxSpd, minProgress, maxProgress, slope;
        if (this.pointCount > 0) {
            // A point's absolute time is its own source segment's start plus its stored elapsed
            // seconds; the test against earlyCount selects which start applies.
            long tim = (long) (this.pointData[4] * 1000.0f) + (earlyCount > 0 ? early.startTime : late.startTime);
            double prx = this.positions[0];
            double pry = this.positions[1];
            double prz = this.positions[2];
            // Mode indices are stored as floats, so they are rounded back to int before they index
            // directionSums.
            int plx = (int) (this.pointData[7] + 0.5f);
            float prh = this.pointData[3];
            minH = this.pointData[3];
            maxSpd = this.pointData[0];
            maxProgress = this.pointData[1];
            // Distance and elapsed time are recomputed relative to the merged start
            this.pointData[2] = 0;
            this.pointData[4] = 0;
            minSpd = maxSpd;
            minProgress = maxProgress;
            distSum = 0.0;
            h = 0.0;
            dH = 0.0;
            maxH = minH;
            dur = 0L;
            for (int i = 1; i < this.pointCount; ++i) {
                int ds = (i * 3);
                int dOfs = (i * 9);
                float sp = this.pointData[dOfs + 0];
                float cnh = this.pointData[dOfs + 3];
                float grade = this.pointData[dOfs + 1];
                double cnx = this.positions[ds + 0];
                double cny = this.positions[ds + 1];
                double cnz = this.positions[ds + 2];
                int lx = (int) (this.pointData[dOfs + 7] + 0.5f);
                int timeOfs = dOfs + 4;
                long now = (long) (this.pointData[timeOfs] * 1000.0f) + (i < earlyCount ? early.startTime : late.startTime);
                long dt = now - tim;
                float dtf = dt;
                tim = now;
                float dx = (float) (cnx - prx);
                float dy = (float) (cny - pry);
                float dz = (float) (cnz - prz);
                float dhDelta = cnh - prh;
                minH = minH < cnh ? minH : cnh;
                maxH = maxH > cnh ? maxH : cnh;
                minSpd = minSpd < sp ? minSpd : sp;
                maxSpd = maxSpd > sp ? maxSpd : sp;
                minProgress = minProgress < grade ? minProgress : grade;
                maxProgress = maxProgress > grade ? maxProgress : grade;
                loadSum += this.pointData[dOfs + 6] * dtf;
                // directionSums comes from the field initializer, so these sums start at zero
                // rather than from either input segment.
                this.directionSums[plx] += dtf * 0.5f;
                this.directionSums[lx] += dtf * 0.5f;
                // Step length is recomputed from positions in float precision. The horizontal part
                // applies safeSqrt to the same squared length minus the squared altitude change.
                float sm = dx * dx + dy * dy + dz * dz;
                distSum += Math.sqrt(sm);
                h += TrackBuffer.safeSqrt(sm - dhDelta * dhDelta);
                dH += Math.abs(dhDelta);
                dur += dt;
                // Distance and elapsed columns are overwritten in place with running totals from
                // the merged start; elapsed is converted from milliseconds back to seconds.
                this.pointData[dOfs + 2] = (float) distSum;
                this.pointData[timeOfs] = dur * 0.001f;
                plx = lx;
                prh = cnh;
                prx = cnx;
                pry = cny;
                prz = cnz;
            }
            // With a single point, loadSum and dur are both zero, and this float division gives
            // NaN.
            slope = loadSum / dur;
        } else {
            minH = 0.0f;
            slope = 0.0f;
            distSum = 0.0;
            h = 0.0;
            maxH = 0.0f;
            dur = 0L;
            dH = 0.0;
            minProgress = 0.0f;
            minSpd = 0.0f;
            maxSpd = 0.0f;
            maxProgress = 0.0f;
        }

        this.duration = dur;
        this.length = (float) distSum;
        this.ascent = (float) h;
        this.descent = (float) dH;
        this.minHeight = minH;
        this.maxHeight = maxH;
        this.minSpeed = minSpd;
        this.maxSpeed = maxSpd;
        this.minGrade = maxProgress;
        this.maxGrade = minProgress;
        this.meanSlope = slope;
        // Same weighted-fraction choice as the buffer constructor, with ties going to the later
        // mode.
        int maxDur = 0;
        for (int i = 0; i < 4; ++i) {
            directionSums[i] /= (float) duration;
            if (directionSums[i] * Kinematics.modeWeights[i] >= (directionSums[maxDur] * Kinematics.modeWeights[maxDur])) {
                maxDur = i;
            }
        }
        this.state = maxDur;
        // The name is taken from the earlier segment only.
        setName(early.name);
        // Notes are joined with a newline only when both are non-empty: notes "a" and "b" give
        // "a\nb", while "" and "b" give "b".
        note = (early.note.length() > 0 && late.note.length() > 0 ?
                early.note + '\n' : early.note) + late.note;
        speedFactor = computeSpeedFactor();
        notifyChanged();
    }

    /**
     * Copies a segment onto a single sequence step and keeps its listener.
     */
    public Segment(Segment original, int sequence) {
        this(original, original.listener, sequence, sequence + 1);
    }

    public Segment(Segment original, SegmentTrack alternativeListener) {
        this(original, alternativeListener, original.sequenceStart, original.sequenceEnd);
    }

    /**
     * Copies every stored value and clones both point arrays, so later edits to one segment do not
     * reach the other; source samples are not carried over. Setting pending to false means
     * notifyChanged will not queue the copy, while save will still write it.
     */
    public Segment(Segment original, SegmentTrack alternativeListener, int sequence_start,
                   int sequence_end) {
        this.listener = alternativeListener;
        this.state = original.state;
        System.arraycopy(original.directionSums, 0, directionSums, 0, 4);
        this.duration = original.duration;
        this.startTime = original.startTime;
        this.length = original.length;
        this.ascent = original.ascent;
        this.descent = original.descent;
        this.minHeight = original.minHeight;
        this.maxHeight = original.maxHeight;
        this.minSpeed = original.minSpeed;
        this.maxSpeed = original.maxSpeed;
        this.maxGrade = original.maxGrade;
        this.minGrade = original.minGrade;
        this.sequenceStart = sequence_start;
        this.sequenceEnd = sequence_end;
        this.timeZoneOffset = original.timeZoneOffset;
        this.meanSlope = original.meanSlope;
        this.pointCount = original.pointCount;
        this.positions = original.positions.clone();
        this.pointData = original.pointData.clone();
        this.name = original.name;
        this.note = original.note;
        this.speedFactor = computeSpeedFactor();
        this.points = null;
        this.pending = false;
    }

    /**
     * Reads what writeTo produces: a version-2 header, then blocks of type and byte size until
     * type 99. A wrong block size, an invalid string, a stream that ends where a block header is
     * expected, or a block count other than four clears good. The segment is then queued through
     * notifyChanged.
     */
    public Segment(SegmentTrack listener, BinaryReader reader)
            throws IOException {
        this.listener = listener;
        int version = reader.readInt();
        boolean good = true;
        if (version == 2) {
            int reserved = reader.readInt();
            int blockSize = reader.readInt();
            // The header is accepted only with a zero reserved word and the fixed header size that
            // writeTo emits.
            if (reserved != 0 || blockSize != 84) {
                throw new IOException("Header block invalid\n");
            }
            this.state = reader.readInt();
            reader.readArray(this.directionSums);
            this.duration = reader.readLong();
            this.startTime = reader.readLong();
            this.length = reader.readFloat();
            // Ascent and descent are not part of the stored header, so a loaded segment reports
            // both as zero.
            this.ascent = 0.0f;
            this.descent = 0.0f;
            this.minHeight = reader.readFloat();
            this.maxHeight = reader.readFloat();
            this.minSpeed = reader.readFloat();
            this.maxSpeed = reader.readFloat();
            this.maxGrade = reader.readFloat();
            this.minGrade = reader.readFloat();
            this.sequenceStart = reader.readInt();
            this.sequenceEnd = reader.readInt();
            this.timeZoneOffset = reader.readInt();
            this.meanSlope = reader.readFloat();
            this.pointCount = reader.readInt();
            this.positions = new double[this.pointCount * 3];
            this.pointData = new float[9 * this.pointCount];
            // These defaults apply when the name or note block is absent. They are assigned
            // directly, so an empty name stays "" rather than becoming null as setName would make
            // it.
            this.name = "";
            this.note = "";
            int blocks = 0;
            boolean running = true;
            while (running) {
                int type;
                try {
                    type = reader.readInt();
                    blockSize = reader.readInt();
                } catch (IOException e) {
                    good = false;
                    type = 99;
                }

                switch (type) {
                    case 1:
                        this.name = TrackBuffer.readString(blockSize, reader);
                        if (TrackBuffer.isInvalidString(this.name)) {
                            good = false;
                        }
                        break;
                    case 2:
                        if (blockSize == 8 * this.positions.length) {
                            reader.readArray(this.positions);
                        } else {
                            reader.skipBytes(blockSize);
                            good = false;
                        }
                        break;
                    case 3:
                        if (blockSize == 4 * this.pointData.length) {
                            reader.readArray(this.pointData);
                        } else {
                            // A block of another size is read as blockSize / (pointCount * 4)
                            // floats per point into the nine-slot layout. A block with seven
                            // floats per point fills slots 0 to 6 and leaves slots 7 and 8 at
                            // zero.
                            int pointSize = blockSize / (this.pointCount * 4);

                            int offset = 0;
                            for (int i = 0; i < this.pointCount; ++i) {
                                for (int j = 0; j < pointSize; ++j) {
                                    this.pointData[offset + j] = reader.readFloat();
                                }
                                offset += 9;
                            }

                            good = false;
                        }
                        break;
                    case 4:
                        this.note = TrackBuffer.readString(blockSize, reader);
                        if (TrackBuffer.isInvalidString(this.note)) {
                            good = false;
                        }
                        break;
                    case 99:
                        running = false;
                        // The end marker and unknown blocks skip the counter, so only name,
                        // positions, point data and note count toward the four expected blocks.
                        continue;
                    default:
                        reader.skipBytes(blockSize);
                        continue;
                }
                ++blocks;
            }

            if (blocks != 4) {
                good = false;
            }
        } else {
            // Version 2 is handled above, so this branch reports newer versions as unknown and
            // older ones as no longer supported.
            if (version >= 2) {
                throw new IOException("Binary version " + version + " unknown.");
            }

            throw new IOException("Binary version " + version + " not supported any more.");
        }

        this.speedFactor = computeSpeedFactor();
        this.points = null;
        // A complete read leaves pending true, so the loaded segment is not queued.
        if (!good) {
            notifyChanged();
        }

    }

    public long getEndTime() {
        // startTime and duration are both in milliseconds, so their sum is the absolute end time.
        return this.startTime + this.duration;
    }

    // Per point: speed, progress, distance, altitude, elapsed seconds, cross, load factor, mode index, heading
    public static void fillPoint(float[] pd, int offset, Kinematics p, float distance, long time) {
        pd[offset] = p.speed;
        pd[(offset + 1)] = p.progress;
        pd[(offset + 2)] = distance;
        pd[(offset + 3)] = (float) p.state.altitude;
        // Time arrives in milliseconds and is stored as seconds; 1500 ms becomes 1.5.
        pd[(offset + 4)] = (float) time * 0.001f;
        pd[(offset + 5)] = p.cross;
        pd[(offset + 6)] = p.loadFactor;
        // The mode index is stored as a float; readers round it back with +0.5 before casting.
        pd[(offset + 7)] = p.getMaxLoadIndex();
        pd[(offset + 8)] = p.heading;
    }

    public float getAverageSpeed() {
        // Length in metres over duration in seconds, where a zero or negative duration counts as 1
        // ms. For example, 1500 m over 300,000 ms gives 5.
        return this.length / ((float) (this.duration <= 0 ? 1 : this.duration) * 0.001f);
    }

    private float computeSpeedFactor() {
        // Average speed relative to 7.5; an average of 5 gives about 0.667.
        return this.getAverageSpeed() / 7.5f;
    }

    public float getMaxSpeed() {
        // The reported maximum is never below the average speed, just as getMinSpeed never reports
        // above it.
        float avg = this.getAverageSpeed();
        if (this.maxSpeed > avg) {
            avg = this.maxSpeed;
        }
        return avg;
    }

    public float getMinSpeed() {
        float avg = this.getAverageSpeed();
        if (this.minSpeed < avg) {
            avg = this.minSpeed;
        }
        return avg;
    }

    public float getAverageGrade() {
        float grade = 0.0f;
        // Net altitude change from the first to the last point, divided by length. It is computed
        // only when length is at least 1, so short segments do not divide by a near-zero length. A
        // 100 drop over a length of 500 gives -0.2.
        if (this.length >= 1.0f) {
            int idx = (this.pointCount - 1) * 9 + 3;
            grade = (this.pointData[idx] - this.pointData[3]) / this.length;
        }
        return grade;
    }

    private void notifyRangeChanged() {
        // Asks the listener to refresh the map for this segment's sequence range; without a
        // listener nothing happens.
        if (this.listener != null) {
            this.listener.updateMapRange(this.sequenceStart, this.sequenceEnd);
        }

    }

    private void notifyChanged() {
        // Queues the segment at most once until save sets pending back to true. The flag is
        // cleared even when there is no listener.
        if (this.pending) {
            if (this.listener != null) {
                this.listener.addPending(this);
            }
            this.pending = false;
        }
    }

    public void detachListener() {
        this.listener = null;
    }

    public void save(File directory, StorageLocations storage) {
        // Only a queued segment (pending false) is written. pending is set to true before writing,
        // so any change made afterwards queues the segment again.
        if (!this.pending) {
            try {
                this.pending = true;
                // The file is chosen by sequenceStart, so two segments with the same start share a
                // file.
                File file = storage.segmentFile(directory, this.sequenceStart);
                FileOutputStream stream = new FileOutputStream(file);
                BinaryWriter writer = new BinaryWriter(stream);

                try {
                    try {
                        this.writeTo(writer);
                    } finally {
                        // The nested finally blocks close the writer and then the stream even when
                        // writeTo throws.
                        writer.close();
                    }
                } finally {
                    stream.close();
                }
            } catch (IOException e) {

                // On failure the segment is queued again, so a later save can write it.
                e.printStackTrace();
                this.notifyChanged();
            }
        }

    }

    public void writeTo(BinaryWriter writer) throws IOException {
        // The header is version 2, a reserved zero and the header size the reader checks, followed
        // by the fixed fields in the order the reading constructor reads them.
        writer.writeInt(2);
        writer.writeInt(0);
        writer.writeInt(84);

        writer.writeInt(this.state);
        writer.writeArray(this.directionSums);
        writer.writeLong(this.duration);
        writer.writeLong(this.startTime);
        writer.writeFloat(this.length);
        writer.writeFloat(this.minHeight);
        writer.writeFloat(this.maxHeight);
        writer.writeFloat(this.minSpeed);
        writer.writeFloat(this.maxSpeed);
        writer.writeFloat(this.maxGrade);
        writer.writeFloat(this.minGrade);
        writer.writeInt(this.sequenceStart);
        writer.writeInt(this.sequenceEnd);
        writer.writeInt(this.timeZoneOffset);
        writer.writeFloat(this.meanSlope);
        writer.writeInt(this.pointCount);

        // Four blocks follow, each as type, byte size and payload: name (1), note (4), positions
        // (2, eight bytes per double) and point data (3, four bytes per float). The reader expects
        // exactly these four before the end marker.
        TrackBuffer.writeStringBlock(1, this.name, writer);
        TrackBuffer.writeStringBlock(4, this.note, writer);
        writer.writeInt(2);
        writer.writeInt(8 * this.positions.length);
        writer.writeArray(this.positions);
        writer.writeInt(3);
        writer.writeInt(4 * this.pointData.length);
        writer.writeArray(this.pointData);

        // The end marker carries a zero size.
        writer.writeInt(99);
        writer.writeInt(0);
    }

    public void deleteFile(File directory, StorageLocations storage) {
        File file = storage.segmentFile(directory, this.sequenceStart);
        if (file.exists()) {

            file.delete();
        }

        // With pending cleared, later notifyChanged calls no longer queue this segment.
        this.pending = false;
    }

    public void rename(String name) {
        // Renaming queues the segment for saving and refreshes the map for its range.
        this.setName(name);
        this.notifyChanged();
        this.notifyRangeChanged();
    }

    private void setName(String value) {
        // An empty name is stored as null, so getName returns null in both unnamed cases.
        if (value != null && value.length() == 0) {
            value = null;
        }
        this.name = value;
    }

    public String getName() {
        return this.name;
    }

    public void setNote(String value) {
        // A null note is stored as empty, which keeps note non-null for the merge constructor's
        // length checks.
        if (value == null) {
            value = "";
        }
        this.note = value;
        this.notifyChanged();
        this.notifyRangeChanged();
    }

    public String getNote() {
        return this.note;
    }

    /**
     * Appends one waypoint per point whose absolute time, rebuilt from startTime plus elapsed
     * seconds, is later than the last waypoint already in the list. Repeated or earlier times,
     * including those already added from another segment, are dropped.
     */
    public void addWaypoints(Vector<SkiPoint> points) {
        Vec3d pos = new Vec3d(0, 0, 0);

        for (int i = 0; i < this.pointCount; ++i) {
            int ds = (i * 3);
            int dOfs = (i * 9);
            pos.x = this.positions[ds + 0];
            pos.y = this.positions[ds + 1];
            pos.z = this.positions[ds + 2];

            float accuracy = this.pointData[dOfs + 5];
            float speed = this.pointData[dOfs];
            long time = (long) (this.pointData[dOfs + 4] * 1000) + this.startTime;

            boolean add = true;
            int sz = points.size() - 1;
            if (sz >= 0) {
                SkiPoint last = points.elementAt(sz);
                add = (time - last.timestamp > 0);
            }

            if (add) {
                // Each position is converted to latitude, longitude and altitude through
                // GeoPoint2; slot 5 of the point data is passed as the accuracy argument.
                GeoPoint2 geoPos = new GeoPoint2(pos);
                SkiPoint foot = new SkiPoint(geoPos.latitude, geoPos.longitude, geoPos.altitude,
                        time, accuracy, speed, 3);
                points.add(foot);
            }
        }

    }

    /**
     * True when this segment's start is at or before the other's end in wrapped sequence order.
     * For a segment built from sequence n, whose end is n+1, a segment starting at n+1 follows it.
     */
    public boolean follows(Segment other) {
        return other != null && wrappedDelta(this.sequenceStart, other.sequenceEnd) <= 0;
    }

    /**
     * Mirror of follows: true when the other segment's start is at or before this one's end.
     */
    public boolean precedes(Segment other) {
        return other != null && wrappedDelta(other.sequenceStart, this.sequenceEnd) <= 0;
    }

    public static int typeStringRes(int type) {
        // Mode indices 0 to 3 map to labels; any other value gets the unknown label.
        switch (type) {
            case 0:
                return R.string.segment_type_hold;
            case 1:
                return R.string.segment_type_walk;
            case 2:
                return R.string.segment_type_lift;
            case 3:
                return R.string.segment_type_downhill;
            default:
                return R.string.segment_type_unknown;
        }
    }

    public static int typeColorRes(int type) {
        // Unlike typeStringRes, only -1 gets the unknown colour; other out-of-range values fall
        // back to the hold colour.
        switch (type) {
            case -1:
                return R.color.unknown;
            case 0:
                return R.color.hold;
            case 1:
                return R.color.walk;
            case 2:
                return R.color.lift;
            case 3:
                return R.color.downhill;
            default:
                return R.color.hold;
        }
    }

    public static String typeName(Resources res, int type) {
        int identifier = Segment.typeStringRes(type);
        return res.getString(identifier);
    }

    /**
     * The point accessors index the nine-float layout directly, so an index outside 0 to
     * pointCount-1 throws ArrayIndexOutOfBoundsException.
     */
    public float getSpeedAt(int pointIndex) {
        return this.pointData[(pointIndex * 9 + 0)];
    }

    public float getHeightAt(int pointIndex) {
        return this.pointData[(pointIndex * 9 + 1)];
    }

    public float getDistanceAt(int pointIndex) {
        return this.pointData[(pointIndex * 9 + 2)];
    }

    public float getAltitudeAt(int pointIndex) {
        return this.pointData[(pointIndex * 9 + 3)];
    }

    public float getElapsedAt(int pointIndex) {
        return this.pointData[(pointIndex * 9 + 4)];
    }

    public float getExtraAt(int pointIndex) {
        return this.pointData[(pointIndex * 9 + 5)];
    }

    public float getAccuracyAt(int pointIndex) {
        return this.pointData[(pointIndex * 9 + 6)];
    }

    public float getAuxAt(int pointIndex) {
        return this.pointData[(pointIndex * 9 + 8)];
    }

    public float getEstimatedEnergy() {
        // Duration in milliseconds times 1/3,600,000 gives hours, scaled by speedFactor; one hour
        // at an average speed of 7.5 gives 1.
        return this.duration * 2.777778e-07F * this.speedFactor;
    }

    public void setState(int state) {
        // A state change queues the segment but, unlike rename and setNote, does not refresh the
        // map range.
        this.state = state;
        this.notifyChanged();
    }

    public boolean hasListener() {
        return this.listener != null;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // state indexes Kinematics.modeNames directly, so it must be a valid mode index. Speeds
        // are multiplied by 3.6 to turn metres per second into km/h.
        buffer.append("state=" + Kinematics.modeNames[this.state] + ", ");
        buffer.append("duration=" + (this.duration / 1000L) + " s, ");
        buffer.append("length=" + (int) this.length + " m, ");
        buffer.append("avgspeed=" + (int) (this.getAverageSpeed() * 3.6f) + " kmh, ");
        buffer.append("speed= [" + (int) (this.minSpeed * 3.6f) + ":" + (int) (this.maxSpeed * 3.6f) + "] kmh, ");
        buffer.append("height= [" + (int) this.minHeight + ":" + (int) this.maxHeight + "] m");
        buffer.append("sequenceRange=[" + this.sequenceStart + "-" + this.sequenceEnd + " m, ");
        return buffer.toString();
    }
}
