/*
 * Holds the host and a slot cursor over one stage, either built from a stage index in the cache
 * with the same flags as the segment share or handed in, and starts a stage share image task from
 * it.
 */
package pellera.skiapp.share;

import android.app.Activity;

import pellera.skiapp.AppDialogs;
import pellera.skiapp.SkiApplication;
import pellera.skiapp.Stage;
import pellera.skiapp.segment3.SlotCursor;

public final class StageShare {

    final SkiApplication host;
    final SlotCursor pages;

    /** Arbitrary segment */
    public StageShare(SkiApplication host, int segmentIndex) {
        this.host = host;
        Stage segment = host.getCache().getStageAt(segmentIndex);
        this.pages = new SlotCursor(host, segment, null, null, false, true,
                true, true);
    }

    public StageShare(SkiApplication host, SlotCursor cursor) {
        this.host = host;
        this.pages = cursor;
    }

    public final void share(final Activity context) {
        // A cursor that reports a next item available gets the share-limit dialog instead of a
        // task.
        if(pages.isNextAvailable()) {
            AppDialogs.showShareLimitDialog(context);
        } else {
            StageShareTask task = new StageShareTask(this, context);
            task.start();
        }
    }
}
