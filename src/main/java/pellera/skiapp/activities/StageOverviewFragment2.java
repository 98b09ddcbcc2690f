/*
 * Fragment hosting a MapPanel fed with the owning MainSwipeActivity's active stage view. The
 * fragment itself is passed to the panel as the GraphOverlay. The panel is activated in onResume,
 * deactivated in onPause, and told about visibility changes through setUserVisibleHint.
 * registerFeeds and resetCache let outside code push an update or invalidate the map.
 * trackCounters has eight slots, of which onActivityCreated increments 6 and 7; describe prints
 * them for diagnostics.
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

public final class StageOverviewFragment2 extends Fragment implements GraphOverlay {
	private final MapPanel presenter;

	private final MainSwipeActivity mainActivity;

	private int[] trackCounters;

	private MenuItem perspectiveMenuItem;

	/**
	 * Writes three lines, each starting with prefix, and always reports feeder as valid. Example:
	 * prefix "  " with only slots 6 and 7 at 1 gives "  universalCodeTrackCounter = [0, 0, 0, 0,
	 * 0, 0, 1, 1]".
	 */
	public final String describe(final String prefix) {
		final StringBuffer b = new StringBuffer();
		b.append(prefix).append("parent = ").append(this.mainActivity == null ? "null" : "valid").append("\n");
		b.append(prefix).append("feeder = ").append("valid").append("\n");
		b.append(prefix).append("universalCodeTrackCounter = [");
		for (int n = 0; n < this.trackCounters.length; n++) {
			if (n > 0) {
				b.append(", ");
			}
			b.append(this.trackCounters[n]);
		}
		b.append("]").append("\n");
		return b.toString();
	}

	public final void resetCache() {
		this.presenter.invalidateMap();
	}

	@Override
	public final void decorate(final Paint dataPaint, final float yPixelsForMeters, final int stageIdx) {
	}

	public StageOverviewFragment2(final MainSwipeActivity a) {
		super();
		this.presenter = new MapPanel();
		this.trackCounters = new int[8];
		this.mainActivity = a;
	}

	public final void setFeedVisible(final boolean isVisible) {
		this.presenter.setVisible(isVisible, this.mainActivity.getActiveStageView(), this);
	}

	public final void registerFeeds() {
		this.presenter.update(this.mainActivity.getActiveStageView(), this);
	}

	@Override
	public final int getEndIndex() {
		return 0;
	}

	@Override
	public final int getValueIndex() {
		return 7;
	}

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Slot 6 counts calls of this method, and slot 7 counts those that passed the host check.
		// A gap between them means a check failed.
		this.trackCounters[6] = this.trackCounters[6] + 1;
		if (this.getActivity() != this.mainActivity) {
			throw new IllegalStateException("this fragment class must be used within same MainSwipeActivity as passed to the constructor.");
		}
		this.trackCounters[7] = this.trackCounters[7] + 1;
		// Without this call, the options menu callbacks below are not invoked for this fragment.
		this.setHasOptionsMenu(true);
	}

	@Override
	public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// Keeps the toggle item so that onPrepareOptionsMenu can show it; that method relies on
		// this lookup having run first.
		this.perspectiveMenuItem = menu.findItem(R.id.toggle_map_perspective);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.stage_overview_fragment, container, false);
		this.presenter.bind(inflater, rootView, this.mainActivity.getApp(), false);
		return rootView;
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		if (id == R.id.toggle_map_perspective) {
			// The toggle is consumed here by pausing the map. The overflow item returns false
			// without the superclass call, so the system continues handling it.
			this.presenter.pauseMap();
			return true;
		}
		if (id == R.id.overflow_menu) {
			return false;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onPause() {
		this.presenter.deactivate(this.mainActivity.getActiveStageView(), this);
		super.onPause();
	}

	@Override
	public final void onPrepareOptionsMenu(final Menu menu) {
		this.perspectiveMenuItem.setVisible(true);
	}

	@Override
	public final void onResume() {
		this.presenter.activate(this.mainActivity.getActiveStageView(), this);
		super.onResume();
	}

	@Override
	public final void setUserVisibleHint(final boolean isVisibleToUser) {
		this.setFeedVisible(isVisibleToUser);
		super.setUserVisibleHint(isVisibleToUser);
	}
}
