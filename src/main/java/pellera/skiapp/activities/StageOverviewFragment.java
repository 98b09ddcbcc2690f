/*
 * Hosts the map page for the current stage of a StageSwipeActivity and passes this fragment to its
 * MapPanel as the GraphOverlay. The panel is bound to the inflated view in onCreateView, activated
 * in onResume and deactivated in onPause. setUserVisibleHint shows or hides it, each time with the
 * activity's current stage cursor, and refreshOverview resends that cursor through update. The
 * options menu's perspective item calls pauseMap, and the host must be the activity given to the
 * constructor.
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

import pellera.skiapp.lite.R;
import pellera.skiapp.overview.MapPanel;
import pellera.skiapp.views.GraphOverlay;

/**
 * Overview fragment for a stage.
 */
public final class StageOverviewFragment extends Fragment implements
		GraphOverlay {
	private final StageSwipeActivity activity;
	private final MapPanel overviewController = new MapPanel();
	private MenuItem perspectiveItem;

	public StageOverviewFragment(StageSwipeActivity activity) {
		this.activity = activity;
	}

	public final void releaseOverview() {
		overviewController.invalidateMap();
	}

	/**
	 * These fixed indices are what this overlay reports to its GraphOverlay callers; they differ
	 * from the segment overview's -1 and 0.
	 */
	@Override
	public final int getEndIndex() {
		return 0;
	}

	@Override
	public final int getValueIndex() {
		return 7;
	}

	@Override
	public final void decorate(Paint paint, float sample, int color) {
	}

	public final void refreshOverview() {
		overviewController.update(activity.getCurrentStage(), this);
	}

	public final void startOverview(boolean visible) {
		overviewController.setVisible(
				visible,
				activity.getCurrentStage(), this);
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != activity)
			throw new IllegalStateException(
					"this fragment class must be used within same StageSwipeActivity as passed to the constructor.");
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
				R.layout.stage_overview_fragment, container, false);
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
		overviewController.deactivate(
				activity.getCurrentStage(), this);
		super.onPause();
	}

	@Override
	public final void onPrepareOptionsMenu(Menu menu) {
		// Relies on onCreateOptionsMenu having already stored perspectiveItem.
		perspectiveItem.setVisible(true);
	}

	@Override
	public final void onResume() {
		overviewController.activate(
				activity.getCurrentStage(), this);
		super.onResume();
	}

	@Override
	public final void setUserVisibleHint(boolean isVisibleToUser) {
		// Every hint change is forwarded to the panel before the base class records it.
		startOverview(isVisibleToUser);
		super.setUserVisibleHint(isVisibleToUser);
	}
}
