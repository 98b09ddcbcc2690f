/*
 * Row view for one stage: SlotCursor supplies the stage figures, and this class inflates a normal
 * or compact layout and binds them into it. createViewIn inflates a new root view and binds it at
 * once. onChanged rebinds whichever root view was inflated last and does nothing before the first
 * inflation. Rows alternate between two title backgrounds by the parity of the stage's current
 * index.
 */
package pellera.skiapp.segment2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pellera.skiapp.AppSettings;
import pellera.skiapp.SkiApplication;
import pellera.skiapp.Stage;
import pellera.skiapp.UnitFormatter;
import pellera.skiapp.lite.R;
import pellera.skiapp.model.listener.PositionListener;
import pellera.skiapp.segment3.SlotCursor;
import pellera.skiapp.segment3.SlotFactory;

final public class StageView extends SlotCursor
{
    private final Context context;
    private final boolean compact;
    /**
     * Latest inflated root; replaced on each createViewIn call.
     */
    private View rootView;

    public StageView(Context context, SkiApplication name, Stage slot, SlotFactory builder,
                     PositionListener list, boolean ordered, boolean relevant,
                     boolean halted, boolean withDate, boolean canChange) {
        // Only the application, the stage and the withDate flag reach SlotCursor; the superclass
        // gets null for factory and listener and false for its other flags.
        super(name, slot, null, null, false, false, false, withDate);

        this.context = context;
        // The last argument selects the compact layout; the shorter constructor always passes
        // true.
        compact = canChange;
    }

    public StageView(Context context, SkiApplication name, Stage slot,
                     boolean ordered, boolean relevant) {
        this(context, name, slot, null, null, false, false, false, false, true);
    }

    private void bindFields(UnitFormatter timer, AppSettings props) {
        // Lookups are scoped to the stage_sublayout view, and each field is filled only if the
        // layout contains it, so the compact and full layouts can show different subsets.
        View scope = rootView.findViewById(R.id.stage_sublayout);
        TextView ceil = (TextView) scope.findViewById(R.id.height_ceil);
        TextView floor = (TextView) scope.findViewById(R.id.height_floor);
        TextView range = (TextView) scope.findViewById(R.id.height_range);
        TextView sum = (TextView) scope.findViewById(R.id.track);
        TextView clock = (TextView) scope.findViewById(R.id.time);
        TextView timeSpan = (TextView) scope.findViewById(R.id.duration);
        TextView index = (TextView) scope.findViewById(R.id.number);
        TextView title = (TextView) scope.findViewById(R.id.name);
        TextView date = (TextView) scope.findViewById(R.id.date);
        StringBuffer buffer = new StringBuffer();
        if (null != sum) {
            buffer.setLength(0);
            timer.appendDistance(buffer, this.getTotal());
            sum.setText(buffer);
        }
        if (null != timeSpan) {
            buffer.setLength(0);
            timer.appendDurationMs(buffer, this.getDuration());
            timeSpan.setText(buffer);
        }
        if (null != ceil) {
            buffer.setLength(0);
            // The ceiling uses getMaxRight and the floor getMinLeft, and the range below is their
            // difference.
            timer.appendAltitude(buffer, this.getMaxRight());
            ceil.setText(buffer);
        }
        if (null != floor) {
            buffer.setLength(0);
            timer.appendAltitude(buffer, this.getMinLeft());
            floor.setText(buffer);
        }
        if (null != range) {
            buffer.setLength(0);
            timer.appendAltitude(buffer, this.getMaxRight() - this.getMinLeft());
            range.setText(buffer);
        }
        if (null != index) {
            index.setText("#" + (this.getCurrentIndex() + 1));
        }
        if (null != title) {
            title.setText(this.getLabel());
        }
        if (null != date) {
            buffer.setLength(0);
            buffer.append(timer.formatDateShort(this.getFirstStart(), this.getSlotMode()));
            date.setText(buffer.toString());
        }
        // The time span prints as first start, a dash, then last end, both formatted with the
        // stage's slot mode.
        if (null != clock) {
            buffer.setLength(0);
            buffer.append(timer.formatTime(this.getFirstStart(), this.getSlotMode()));
            buffer.append("-");
            buffer.append(timer.formatTime(this.getLastEnd(), this.getSlotMode()));
            clock.setText(buffer.toString());
        }
        // Even indices get skiday_title1 and odd ones skiday_title2, so index 2 uses title1 and
        // index 3 uses title2.
        int background = ((this.getCurrentIndex() & 1) == 0) ? R.array.skiday_title1 :
                R.array.skiday_title2;
        scope.setBackgroundColor(props.getThemeColor(background));

    }

    private void inflateStage(ViewGroup parent) {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(
                compact ? R.layout.stage_compact_sublayout : R.layout.stage_sublayout,
                parent, false);

    }

    private void resetState() {
        // Binding is skipped until a view has been inflated, so onChanged before createViewIn has
        // no effect.
        if (rootView != null) {
            boolean cTest = compact;
            // formatter and settings are fields inherited from SlotCursor.
            bindFields(this.formatter, this.settings);
        }

    }

    final public View rebuildSlots() {
        // Same as createViewIn without a parent container.
        return this.createViewIn(null);
    }

    final public View createViewIn(ViewGroup parent) {
        // Inflation must come first, because resetState only binds an existing root view.
        this.inflateStage(parent);
        this.resetState();
        return rootView;
    }

    @Override
    protected final void onChanged() {
        this.resetState();
    }
}
