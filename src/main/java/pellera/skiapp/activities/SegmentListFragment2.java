/*
 * Fragment that lists track segments from the owning MainSwipeActivity: a tap opens a segment, and
 * a long press shows a context menu of segment actions. The list adapter is bound only while the
 * fragment is both resumed and visible to the user. Two flags track those conditions:
 * onResume/onPause set one, and setUserVisibleHint sets the other. When the fragment loses either
 * condition, it records the adapter item id of the first visible row. When both hold again, it
 * scrolls back to that item. All data comes from the activity passed to the constructor, and
 * onActivityCreated checks that this activity is the host.
 */
package pellera.skiapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import pellera.skiapp.AppDialogs;
import pellera.skiapp.track.segment.Segment;
import pellera.skiapp.lite.R;
import pellera.skiapp.titles.android.AndroidMetaDataPostprocessor;
import pellera.skiapp.segment3.TrackSegment;
import pellera.skiapp.share.SegmentShare;

public final class SegmentListFragment2 extends Fragment implements OnItemClickListener {
	/**
	 * Source of the stage manager, factory, settings, store and list adapter; every segment lookup
	 * goes through it.
	 */
	private final MainSwipeActivity mainActivity;

	/**
	 * Set by setVisibleToUser; together with resumed, it decides whether the adapter may be bound.
	 */
	private boolean userVisible;
	private boolean resumed;

	private ListView segmentsList;

	private View rootView;

	/**
	 * Adapter item id of the first visible row when the list was last left; -1 means there is
	 * nothing to scroll back to.
	 */
	private int savedItemId = -1;

	public SegmentListFragment2(MainSwipeActivity mainActivity) {
		super();
		this.mainActivity = mainActivity;
	}

	/**
	 * Builds a TrackSegment for the id. A hidden segment shows the segment limit dialog instead of
	 * opening. A visible one opens SegmentSwipeActivity with the id as "sequenceNumber". A segment
	 * that is neither does nothing.
	 */
	private void openSegment(final int stageId) {
		final TrackSegment seg = new TrackSegment(this.mainActivity.getStageManager(), this.mainActivity.getStageFactory(), this.mainActivity.getAppSettings(), AndroidMetaDataPostprocessor.getInstance(), this.mainActivity.getMainStore(), stageId);
		if (seg.isHidden()) {
			AppDialogs.showSegmentLimitDialog(this.mainActivity, this.mainActivity.getAppSettings(), false);
		} else if (seg.isVisible()) {
			final Intent intent = new Intent(this.mainActivity, SegmentSwipeActivity.class);
			intent.putExtra("sequenceNumber", stageId);
			this.startActivity(intent);
		}
	}

	/**
	 * A list scrolled to the very top stores -1, so the next restore leaves the scroll position
	 * alone. For example, with rows scrolled so that row 3 is first, the adapter's item id at row
	 * 3 is kept.
	 */
	private void saveFirstVisible() {
		final int firstVisibleIdx = this.segmentsList.getFirstVisiblePosition();
		if (firstVisibleIdx > 0) {
			this.savedItemId = (int) this.mainActivity.getPrimaryView().getItemId(firstVisibleIdx);
		} else {
			this.savedItemId = -1;
		}
	}

	/**
	 * Maps the saved item id back to a list row through the active stage view.
	 */
	private void restoreSelection() {
		if (this.savedItemId != -1) {
			// A negative slot means the item no longer exists, so the saved id is dropped and
			// nothing scrolls.
			final int playlist = this.mainActivity.getActiveStageView().findSlotContaining(this.savedItemId);
			if (playlist >= 0) {
				// the list shows the newest entry first
				final int listSelection = this.mainActivity.getPrimaryView().getCount() - 1 - playlist;
				this.segmentsList.setSelection(listSelection);
			} else {
				this.savedItemId = -1;
			}
		}
	}

	/**
	 * Acts only when visibility actually changes. Becoming visible while resumed binds the adapter
	 * and restores the row. Becoming hidden while resumed saves the row. Becoming visible while
	 * paused waits for onResume.
	 */
	public final void setVisibleToUser(final boolean isVisibleToUser) {
		if (this.userVisible != isVisibleToUser) {
			this.userVisible = isVisibleToUser;
			if (this.tryBindAdapter()) {
				this.restoreSelection();
			} else if (this.resumed) {
				this.saveFirstVisible();
			}
		}
	}

	/**
	 * Binds only when both flags hold. Because resumed is true only after onResume, onCreateView
	 * has already set segmentsList. Returns whether binding happened, so callers know whether to
	 * restore the selection.
	 */
	public final boolean tryBindAdapter() {
		if (this.userVisible && this.resumed) {
			this.segmentsList.setAdapter(this.mainActivity.getPrimaryView());
			this.segmentsList.setClickable(true);
			this.segmentsList.setOnItemClickListener(this);
			this.segmentsList.setClickable(true);
			// The context menu is registered here, so long presses only offer actions once the
			// list is bound.
			this.registerForContextMenu(this.segmentsList);
			return true;
		}
		return false;
	}

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The constructor's activity is used for all data, so a fragment attached to any other
		// activity fails here instead of showing foreign data.
		if (this.getActivity() != this.mainActivity) {
			throw new IllegalStateException("this fragment class must be used within same MainSwipeActivity as passed to the constructor.");
		}
	}

	@Override
	public final boolean onContextItemSelected(final MenuItem item) {
		final ContextMenuInfo menuInfo = item.getMenuInfo();
		if (menuInfo instanceof AdapterContextMenuInfo) {
			// The adapter item id, not the row position, identifies the segment. It is used
			// directly as a stage id by override, share, analyze and overview.
			final int position = (int) ((AdapterContextMenuInfo) menuInfo).id;
			final Segment stage = this.mainActivity.getStageManager().getSegment(position);
			final int id = item.getItemId();
			if (id == R.id.store_segment) {
				// Export, rename, resolve, delete and split use sequenceStart of the Segment
				// looked up by that id, not the id itself.
				AppDialogs.showSegmentExportFormatDialog(this.mainActivity, this.mainActivity.getStageManager(), stage.sequenceStart);
				return true;
			}
			if (id == R.id.rename_segment) {
				AppDialogs.showRenameSegmentDialog(this.mainActivity, this.mainActivity.getStageManager(), stage.sequenceStart);
				return true;
			}
			if (id == R.id.resolve_segment) {
				AppDialogs.showResolveSegmentDialog(this.mainActivity, this.mainActivity.getStageManager(), stage.sequenceStart);
				return true;
			}
			if (id == R.id.delete_segment) {
				AppDialogs.showDeleteSegmentDialog(this.mainActivity, this.mainActivity.getStageManager(), stage.sequenceStart, false);
				return true;
			}
			if (id == R.id.override_segment) {
				AppDialogs.showOverrideSegmentDialog(this.mainActivity, this.mainActivity.getStageManager(), position);
				return true;
			}
			if (id == R.id.share_segment) {
				new SegmentShare(this.mainActivity.getApp(), position).share(this.mainActivity);
				return true;
			}
			if (id == R.id.split_stage) {
				AppDialogs.showSplitStageDialog(this.mainActivity, this.mainActivity.getStageManager(), stage.sequenceStart);
				return true;
			}
			if (id == R.id.analyze_segment) {
				final TrackSegment segment = new TrackSegment(this.mainActivity.getStageManager(), this.mainActivity.getStageFactory(), this.mainActivity.getAppSettings(), AndroidMetaDataPostprocessor.getInstance(), this.mainActivity.getMainStore(), position);
				final Intent intent;
				// Run segments open AnalysisActivity without extras. Other segments open
				// SegmentAnalyzeActivity with the id as "sequenceNumber".
				if (segment.isRunSegment()) {
					intent = new Intent(this.mainActivity, AnalysisActivity.class);
				} else {
					intent = new Intent(this.mainActivity, SegmentAnalyzeActivity.class);
					intent.putExtra("sequenceNumber", position);
				}
				this.startActivity(intent);
				return true;
			}
			if (id == R.id.overview_segment) {
				this.openSegment(position);
				return true;
			}
		} else {
			return false;
		}
		// Only reached for adapter menus whose item matched none of the ids above; menus without
		// adapter info return false earlier.
		return super.onContextItemSelected(item);
	}

	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenuInfo menuInfo) {
		if (menuInfo instanceof AdapterContextMenuInfo) {
			final int position = (int) ((AdapterContextMenuInfo) menuInfo).id;
			TrackSegment stage = new TrackSegment(this.mainActivity.getStageManager(), this.mainActivity.getStageFactory(), this.mainActivity.getAppSettings(), AndroidMetaDataPostprocessor.getInstance(), this.mainActivity.getMainStore(), position);
			// Only segments with data that are not hidden get the menu inflated and a header. For
			// other segments, this method adds nothing before the superclass call.
			if (stage.hasData()) {
				if (!stage.isHidden()) {
					menu.setHeaderTitle(this.mainActivity.getResources().getString(R.string.segment) + " \"" + stage.getLabel() + "\"");
					final MenuInflater infl = this.mainActivity.getMenuInflater();
					infl.inflate(R.menu.segment_context, menu);
					final MenuItem overview = menu.findItem(R.id.overview_segment);
					// Each item is shown or hidden by its own TrackSegment predicate, evaluated
					// when the menu opens. Analyze appears only in the application's debug mode.
					overview.setVisible(stage.isVisible());
					final MenuItem reload = menu.findItem(R.id.rename_segment);
					reload.setVisible(stage.hasCompleted());
					final MenuItem store = menu.findItem(R.id.store_segment);
					store.setVisible(stage.hasLast());
					final MenuItem resolve = menu.findItem(R.id.resolve_segment);
					resolve.setVisible(stage.hasLeftTurn());
					final MenuItem delete = menu.findItem(R.id.delete_segment);
					delete.setVisible(stage.hasFirstPoint());
					final MenuItem share = menu.findItem(R.id.share_segment);
					share.setVisible(stage.hasMiddle());
					final MenuItem split = menu.findItem(R.id.split_stage);
					split.setVisible(stage.isExtra());
					final MenuItem override = menu.findItem(R.id.override_segment);
					override.setVisible(stage.hasHeaderLine());
					final MenuItem analyze = menu.findItem(R.id.analyze_segment);
					analyze.setVisible(this.mainActivity.getApp().isDebugMode());
				}
			}
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.segment_list_fragment, container, false);
		this.segmentsList = (ListView) this.rootView.findViewById(R.id.segments_list);
		return this.rootView;
	}

	@Override
	public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Uses the item id, not the position, as the stage id, matching the context menu.
		this.openSegment((int) id);
	}

	@Override
	public final void onPause() {
		// The row is saved only while bound, and before resumed is cleared, so the next onResume
		// can scroll back.
		if (this.userVisible && this.resumed) {
			this.saveFirstVisible();
		}
		this.resumed = false;
		super.onPause();
	}

	@Override
	public final void onResume() {
		// Must be set before tryBindAdapter, which checks it.
		this.resumed = true;
		if (this.tryBindAdapter()) {
			this.restoreSelection();
		}
		super.onResume();
	}

	@Override
	public final void setUserVisibleHint(final boolean isVisibleToUser) {
		// Page visibility hints are routed through setVisibleToUser, so binding follows the same
		// two-flag rule as onResume.
		this.setVisibleToUser(isVisibleToUser);
		super.setUserVisibleHint(isVisibleToUser);
	}
}
