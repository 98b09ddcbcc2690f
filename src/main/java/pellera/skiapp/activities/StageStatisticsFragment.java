/*
 * Fills the statistics panel for the current stage of StageSwipeActivity, only while the page is
 * visible to the user and the fragment is resumed. refreshMap runs whenever either condition may
 * have just become true, through setUserVisibleHint or onResume. The map overlay is taken from the
 * segment data at the stage's first index.
 */
package pellera.skiapp.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pellera.skiapp.lite.R;
import pellera.skiapp.overview.StatisticsPanel;
import pellera.skiapp.segment.SegmentTrack;
import pellera.skiapp.segment3.SlotCursor;
import pellera.skiapp.views.map.osm.OsmMapTiles;

/** 
 *  Fragment class which represents the statistics view of a stage.
 */
public final class StageStatisticsFragment extends Fragment {
    
    /**
     * Checked in onActivityCreated, where the fragment throws if hosted by any other activity.
     */
    private final StageSwipeActivity activity;
    private View rootView;
    private boolean visibleToUser;
    private boolean resumed;
    
    public StageStatisticsFragment(final StageSwipeActivity theActivity) {
        activity = theActivity;
    }
    
    public final void refreshMap() {
        if (activity == null) {
            return;
        }
        if (!visibleToUser || !resumed) {
            return;
        }
        // With no current stage nothing is filled, and the panel keeps its previous content.
        final SlotCursor item = activity.getCurrentStage();
        if (item != null) {
            final SegmentTrack segmentTrack = activity.getStageRepository()
                .getStageDataAt(item.getFirstIndex());
            // When there is no segment data at the first index, an OsmMapTiles built with null is
            // passed, so the panel still receives an overlay object.
            final OsmMapTiles overlay = (segmentTrack != null)
                ? segmentTrack.getOverlay()
                : new OsmMapTiles(null);
            StatisticsPanel.fillStatistics(activity.getApp(), 
                rootView, overlay, false);
        }
    }
    
    public final void setPageVisible(final boolean newVisibleToUser) {
        // Only a real change triggers a refresh. Repeated hints with the same value do nothing.
        if (visibleToUser != newVisibleToUser) {
            visibleToUser = newVisibleToUser;
            refreshMap();
        }
    }
    
    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != activity) {
            throw new IllegalStateException("this fragment class must be used "
                + "within same StageSwipeActivity as passed to the "
                + "constructor.");
        }
    }
    
    @Override
    public final View onCreateView(final LayoutInflater inflater, 
        final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.stage_statistics_fragment, 
            container, false);
        return rootView;
    }
    
    @Override
    public final void onPause() {
        // Clearing resumed makes refreshMap return early on visibility changes while paused.
        resumed = false;
        super.onPause();
    }
    
    @Override
    public final void onResume() {
        // Set before refreshMap, which returns early unless resumed is true.
        resumed = true;
        refreshMap();
        super.onResume();
    }
    
    @Override
    public final void setUserVisibleHint(final boolean newUserVisibleHint) {
        setPageVisible(newUserVisibleHint);
        super.setUserVisibleHint(newUserVisibleHint);
    }
}
