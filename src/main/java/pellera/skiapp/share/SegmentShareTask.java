/*
 * Renders one track segment into a share image. It binds an overview panel and a header to the
 * shared cursor and segment, and colours the track by speed through decorate. It keeps redrawing
 * for one map frame interval, then tears the panel down in the reverse order of setup.
 */
package pellera.skiapp.share;

import android.app.Activity;
import android.graphics.Paint;
import android.view.LayoutInflater;

import pellera.skiapp.TrackBuffer;
import pellera.skiapp.lite.R;
import pellera.skiapp.overview.OverviewPanel;
import pellera.skiapp.overview.ShareHeaderBinder;

final class SegmentShareTask extends ShareImageTask {

    private OverviewPanel segmentView;
    private ShareHeaderBinder segmentInfo;
    private SegmentShare segmentShare;

    public SegmentShareTask(SegmentShare segmentShare, Activity context) {
        super(context, segmentShare.host, "skiapp_segment.png", R.layout.segment_share_layout);
        this.segmentShare = segmentShare;
    }

    @Override
    public final int getEndIndex() {
        return -1;
    }

    @Override
    public final int getValueIndex() {
        return 0;
    }

    @Override
    public final void decorate(Paint paint, float t, int alpha) {
        if (segmentShare.listener != null) {
            float speed = segmentShare.listener.getMaxSpeed();
            // The value is t divided by the segment's max speed, with the speed floored at
            // 5.555556: for max speed 10 and t 5 this gives 5 * 0.4 = 2, then 0.5 after the
            // quarter scaling below; a max speed of 3 uses the floor instead.
            float value = t * (4f / (speed < 5.555556f ? 5.555556f : speed));
            value *= 0.25f;
            paint.setColor(TrackBuffer.heatColor(value, alpha));
        }
    }

    @Override
    protected final long runInBackground() {
        // The map view's frame interval becomes the redraw time in milliseconds that doWork waits
        // through.
        return segmentView.getMapView().getFrameInterval();
    }

    @Override
    protected final void clearViews() {
        // Undoes inflateLayout in reverse: deactivate, detach, then hide the segment, before the
        // references are dropped.
        segmentView.setActive(false, segmentShare.pages, segmentShare.listener, this);
        segmentView.detach();
        segmentView.hideSegment(segmentShare.pages, segmentShare.listener, this);
        segmentView = null;
        segmentInfo = null;
    }

    @Override
    protected final String getShareText() {
        return ShareHeaderBinder.segmentShareText(segmentShare.host, segmentShare.listener) + " (" +
                ShareHeaderBinder.appTitle(segmentShare.host)  + ")";
    }

    @Override
    protected final void setCapturing(boolean capturing) {
        // Map interaction is switched on whatever the flag says.
        segmentView.setMapInteraction(true);
    }

    @Override
    protected final void inflateLayout(LayoutInflater inflater) {
        segmentView = new OverviewPanel();
        segmentView.bind(inflater, contentView, segmentShare.host, true);
        segmentView.showSegment(segmentShare.pages, segmentShare.listener, this);
        segmentView.setActive(true, segmentShare.pages, segmentShare.listener, this);
        // The map view is disabled; it is only drawn into the bitmap.
        segmentView.getMapView().setEnabled(false);

        segmentInfo = new ShareHeaderBinder();
        segmentInfo.bind(inflater, contentView, segmentShare.host);
        segmentInfo.showSegment(segmentShare.listener);
    }
}
