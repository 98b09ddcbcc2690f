/*
 * Supplies TrackSegment instances to SlotCursor: at a start index, or for one entry of a
 * SegmentTrack.
 */
package pellera.skiapp.segment3;

import pellera.skiapp.SkiApplication;
import pellera.skiapp.segment.SegmentTrack;

public interface SlotFactory {

    public TrackSegment createSlot(SkiApplication ctx, int index);

    public TrackSegment createSlotForDay(SkiApplication ctx, SegmentTrack segmentTrack, int daynum);
}
