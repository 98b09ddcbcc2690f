/*
 * Summarises one segment of a recorded track, picked by a sequence number or by its position in a
 * stored segment list, and prepares its data for drawing and display. A segment's points come from
 * a stored Segment, from live samples still held in the TrackBuffer (the run case), or from both,
 * with stored points first. The constructors and refreshInRange resolve the segment, then compute
 * statistics, flags and a label in that order. updateKinematics, updateCentroid and updateGeometry
 * then fill or extend per-point arrays; updateGeometry calls updateCentroid first because
 * simplification reads the vertices. These arrays are kept while the resolved segment object stays
 * the same, so a growing live segment only appends new points.
 */
package pellera.skiapp.segment3;

import pellera.skiapp.AppSettings;
import pellera.skiapp.Route;
import pellera.skiapp.GeoPoint2;
import pellera.skiapp.Stage;
import pellera.skiapp.TrackBuffer;
import pellera.skiapp.UnitFormatter;
import pellera.skiapp.kmlexport.StageTimeline;
import pellera.skiapp.segment.Kinematics;
import pellera.skiapp.segment.LabelProvider;
import pellera.skiapp.track.segment.Segment;
import pellera.skiapp.segment.SegmentTrack;
import pellera.skiapp.segment.Vec3d;
import pellera.skiapp.segment.Vec3f;

import java.util.Calendar;

/**
 * Combined point index k beyond the stored points maps to trackBuffer.sampleAt(size - 1 - k), so
 * the buffer is read from its end back to index 0.
 */
public class TrackSegment {
    private String m_label;
    /**
     * Duration in milliseconds; getAverageSpeed scales it by 0.001 and getEndTime adds it to the
     * start time.
     */
    private long m_length;
    private long m_startTime;
    private int mTimeZone;
    /**
     * Distance along the segment, summed from the stored length and the buffer's total distance.
     */
    private float m_total;
    private float m_minHeight;
    private float m_maxHeight;
    private float m_firstHeight;
    private float m_lastHeight;
    private float m_minSpeed;
    private float m_maxSpeed;
    private float m_minGrade;
    private float m_maxGrade;
    private float m_meanSlope;
    /**
     * Sequence numbers covered, as the half-open range [m_startSerial, m_endSerial); -1 when
     * nothing is resolved.
     */
    private int m_startSerial;
    private int m_endSerial;
    /**
     * Nine floats per point: offset 2 holds cumulative distance and offset 3 holds height, as read
     * by indexAtDistance and updateStats.
     */
    private float[] mSegmentKinematics;
    private int mKinematicsCount;
    /**
     * Three floats per point, in the local frame of mBoundsMatrix.
     */
    private float[] mVertices;
    private int mVertexCount;
    private Route mBoundsMatrix;
    /**
     * Holds vertex offsets into mVertices (point index times 3), not point indices; only the first
     * mReducedCount entries are valid.
     */
    private int[] mReducedIndices;
    private int mReducedCount;
    private float m_minX;
    private float m_maxX;
    private float m_minY;
    private float m_maxY;
    /**
     * Total polyline length accumulated so far, which divides the length-weighted centroid sum.
     */
    private double mCenterSum;
    private Vec3d m_centroid;
    private boolean mVisible;
    private boolean mTypeActive;
    private boolean mHasDetermined;
    private boolean mIsActive;
    private boolean mTypePrimary;
    private boolean mTypeMarked;
    private boolean mHasSegment;
    private boolean mShowRange;
    private boolean mHasPreviousLink;
    private boolean mHasMarker;
    /**
     * Type code of the segment; -1 makes it invisible and the isType helpers map 0 to 3 to their
     * flags.
     */
    private int mState;
    private int mNextIndex;
    private boolean mHasNext;
    private int mPreviousIndex;
    private boolean mHasPredecessor;
    private boolean mSameRun;
    private Segment m_current;
    /**
     * Sequence number this view was created for; resolveSegment compares it with the timeline's
     * next sequence.
     */
    private final int mStartIdx;
    /**
     * Position within the SegmentTrack; -1 when none was found, and in the live case it can be one
     * past the last stored segment.
     */
    private int mCursor;
    private boolean mIsRunSegment;
    /**
     * Stored point count plus buffer sample count when the live samples belong to this segment.
     */
    private int mPointCount;

    /**
     * Resolves purely by sequence number; clearState runs first so every cached array and
     * statistic starts empty.
     */
    public TrackSegment(StageTimeline stageTimeline, TrackBuffer trackBuffer, AppSettings settings, LabelProvider labelProvider, UnitFormatter unitFormatter, int sequence) {
        this.mStartIdx = sequence;
        this.clearState();
        this.resolveSegment(stageTimeline, trackBuffer, settings, labelProvider, unitFormatter);
    }

    /**
     * Builds the view for the segment at a known index of segmentTrack, taking its start sequence
     * from that segment instead of searching by sequence.
     */
    public TrackSegment(StageTimeline stageTimeline, TrackBuffer trackBuffer, AppSettings settings, LabelProvider labelProvider, UnitFormatter unitFormatter, SegmentTrack segmentTrack, int index) {
        this.mStartIdx = segmentTrack.segmentAt(index).sequenceStart;
        this.clearState();
        Segment segment = segmentTrack.segmentAt(index);
        this.mCursor = index;
        this.mIsRunSegment = false;
        this.mHasNext = false;
        this.mHasPredecessor = false;
        this.mSameRun = false;
        Stage stage = segmentTrack.getMap();
        // Only a segment in the timeline's last stage can be extended by live samples or followed
        // by the live segment.
        this.mSameRun = stageTimeline.getLastStage() == stage;
        if(segment != null) {
            this.mState = segment.state;
            // The stored segment keeps growing from the buffer when it ends at the next sequence,
            // has the buffer's current type and samples are pending; its points are then merged
            // with the buffer samples.
            if(segment.sequenceEnd == stageTimeline.getNextSequence() && this.mState == trackBuffer.getCurrentIndex() && trackBuffer.isPending()) {
                this.mIsRunSegment = true;
            }

            if(this.mCursor > 0) {
                Segment previous = segmentTrack.segmentAt(this.mCursor - 1);
                this.mHasPredecessor = true;
                this.mPreviousIndex = previous.sequenceStart;
            }

            if(this.mCursor < segmentTrack.size() - 1) {
                Segment next = segmentTrack.segmentAt(this.mCursor + 1);
                this.mHasNext = true;
                this.mNextIndex = next.sequenceStart;
            }
            else if(!this.mIsRunSegment && this.mSameRun && trackBuffer.isPending() && trackBuffer.size() > 0) {
                this.mHasNext = true;
                this.mNextIndex = stageTimeline.getNextSequence();
            }
        }

        // Cached arrays are dropped only when a different segment object is resolved, so the same
        // segment keeps its filled buffers.
        if(segment != this.m_current) {
            this.m_current = segment;
            this.clearState();
        }
        this.updateStats(stageTimeline, trackBuffer);
        this.updateSegmentFlags(segmentTrack, settings);
        this.updateLabelText(labelProvider, unitFormatter);
    }

    // Douglas-Peucker style reduction of the vertices between first and last,
    // writing the kept vertex offsets into mReducedIndices between outStart and outEnd.
    private int simplifyRange(int first, int last, int outStart, int outEnd, float tolerance) {
        // span is the number of output slots after outStart; on entry the slot at outEnd already
        // holds last*3, written by the caller or by the parent's middle write, and the return
        // value counts entries written after outStart.
        int span = outEnd - outStart;
        if(span > 1) {
            int firstOffset = first * 3;
            int lastOffset = last * 3;
            float[] vertices = this.mVertices;
            float startX = vertices[firstOffset];
            float startY = vertices[firstOffset + 1];
            float dx = vertices[lastOffset] - startX;
            float dy = vertices[lastOffset + 1] - startY;
            float chordLength = (float)Math.sqrt(dx * dx + dy * dy);
            float maxDeviation = 0f;
            int index = first + 1;
            int offset = index * 3;
            int farthest = first;
            while(index < last) {
                float deviation = Math.abs((this.mVertices[offset] - startX) * dy - (this.mVertices[offset + 1] - startY) * dx);
                if(deviation > maxDeviation) {
                    farthest = index;
                    maxDeviation = deviation;
                }

                ++index;
                offset += 3;
            }

            // When first and last coincide every deviation is 0, so farthest stays at first and no
            // split happens.
            if(!(maxDeviation >= tolerance * chordLength)) {
                farthest = first;
            }

            if(farthest > first) {
                // The split vertex goes in the middle slot; the left half fills outStart..middle
                // and the right half fills middle..outEnd.
                int middle = (outStart + outEnd) / 2;
                this.mReducedIndices[middle] = farthest * 3;
                int leftCount = this.simplifyRange(first, farthest, outStart, middle, tolerance);
                int rightCount = this.simplifyRange(farthest, last, middle, outEnd, tolerance);
                // The right half's entries start after middle; if the left half used fewer slots
                // they are moved down to follow its last entry, which is the split vertex, so the
                // kept offsets stay contiguous.
                if(leftCount < middle - outStart) {
                    System.arraycopy(this.mReducedIndices, middle + 1, this.mReducedIndices, outStart + leftCount + 1, rightCount);
                }

                return leftCount + rightCount;
            }

            // No intermediate vertex is far enough from the chord, so only the end vertex is kept.
            this.mReducedIndices[outStart + 1] = lastOffset;
            return 1;
        }

        // With one slot the preset outEnd entry counts as the single result and the intermediate
        // vertices are dropped; with zero slots nothing is added.
        return span;
    }

    /**
     * Maps a combined point index to a world position: stored positions first, then buffer samples
     * in reverse order, else zero when the index is past every source.
     */
    private Vec3d positionAt(TrackBuffer trackBuffer, int index, Vec3d target) {
        Segment current = this.m_current;
        if(current != null) {
            // Rebases the index so that negative values address stored points counted from the end
            // of the stored array.
            index -= current.pointCount;
        }

        if(index < 0) {
            int offset = (this.m_current.pointCount + index) * 3;
            target.set(this.m_current.positions[offset], this.m_current.positions[offset + 1], this.m_current.positions[offset + 2]);
        }
        else if(this.mIsRunSegment) {
            target.assign(trackBuffer.sampleAt(trackBuffer.size() - 1 - index).frame.origin);
        }
        else {
            target.setZero();
        }

        return target;
    }

    private void updateSegmentFlags(SegmentTrack segmentTrack, AppSettings settings) {
        // A segment is shown only if its type is not -1 and it has at least one point.
        this.mVisible = this.mState != -1 && this.mPointCount > 0;
        this.mTypeActive = false;
        this.mTypeMarked = false;
        this.mHasDetermined = false;
        this.mIsActive = false;
        this.mShowRange = false;
        this.mHasSegment = false;
        this.mTypePrimary = false;
        this.mHasPreviousLink = false;
        // A purely live or live-extended segment gets only the type flag; the remaining flags need
        // a stored segment.
        if(this.mIsRunSegment) {
            this.mTypeActive = TrackSegment.isTypeActive(this.mState);
        }
        else if(this.m_current != null) {
            this.mTypeActive = TrackSegment.isTypeActive(this.mState);
            // Only the two low bits of mergeFlags are tested.
            this.mHasDetermined = segmentTrack != null && (segmentTrack.mergeFlags(this.mCursor, true, settings) & 3) != 0;
            this.mIsActive = true;
            this.mShowRange = true;
            this.mHasSegment = true;
            this.mTypePrimary = TrackSegment.isTypePrimary(this.mState);
            this.mTypeMarked = TrackSegment.isTypeMarked(this.mState);
            this.mHasPreviousLink = this.mHasPredecessor;
        }

        // Both are needed, since the marker compares the number of segments after mCursor with a
        // setting.
        if(settings != null && segmentTrack != null) {
            this.updateMarker(segmentTrack.size(), settings);
        }
    }

    private void updateLabelText(LabelProvider labelProvider, UnitFormatter unitFormatter) {
        Segment current = this.m_current;
        // Stored segments take their title from labelProvider; a live segment without stored data
        // shows its start date in its own zone offset; anything else gets an empty label.
        this.m_label = current != null ? labelProvider.title(current) : (this.mIsRunSegment ? unitFormatter.formatDate(this.m_startTime, this.mTimeZone) : "");
    }

    /**
     * Live buffer values are written first, stored values overwrite them, and when both exist min
     * and max values are merged; duration, distance, point count and time-weighted slope are added
     * up across both sources.
     */
    private void updateStats(StageTimeline stageTimeline, TrackBuffer trackBuffer) {
        this.m_length = 0L;
        this.m_startTime = 0L;
        boolean hasSegment = false;
        this.mTimeZone = 0;
        this.m_total = 0f;
        this.m_minHeight = 0f;
        this.m_maxHeight = 0f;
        this.m_minSpeed = 0f;
        this.m_maxSpeed = 0f;
        this.m_minGrade = 0f;
        this.m_maxGrade = 0f;
        this.m_startSerial = -1;
        this.m_endSerial = -1;
        this.m_meanSlope = 0f;
        this.mPointCount = 0;
        if(this.mIsRunSegment) {
            Kinematics firstSample = trackBuffer.firstSample();
            Kinematics lastSample = trackBuffer.lastSample();
            // Without samples the start falls back to the current wall-clock time.
            this.m_startTime = firstSample != null ? trackBuffer.firstSample().time : System.currentTimeMillis();
            this.m_length += trackBuffer.getTotalTime();
            // Calendar.ZONE_OFFSET is the default zone's raw offset in milliseconds, without
            // daylight saving.
            this.mTimeZone = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
            this.m_total += trackBuffer.getTotalDistance();
            this.m_minHeight = trackBuffer.getMinAltitude();
            this.m_maxHeight = trackBuffer.getMaxAltitude();
            this.m_firstHeight = firstSample != null ? (float)firstSample.state.altitude : 0f;
            this.m_lastHeight = lastSample != null ? (float)lastSample.state.altitude : 0f;
            this.m_minSpeed = trackBuffer.getMinValue();
            this.m_maxSpeed = trackBuffer.getMaxValue();
            this.m_minGrade = trackBuffer.getMinRate();
            this.m_maxGrade = trackBuffer.getMaxRate();
            this.m_startSerial = stageTimeline.getNextSequence();
            // A live run alone covers exactly one sequence number, the timeline's next one.
            this.m_endSerial = stageTimeline.getNextSequence() + 1;
            // Slope is weighted by duration and divided at the end. Example: stored 0.1 over 60000
            // ms plus live 0.3 over 20000 ms gives (6000 + 6000) / 80000 = 0.15.
            this.m_meanSlope += trackBuffer.getAverageRate() * trackBuffer.getTotalTime();
            this.mPointCount += trackBuffer.size();
        }

        if(this.m_current != null) {
            hasSegment = true;
        }

        if(hasSegment) {
            this.m_startTime = this.m_current.startTime;
            this.m_length += this.m_current.duration;
            this.mTimeZone = this.m_current.timeZoneOffset;
            this.m_total += this.m_current.length;
            this.m_minHeight = this.m_current.minHeight;
            this.m_maxHeight = this.m_current.maxHeight;
            this.m_firstHeight = this.m_current.pointData[3];
            // Reads offset 3 of the last nine-float record, which is the last stored height.
            this.m_lastHeight = this.m_current.pointData[(this.m_current.pointCount - 1) * 9 + 3];
            this.m_minSpeed = this.m_current.getMinSpeed();
            this.m_maxSpeed = this.m_current.getMaxSpeed();
            this.m_minGrade = this.m_current.minGrade;
            this.m_maxGrade = this.m_current.maxGrade;
            this.m_startSerial = this.m_current.sequenceStart;
            this.m_endSerial = this.m_current.sequenceEnd;
            this.m_meanSlope += this.m_current.meanSlope * this.m_current.duration;
            this.mPointCount += this.m_current.pointCount;
        }

        if(hasSegment && this.mIsRunSegment) {
            this.m_minHeight = Math.min(trackBuffer.getMinAltitude(), this.m_current.minHeight);
            this.m_maxHeight = Math.max(trackBuffer.getMaxAltitude(), this.m_current.maxHeight);
            Kinematics lastSample = trackBuffer.lastSample();
            this.m_lastHeight = lastSample != null ? (float)lastSample.state.altitude : this.m_lastHeight;
            this.m_minSpeed = Math.min(trackBuffer.getMinValue(), this.m_current.getMinSpeed());
            this.m_maxSpeed = Math.max(trackBuffer.getMaxValue(), this.m_current.getMaxSpeed());
            this.m_minGrade = Math.min(trackBuffer.getMinRate(), this.m_current.minGrade);
            this.m_maxGrade = Math.max(trackBuffer.getMaxRate(), this.m_current.maxGrade);
            // A merged segment spans from the stored start through the live sequence number.
            this.m_startSerial = this.m_current.sequenceStart;
            this.m_endSerial = stageTimeline.getNextSequence() + 1;
        }

        long length = this.m_length;
        // Zero duration yields a slope of 0 rather than a division by zero.
        this.m_meanSlope = length > 0L ? this.m_meanSlope / length : 0f;
    }

    /**
     * Chooses between the live path, when the requested sequence is the timeline's next one, and a
     * lookup of the stored segment containing the sequence, then refreshes statistics, flags and
     * label.
     */
    private void resolveSegment(StageTimeline stageTimeline, TrackBuffer trackBuffer, AppSettings settings, LabelProvider labelProvider, UnitFormatter unitFormatter) {
        this.mIsRunSegment = false;
        this.mHasNext = false;
        this.mHasPredecessor = false;
        this.mSameRun = false;
        this.mCursor = -1;
        int nextSequence = stageTimeline.getNextSequence();
        int sequence = this.mStartIdx;
        Segment segment = null;
        SegmentTrack segmentTrack;
        if(nextSequence == sequence) {
            this.mIsRunSegment = true;
            this.mCursor = 0;
            if(this.mIsRunSegment) {
                this.mState = trackBuffer.getCurrentIndex();
                this.mSameRun = true;
                // Stored data is consulted only while samples are pending, to find out whether the
                // last stored segment continues into the live run.
                if(trackBuffer.isPending()) {
                    Stage lastStage = stageTimeline.getLastStage();
                    if(lastStage != null) {
                        segmentTrack = lastStage.loadBody();
                    }
                    else {
                        segmentTrack = null;
                    }

                    if(segmentTrack != null && segmentTrack.size() > 0) {
                        this.mCursor = segmentTrack.size() - 1;
                        Segment lastSegment = segmentTrack.segmentAt(this.mCursor);
                        // The last stored segment is merged with the buffer when it has the live
                        // type and ends exactly at this sequence number.
                        if(lastSegment.state == this.mState && lastSegment.sequenceEnd == this.mStartIdx) {
                            segment = lastSegment;
                        }
                        else {
                            // Otherwise the live run is treated as a new segment placed after all
                            // stored ones.
                            ++this.mCursor;
                        }

                        // In the live path only the backward link is set; mHasNext stays false.
                        if(this.mCursor > 0) {
                            Segment previous = segmentTrack.segmentAt(this.mCursor - 1);
                            this.mHasPredecessor = true;
                            this.mPreviousIndex = previous.sequenceStart;
                        }
                    }
                }
                else {
                    segmentTrack = null;
                }
            }
            else {
                segmentTrack = null;
            }
        }
        else {
            Stage stage = stageTimeline.getStageAt(sequence);
            this.mSameRun = stageTimeline.getLastStage() == stage;
            if(stage != null) {
                segmentTrack = stage.loadBody();
            }
            else {
                segmentTrack = null;
            }

            if(segmentTrack != null) {
                // Finds the stored segment whose range contains the requested sequence number.
                this.mCursor = segmentTrack.indexContaining(this.mStartIdx);
                segment = segmentTrack.segmentAt(this.mCursor);
            }

            if(segment != null) {
                this.mState = segment.state;
                if(segment.sequenceEnd == stageTimeline.getNextSequence() && this.mState == trackBuffer.getCurrentIndex() && trackBuffer.isPending()) {
                    this.mIsRunSegment = true;
                }

                if(this.mCursor > 0) {
                    Segment previous = segmentTrack.segmentAt(this.mCursor - 1);
                    this.mHasPredecessor = true;
                    this.mPreviousIndex = previous.sequenceStart;
                }

                if(this.mCursor < segmentTrack.size() - 1) {
                    Segment next = segmentTrack.segmentAt(this.mCursor + 1);
                    this.mHasNext = true;
                    this.mNextIndex = next.sequenceStart;
                }
                else if(!this.mIsRunSegment && this.mSameRun && trackBuffer.isPending() && trackBuffer.size() > 0) {
                    this.mHasNext = true;
                    this.mNextIndex = stageTimeline.getNextSequence();
                }
            }
        }

        if(segment != this.m_current) {
            this.m_current = segment;
            this.clearState();
        }

        // Statistics must come first: the flags read mPointCount and the label reads the start
        // time and zone offset.
        this.updateStats(stageTimeline, trackBuffer);
        this.updateSegmentFlags(segmentTrack, settings);
        this.updateLabelText(labelProvider, unitFormatter);
    }

    /**
     * Resets statistics and drops every cached array; the update methods rebuild the arrays on
     * their next call.
     */
    private void clearState() {
        this.m_length = 0L;
        this.m_startTime = 0L;
        this.mTimeZone = 0;
        this.m_total = 0f;
        this.m_minHeight = 0f;
        this.m_maxHeight = 0f;
        this.m_firstHeight = 0f;
        this.m_lastHeight = 0f;
        this.m_minSpeed = 0f;
        this.m_maxSpeed = 0f;
        this.m_minGrade = 0f;
        this.m_maxGrade = 0f;
        this.m_startSerial = -1;
        this.m_endSerial = -1;
        this.m_meanSlope = 0f;
        this.mPointCount = 0;
        this.mSegmentKinematics = null;
        this.m_centroid = null;
        this.mBoundsMatrix = null;
        this.mVertices = null;
        this.mReducedIndices = null;
        this.m_minX = 0f;
        this.m_minY = 0f;
        this.m_maxX = 0f;
        this.m_maxY = 0f;
        this.mKinematicsCount = 0;
    }

    /**
     * Types 0 to 3 count as active; -1 and every other value do not.
     */
    private static boolean isTypeActive(int type) {
        switch(type) {
            case -1: {
                return false;
            }
            case 0:
            case 1:
            case 2:
            case 3: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Only types 1 to 3 set the flag; 0 and -1 do not.
     */
    private static boolean isTypeMarked(int type) {
        switch(type) {
            case -1:
            case 0: {
                return false;
            }
            case 1:
            case 2:
            case 3: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Same mapping as isTypeMarked: types 1 to 3 only.
     */
    private static boolean isTypePrimary(int type) {
        switch(type) {
            case -1:
            case 0: {
                return false;
            }
            case 1:
            case 2:
            case 3: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    public final float getMaxSpeed() {
        return this.m_maxSpeed;
    }

    public final float getMaxHeight() {
        return this.m_maxHeight;
    }

    public final float getMinHeight() {
        return this.m_minHeight;
    }

    public final float getMinGrade() {
        return this.m_minGrade;
    }

    public final float getMaxGrade() {
        return this.m_maxGrade;
    }

    public final float getGradient() {
        float total = this.m_total;
        // Needs at least 1 unit of distance. Example: heights 1200 and 1000 over 2000 units give
        // -0.1.
        return total >= 1.0f ? (this.m_lastHeight - this.m_firstHeight) / total : 0f;
    }

    public final boolean hasNextSegment() {
        return this.mHasNext;
    }

    public final int getNextIndex() {
        return this.mNextIndex;
    }

    public final boolean hasPreviousSegment() {
        return this.mHasPredecessor;
    }

    public final int getPreviousIndex() {
        return this.mPreviousIndex;
    }

    public final boolean isVisible() {
        return this.mVisible;
    }

    public final boolean hasLeftTurn() {
        return this.mHasDetermined;
    }

    public final boolean hasFirstPoint() {
        return this.mIsActive;
    }

    public final boolean hasMiddle() {
        return this.mTypePrimary;
    }

    public final boolean hasLast() {
        return this.mTypeMarked;
    }

    public final boolean hasCompleted() {
        return this.mHasSegment;
    }

    public final boolean hasHeaderLine() {
        return this.mShowRange;
    }

    public final boolean isExtra() {
        return this.mHasPreviousLink;
    }

    public final boolean isHidden() {
        return this.mHasMarker;
    }

    public final float getVerticalRate() {
        if(this.mState == 3) {
            // 2.777778E-7 is 1/3600000, which turns milliseconds into hours before the average
            // speed and the fixed divisor are applied.
            return this.m_length * 2.777778E-7f * this.getAverageSpeed() / 7.5f;
        }
        return 0f;
    }

    /**
     * Returns the point index for a distance along the segment: 0 for no points, no kinematics or
     * a non-positive distance, the last index at or past the total, otherwise found by binary
     * search and rounded in the requested direction.
     */
    public final int indexAtDistance(float distance, boolean roundUp) {
        int count = this.mPointCount;
        int index = 0;
        if(count > 0) {
            float[] kinematics = this.mSegmentKinematics;
            if(kinematics != null && !(distance <= 0f)) {
                float total = this.m_total;
                if(distance >= total) {
                    index = count - 1;
                }
                else {
                    // Binary search on the cumulative distance stored at offset 2 of each 9-float record
                    float target = distance * (kinematics[(count - 1) * 9 + 2] / total);
                    int low = 0;
                    // Upper-bound search: count ends at the first record whose cumulative distance
                    // is greater than the target.
                    while(count > low) {
                        int middle = (low + count) / 2;
                        if(this.mSegmentKinematics[middle * 9 + 2] > target) {
                            count = middle;
                            continue;
                        }
                        low = middle + 1;
                    }

                    // Steps back to the last record at or below the target; if that is record 0,
                    // index stays 0.
                    if(--count > 0) {
                        index = count;
                    }

                    float found = this.mSegmentKinematics[index * 9 + 2];
                    // Rounding up moves to the next record only when the found record lies
                    // strictly below the target.
                    if(roundUp) {
                        if(found < target) {
                            ++index;
                        }
                    }
                    else if(found > target) {
                        --index;
                    }
                }
            }
        }
        return index;
    }

    /**
     * Empty hook called after refreshInRange has re-resolved the segment.
     */
    protected void onChanged() {
    }

    final void updateMarker(int count, AppSettings settings) {
        this.mHasMarker = false;
        if(settings.hasEnabledFlags()) {
            // Example: 10 segments, cursor 3 and 5 enabled flags give 7 > 5, so the marker is set.
            this.mHasMarker = count - this.mCursor > settings.getEnabledFlags();
        }
    }

    public final void updateKinematics(TrackBuffer trackBuffer) {
        boolean hasSegment = this.m_current != null;
        float[] kinematics = this.mSegmentKinematics;
        Vec3d previous = null;
        // A cached array too small for the current point count is discarded and rebuilt below.
        if(kinematics != null && this.mPointCount * 9 > kinematics.length) {
            this.mSegmentKinematics = null;
            this.mKinematicsCount = 0;
        }

        if(this.mSegmentKinematics == null) {
            if(hasSegment && !this.mIsRunSegment) {
                // A stored-only segment points at the segment's own pointData array rather than a
                // copy.
                this.mSegmentKinematics = this.m_current.pointData;
                this.mKinematicsCount = this.m_current.pointCount;
            }
            else {
                int count = this.mPointCount;
                // A live segment gets 256 records of slack so new samples can be appended without
                // reallocating.
                int capacity = (this.mIsRunSegment ? count + 256 : count) * 9;
                this.mKinematicsCount = 0;
                this.mSegmentKinematics = new float[capacity];
            }
        }

        int filled = this.mKinematicsCount;
        if(filled < this.mPointCount) {
            if(hasSegment && filled < this.m_current.pointCount) {
                int end = this.m_current.pointCount * 9;
                int start = this.mKinematicsCount * 9;
                // Copies only stored records not yet copied, starting at the current fill
                // position.
                System.arraycopy(this.m_current.pointData, start, this.mSegmentKinematics, start, end - start);
                this.mKinematicsCount = this.m_current.pointCount;
            }

            int count = this.mKinematicsCount;
            if(count < this.mPointCount && this.mIsRunSegment) {
                int offset = count * 9;
                double distance = 0.0;
                // Continues the cumulative distance from the last filled record and its position.
                if(count > 0) {
                    distance = this.mSegmentKinematics[(count - 1) * 9 + 2];
                    previous = this.positionAt(trackBuffer, count - 1, new Vec3d());
                }

                int start = this.mKinematicsCount;
                // Converts the first unfilled combined index into a buffer index, counted from the
                // buffer's end.
                int bufferIndex = hasSegment ? start - this.m_current.pointCount : start;
                for(int sampleIndex = trackBuffer.size() - 1 - bufferIndex; sampleIndex >= 0; --sampleIndex) {
                    Kinematics sample = trackBuffer.sampleAt(sampleIndex);
                    if(previous != null) {
                        distance += previous.distance(sample.frame.origin);
                    }

                    // Time is stored relative to the segment start computed by updateStats.
                    long elapsed = sample.time - this.m_startTime;
                    Segment.fillPoint(this.mSegmentKinematics, offset, sample, (float)distance, elapsed);
                    offset += 9;
                    previous = sample.frame.origin;
                }

                this.mKinematicsCount = this.mPointCount;
            }

            // Every point must be filled by now; otherwise the point count and the available
            // sources disagree.
            if(this.mKinematicsCount < this.mPointCount) {
                throw new IllegalStateException("Unexpected");
            }
        }
    }

    public final void updateGeometry(TrackBuffer trackBuffer, AppSettings settings) {
        // The vertices must be current before simplification reads them.
        this.updateCentroid(trackBuffer);
        float tolerance = settings.getSmoothingWindow();
        float spacing = settings.getDistanceScale();
        int[] indices = this.mReducedIndices;
        int first = 0;
        // A live segment keeps its index array while it can hold the target size: distance divided
        // by spacing plus 2, clamped to the point count, at least 2, capped at sample size plus
        // 256. Example: 1000 units at spacing 50 gives 22.
        if(indices != null && this.mIsRunSegment) {
            int limit = settings.getSampleSize() + 256;
            int needed = ((int)(this.m_total / spacing)) + 2;
            int count = this.mPointCount;
            if(needed > count) {
                needed = count;
            }

            if(needed == 1) {
                needed = 2;
            }

            if((needed <= limit ? needed : limit) > this.mReducedIndices.length) {
                this.mReducedIndices = null;
                this.mReducedCount = 0;
            }
        }

        if(this.mReducedIndices == null) {
            int limit = settings.getSampleSize();
            int needed = ((int)(this.m_total / spacing)) + 2;
            int count = this.mPointCount;
            if(needed > count) {
                needed = count;
            }

            if(needed == 1) {
                needed = 2;
            }

            if(needed <= limit) {
                limit = needed;
            }

            // Live segments get 256 extra slots so the tail can be re-simplified as points arrive.
            this.mReducedIndices = new int[this.mIsRunSegment ? limit + 256 : limit];
            this.mReducedCount = 0;
        }

        int reduced = this.mReducedCount;
        // Runs only when the last kept offset does not yet reach the final point.
        if((reduced > 0 ? this.mReducedIndices[reduced - 1] + 3 : 0) < this.mPointCount * 3 && this.mReducedIndices.length > 0) {
            // Re-simplify the tail, starting a few entries before the last kept index
            int outStart = this.mReducedCount - 4 - 1;
            if(outStart <= 0) {
                outStart = 0;
            }

            if(outStart > 0) {
                first = this.mReducedIndices[outStart] / 3;
            }

            int last = this.mPointCount - 1;
            // Target number of output slots, never below the entries already kept and never beyond
            // the array.
            int outEnd = ((int)(this.m_total / spacing)) + 2;
            int current = this.mReducedCount;
            if(outEnd <= current) {
                outEnd = current;
            }

            if(outEnd > this.mReducedIndices.length) {
                outEnd = this.mReducedIndices.length;
            }

            // Converts the slot count into the index of the last slot, which receives the final
            // point.
            --outEnd;
            if(outEnd <= outStart) {
                outEnd = outStart + 1;
            }

            this.mReducedIndices[outStart] = first * 3;
            this.mReducedIndices[outEnd] = last * 3;
            // Total count is the entries before outStart, plus the outStart entry, plus those
            // written by simplifyRange.
            this.mReducedCount = outStart + (this.simplifyRange(first, last, outStart, outEnd, tolerance) + 1);
        }
    }

    public final boolean containsIndex(int index) {
        // Half-open range test, so m_endSerial itself is outside.
        return index >= this.m_startSerial && index < this.m_endSerial;
    }

    public final boolean sharesStartWith(TrackSegment other) {
        // True when other ends exactly where this one starts, making it the directly preceding
        // segment.
        return other.m_endSerial == this.m_startSerial;
    }

    /**
     * Re-resolves the segment and returns true when the changed sequence range [from, to) overlaps
     * this segment or the start of either neighbour, or, for the last segment of the last stage,
     * when live data may now follow it.
     */
    public final boolean refreshInRange(StageTimeline stageTimeline, TrackBuffer trackBuffer, AppSettings settings, LabelProvider labelProvider, UnitFormatter unitFormatter, int from, int to) {
        boolean changed = this.m_endSerial > from && this.m_startSerial < to;
        if(this.mHasPredecessor) {
            changed |= this.mPreviousIndex < to && this.mPreviousIndex >= from;
        }

        if(this.mHasNext) {
            changed |= this.mNextIndex < to && this.mNextIndex >= from;
        }
        else if(this.mSameRun) {
            boolean touched;
            // A change at or after the next sequence counts only if the buffer has pending
            // samples; an earlier change counts only if it lies at or past this segment's end.
            if(from >= stageTimeline.getNextSequence()) {
                touched = trackBuffer.isPending() && trackBuffer.size() > 0;
            }
            else {
                touched = from >= this.m_endSerial;
            }

            changed |= touched;
        }

        if(changed) {
            this.resolveSegment(stageTimeline, trackBuffer, settings, labelProvider, unitFormatter);
            this.onChanged();
        }
        return changed;
    }

    /**
     * Extends the length-weighted centroid and the local-frame vertex array with points not yet
     * processed, and widens the x/y bounds as vertices are added.
     */
    public final void updateCentroid(TrackBuffer trackBuffer) {
        boolean hasSegment = this.m_current != null;
        float[] vertices = this.mVertices;
        // A vertex array too small for the current point count is discarded and rebuilt from the
        // start.
        if(vertices != null && this.mPointCount * 3 > vertices.length) {
            this.mVertices = null;
            this.mVertexCount = 0;
        }

        if(this.mVertices == null) {
            int count = this.mPointCount;
            int capacity = (this.mIsRunSegment ? count + 256 : count) * 3;
            this.mVertexCount = 0;
            this.mVertices = new float[capacity];
        }

        int index = this.mVertexCount;
        if(index < this.mPointCount) {
            // The first call seeds the centroid with the first point's position and resets the
            // length sum.
            if(this.m_centroid == null) {
                this.mCenterSum = 0.0;
                this.m_centroid = this.positionAt(trackBuffer, 0, new Vec3d());
            }

            // Positions are taken relative to the previous centroid to keep float precision small.
            double originX = this.m_centroid.x;
            double originY = this.m_centroid.y;
            double originZ = this.m_centroid.z;
            // Starting at 1 guarantees a previous point for the first segment.
            if(index <= 0) {
                ++index;
            }

            this.positionAt(trackBuffer, index - 1, this.m_centroid);
            float prevX = (float)(this.m_centroid.x - originX);
            float prevY = (float)(this.m_centroid.y - originY);
            float prevZ = (float)(this.m_centroid.z - originZ);
            // Cleared so it can collect the new sum before normalising.
            this.m_centroid.setZero();

            // Length-weighted centre of the polyline, relative to the previous centroid
            if(this.m_current != null) {
                int offset = index * 3;
                while(index < this.m_current.pointCount) {
                    float x = (float)(this.m_current.positions[offset] - originX);
                    float y = (float)(this.m_current.positions[offset + 1] - originY);
                    float z = (float)(this.m_current.positions[offset + 2] - originZ);
                    offset += 3;
                    float dx = prevX - x;
                    float dy = prevY - y;
                    float dz = prevZ - z;
                    float length = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
                    float halfLength = length * 0.5f;
                    this.mCenterSum += length;
                    // Length times the midpoint of each polyline segment is added. Example:
                    // lengths 2 and 4 with midpoints at x 1 and 4 give (2 + 16) / 6 = 3.
                    this.m_centroid.x += (prevX + x) * halfLength;
                    this.m_centroid.y += (prevY + y) * halfLength;
                    this.m_centroid.z += (prevZ + z) * halfLength;
                    ++index;
                    prevX = x;
                    prevY = y;
                    prevZ = z;
                }
            }

            if(this.mIsRunSegment) {
                Segment current = this.m_current;
                int bufferIndex = current != null ? index - current.pointCount : index;
                int sampleIndex = trackBuffer.size() - 1 - bufferIndex;
                while(sampleIndex >= 0) {
                    Vec3d position = trackBuffer.sampleAt(sampleIndex).frame.origin;
                    float x = (float)(position.x - originX);
                    float y = (float)(position.y - originY);
                    float z = (float)(position.z - originZ);
                    float dx = prevX - x;
                    float dy = prevY - y;
                    float dz = prevZ - z;
                    float length = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
                    float halfLength = length * 0.5f;
                    this.mCenterSum += length;
                    this.m_centroid.x += (prevX + x) * halfLength;
                    this.m_centroid.y += (prevY + y) * halfLength;
                    this.m_centroid.z += (prevZ + z) * halfLength;
                    --sampleIndex;
                    prevX = x;
                    prevY = y;
                    prevZ = z;
                }
            }

            // Divides by the accumulated length; a zero length leaves the centroid at the origin
            // offset.
            double totalLength = this.mCenterSum;
            if(totalLength > 0.0) {
                double scale = 1.0 / totalLength;
                this.m_centroid.x *= scale;
                this.m_centroid.y *= scale;
                this.m_centroid.z *= scale;
            }
            else {
                this.m_centroid.setZero();
            }

            this.m_centroid.x += originX;
            this.m_centroid.y += originY;
            this.m_centroid.z += originZ;
            // The local frame is built once: its origin is the centroid projected to altitude 0,
            // and a vector toward 0.01 degrees higher latitude is passed to Route with it.
            if(this.mBoundsMatrix == null) {
                Vec3d centroid = this.m_centroid;
                if(centroid != null) {
                    GeoPoint2 geoPoint = new GeoPoint2(centroid);
                    geoPoint.altitude = 0.0;
                    Vec3d origin = geoPoint.toEcefPoint();
                    geoPoint.latitude += 0.01;
                    Vec3d north = geoPoint.toEcefPoint();
                    north.subtract(origin);
                    this.mBoundsMatrix = new Route(origin, new Vec3f(north), null);
                }
            }

            Vec3d point = new Vec3d(0.0, 0.0, 0.0);
            int vertexIndex = this.mVertexCount;
            int writeOffset = vertexIndex * 3;
            if(hasSegment) {
                int readOffset = vertexIndex * 3;
                while(this.mVertexCount < this.m_current.pointCount) {
                    point.x = this.m_current.positions[readOffset];
                    point.y = this.m_current.positions[readOffset + 1];
                    point.z = this.m_current.positions[readOffset + 2];
                    readOffset += 3;
                    this.mBoundsMatrix.toLocalPoint(point);
                    float x = (float)point.x;
                    float y = (float)point.y;
                    float z = (float)point.z;
                    this.mVertices[writeOffset] = x;
                    this.mVertices[writeOffset + 1] = y;
                    this.mVertices[writeOffset + 2] = z;
                    writeOffset += 3;
                    // The first vertex seeds the bounds; later ones only widen them.
                    if(this.mVertexCount <= 0) {
                        this.m_minX = x;
                        this.m_minY = y;
                        this.m_maxX = x;
                        this.m_maxY = y;
                    }
                    else {
                        if(this.m_minX > x) {
                            this.m_minX = x;
                        }
                        if(this.m_minY > y) {
                            this.m_minY = y;
                        }
                        if(this.m_maxX < x) {
                            this.m_maxX = x;
                        }
                        if(this.m_maxY < y) {
                            this.m_maxY = y;
                        }
                    }

                    ++this.mVertexCount;
                }
            }

            int count = this.mVertexCount;
            // Buffer samples follow the stored points, read from the buffer's end toward index 0.
            if(count < this.mPointCount && this.mIsRunSegment) {
                int bufferIndex = hasSegment ? count - this.m_current.pointCount : count;
                int sampleIndex = trackBuffer.size() - 1 - bufferIndex;
                while(sampleIndex >= 0) {
                    point.assign(trackBuffer.sampleAt(sampleIndex).frame.origin);
                    this.mBoundsMatrix.toLocalPoint(point);
                    float x = (float)point.x;
                    float y = (float)point.y;
                    float z = (float)point.z;
                    this.mVertices[writeOffset] = x;
                    this.mVertices[writeOffset + 1] = y;
                    this.mVertices[writeOffset + 2] = z;
                    writeOffset += 3;
                    if(this.mVertexCount <= 0) {
                        this.m_minX = x;
                        this.m_minY = y;
                        this.m_maxX = x;
                        this.m_maxY = y;
                    }
                    else {
                        if(this.m_minX > x) {
                            this.m_minX = x;
                        }
                        if(this.m_minY > y) {
                            this.m_minY = y;
                        }
                        if(this.m_maxX < x) {
                            this.m_maxX = x;
                        }
                        if(this.m_maxY < y) {
                            this.m_maxY = y;
                        }
                    }

                    --sampleIndex;
                    ++this.mVertexCount;
                }
            }

            // Every point must have a vertex by now; otherwise the point count and the sources
            // disagree.
            if(this.mVertexCount < this.mPointCount) {
                throw new IllegalStateException("Unexpected");
            }
        }
    }

    public final boolean hasData() {
        // A resolved view with neither a stored segment nor live samples, or with no points, has
        // no data.
        return (this.mIsRunSegment || this.m_current != null) && this.mPointCount > 0;
    }

    public final boolean isRunSegment() {
        return this.mIsRunSegment;
    }

    public final float[] getVertices() {
        return this.mVertices;
    }

    public final float[] getKinematics() {
        return this.mSegmentKinematics;
    }

    public final Route getNormalTransform() {
        return this.mBoundsMatrix;
    }

    /**
     * Entries are vertex offsets (multiples of 3), and only the first getIndexCount entries are
     * valid.
     */
    public final int[] getSimplifiedIndices() {
        return this.mReducedIndices;
    }

    public final int getIndexCount() {
        return this.mReducedCount;
    }

    public final float getMaxX() {
        return this.m_maxX;
    }

    public final float getMinX() {
        return this.m_minX;
    }

    public final float getMaxY() {
        return this.m_maxY;
    }

    public final float getMinY() {
        return this.m_minY;
    }

    public final int getTypeCode() {
        return this.mState;
    }

    public final int getSegmentIndex() {
        return this.mCursor;
    }

    public final int getStartSerial() {
        return this.m_startSerial;
    }

    public final int getEndSerial() {
        return this.m_endSerial;
    }

    public final String getLabel() {
        return this.m_label;
    }

    public final float getMeanSlope() {
        return this.m_meanSlope;
    }

    public final int getPointCount() {
        return this.mPointCount;
    }

    public final float getAverageSpeed() {
        // Distance per second; with zero duration the float division gives infinity, or NaN if the
        // distance is also zero.
        return this.m_total / (this.m_length * 0.001f);
    }

    public final float getTotalDistance() {
        return this.m_total;
    }

    public final long getDurationMillis() {
        return this.m_length;
    }

    public final long getStartTime() {
        return this.m_startTime;
    }

    public final long getEndTime() {
        // End time is the start plus the duration in milliseconds.
        return this.m_startTime + this.m_length;
    }

    public final int getTimeZoneOffset() {
        return this.mTimeZone;
    }
}
