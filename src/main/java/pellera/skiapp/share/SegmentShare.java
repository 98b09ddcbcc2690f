/*
 * Holds the host, a slot cursor and one track segment, and starts a segment share image task for
 * them, or shows a limit dialog when the segment is hidden.
 */
package pellera.skiapp.share;

import android.app.Activity;

import pellera.skiapp.AppDialogs;
import pellera.skiapp.SkiApplication;
import pellera.skiapp.Stage;
import pellera.skiapp.segment3.TrackSegment;
import pellera.skiapp.segment3.SlotCursor;

public final class SegmentShare {

    final SkiApplication host;
    final SlotCursor pages;
    final TrackSegment listener;

    /** Arbitrary segment */
    public SegmentShare(SkiApplication host, int segmentIndex) {
        this.host = host;
        Stage segment = host.getCache().getStageAt(segmentIndex);
        this.pages = new SlotCursor(host, segment, null, null, false, true,
                true, true);

        // find segment listener
        int position = pages.findSlotEndingAfter(segmentIndex);
        // The slot index found can reach size(), so it is clamped to the last slot; with an empty
        // cursor this yields -1.
        if(position >= pages.size()) {
            position = pages.size() - 1;
        }
        this.listener = pages.slotAt(position);
    }

    public SegmentShare(SkiApplication host, SlotCursor cursor, TrackSegment listener) {
        this.host = host;
        this.pages = cursor;
        this.listener = listener;
    }

    public final void share(final Activity context) {
        // Hidden segments are not shared; the user gets the share-limit dialog and no task is
        // started.
        if(listener.isHidden()) {
            AppDialogs.showShareLimitDialog(context);
        } else {
            SegmentShareTask task = new SegmentShareTask(this, context);
            task.start();
        }
    }
}
