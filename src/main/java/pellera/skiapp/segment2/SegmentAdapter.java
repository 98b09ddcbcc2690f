/*
 * Adapts a SlotCursor over one stage into list rows. The adapter is also the cursor's slot factory
 * and position listener, so the cursor builds SegmentRow objects. The row count is cached and
 * changes only when onItemChanged runs. A row whose layout no longer fits its state sets the dirty
 * flag through markDirty, and the next accepts call refreshes the count and notifies the list.
 * Rows appear in reverse cursor order, and each is given its neighbour so it can draw a separator.
 */
package pellera.skiapp.segment2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import pellera.skiapp.SkiApplication;
import pellera.skiapp.Stage;
import pellera.skiapp.callback.PairPredicate;
import pellera.skiapp.model.listener.PositionListener;
import pellera.skiapp.segment.SegmentTrack;
import pellera.skiapp.segment3.SlotCursor;
import pellera.skiapp.segment3.SlotFactory;
import pellera.skiapp.segment3.TrackSegment;

public final class SegmentAdapter extends BaseAdapter
        implements PairPredicate, PositionListener, SlotFactory {
    private final Context context;
    private final SlotCursor list;
    private final SkiApplication host;
    /**
     * Set by rows via markDirty; cleared once onItemChanged has notified the list.
     */
    private boolean dirty;
    /**
     * Cached slot count used by getCount and the mirrored positions; it can lag the cursor until
     * onItemChanged refreshes it.
     */
    private int count;

    // *********************************************************
    // CONSTRUCTORS
    // *********************************************************

    public SegmentAdapter(Context context, SkiApplication hostSession, Stage scope,
            boolean showRecentTrack,
                          boolean inReverseOrder, boolean showHiddenTracks) {
        super();
        this.context = context;
        this.host = hostSession;
        // Passing this adapter as both factory and listener ties every slot the cursor creates
        // back to it as a SegmentRow.
        list = new SlotCursor(hostSession, scope, this, this,
                false, true, true, true);
        count = list.size();
    }

    // *********************************************************
    // METHODES
    // *********************************************************

    @Override
    public final TrackSegment createSlot(SkiApplication name, int index) {
        return new SegmentRow(this, name, index);
    }

    @Override
    public final TrackSegment createSlotForDay(SkiApplication name, SegmentTrack day, int index) {
        return new SegmentRow(this, name, day, index);
    }

    final void markDirty() {
        dirty = true;
    }

    @Override
    public final void onIndexChanged(int index) {
        // do nothing
    }

    @Override
    public final void onItemChanged(SlotCursor item) {
        // A null item keeps the previous count, but the list is still notified and the dirty flag
        // cleared.
        if (null != item) {
            count = item.size();
        }
        super.notifyDataSetChanged();
        dirty = false;
    }

    @Override
    public final boolean accepts(int first, int last) {
        // dirty is checked after the cursor call, so rows that mark themselves during it are
        // refreshed in the same pass.
        boolean accepted = list.accepts(first, last);
        if (dirty) {
            onItemChanged(list);
        }
        return accepted;
    }

    final Context getContext() {
        return this.context;
    }

    public final SlotCursor getStageList() {
        return this.list;
    }

    @Override
    public final int getCount() {
        return this.count;
    }

    @Override
    public final Object getItem(int index) {
        return this.list.slotAt(count - 1 - index);
    }

    @Override
    public final long getItemId(int index) {
        return this.list.slotAt(count - 1 - index).getStartSerial();
    }

    @Override
    public final View getView(int current, View previous, ViewGroup parent) {
        // Position current maps to slot count-1-current, and its correlate is the slot just before
        // it in cursor order. With count 5, position 0 uses slots 4 and 3, while position 4 uses
        // slot 0 and gets no correlate.
        int anchor = count - 1 - current;
        SegmentRow segment = (SegmentRow) this.list.slotAt(anchor);
        int previousIndex = count - 2 - current;
        SegmentRow correlate = previousIndex >= 0 ?
                (SegmentRow) this.list.slotAt(previousIndex) : null;
        return segment.buildRow(parent, correlate);
    }
}
