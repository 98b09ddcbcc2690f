/*
 * Renders a whole stage into a share image by binding a map panel, a header and a statistics panel
 * to the shared cursor. The map keeps redrawing for its frame interval, and clearViews undoes the
 * map setup in reverse. Unlike the segment task, decorate leaves the paint alone, so no speed
 * colouring is applied.
 */
package pellera.skiapp.share;

import android.app.Activity;
import android.graphics.Paint;
import android.view.LayoutInflater;

import pellera.skiapp.lite.R;
import pellera.skiapp.overview.MapPanel;
import pellera.skiapp.overview.ShareHeaderBinder;
import pellera.skiapp.overview.StatisticsPanel;

final class StageShareTask extends ShareImageTask {

    private MapPanel stageView;
    private ShareHeaderBinder segmentInfo;
    private StatisticsPanel stageInfo;
    private StageShare segmentShare;

    public StageShareTask(StageShare segmentShare, Activity context) {
        super(context, segmentShare.host, "skiapp_stage.png", R.layout.stage_share_layout);
        this.segmentShare = segmentShare;
    }

    @Override
    public final int getEndIndex() {
        return -1;
    }

    @Override
    public final int getValueIndex() {
        return 7;
    }

    @Override
    public final void decorate(Paint paint, float t, int alpha) {
    }

    @Override
    protected final long runInBackground() {
        // The map view's frame interval becomes the redraw time in milliseconds that doWork waits
        // through.
        return stageView.getMapView().getFrameInterval();
    }

    @Override
    protected final void clearViews() {
        // Reverses inflateLayout for the map panel: hide it, detach, then deactivate before the
        // references are dropped.
        stageView.setVisible(false, segmentShare.pages, this);
        stageView.detach();
        stageView.deactivate(segmentShare.pages, this);
        stageView = null;
        segmentInfo = null;
    }

    @Override
    protected final String getShareText() {
        return ShareHeaderBinder.stageShareText(segmentShare.host, segmentShare.pages) + " (" +
                ShareHeaderBinder.appTitle(segmentShare.host)  + ")";
    }

    @Override
    protected final void setCapturing(boolean capturing) {
        // The overlay is enabled whatever the flag says.
        stageView.setOverlayEnabled(true);
    }

    @Override
    protected final void inflateLayout(LayoutInflater inflater) {
        stageView = new MapPanel();
        stageView.bind(inflater, contentView, segmentShare.host, true);
        stageView.activate(segmentShare.pages, this);
        stageView.setVisible(true, segmentShare.pages, this);

        segmentInfo = new ShareHeaderBinder();
        segmentInfo.bind(inflater, contentView, segmentShare.host);
        segmentInfo.showStage(segmentShare.pages);

        // The statistics panel is bound to the same content view and filled from the stage cursor,
        // including its track.
        stageInfo = new StatisticsPanel();
        stageInfo.bind(contentView, segmentShare.host, true);
        stageInfo.setStage(segmentShare.pages);
        stageInfo.setTrack(true, segmentShare.pages);
    }
}
