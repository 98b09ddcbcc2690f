/*
 * Lists the stages of the cached timeline as rows, limited to the time window set through
 * setMinTime and setMaxTime. rebuildStages fills the stages vector from the host's StageTimeline,
 * and each window change rebuilds it and notifies the list. accepts and matches binary-search that
 * vector for the stages overlapping an index range and forward the range to them, which relies on
 * the vector being in ascending index order. Row positions are mirrored, so position 0 shows the
 * last stage in the vector.
 */
package pellera.skiapp.segment2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import pellera.skiapp.SkiApplication;
import pellera.skiapp.Stage;
import pellera.skiapp.callback.PairPredicate;
import pellera.skiapp.callback.TripleFilter;
import pellera.skiapp.kmlexport.StageTimeline;
import pellera.skiapp.segment3.SlotCursor;

import java.util.Vector;

public final class DayListAdapter extends BaseAdapter
        implements PairPredicate, TripleFilter
{
    private final Context context;
    private final SkiApplication host;

    /**
     * Filtered stage views in cache order; cleared and refilled on every rebuild.
     */
    private final Vector<StageView> stages = new Vector<>();
    /**
     * Window bounds compared against Stage begin and end times; the defaults admit every stage
     * until a setter narrows them.
     */
    private long minTime = Long.MIN_VALUE;
    private long maxTime = Long.MAX_VALUE;

    // *****************************************************************************
    // CONSTRUCTORS
    // *****************************************************************************

    public DayListAdapter(Context context, SkiApplication host) {
        this.context = context;
        this.host = host;
        rebuildStages();
        notifyDataSetChanged();
    }

    /**
     * A stage is kept when it overlaps the window with inclusive ends: window 100–200 keeps a
     * stage 50–100 but drops one at 201–300. An empty or inverted window (minTime >= maxTime)
     * leaves the list empty.
     */
    final private void rebuildStages() {
        stages.clear();
        if (minTime < maxTime) {
            StageTimeline cc = host.getCache();
            int size = cc.getStageCount();
            for (int i = 0; i < size; i++) {
                Stage sp = cc.getStage(i);
                if ((sp.getTimeEnd() >= minTime) && (sp.getTimeBegin() <= maxTime)) {
                    // Only the last stage in the cache is built as the reference view.
                    boolean reference = (i == size - 1);
                    StageView v = new StageView(context, host, sp, null, null, false, false, false, reference, false);
                    // Views whose current index is not valid are dropped, so the count can be
                    // lower than the number of overlapping stages.
                    if (v.isCurrentIndexValid()) {
                        stages.add(v);
                    }
                }
            }
        }

    }

    /**
     * Returns the vector position of the stage whose half-open range firstIndex <= current <
     * lastIndex holds current, or -1. With stages [0,10) and [10,20), current 12 ends the search
     * with min 2, so position 1 is checked and returned; current 20 fails the lastIndex test and
     * yields -1.
     */
    final public int findStageIndex(int current) {
        // binary search for the first stage lying completely after the index
        int max = stages.size();
        int min = 0;
        int mid = (min + max) / 2;
        while (mid < max) {
            SlotCursor act = stages.elementAt(mid);
            if ((act.getLastIndex() > current) &&
                    (act.getFirstIndex() > current)) {
                max = mid;
            } else {
                min = mid + 1;
            }
            mid = (min + max) / 2;
        }
        // min is now the first stage lying entirely after current, so the stage before it is the
        // only candidate.
        int result = min - 1;
        if (result >= 0) {
            SlotCursor act = stages.elementAt(result);
            if ((act.getLastIndex() > current) &&
                    (act.getFirstIndex() <= current)) {
                return result;
            }
        }
        return -1;
    }

    public final long getStartTime() {
        return host.getCache().getStartTime();
    }

    /**
     * Setting the same value again skips both the rebuild and the list refresh.
     */
    public final void setMinTime(long time) {
        if (minTime != time) {
            minTime = time;
            rebuildStages();
            notifyDataSetChanged();
        }
    }

    /**
     * Returns true when at least one stage near the range accepts it. The search finds the first
     * stage starting at or after last, the loop below steps back to the earliest stage still
     * ending after current, and the check covers that window widened by one stage on each side. An
     * empty vector ends with here 0 and end 0, so nothing is checked and false is returned.
     */
    @Override
    public final boolean accepts(int current, int last) {
        boolean result = false;
        boolean more = true;
        int max = stages.size();
        int min = 0;
        int mid = (min + max) / 2;
        while (mid < max) {
            SlotCursor act = stages.elementAt(mid);
            if ((act.getLastIndex() > last) &&
                    (act.getFirstIndex() >= last)) {
                max = mid;
            } else {
                min = mid + 1;
            }
            mid = (min + max) / 2;
        }
        // walk back over the stages that still reach past the current index
        int here = min - 1;
        // When the stage at here ends at or before current, here moves forward again so the window
        // starts at the last stage reaching past current; running off the front pins it at 0.
        while (more) {
            if (0 <= here) {
                SlotCursor act = stages.elementAt(here);
                more = act.getLastIndex() > current;
                if (more) {
                    here--;
                } else {
                    here++;
                }
            } else {
                more = false;
                here = 0;
            }
        }
        // Widens the window by one stage at each end, clamped so neither index leaves the vector.
        int end = max + (max >= stages.size() ? 0 : 1);
        int first = here + (here > 0 ? -1 : 0);
        for (int i = first; i < end; i++) {
            StageView act = stages.elementAt(i);
            result |= act.accepts(current, last);
        }

        return result;
    }

    /**
     * With bidirectional set, the whole vector is rebuilt and the list refreshed. Otherwise the
     * same search as in accepts picks the stages from here up to, but excluding, the first one
     * starting at or after last, with no widening, and each is told the new range. Both paths
     * return true.
     */
    @Override
    public final boolean matches(int current, int last, boolean bidirectional) {
        if (bidirectional) {
            rebuildStages();
            notifyDataSetChanged();
        } else {
            boolean more = true;
            int max = stages.size();
            int min = 0;
            int mid = (min + max) / 2;
            while (mid < max) {
                SlotCursor act = stages.elementAt(mid);
                if ((act.getLastIndex() > last) &&
                        (act.getFirstIndex() >= last)) {
                    max = mid;
                } else {
                    min = mid + 1;
                }
                mid = (min + max) / 2;
            }
            int here = min - 1;
            while (more) {
                if (0 <= here) {
                    SlotCursor act = stages.elementAt(here);
                    more = act.getLastIndex() > current;
                    if (more) {
                        here--;
                    } else {
                        here++;
                    }
                } else {
                    more = false;
                    here = 0;
                }
            }
            int end = max;
            for (int i = here; i < end; i++) {
                SlotCursor act = stages.elementAt(i);
                act.onRangeChanged(current, last);
            }
            return true;
        }
        return true;
    }

    public final long getEndTime() {
        return host.getCache().getEndTime();
    }

    public final void setMaxTime(long time) {
        if (maxTime != time) {
            maxTime = time;
            rebuildStages();
            notifyDataSetChanged();
        }
    }

    // *********************************************************
    // CUSTOMIZATION METHODS
    // *********************************************************

    @Override
    public final int getCount() {
        return stages.size();
    }

    @Override
    public final Object getItem(int index) {
        // Positions are mirrored: with five stages, position 0 returns vector element 4 and
        // position 4 returns element 0.
        return stages.elementAt(stages.size() - 1 - index);
    }

    @Override
    public final long getItemId(int index) {
        // The stage's first index serves as the row id.
        return stages.elementAt(stages.size() - 1 - index).getFirstIndex();
    }

    @Override
    public final View getView(int index, View linear, ViewGroup parent) {
        // The recycled view is ignored; each call inflates and binds a new view.
        StageView stage = stages.elementAt(stages.size() - 1 - index);
        View result = stage.createViewIn(parent);
        return result;
    }
}
