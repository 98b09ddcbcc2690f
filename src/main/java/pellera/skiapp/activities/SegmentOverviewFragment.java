/*
 * Hosts the map overview page for the current segment of a SegmentSwipeActivity and colours its
 * track through the GraphOverlay callbacks. The fragment owns an OverviewPanel, which onCreateView
 * binds to the inflated view. onResume shows it, onPause hides it and setUserVisibleHint passes
 * visibility to setActive, each time with the activity's segment list, current segment and this
 * fragment as overlay. The options menu's perspective item calls pauseMap. The constructor's
 * activity must be the host, which onActivityCreated checks before enabling the menu.
 */
package pellera.skiapp.activities;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import pellera.skiapp.TrackBuffer;
import pellera.skiapp.lite.R;
import pellera.skiapp.overview.OverviewPanel;
import pellera.skiapp.segment3.TrackSegment;
import pellera.skiapp.views.GraphOverlay;

/**
 * Overview fragment for a segment.
 */
public final class SegmentOverviewFragment extends Fragment implements
		GraphOverlay {
	private final SegmentSwipeActivity activity;
	private final OverviewPanel overviewController = new OverviewPanel();
	private MenuItem perspectiveItem;

	public SegmentOverviewFragment(SegmentSwipeActivity activity) {
		this.activity = activity;
	}

	public final void releaseOverview() {
		overviewController.invalidateMap();
	}

	@Override
	public final void decorate(Paint paint, float sample, int color) {
		TrackSegment segment = null;
		if (activity != null)
			segment = activity.getCurrentSegment();
		if (segment != null) {
			// The sample is scaled so that the segment's own maximum speed maps to 4, then
			// weighted by 0.25. With a maximum of 10 the factor is 4 / 10 = 0.4, so a sample of 10
			// becomes 4 and heatColor receives 1.0. With a maximum of 3 the floor applies: 4 /
			// 5.555556 is about 0.72, so a sample of 3 gives about 0.54.
			float max = 4;
			float min = 0;

			// The divisor is at least 5.555556
			float speed = max / (segment.getMaxSpeed() < 5.555556f ? 5.555556f : segment.getMaxSpeed());
			sample *= speed;
			sample += min;
			float weight = 0.25f;
			paint.setColor(TrackBuffer.heatColor(sample * weight, color));
		}
	}

	@Override
	public final int getEndIndex() {
		return -1;
	}

	@Override
	public final int getValueIndex() {
		return 0;
	}

	public final void startOverview(boolean visible) {
		overviewController.setActive(visible, activity.getSegments(),
				activity.getCurrentSegment(), this);
	}

	/**
	 * Takes the same arguments as startOverview but routes them to applySegment.
	 */
	public final void stopOverview(boolean visible) {
		overviewController.applySegment(visible,
				activity.getSegments(), activity.getCurrentSegment(), this);
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != activity)
			throw new IllegalStateException(
					"this fragment class must be used within same SegmentSwipeActivity as passed to the constructor.");
		// The options menu is enabled only after the host check has passed.
		setHasOptionsMenu(true);
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		perspectiveItem = menu
				.findItem(R.id.toggle_map_perspective);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(
				R.layout.segment_overview_fragment, container, false);
		overviewController.bind(inflater, rootView, activity.getApp(), false);

		return rootView;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == R.id.toggle_map_perspective) {
			// The toggle is consumed here. overflow_menu returns false so normal menu processing
			// continues; any other item goes to the base class.
			overviewController.pauseMap();
			return true;
		} else if (itemId == R.id.overflow_menu)
			return false;
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onPause() {
		overviewController.hideSegment(activity.getSegments(),
				activity.getCurrentSegment(), this);
		super.onPause();
	}

	@Override
	public final void onPrepareOptionsMenu(Menu menu) {
		// Relies on onCreateOptionsMenu having already stored perspectiveItem.
		perspectiveItem.setVisible(true);
	}

	@Override
	public final void onResume() {
		overviewController.showSegment(activity.getSegments(),
				activity.getCurrentSegment(), this);
		super.onResume();
	}

	@Override
	public final void setUserVisibleHint(boolean isVisibleToUser) {
		// Every hint change is forwarded to the panel before the base class records it.
		startOverview(isVisibleToUser);
		super.setUserVisibleHint(isVisibleToUser);
	}
}
