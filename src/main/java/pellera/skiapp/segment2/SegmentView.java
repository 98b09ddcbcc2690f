/*
 * Binds one track segment's statistics into an inflated row view. inflateRow picks a layout from
 * the compact flag, the run state and the hidden state, bindData then fills it, and createView
 * runs the two in that order. A row inflated for the running segment also shows the recorder's
 * newest speed and altitude, and blanks its statistics until points exist. Other rows show full
 * statistics and type icons. Missing values show a text read from resources, or "---" when none is
 * available.
 */
package pellera.skiapp.segment2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import pellera.skiapp.SkiApplication;
import pellera.skiapp.SkiPoint;
import pellera.skiapp.SampleHistory;
import pellera.skiapp.UnitFormatter;
import pellera.skiapp.lite.R;
import pellera.skiapp.segment.SegmentTrack;
import pellera.skiapp.segment3.TrackSegment;
import pellera.skiapp.titles.android.AndroidMetaDataPostprocessor;

public class SegmentView extends TrackSegment {
    private final SkiApplication host;
    /**
     * Selects the compact layouts; only the four-argument constructor can set it.
     */
    private final boolean compact;
    /**
     * Placeholder shown for null values; fixed at construction.
     */
    private final String emptyText;
    /**
     * View from the latest inflateRow call; all text and icon updates go to it, and bindData does
     * nothing while it is null.
     */
    private View rowView;
    /**
     * True only when the run-segment layout was inflated; this decides whether bindData takes the
     * live-value path.
     */
    private boolean active;
    private boolean limited = false;

    public SegmentView(SkiApplication skiApplication, int lowCrossing) {
        super(skiApplication.getCache(), skiApplication.getPipeline(), skiApplication.getController(),
                AndroidMetaDataPostprocessor.getInstance(), skiApplication.getTrackStore(),
                lowCrossing);
        host = skiApplication;
        // host is assigned first because emptyValue reads its resources; with host still null the
        // "---" fallback would be used.
        emptyText = emptyValue();
        compact = false;
    }

    public SegmentView(SkiApplication skiApplication, SegmentTrack run, int begin) {
        super(skiApplication.getCache(), skiApplication.getPipeline(), skiApplication.getController(),
                AndroidMetaDataPostprocessor.getInstance(),
                skiApplication.getTrackStore(), run, begin);
        host = skiApplication;
        emptyText = emptyValue();
        compact = false;
    };

    public SegmentView(SkiApplication skiApplication, SegmentTrack run, int begin, boolean compact) {
        super(skiApplication.getCache(), skiApplication.getPipeline(), skiApplication.getController(),
                AndroidMetaDataPostprocessor.getInstance(),
                skiApplication.getTrackStore(), run, begin);
        host = skiApplication;
        emptyText = emptyValue();
        this.compact = compact;
    };

    private String emptyValue() {
        String ret = null;
        // Falls back to "---" when there is no host, no resources, or the string resolves to null.
        if ((host != null) && (host.getResources() != null)) {
            ret = host.getResources().getString(R.string.overview_empty_value);
        }
        return ret != null ? ret : "---";
    }

    private void fillTexts() {
        // One buffer is reused for every field, so each value is preceded by setLength(0) to drop
        // the previous text.
        StringBuffer buffer = new StringBuffer();
        UnitFormatter controller = host.getTrackStore();
        buffer.setLength(0);
        controller.appendDistance(buffer, getTotalDistance());
        setText(R.id.track, buffer.toString(), true);
        buffer.setLength(0);
        controller.appendDurationMs(buffer, this.getDurationMillis());
        setText(R.id.duration, buffer.toString(), true);
        setText(R.id.time, controller.formatTime(getStartTime(), getTimeZoneOffset()), true);
        buffer.setLength(0);
        controller.appendSpeed(buffer, getAverageSpeed());
        setText(R.id.speed_avg, buffer.toString(), true);
        buffer.setLength(0);
        controller.appendSpeed(buffer, getMaxSpeed());
        setText(R.id.speed_max, buffer.toString(), true);
        buffer.setLength(0);
        controller.appendAltitude(buffer, getMaxHeight());
        setText(R.id.height_ceil, buffer.toString(), true);
        buffer.setLength(0);
        controller.appendAltitude(buffer, getMinHeight());
        setText(R.id.height_floor, buffer.toString(), true);
        buffer.setLength(0);
        // The height range is the difference of the two extremes: a maximum of 2100 and a minimum
        // of 1500 format as 600.
        controller.appendAltitude(buffer, getMaxHeight() - getMinHeight());
        setText(R.id.height_range, buffer.toString(), true);

        // The segment index is zero-based, so the label adds one: index 0 prints as #1.
        setText(R.id.number, "#" + (this.getSegmentIndex() + 1), true);
        setText(R.id.name, this.getLabel(), true);
    }

    private void updateIcons() {
        // fix icons
        int typeCode = getTypeCode();
        Drawable icon = null;
        Drawable largeIcon = null;
        int backgroundIndex = R.array.unknown;
        // Codes -1 to 3 each pick a small and a large icon. Any other code leaves both null, which
        // clears the image views, and keeps the unknown background, which code -1 also uses.
        switch (typeCode) {
            case -1:
                icon = this.host.getResources().getDrawable(R.drawable.unknown);
                largeIcon = this.host.getResources().getDrawable(R.drawable.unknown_large);
                break;
            case 0:
                icon = this.host.getResources().getDrawable(R.drawable.hold);
                largeIcon = this.host.getResources().getDrawable(R.drawable.hold_large);
                backgroundIndex = R.array.hold;

                break;
            case 1:
                icon = this.host.getResources().getDrawable(R.drawable.walk);
                largeIcon = this.host.getResources().getDrawable(R.drawable.walk_large);
                backgroundIndex = R.array.walk;
                break;
            case 2:
                icon = this.host.getResources().getDrawable(
                        R.drawable.lift_2);
                largeIcon = this.host.getResources().getDrawable(
                        R.drawable.lift_2_large);
                backgroundIndex = R.array.lift;
                break;
            case 3:
                icon = this.host.getResources().getDrawable(
                        R.drawable.downhill);
                largeIcon = this.host.getResources().getDrawable(
                        R.drawable.downhill_large);
                backgroundIndex = R.array.downhill;
                break;
        }
        if (this.rowView != null) {
            // The background comes from the theme colour array matching the segment type.
            int backgroundColor = host.getController().getThemeColor(backgroundIndex);
            this.rowView.setBackgroundColor(backgroundColor);
        }
        ImageView iconView = (ImageView) this.rowView.findViewById(R.id.current_state_image);
        if (iconView != null) {
            iconView.setImageDrawable(icon);
        }

        ImageView iconViewLarge = (ImageView) this.rowView.findViewById(R.id.current_state_image_large);
        if (iconViewLarge != null) {
            iconViewLarge.setImageDrawable(largeIcon);
        }
    }

    private void refreshAll() {
        this.fillTexts();
        this.updateIcons();
    }

    /**
     * Null text is replaced by emptyText, and ids missing from the inflated layout are skipped.
     */
    private void setText(int id, String text, boolean active) {
        TextView view = (TextView) this.rowView.findViewById(id);
        if (view != null) {
            if (text != null) {
                view.setText(text);
            } else {
                view.setText(emptyText);
            }
        }
    }

    private void inflateRow(Context context, ViewGroup parent) {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The hidden state at inflation time decides between the full and limited layouts.
        limited = this.isHidden();

        // Compact takes precedence over run state, so a compact row never takes the live path in
        // bindData.
        if (compact) {
            this.rowView = inflater.inflate(
                    this.isHidden() ? R.layout.segment_compact_limited_sublayout
                            : R.layout.segment_compact_sublayout, parent, false);
            active = false;
        } else if (this.isRunSegment()) {
            // With attachToRoot false, parent only supplies layout parameters and the caller adds
            // the view.
            this.rowView = inflater.inflate(R.layout.segment_active_sublayout, parent, false);
            active = true;

        } else {
            this.rowView = inflater.inflate(
                    this.isHidden() ? R.layout.segment_limited_sublayout
                            : R.layout.segment_sublayout, parent, false);
            active = false;
        }
    }

    /**
     * Inflates a new view on every call and binds it; the previous rowView is replaced and no
     * longer updated.
     */
    public final View createView(Context context, ViewGroup parent) {
        this.inflateRow(context, parent);
        this.bindData(context);
        return rowView;
    }

    protected final void bindData(Context context) {
        if (this.rowView != null) {
            // Rows not inflated as the run segment get a full refresh of texts and icons.
            if (compact || !this.active) {
                this.refreshAll();
            } else {
                SampleHistory observer = host.getRecorder();
                UnitFormatter controller = this.host.getTrackStore();
                // With no recorder or no sample yet, both live fields stay at emptyText.
                SkiPoint state = observer != null ? observer.peekNewest() : null;
                String speedText = emptyText, altitudeText = emptyText;
                if (state != null) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.setLength(0);
                    controller.appendSpeed(buffer, state.height);
                    speedText = buffer.toString();
                    buffer.setLength(0);
                    controller.appendAltitude(buffer, state.getBaseAltitude());
                    altitudeText = buffer.toString();
                }
                this.setText(R.id.speed, speedText, true);
                this.setText(R.id.height, altitudeText, true);

                // Without points, every statistic field, including number and name, shows
                // emptyText instead of computed values.
                if (this.getPointCount() > 0) {
                    this.fillTexts();
                } else {
                    this.setText(R.id.track, emptyText, true);
                    this.setText(R.id.duration, emptyText, true);
                    this.setText(R.id.time, emptyText, true);
                    this.setText(R.id.speed_avg, emptyText, true);
                    this.setText(R.id.speed_max, emptyText, true);
                    this.setText(R.id.height_ceil, emptyText, true);
                    this.setText(R.id.height_floor, emptyText, true);
                    this.setText(R.id.height_range, emptyText, true);
                    this.setText(R.id.number, emptyText, true);
                    this.setText(R.id.name, emptyText, true);
                }
                // Icons and the background are refreshed whether or not points exist.
                this.updateIcons();
            }
        }
    }

    /**
     * Without a parent, the inflated view gets no layout parameters from a container.
     */
    public final View createDefaultView(Context context) {
        return this.createView(context, null);
    }

    protected final boolean isActive() {
        return active;
    }
}
