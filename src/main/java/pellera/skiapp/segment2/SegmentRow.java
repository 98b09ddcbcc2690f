/*
 * List row for one track segment. It builds its view through SegmentView and appends a separator
 * line when the given neighbouring row starts differently. On a change it rebinds the existing
 * views if the inflated layout still matches the run state. Otherwise it flags the owning
 * SegmentAdapter so the list is rebuilt.
 */
package pellera.skiapp.segment2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import pellera.skiapp.SkiApplication;
import pellera.skiapp.lite.R;
import pellera.skiapp.segment.SegmentTrack;
import pellera.skiapp.segment3.TrackSegment;

final public class SegmentRow extends SegmentView {

    /**
     * Owning adapter; it supplies the Context for binding and receives dirty marks.
     */
    private final SegmentAdapter adapter;
    // *********************************************************
    // CONSTRUCTORS
    // *********************************************************

    public SegmentRow(SegmentAdapter adapter, SkiApplication skiApplication, int end) {
        super(skiApplication, end);
        this.adapter = adapter;
    }

    public SegmentRow(SegmentAdapter adapter, SkiApplication skiApplication, SegmentTrack track, int end) {
        super(skiApplication, track, end);
        this.adapter = adapter;
    }

    // *********************************************************
    // METHODES
    // *********************************************************

    final public View buildRow(ViewGroup parent, TrackSegment next) {
        // returns the view for a specific row
        Context context = adapter.getContext();

        View view = super.createView(context, parent);
        // A separator is added only when a neighbour exists and its start differs. The row view is
        // then wrapped in a vertical LinearLayout, with an empty TextView coloured list_break
        // beneath it.
        if ((next != null) && (!sharesStartWith(next))) {
            LinearLayout linear = new LinearLayout(context);
            linear.setOrientation(LinearLayout.VERTICAL);
            linear.addView(view);
            TextView line = new TextView(context);
            line.setBackgroundColor(context.getResources().getColor(R.color.list_break));
            linear.addView(line);
            view = linear;
        }

        return view;
    }

    // Rebinds in place while the inflated layout still fits the run state,
    // otherwise asks the adapter to rebuild its rows.
    @Override
    protected final void onChanged() {
        if (hasData()) {
            // Both constructors leave compact false, so isActive is true exactly when the
            // run-segment layout was inflated; a mismatch means the run state changed since
            // inflation.
            if (isRunSegment() == isActive()) {
                Context context = adapter.getContext();
                bindData(context);
            } else {
                adapter.markDirty();
            }
        }
    }

}
