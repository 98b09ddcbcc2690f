/*
 * Shows one stage from the StageTimeline across four tabbed pages and lets the user step to
 * neighbouring stages with menu items or the volume keys. Each load resolves sequenceNumber to a
 * stage index, wraps the stage in a SegmentAdapter and keeps its SlotCursor as currentStage. The
 * menu and the four fragments then read from that cursor. While resumed, the activity registers
 * itself with the repository, and the accepts and matches callbacks refresh or reload the views.
 * Fragments reach the shared application objects through the getters at the end.
 */
package pellera.skiapp.activities;

import android.content.Intent;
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

import pellera.skiapp.Analytics;
import pellera.skiapp.AppDialogs;
import pellera.skiapp.AppSettings;
import pellera.skiapp.SkiApplication;
import pellera.skiapp.TrackBuffer;
import pellera.skiapp.Stage;
import pellera.skiapp.UnitFormatter;
import pellera.skiapp.motion.SpeedCurve;
import pellera.skiapp.callback.PairPredicate;
import pellera.skiapp.callback.TripleFilter;
import pellera.skiapp.lite.R;
import pellera.skiapp.segment2.SegmentAdapter;
import pellera.skiapp.segment3.SlotCursor;
import pellera.skiapp.share.StageShare;
import pellera.skiapp.kmlexport.StageTimeline;

/**
 * Activity for displaying Ski stages, providing access to {@link StagePagerAdapter fragments}.
 * Also responsible for adding items to the ActionBar menu
 */
public class StageSwipeActivity extends ActionBarActivity implements ActionBar.TabListener, PairPredicate, TripleFilter {

	public final SkiApplication getApp() {
		return app;
	}

	/**
	 * the action bar holding the page tabs
	 */
	ActionBar actionBar;

	// ---- internal
	private SkiApplication app;

	// local stored properties
	private TrackBuffer trackBuffer;
	private AppSettings appSettings;
	private UnitFormatter formatter;

	private boolean stageMissing;
	private boolean resumed;
	private int sequenceNumber;
	private StagePagerAdapter pagerAdapter;
	private ViewPager pager;
	final StageOverviewFragment tabListenerA = new StageOverviewFragment(this);
	final SegmentListFragment tabListenerB = new SegmentListFragment(this);
	final StageNoteFragment tabListenerC = new StageNoteFragment(this);
	final StageStatisticsFragment tabListenerD = new StageStatisticsFragment(this);
	private View overflowButton;
	private SpeedCurve speedCurve;

	/**
	 * Registering needs both enable and a stage that was found. Once loadStage sets stageMissing,
	 * no later call re-registers, because nothing shown here clears the flag.
	 */
	private void registerListeners(boolean enable) {

		if (enable && !stageMissing) {
			stageRepository.setRangeListener(this);
			stageRepository.setChangeListener(this);
		} else {
			stageRepository.clearRangeListener(this);
			stageRepository.clearChangeListener(this);
		}
	}

	/**
	 * Each action is visible only when a stage is loaded and its own cursor flag is true. The next
	 * and previous items swap to the void icon instead of hiding, so the toolbar layout stays the
	 * same.
	 */
	private void updateMenu() {

		if (storeStageItem != null)
			storeStageItem.setVisible(currentStage != null ? currentStage.isStartInRange() : false);
		if (renameStageItem != null)
			renameStageItem.setVisible(currentStage != null ? currentStage.isIndexInRange() : false);
		if (resolveStageItem != null)
			resolveStageItem.setVisible(currentStage != null ? currentStage.isFitsInDay() : false);
		if (deleteStageItem != null)
			deleteStageItem.setVisible(currentStage != null ? currentStage.isCurrentValid() : false);
		if (shareStageItem != null)
			shareStageItem.setVisible(currentStage != null ? currentStage.isEndInRange() : false);
		if (nextStageItem != null)
			nextStageItem.setIcon(currentStage != null && currentStage.isNextSlotValid() ? R.drawable.ic_action_next_item_holo_light : R.drawable.ic_action_void);
		if (prevStageItem != null)
			prevStageItem.setIcon(currentStage != null && currentStage.isPrevSlotValid() ? R.drawable.ic_action_previous_item_holo_light : R.drawable.ic_action_void);
		// The input-data export appears only in debug mode and does not depend on the current
		// stage.
		if (exportInputItem != null)
			exportInputItem.setVisible(app.isDebugMode());
	}

	/**
	 * Clears the old stage first, so that every exit path leaves currentStage null unless a valid
	 * stage was built.
	 */
	private void loadStage() {
		stageHelper = null;
		currentStage = null;

		int stageIndex = stageRepository.findIndex(sequenceNumber);
		// An index past the end falls back to the last stage. For example, findIndex returning 7
		// with 5 stages gives 4. With no stages this gives -1, which the range check below
		// rejects, and the not-found dialog is shown.
		if (stageIndex >= stageRepository.getStageCount())
			stageIndex = stageRepository.getStageCount() - 1;

		if (stageIndex < stageRepository.getStageCount() && stageIndex >= 0) {
			Stage track = stageRepository.getStage(stageIndex);

			stageHelper = new SegmentAdapter(this, app, track, false, true, true);
			currentStage = stageHelper.getStageList();
		}

		if (currentStage != null) {
			// When isNextAvailable is true, the stage is dropped, listeners are removed and the
			// view-limit dialog is shown instead of the stage.
			if (currentStage.isNextAvailable()) {
				stageHelper = null;
				currentStage = null;
				stageMissing = true;
				registerListeners(false);

				AppDialogs.showStageViewLimitDialog(this, stageRepository, true);
			} else {
				// Keeps the cursor's first index as sequenceNumber, so that later reloads and the
				// rename, resolve and delete dialogs refer to this stage. The title shows the
				// current index plus one, so index 0 reads "#1".
				sequenceNumber = currentStage.getFirstIndex();

				actionBar.setTitle(getResources().getString(R.string.stage) + " #" + (currentStage.getCurrentIndex() + 1));
			}
		} else {

			AppDialogs.showStageNotFoundDialog(this);
		}

		// The menu and all tabs are refreshed on every path, including the not-found and limit
		// cases, so they show the cleared state.
		updateMenu();
		refreshTabs();
	}

	private void refreshTabs() {
		tabListenerB.attachAdapter();
		tabListenerC.refreshNoteText();

		refreshViews();
	}

	private void refreshViews() {
		tabListenerA.refreshOverview();
		tabListenerD.refreshMap();
	}

	private void showPreviousStage() {
		if (currentStage == null || !currentStage.isPrevSlotValid())
			return;

		// The target comes from the cursor. loadStage then maps it to an index through findIndex
		// and clamps it as usual.
		sequenceNumber = currentStage.getPreviousLength();

		loadStage();
	}

	private void showNextStage() {
		if (currentStage == null || !currentStage.isNextSlotValid())
			return;

		sequenceNumber = currentStage.getNextLength();

		loadStage();
	}

	/**
	 * repository with the stage history, passed to fragments which may need access
	 */
	private StageTimeline stageRepository;

	public final StageTimeline getStageRepository() {
		return stageRepository;
	}

	/**
	 * the currently displayed stage, passed to fragments which may need access
	 */
	private SlotCursor currentStage;

	final SlotCursor getCurrentStage() {
		return currentStage;
	}

	/**
	 * helper from which {@link #currentStage} is taken
	 */
	private SegmentAdapter stageHelper;

	final SegmentAdapter getStageHelper() {
		return stageHelper;
	}

	// ---- menu fields
	private MenuItem nextStageItem;
	private MenuItem prevStageItem;
	private MenuItem renameStageItem;
	private MenuItem storeStageItem;
	private MenuItem resolveStageItem;
	private MenuItem deleteStageItem;
	private MenuItem shareStageItem;
	private MenuItem exportInputItem;

	// ---- event handlers

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		AppDialogs.handleExportResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Passes null instead of the saved state, so the base class has no earlier fragment state
		// to restore.
		super.onCreate(null);

		app = (SkiApplication) getApplication();
		if (app.isDebugMode()) {
			Analytics.start((SkiApplication) getApplication());
		}

		setContentView(R.layout.main_swipe);

		// Create the adapter that will return a fragment for each section
		pagerAdapter = new StagePagerAdapter(this, getSupportFragmentManager(), this);

		// Set up the action bar.
		actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Set up the ViewPager with the sections adapter.
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(new StagePageChangeListener(this));

		// For each of the sections in the app, add a tab to the action bar.
		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			actionBar.addTab(actionBar.newTab().setText(pagerAdapter.getPageTitle(i)).setTabListener(this));
		}
		// The activity opens on page 1, not on the first page.
		pager.setCurrentItem(1);

		appSettings = app.getController();
		trackBuffer = app.getPipeline();
		speedCurve = app.getConfig();
		formatter = app.getTrackStore();
		stageRepository = app.getCache();

		// The value is -1 when the extra is absent. The first loadStage in onResume resolves it
		// through findIndex.
		sequenceNumber = getIntent().getExtras().getInt("sequenceNumber", -1);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.stage_swipe, menu);

		prevStageItem = menu.findItem(R.id.prev_stage);
		nextStageItem = menu.findItem(R.id.next_stage);
		renameStageItem = menu.findItem(R.id.rename_stage);
		storeStageItem = menu.findItem(R.id.store_stage);
		resolveStageItem = menu.findItem(R.id.resolve_stage);
		deleteStageItem = menu.findItem(R.id.delete_stage);
		shareStageItem = menu.findItem(R.id.share_stage);
		exportInputItem = menu.findItem(R.id.export_stage_input_data);

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key, so the volume keys page through stages instead of
		// changing the volume.
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				if (overflowButton == null)
					overflowButton = findViewById(R.id.overflow_menu);
				if (overflowButton != null)
					overflowButton.performClick();
				return true;
			// Rocker controller
			case KeyEvent.KEYCODE_VOLUME_UP:
				showNextStage();
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				showPreviousStage();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int currentStageId = item.getItemId();

		if (currentStageId == R.id.rename_stage) {

			// Each action rechecks the same cursor flag that updateMenu uses to decide whether its
			// item is visible.
			if (currentStage.isIndexInRange())
				AppDialogs.showRenameStageDialog(this, stageRepository, sequenceNumber);
			return true;
		} else if (currentStageId == R.id.store_stage) {
			if (currentStage.isStartInRange())
				AppDialogs.showStageExportFormatDialog(this, stageRepository, currentStage.getFirstIndex());
			return true;
		} else if (currentStageId == R.id.resolve_stage) {
			if (currentStage.isFitsInDay())
				AppDialogs.showResolveStageDialog(this, stageRepository, sequenceNumber);
			return true;
		} else if (currentStageId == R.id.delete_stage) {
			if (currentStage.isCurrentValid())
				AppDialogs.showDeleteStageDialog(this, stageRepository, sequenceNumber, false);
			return true;
		} else if (currentStageId == R.id.share_stage) {
			new StageShare(app, currentStage).share(this);
			return true;
		} else if (currentStageId == R.id.export_stage_input_data) {
			// Without a loaded stage, the export uses the repository's next sequence instead of
			// the stage's first index.
			AppDialogs.showStoreStageAsDialog(this, stageRepository, currentStage != null ? currentStage.getFirstIndex() : stageRepository.getNextSequence());
			return true;
		} else if (currentStageId == R.id.prev_stage) {
			showPreviousStage();
			return true;
		} else if (currentStageId == R.id.next_stage) {
			showNextStage();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {

		super.onPause();
		// Clearing resumed makes matches ignore repository callbacks until the next onResume.
		resumed = false;
		registerListeners(false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		updateMenu();
		return true;
	}

	@Override
	protected void onResume() {
		// Loads the stage before registering listeners, so that a stage that was not found leaves
		// stageMissing set and registration is skipped.
		super.onResume();
		resumed = true;
		loadStage();

		registerListeners(true);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		pager.setCurrentItem(tab.getPosition());

		// Only pages 1, 2 and 3 trigger a fragment action when selected; page 0 only moves the
		// pager.
		switch (tab.getPosition()) {
			case 2:
				tabListenerB.setPageVisible(true);
				break;
		}

		switch (tab.getPosition()) {
			case 1:
				tabListenerA.startOverview(true);
				break;
		}

		switch (tab.getPosition()) {
			case 3:
				tabListenerD.setPageVisible(true);
				break;
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public final boolean accepts(int index, int newSize) {
		// When the SegmentAdapter accepts the change, only the overview and map are refreshed. A
		// change at the repository's next sequence that is not accepted releases the overview
		// instead.
		boolean result = stageHelper != null && stageHelper.accepts(index, newSize);

		if (result) {
			refreshViews();
		} else if (index == stageRepository.getNextSequence()) {
			tabListenerA.releaseOverview();
		}

		return result;
	}

	@Override
	public final boolean matches(int index, int length, boolean isNewLength) {
		// Returning false tells the caller the change was not applied while the activity is
		// paused.
		if (!resumed)
			// do not try to refresh (activity is not resumed)
			return false;

		// A new length rebuilds everything through loadStage. Otherwise the cursor updates its
		// range in place and only the overview and map are redrawn.
		if (isNewLength) {
			loadStage();
		} else if (currentStage != null) {
			currentStage.onRangeChanged(index, length);
			refreshViews();
		}

		return true;
	}

	// getters of local state for Fragments

	public final TrackBuffer getSettings() {
		// getSettings returns the TrackBuffer, getBrowser the AppSettings and getFilter the
		// UnitFormatter, all taken from the application in onCreate.
		return trackBuffer;
	}

	public final AppSettings getBrowser() {
		return appSettings;
	}

	public final UnitFormatter getFilter() {
		return formatter;
	}
}
