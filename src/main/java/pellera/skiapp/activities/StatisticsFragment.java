package pellera.skiapp.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import pellera.skiapp.ReplayLocationProvider;
import pellera.skiapp.lite.R;
import pellera.skiapp.segment.SegmentTrack;
import pellera.skiapp.overview.StatisticsPanel;
import pellera.skiapp.services.ServiceListener;
import pellera.skiapp.services.SkiAppService;
import pellera.skiapp.segment3.SlotCursor;
import pellera.skiapp.views.map.osm.OsmMapTiles;

/** statistics page with playback controls */
public final class StatisticsFragment extends Fragment implements ServiceListener {
	
	/** constructor passes parent activity */
	public StatisticsFragment(MainSwipeActivity activity) {
		// activity must be the hosting MainSwipeActivity. onActivityCreated checks it.
		this.activity = activity;
	}
	
	/** updates history overlay - if statistics tab is currently visible and current run is loaded */
	public void updateMap() {
		// Does nothing unless visible and resumed.
		if (activity != null && visibleToUser && resumed) {
			SlotCursor su = this.activity.getActiveStageView();
			if (su != null) {
				// The active stage's first index picks the segment track. Without one, an empty
				// overlay is filled.
				SegmentTrack ts = this.activity.getStageManager().getStageDataAt(su.getFirstIndex());
				OsmMapTiles overlay = (ts != null ? ts.getOverlay() : new OsmMapTiles(null));
		        StatisticsPanel.fillStatistics(this.activity.getApp(), rootView, overlay, false);
			}
		}
	}
	
	/** called on service binding or unbinding */
	@Override
	public void onServiceUpdated(SkiAppService service) {
		// Ignored unless visible and resumed, since container and rootView are needed.
		if (visibleToUser && resumed) {
			SkiAppService boundService = activity.getService();
			ReplayLocationProvider playback = boundService == null ? null : boundService.getPlayback();
			if (playback != null) {
				// inflate playback layout
				if (!playbackInflated) {
					// The view at childIndex is replaced by the playback layout at the same index,
					// keeping the sibling order.
					View removed = container.getChildAt(childIndex);
					container.removeView(removed);
					View inflated = activity.getLayoutInflater().inflate(R.layout.file_playback_sublayout, container, false);
					container.addView(inflated, childIndex);
					// assign toggled values
					ToggleButton playButton = (ToggleButton)rootView.findViewById(R.id.playback_toggleButton1);
					SeekBar playbackSpeed = (SeekBar)rootView.findViewById(R.id.playback_speed_seekBar);
					TextView fileNameView = (TextView)rootView.findViewById(R.id.playback_file_name);
					// init views and assign listeners
					playbackSpeed.setOnSeekBarChangeListener(new PlaybackSpeedListener(this, playback));
					playButton.setOnCheckedChangeListener(new PlaybackToggleListener(this, playback));
					fileNameView.setText(playback.getSourceName());
					// Listeners are attached first, so these calls also push the current speed,
					// and a changed play state, back to playback.
					playbackSpeed.setProgress(playback.getSpeed());
					playButton.setChecked(playback.isRunning());
					playbackInflated = true;
				// update playback state
				} else {
					ToggleButton playButton = (ToggleButton)rootView.findViewById(R.id.playback_toggleButton1);
					// May be null if the playback layout is not in the hierarchy.
					if (playButton != null)
						playButton.setChecked(playback.isRunning());
				}
			} else if (playbackInflated) {
				// Playback has ended, so the playback layout is replaced by a placeholder in its slot.
				View removed = container.getChildAt(childIndex);
				container.removeView(removed);
				container.addView(new View(activity), childIndex);
				playbackInflated = false;
			}
		}
	}
	
	/** update map only if visible */
	public void setVisibleToUser(boolean isVisibleToUser) {
		if (this.visibleToUser != isVisibleToUser) {
			this.visibleToUser = isVisibleToUser;
			updateMap();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != activity)
			throw new IllegalStateException("this fragment class must be used within same MainSwipeActivity as passed to the constructor.");
        // The view1 placeholder marks where the playback layout goes. The layout must contain it,
        // or the getParent call fails.
        int dummyId = R.id.view1;
        View dummyView = this.rootView.findViewById(dummyId);
        this.container = (ViewGroup)dummyView.getParent();
        this.childIndex = this.container.indexOfChild(dummyView);
	}
	
	/** inflate layout */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.main_statistics_fragment, container, false);
		return rootView;
	}
	
	/** marks the fragment as paused, the playback layout must be inflated again */
	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
		// The next service update inflates again, replacing whatever sits at childIndex.
		playbackInflated = false;
	}
	
	/** updates the map and marks the fragment as resumed */
	@Override
	public void onResume() {
        super.onResume();
        if (!(this.activity instanceof MainSwipeActivity))
        	throw new IllegalStateException("Parent activity = " + activity + "is not set properly");
		resumed = true;
		updateMap();
	}

	/** use container view visibility */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// The pager's visibility hint refreshes the map when the page becomes visible.
		setVisibleToUser(isVisibleToUser);
		super.setUserVisibleHint(isVisibleToUser);
	}

	//----------------------------- private members ----------------------------
	
	/** the main tabbed activity */
	private final MainSwipeActivity activity;
	/** the root view to dissect resources from */
	private View rootView;
	/** the parent view for inflating the next playback layout */
	private ViewGroup container;
	/** index of removed view in container to reinsert */
	private int childIndex;
	/** flag indicates that playback layout was inflated successfully */
	private boolean playbackInflated;
	/** flag indicates that fragment is currently visible to the user */
	private boolean visibleToUser;
	/** flag indicates that fragment is currently resumed */
	private boolean resumed;
}
