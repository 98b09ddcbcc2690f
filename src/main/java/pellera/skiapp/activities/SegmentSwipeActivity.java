package pellera.skiapp.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import pellera.skiapp.AppDialogs;
import pellera.skiapp.Analytics;
import pellera.skiapp.AppSettings;
import pellera.skiapp.SkiApplication;
import pellera.skiapp.Stage;
import pellera.skiapp.TrackBuffer;
import pellera.skiapp.UnitFormatter;
import pellera.skiapp.callback.PairPredicate;
import pellera.skiapp.callback.TripleFilter;
import pellera.skiapp.motion.SpeedCurve;
import pellera.skiapp.lite.R;
import pellera.skiapp.segment3.SlotCursor;
import pellera.skiapp.segment3.TrackSegment;
import pellera.skiapp.model.listener.PositionListener;
import pellera.skiapp.kmlexport.StageTimeline;
import pellera.skiapp.share.SegmentShare;

/**
 * Displays a segment in a view pager with tabs.
 */
public class SegmentSwipeActivity extends ActionBarActivity implements ActionBar.TabListener, PairPredicate, TripleFilter, PositionListener {
	/**
	 * The adapter provides the fragments for view pager.
	 */
	private SegmentPagerAdapter pagerAdapter;

	/**
	 * The view pager.
	 */
	private ViewPager pager;

    private MenuItem nextSegmentItem;
    private MenuItem prevSegmentItem;
    
	private MenuItem renameItem;
	private MenuItem storeItem;
	private MenuItem resolveItem;
	private MenuItem deleteItem;
	private MenuItem analyzeItem;
	private MenuItem shareItem;
	private MenuItem overrideItem;
	private MenuItem splitItem;

	/**
	 * View that indicates the button of the overflow menu (actionbar).
	 */
	private View overflowMenuView;

	/* Member fields */
	private SkiApplication app;
	private TrackBuffer segmentSettings;
	private UnitFormatter preferences;
	private AppSettings theme;
	private SpeedCurve sessionStore;
	private StageTimeline sequenceStore;

	/** Whether the activity is resumed. */
	private boolean resumed;
	/** Whether listening was stopped because a hidden segment was reached. */
	private boolean segmentsExhausted;

	/** Whether automatic selection of the recording segment should happen. */
	private boolean autoSelect;
	/** The selected sequence number. */
	private int sequenceNumber;
	/** The currently displayed segment list. */
	private SlotCursor segments;
	/** The currently displayed segment. */
	private TrackSegment currentSegment;

	/** The action bar. */
	ActionBar actionBar;

	/** Overview screen fragment. */
	final SegmentOverviewFragment overviewFragment = new SegmentOverviewFragment(this);
	/** Detail view screen fragment. */
	final SegmentDetailsFragment detailsFragment = new SegmentDetailsFragment(this);
	/** Note view screen fragment. */
	final SegmentNoteFragment noteFragment = new SegmentNoteFragment(this);



	/** Registers or unregisters this activity as listener of the sequence store. */
	private void setListening(boolean enabled) {
		// Once a hidden segment has been reached, segmentsExhausted keeps listening off, even
		// across later resumes. The else branch always unregisters both listeners.
		if(enabled && !segmentsExhausted) {
			sequenceStore.setRangeListener(this);
			sequenceStore.setChangeListener(this);
		} else {
			sequenceStore.clearRangeListener(this);
			sequenceStore.clearChangeListener(this);
		}
	}

	/** Updates all UI based on the current selection. */
	private void updateUi(boolean animated) {
		// Menu items are refreshed before the early return, so they are hidden even when no
		// segment is selected.
		updateMenuItems();
		if(actionBar == null || currentSegment == null)
			return;

		// The title shows the end index plus one, so an end index of 4 displays "#5".
		actionBar.setTitle(getResources().getString(R.string.segment) + " #" + (currentSegment.getSegmentIndex() + 1));
		// A type code other than 0 to 3 or -1 leaves the previous bar color in place.
		switch(currentSegment.getTypeCode()) {
		case 0: actionBar.setBackgroundDrawable(new ColorDrawable(theme.getThemeColor(R.array.hold))); break;
		case 1: actionBar.setBackgroundDrawable(new ColorDrawable(theme.getThemeColor(R.array.walk))); break;
		case 2: actionBar.setBackgroundDrawable(new ColorDrawable(theme.getThemeColor(R.array.lift))); break;
		case 3: actionBar.setBackgroundDrawable(new ColorDrawable(theme.getThemeColor(R.array.downhill))); break;
		case -1: actionBar.setBackgroundDrawable(new ColorDrawable(theme.getThemeColor(R.array.unknown))); break;
		}

		overviewFragment.stopOverview(animated);
		detailsFragment.applyVisibility(animated);
	}

	private void updateMenuItems() {
		if(storeItem != null) 	storeItem.setVisible(currentSegment == null ? false : currentSegment.hasLast());
		if(renameItem != null) 	renameItem.setVisible(currentSegment == null ? false : currentSegment.hasCompleted());
		if(resolveItem != null) 	resolveItem.setVisible(currentSegment == null ? false : currentSegment.hasLeftTurn());
		if(deleteItem != null) 	deleteItem.setVisible(currentSegment == null ? false : currentSegment.hasFirstPoint());
		if(overrideItem != null) 	overrideItem.setVisible(currentSegment == null ? false : currentSegment.hasHeaderLine());
		if(shareItem != null) 	shareItem.setVisible(currentSegment == null ? false : currentSegment.hasMiddle());
		if(splitItem != null) splitItem.setVisible(currentSegment == null ? false : currentSegment.isExtra());

		if(analyzeItem != null) analyzeItem.setVisible(app.isDebugMode());

		// Arrows with no neighbor get the void icon rather than being hidden.
		if (nextSegmentItem != null)	nextSegmentItem.setIcon(currentSegment == null ? R.drawable.ic_action_void : currentSegment.hasNextSegment()
				? R.drawable.ic_action_next_item_holo_light : R.drawable.ic_action_void);
		if (prevSegmentItem != null)	prevSegmentItem.setIcon(currentSegment == null ? R.drawable.ic_action_void : currentSegment.hasPreviousSegment()
				? R.drawable.ic_action_previous_item_holo_light : R.drawable.ic_action_void);
	}



	/**
	 * Creates a new segment list showing the currently selected sequence
	 * number.
	 */
	private void createSegmentList() {
		// While the new cursor is built with this activity as listener, segments is null, so
		// onItemChanged ignores any calls until the explicit call below.
		segments = null;
		currentSegment = null;

		Stage seqSegment = sequenceStore.getStageAt(sequenceNumber);
		segments = new SlotCursor(app, seqSegment, null, this, false, true, true, true);
		// This selects a segment once the list exists. It does nothing while paused.
		onItemChanged(segments);
	}

	/** Selects the new segment. */
	private void selectSegment() {
		currentSegment = null;

		// -1 means no slot has been found yet.
		int nextIndex = -1;
		/* Automatically switch to tracked segment */
		if(autoSelect) {
			// With autoSelect on, the slot containing the next recorded sequence is preferred, and
			// sequenceNumber follows it only when such a slot exists.
			nextIndex = segments.findSlotContaining(sequenceStore.getNextSequence());
			if(nextIndex >= 0)
				sequenceNumber = sequenceStore.getNextSequence();
		}

		/* Otherwise use the manually selected segment */
		if(nextIndex < 0)
			nextIndex = segments.findSlotEndingAfter(sequenceNumber);

		/* Clamp to the last slot, then step back to a visible segment */
		if(nextIndex >= segments.size())
			nextIndex =  segments.size() - 1;

		// After an index past the end is clamped to the last slot, this loop walks backward over
		// invisible slots until it reaches a visible one or slotAt returns null.
		currentSegment = segments.slotAt(nextIndex);
		boolean canRewind = true;
		while(currentSegment != null && canRewind) {
			canRewind = !currentSegment.isVisible();
			if(canRewind)
				currentSegment = segments.slotAt(--nextIndex);
		}

		if(currentSegment != null) {
			// A hidden segment ends selection. segmentsExhausted keeps listening off from now on,
			// and the limit dialog is shown.
			if(currentSegment.isHidden()) {
				currentSegment = null;
				segmentsExhausted = true;
				setListening(false);
				AppDialogs.showSegmentLimitDialog(this, theme, true);
			} else {
				// Once a run segment is shown, autoSelect stays on until previous or next clears
				// it.
				autoSelect |= currentSegment.isRunSegment();
				// Storing the start index makes later lookups and dialogs refer to this segment.
				sequenceNumber = currentSegment.getStartSerial();
			}
		} else {
			AppDialogs.showSegmentNotFoundDialog(this);
		}

		noteFragment.refreshNoteText();

		// A weighted speed below 0.5 counts as low quality. The GPS dialog appears only while
		// testAndSetTipOne returns false.
		boolean lowQuality = currentSegment != null && currentSegment.getMeanSlope() < 0.5f;
		if(lowQuality && !theme.testAndSetTipOne())
			AppDialogs.showLowGpsDialog(this);
		updateUi(true);
	}

	/** Selects the previous segment. */
	private void selectPrevious() {
		if(currentSegment != null && currentSegment.hasPreviousSegment()) {
			// Manual stepping turns autoSelect off, so selectSegment uses the chosen index instead
			// of jumping back to the recorded segment.
			sequenceNumber = currentSegment.getPreviousIndex();
			autoSelect = false;
			selectSegment();
			detailsFragment.moveSeekBarToEnd();
		}
	}

	/** Selects the next segment. */
	private void selectNext() {
		if(currentSegment != null && currentSegment.hasNextSegment()) {
			sequenceNumber = currentSegment.getNextIndex();
			autoSelect = false;
			selectSegment();
			detailsFragment.moveSeekBarToEnd();
		}
	}



	/** Returns the global application object. */
	public final SkiApplication getApp() { return app; }

	/** Updates the current segment if it contains the given index. */
	@Override
	public final void onIndexChanged(int index) {
		// While paused, nothing happens. An index outside the current segment only refreshes the
		// fragments' visibility.
		if(resumed && currentSegment != null && currentSegment.containsIndex(index)) {
			currentSegment.updateKinematics(segmentSettings);
			updateUi(false);
		} else if(resumed) {
			detailsFragment.applyVisibility(false);
			overviewFragment.stopOverview(false);
		}
	}

	/** Reselects the segment when the segment list changed. */
	@Override
	public final void onItemChanged(SlotCursor cursor) {
		if(resumed && segments != null)
			selectSegment();
	}

	/** Forwards the range check to the segment list. */
	@Override
	public final boolean accepts(int start, int end) {
		boolean result = false;
		if(segments != null && resumed) {
			result = segments.accepts(start, end);
			// If the range starting at the next recorded sequence is rejected, the fragments
			// release their controller and overview.
			if(!result && start == sequenceStore.getNextSequence()) {
				detailsFragment.releaseController();
				overviewFragment.releaseOverview();
			}
		}
		return result;
	}

	/** Rebuilds the segment list if the selected sequence number lies in the given range. */
	@Override
	public final boolean matches(int start, int end, boolean visible) {
		// The start is inclusive and the end exclusive, so a range from 10 to 20 matches 10
		// through 19. The list is rebuilt only for a visible range while resumed.
		if(sequenceNumber >= start && sequenceNumber < end && resumed && visible) {
			createSegmentList();
			return true;
		}
		return false;
	}

	/** Returns the session store. */
	public final SpeedCurve getSessionStore() { return sessionStore; }

	/** Returns the sequence store. */
	public final StageTimeline getSequenceStore() { return sequenceStore; }

	/** Returns the currently displayed segment. */
	public final TrackSegment getCurrentSegment() { return currentSegment; }

	/** Returns the currently displayed segment collection. */
	public final SlotCursor getSegments() { return segments; }


	/** Forwards activity results to the dialogs. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AppDialogs.handleExportResult(this, requestCode, resultCode, data);
	}

	/** Sets up the view pager, the tabs and the stores. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Passing null instead of the saved state means saved fragment state is not restored. The
		// fragments used here are fields created with the activity.
		super.onCreate(null);

		app = (SkiApplication)getApplication();
		// Analytics is set up only in debug mode.
		if(app.isDebugMode())
			Analytics.start((SkiApplication)getApplication());

		setContentView(R.layout.main_swipe);

		pagerAdapter = new SegmentPagerAdapter(this, getSupportFragmentManager(), this);

		actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		pager = (ViewPager)findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(new SegmentPageChangeListener(this));

		// For each of the sections in the app (tab), add a tab to the action bar.
		for (int i = 0; i < pagerAdapter.getCount(); i++)
			actionBar.addTab(actionBar.newTab().setText(pagerAdapter.getPageTitle(i)).setTabListener(this));

		// At first, the overview panel should be visible
        pager.setCurrentItem(1);

		theme = app.getController();
		segmentSettings = app.getPipeline();
		sessionStore = app.getConfig();
		preferences = app.getTrackStore();
		sequenceStore = app.getCache();

		// The value is -1 when the extra is absent.
		sequenceNumber = getIntent().getExtras().getInt("sequenceNumber", -1);
		
		// This stream applies only to volume keys that reach the system, because onKeyDown
		// consumes volume up and down.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	/** Creates the menus. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.segment_swipe, menu);
		prevSegmentItem = menu.findItem(R.id.prev_segment);
		nextSegmentItem = menu.findItem(R.id.next_segment);
		renameItem = menu.findItem(R.id.rename_segment);
		storeItem = menu.findItem(R.id.store_segment);
		resolveItem = menu.findItem(R.id.resolve_segment);
		deleteItem = menu.findItem(R.id.delete_segment);
		analyzeItem = menu.findItem(R.id.analyze_segment);
		shareItem = menu.findItem(R.id.share_segment);
		overrideItem = menu.findItem(R.id.override_segment);
		splitItem = menu.findItem(R.id.split_stage);

		return true;
	}

	/** Volume keys switch segments; the menu key opens the overflow menu of the action bar. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both volume keys are consumed even when there is no segment to step to.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			selectPrevious();
			return true;

		case KeyEvent.KEYCODE_VOLUME_UP:
			selectNext();
			return true;

		case KeyEvent.KEYCODE_MENU:
			// The overflow view is looked up once and cached. The menu key is consumed even if the
			// view is missing.
			if(overflowMenuView == null)
				overflowMenuView = findViewById(R.id.overflow_menu);
			if(overflowMenuView != null)
				overflowMenuView.performClick();
			return true;

		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/** Executes menu options. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.rename_segment) {
			// Each action repeats the visibility check from updateMenuItems before opening its
			// dialog.
			if(currentSegment.hasCompleted()) {
				AppDialogs.showRenameSegmentDialog(this, sequenceStore, sequenceNumber);
			}
			return true;
		} else if (id == R.id.store_segment) {
			if(currentSegment.hasLast())
				AppDialogs.showSegmentExportFormatDialog(this, sequenceStore, currentSegment.getStartSerial());
			return true;
		} else if (id == R.id.resolve_segment) {
			if(currentSegment.hasLeftTurn())
				AppDialogs.showResolveSegmentDialog(this, sequenceStore, sequenceNumber);
			return true;
		} else if (id == R.id.delete_segment) {
			if(currentSegment.hasFirstPoint())
				AppDialogs.showDeleteSegmentDialog(this, sequenceStore, sequenceNumber, false);
			return true;
		} else if (id == R.id.analyze_segment) {
			if(currentSegment == null)
				return true;
			Intent intent = null;
			// Run segments open AnalysisActivity without extras, while other segments pass
			// sequenceNumber to SegmentAnalyzeActivity.
			if(currentSegment.isRunSegment())
				intent = new Intent(this, AnalysisActivity.class);
			else {
				intent = new Intent(this, SegmentAnalyzeActivity.class);
				intent.putExtra("sequenceNumber", sequenceNumber);
			}
			startActivity(intent);
			return true;
		} else if (id == R.id.override_segment) {
			if(currentSegment.hasHeaderLine())
				AppDialogs.showOverrideSegmentDialog(this, sequenceStore, sequenceNumber);
			return true;
		} else if (id == R.id.share_segment) {
			new SegmentShare(app, segments, currentSegment).share(this);
			return true;
		} else if (id == R.id.split_stage) {
			if(currentSegment.isExtra())
				AppDialogs.showSplitStageDialog(this, sequenceStore, sequenceNumber);
			return true;
		} else if (id == R.id.prev_segment) {
			selectPrevious();
			return true;
		} else if (id == R.id.next_segment) {
			selectNext();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/** Stops listening to the sequence store. */
	@Override
	protected void onPause() {
		super.onPause();
		// resumed is cleared before unregistering, so callbacks that still arrive are ignored.
		resumed = false;
		setListening(false);
	}

	/** Updates the menu items. */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		updateMenuItems();
		return true;
	}

	/** Rebuilds the segment list and starts listening to the sequence store. */
	@Override
	protected void onResume() {
		super.onResume();
		// resumed must be true before createSegmentList, because onItemChanged selects a segment
		// only when resumed.
		resumed = true;

		createSegmentList();
		// Listening starts after the list is built, unless segmentsExhausted is set.
		setListening(true);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}


	/** Does nothing. */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}

	/** Shows the page of the selected tab. */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		pager.setCurrentItem(tab.getPosition());
		int position = tab.getPosition();
		// Page 2 activates the details fragment and page 1 starts the overview. Page 1 is also the
		// starting page set in onCreate.
		if(position == 2)
			detailsFragment.setActive(true);
		if(position == 1)
			overviewFragment.startOverview(true);
	}

	/** Does nothing. */
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}
}
