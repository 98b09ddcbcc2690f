/*
 * Runs the app's main tabbed screen: a ViewPager with one action-bar tab per page, a set of page
 * controllers, and an options menu that drives a bound SkiAppService for GPS recording,
 * shin-pressure feeding, voice announcements, and reading or writing history files. onCreate takes
 * shared objects from the SkiApplication and binds the service. The connection then hands the
 * service back through setService, which starts it and attaches this activity as its listener.
 * Between onResume and onPause the activity also listens to the StageTimeline, and the callbacks
 * accepts, matches and onServiceUpdated refresh the list adapters, the page controllers and the
 * menu icons. File pickers and document intents return through onActivityResult, which turns each
 * result into a BackupFile and routes it by request code.
 */
package pellera.skiapp.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Toast;

import pellera.skiapp.AppDialogs;
import pellera.skiapp.Analytics;
import pellera.skiapp.AppSettings;
import pellera.skiapp.SampleHistory;
import pellera.skiapp.SkiApplication;
import pellera.skiapp.SkiPoint;
import pellera.skiapp.TrackBuffer;
import pellera.skiapp.UnitFormatter;
import pellera.skiapp.VoiceAnnouncer;
import pellera.skiapp.callback.PairPredicate;
import pellera.skiapp.callback.TripleFilter;
import pellera.skiapp.motion.SpeedCurve;
import pellera.skiapp.notify.SessionNotifier;
import pellera.skiapp.segment.StorageLocations;
import pellera.skiapp.files.BackupFile;
import pellera.skiapp.kmlexport.StageTimeline;
import pellera.skiapp.lite.R;
import pellera.skiapp.services.ServiceListener;
import pellera.skiapp.services.SkiAppService;
import pellera.skiapp.share.StageShare;
import pellera.skiapp.audio.effect.AudioEffect;
import pellera.skiapp.segment3.SlotCursor;
import pellera.skiapp.segment2.DayListAdapter;
import pellera.skiapp.segment2.SegmentAdapter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Besides the tab listener, the activity passes itself to the StageTimeline's range and change
 * listener setters and to the service's setListener, and it does so only while resumed.
 */
public class MainSwipeActivity extends ActionBarActivity
        implements ActionBar.TabListener, PairPredicate, TripleFilter, ServiceListener {

    /**
     * Supplies the pages and tab titles. It is built in onCreate.
     */
    private MainPagerAdapter pagerAdapter;
    private ViewPager viewPager;

    /**
     * Bound service. It stays null until the connection reports it through setService, and each
     * use below checks it for null first.
     */
    SkiAppService service;

    /**
     * Shared stage cache taken from the application. Its range and change listeners point at this
     * activity only while the activity is resumed.
     */
    private StageTimeline stageManager;

    /**
     * The adapters are rebuilt by createViews on every resume and on a rebuild notification. They
     * stay null until the first onResume, so menu and callback code checks them before use.
     */
    private SegmentAdapter primaryView;
    /**
     * Stage list taken from primaryView. Its range checks decide which stage menu items show, and
     * its first index picks the stage for rename, export and resolve.
     */
    private SlotCursor activeStageView;
    private DayListAdapter secondaryView;

    /**
     * These and the following shared objects are fetched once from the SkiApplication in onCreate
     * and kept for the activity's lifetime.
     */
    private TrackBuffer stageFactory;
    private UnitFormatter mainStore;
    private AppSettings appSettings;
    private StorageLocations fileSettings;

    /**
     * Passed to SkiPoint.levelFor to compute the GPS icon level, and to the GPS status dialog.
     */
    private SpeedCurve locationSource;
    /**
     * Source of the bytes that writeHistoryFile stores.
     */
    private SampleHistory historyWriter;
    SkiApplication app;

    /**
     * True from onResume until onPause. matches acts only while it is set, and setService uses it
     * to decide whether to register or clear listeners.
     */
    boolean resumed;


    /**
     * Menu items cached by onCreateOptionsMenu. They stay null until the menu is inflated, so
     * every update checks them first.
     */
    private MenuItem enableLogItem;
    private MenuItem recordItem;
    private MenuItem shinItem;
    private MenuItem voiceItem;
    private MenuItem gpsItem;
    private MenuItem readItem;
    private MenuItem writeItem;
    private MenuItem editParamsItem;
    private MenuItem renameItem;
    private MenuItem storeItem;
    private MenuItem resolveItem;
    private MenuItem shareItem;
    private MenuItem debugItem;

    /**
     * Notification counts shown only in the debug summary: stage changes arriving through matches,
     * segment changes through accepts, and service updates.
     */
    private int stageChangedCount;
    private int segmentChangedCount;
    private int serviceNotificationCount;

    /**
     * The file helper and page controllers are built with the activity object itself when the
     * activity is constructed, so they exist before onCreate runs and for the whole lifetime of
     * the activity.
     */
    final ServiceFragment fileHandler = new ServiceFragment(this);

    final MainPreferenceFragment firstPageController = new MainPreferenceFragment(this);
    final StageOverviewFragment2 overviewPageController = new StageOverviewFragment2(this);
    final SegmentListFragment2 stagePageController = new SegmentListFragment2(this);
    final StatisticsFragment segmentPageController = new StatisticsFragment(this);
    final StageListFragment trackPageController = new StageListFragment(this);
    final ShinStatusFragment statusPageController = new ShinStatusFragment(this);

    /**
     * Six diagnostic counters shown in the debug summary. Slots 0 and 1 count forwards to the
     * primary and secondary adapters in accepts, slots 2 and 3 count the two outcomes of accepts,
     * and slots 4 and 5 count the two steps of updateViews.
     */
    private int[] trackCounters = new int[6];
    /**
     * Last icon state drawn for GPS and volume. It is compared before redrawing so repeated
     * updates skip reloading drawables, and it is reset to -1 when a new menu is inflated.
     */
    private int gpsState;
    private int volumeState;
    /**
     * Overflow button, looked up lazily on the first menu key press and reused afterwards.
     */
    private View overflowView;

    /**
     * Receives connect and disconnect events for the bound service and forwards them to
     * setService.
     */
    private ServiceConnection serviceConnection = new MainServiceConnection(this);

    /**
     * Permission request codes. onRequestPermissionsResult reacts only to the two location codes,
     * while this class itself requests only storage, with code 1.
     */
    private static final int MY_GPS_PERMISSIONS_REQUEST_LOCATION = 3;
    private static final int MY_BACKGROUND_GPS_PERMISSIONS_REQUEST_LOCATION = 4;
    private static final int MY_STORAGE_PERMISSIONS_REQUEST_READ_WRITE = 1;

    /**
     * Starts the service with a MODE extra of 1 on top of binding it. A started service keeps
     * running after the activity unbinds in onDestroy, so recording can continue without this
     * screen.
     */
    private void ensureServiceRunning(int mode) {
        Intent intent = new Intent(this, SkiAppService.class);
        intent.putExtra("MODE", 1);
        startService(intent);
    }

    // Called by the service connection when the bound service changes.
    void setService(SkiAppService newService) {
        // Acts only on an actual change, so repeated reports of the same service neither restart
        // it nor re-register listeners. A null service changes only the field, and the stage cache
        // listeners stay as they were.
        if (service != newService) {
            service = newService;
            if (service != null) {
                // Registration follows the current lifecycle state. If the service connects while
                // the activity is paused, the service gets a null listener and the stage cache
                // listeners are cleared, which onResume later reverses.
                ensureServiceRunning(1);
                updateRecordIcon();
                registerListeners(resumed);
            }
        }
    }

    /**
     * Writes the recorded sample history into the chosen backup file and reports the outcome in a
     * toast. The document result with request code 1001 leads here.
     */
    void writeHistoryFile(BackupFile storage) {
        OutputStream stream = null;
        try {
            stream = storage.openOutput();
            DataOutputStream wrapper = new DataOutputStream(stream);
            historyWriter.writeTo(wrapper);
            // Flushing before closing pushes buffered data to the underlying stream before the
            // toast reports success. wrapper.size() is the byte count that DataOutputStream has
            // written, and it becomes part of that message.
            wrapper.flush();
            wrapper.close();
            stream.close();
            Toast toast = Toast.makeText(this, "History Stored to file\"" + storage.getName() + "\", " + wrapper.size() + " bytes written.", Toast.LENGTH_SHORT);
            toast.show();
        } catch (IOException e) {
            // openOutput may throw before any stream exists, so only an opened stream is closed,
            // and a second failure while closing is ignored. The toast then shows the first
            // exception's message.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
            Toast toast = Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * When active, attaches this activity to the service and to both stage cache listener slots;
     * when not active, detaches it. With no service, only the stage cache is touched.
     */
    private void registerListeners(boolean active) {
        if (service != null) service.setListener(active ? this : null);
        if (active) {
            stageManager.setRangeListener(this);
            stageManager.setChangeListener(this);
        } else {
            stageManager.clearRangeListener(this);
            stageManager.clearChangeListener(this);
        }
    }

    /**
     * Recomputes menu visibility from the app's modes and the active stage view. It runs each time
     * the menu is prepared and after the views are rebuilt, and each item may be null before the
     * menu exists.
     */
    private void updateMenuItems() {

        // The log switch is offered only in debug mode, and only while recording is not yet ready.
        if (enableLogItem != null) enableLogItem.setVisible(!app.isRecordingReady() && app.isDebugMode());
        if (shinItem != null) shinItem.setVisible(app.isEmulated());
        if (readItem != null) readItem.setVisible(app.isSimulated());
        if (writeItem != null) writeItem.setVisible(app.isDebugMode());
        // Parameter editing is always hidden here, although its handler still opens
        // ParametersTabActivity in debug mode.
        if (editParamsItem != null) editParamsItem.setVisible(false);
        // Without an active stage view, all four stage actions are hidden.
        if (renameItem != null) renameItem.setVisible(activeStageView != null ? activeStageView.isIndexInRange() : false);
        if (storeItem != null) storeItem.setVisible(activeStageView != null ? activeStageView.isStartInRange() : false);
        if (resolveItem != null) resolveItem.setVisible(activeStageView != null ? activeStageView.isFitsInDay() : false);
        if (shareItem != null) shareItem.setVisible(activeStageView != null ? activeStageView.isEndInRange() : false);
        if (debugItem != null) debugItem.setVisible(app.isDebugMode());

        // Icons are refreshed as well, because the menu may have been inflated after the last
        // service update.
        updateRecordIcon();
        updateVolumeIcon();
        updateGpsIcon();
    }


    /**
     * The icon shows what a tap will do. While GPS is not idle it offers pause; otherwise,
     * including when no service is bound, it offers continue.
     */
    final void updateRecordIcon() {
        boolean active = service != null ? !service.isGpsIdle() : false;
        if (recordItem != null) {
            if (active) {
                recordItem.setIcon(getResources().getDrawable(R.drawable.ic_action_record2pause));
                recordItem.setTitle(getResources().getText(R.string.pause_recording));
            } else {
                recordItem.setIcon(getResources().getDrawable(R.drawable.ic_action_pause2record));
                recordItem.setTitle(getResources().getText(R.string.cont_recording));
            }
        }
    }

    private void updateVolumeIcon() {
        // The volume state is 1 when the service's announcer is enabled and 0 otherwise, including
        // when no service is bound.
        boolean enabled = service != null ? service.getRecorder().isEnabled() : false;
        // Redraws only on a change. Right after inflation volumeState is -1, so the first call
        // always sets an icon: for example, enabled gives 1, which differs from -1.
        if (voiceItem != null && volumeState != (enabled ? 1 : 0)) {
            volumeState = enabled ? 1 : 0;
            if (enabled) {
                voiceItem.setIcon(getResources().getDrawable(R.drawable.ic_action_volume_on2muted));
            } else {
                voiceItem.setIcon(getResources().getDrawable(R.drawable.ic_action_volume_muted2on));
            }
        }
    }

    /**
     * Derives a signal level from the GPS feeder's current sample. Level 0 is used when there is
     * no service, no feeder or no sample.
     */
    private void updateGpsIcon() {
        int state = 0;
        if (service != null) {
            SessionNotifier feeder = service.getGpsFeeder();
            SkiPoint sample = feeder != null ? feeder.currentState() : null;
            if (sample != null) {
                state = sample.levelFor(locationSource);
            }
        }
        if (gpsItem != null && gpsState != state) {
            gpsState = state;
            // Levels 1 to 4 each map to their own icon. Any other value, such as 0 or 5, shows the
            // empty-signal icon.
            switch (state) {
                case 1:
                    gpsItem.setIcon(getResources().getDrawable(R.drawable.ic_action_gps_1));
                    break;
                case 2:
                    gpsItem.setIcon(getResources().getDrawable(R.drawable.ic_action_gps_2));
                    break;
                case 3:
                    gpsItem.setIcon(getResources().getDrawable(R.drawable.ic_action_gps_3));
                    break;
                case 4:
                    gpsItem.setIcon(getResources().getDrawable(R.drawable.ic_action_gps_4));
                    break;
                default:
                    gpsItem.setIcon(getResources().getDrawable(R.drawable.ic_action_gps_0));
                    break;
            }
        }
    }

    /**
     * Rebuilds the adapters from the application state and takes the stage view from the new
     * primary adapter. It then refreshes menu visibility and the pages that use the adapters, and
     * it runs on every resume and whenever matches reports a rebuild.
     */
    private void createViews() {
        primaryView = null;
        activeStageView = null;
        primaryView = new SegmentAdapter(this, app, null, false, true, true);
        activeStageView = primaryView.getStageList();
        secondaryView = new DayListAdapter(this, app);
        updateMenuItems();
        refreshFragments();
    }

    /**
     * The stage page binds to the new adapter and the track page reapplies its range before the
     * overview and statistics pages are updated.
     */
    private void refreshFragments() {
        stagePageController.tryBindAdapter();
        trackPageController.applyRange();
        updateViews();
    }

    /**
     * Re-registers the overview page's feeds and updates the statistics page's map, counting each
     * step in slots 4 and 5.
     */
    private void updateViews() {
        overviewPageController.registerFeeds();
        trackCounters[4]++;
        segmentPageController.updateMap();
        trackCounters[5]++;
    }

    /**
     * Builds the text for the debug dialog, with one line per counter. The counter array reads
     * like "universalCodeTrackCounter = [2, 2, 1, 0, 3, 3]", and the overview controller's own
     * description follows, indented by two spaces.
     */
    private String buildDebugSummary() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("stageChangedNotificationsCount = ").append(stageChangedCount).append("\n");
        buffer.append("segmentChangedNotificationsCount = ").append(segmentChangedCount).append("\n");
        buffer.append("skiappServiceNotificationsCount = ").append(serviceNotificationCount).append("\n");
        buffer.append("universalCodeTrackCounter = [");
        for (int i = 0; i < trackCounters.length; i++) {
            if (i > 0) buffer.append(", ");
            buffer.append(trackCounters[i]);
        }
        buffer.append("]").append("\n");

        buffer.append("overviewFragmentStatus = {\n");
        buffer.append(overviewPageController.describe("  "));
        buffer.append("}\n");
        return buffer.toString();
    }

    public final SkiApplication getApp() {
        return app;
    }

    /**
     * Callback from SkiAppService.
     */
    @Override
    public final void onServiceUpdated(SkiAppService source) {
        // Counts the update, forwards it to the statistics and status pages, and refreshes the
        // volume and GPS icons. The record icon is not refreshed here.
        serviceNotificationCount++;
        segmentPageController.onServiceUpdated(source);
        statusPageController.onServiceUpdated(source);
        updateVolumeIcon();
        updateGpsIcon();
    }

    /**
     * Handles a notification for the index range first..last. Only the primary adapter's answer
     * decides the result; the day list is informed, but its return value is ignored.
     */
    @Override
    public final boolean accepts(int first, int last) {
        segmentChangedCount++;
        boolean flag = false;
        if (primaryView != null) {
            trackCounters[0]++;
            flag |= primaryView.accepts(first, last);
        }
        if (secondaryView != null) {
            trackCounters[1]++;
            secondaryView.accepts(first, last);
        }
        // If the primary adapter took the change, the pages are updated. Otherwise, a change that
        // starts at the timeline's next sequence number only clears the overview cache. For
        // example, with next sequence 7, a rejected accepts(7, 7) resets the cache, while a
        // rejected accepts(5, 6) does nothing more.
        if (flag) {
            trackCounters[2]++;
            updateViews();
        } else if (first == stageManager.getNextSequence()) {
            trackCounters[3]++;
            overviewPageController.resetCache();
        }
        return flag;
    }

    /**
     * Handles a change for first..last and returns whether the activity was resumed. While paused,
     * the change is not applied, and the createViews call in onResume rebuilds everything later.
     */
    @Override
    public final boolean matches(int first, int last, boolean rebuild) {
        stageChangedCount++;
        // Copying the field once keeps the branch and the returned value consistent.
        boolean resumed = this.resumed;
        if (resumed) {
            // A rebuild replaces all adapters. Otherwise the existing day list and stage view are
            // told that the range changed, and the pages are updated.
            if (rebuild) createViews();
            else {
                if (secondaryView != null) secondaryView.matches(first, last, rebuild);
                if (activeStageView != null) activeStageView.onRangeChanged(first, last);
                updateViews();
            }
        }
        return resumed;
    }


    public final TrackBuffer getStageFactory() {
        return stageFactory;
    }

    public final AppSettings getAppSettings() {
        return appSettings;
    }

    public final UnitFormatter getMainStore() {
        return mainStore;
    }

    public final StageTimeline getStageManager() {
        return stageManager;
    }

    public final StorageLocations getFileSettings() {
        return fileSettings;
    }

    public final SkiAppService getService() {
        return service;
    }

    /**
     * Returns null before the first onResume, as getActiveStageView and getSecondaryView also do.
     */
    public final ListAdapter getPrimaryView() {
        return primaryView;
    }

    public final SlotCursor getActiveStageView() {
        return activeStageView;
    }

    public final DayListAdapter getSecondaryView() {
        return secondaryView;
    }


    /**
     * Routes picker and document results by request code, and ignores results that are not
     * RESULT_OK. Codes 1000, 10000 and 10001 accept a RESULT_PATH string extra, which takes
     * priority, or else a data URI; codes 1001 and 10002 use only the URI. Any other code goes to
     * the export result handler.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        BackupFile storage = null;

        if (requestCode == 1000) {
            // Code 1000 comes from the read menu. The service is started, the chosen file is
            // played back through it, and the record icon is refreshed.
            if (resultCode == RESULT_OK) {
                String file = intent.getStringExtra("RESULT_PATH");
                Uri uri = intent.getData();
                if (file != null) storage = new BackupFile(file);
                else if (uri != null) storage = new BackupFile(uri, this);
                if (storage != null && service != null) {
                    ensureServiceRunning(1);
                    service.startPlayback2(storage);
                    updateRecordIcon();
                }
            }
        } else if (requestCode == 1001) {
            // Code 1001 comes from the write menu's document picker, and the sample history is
            // stored in the created document.
            if (resultCode == RESULT_OK) {
                Uri uri = intent.getData();
                if (uri != null) storage = new BackupFile(uri, this);
                if (storage != null) writeHistoryFile(storage);
            }
        } else if (requestCode == 10000) {
            // Codes 10000 to 10002 hand the file to the file helper, which confirms an import,
            // verifies a backup or starts an import, respectively.
            if (resultCode == RESULT_OK) {
                String file = intent.getStringExtra("RESULT_PATH");
                Uri uri = intent.getData();
                if (file != null) storage = new BackupFile(file);
                else if (uri != null) storage = new BackupFile(uri, this);
                if (storage != null) fileHandler.confirmImport(storage);
            }
        } else if (requestCode == 10001) {
            if (resultCode == RESULT_OK) {
                String file = intent.getStringExtra("RESULT_PATH");
                Uri uri = intent.getData();
                if (file != null) storage = new BackupFile(file);
                else if (uri != null) storage = new BackupFile(uri, this);
                if (storage != null) fileHandler.startVerifyBackup(storage);
            }
        } else if (requestCode == 10002) {
            if (resultCode == RESULT_OK) {
                Uri uri = intent.getData();
                if (uri != null) storage = new BackupFile(uri, this);
                if (storage != null) fileHandler.startImport(storage);
            }
        } else {
            AppDialogs.handleExportResult(this, requestCode, resultCode, intent);
        }
    }


    /**
     * Sets up the pager, tabs and service binding. The pager's listener keeps the selected tab in
     * step with swipes, and onTabSelected moves the pager when a tab is tapped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means the superclass restores no saved state,
        // including fragments, when the activity is recreated.
        super.onCreate(null);

        app = (SkiApplication) getApplication();
        // Analytics is started only in debug mode.
        if (app.isDebugMode())
            Analytics.start((SkiApplication) getApplication());

        setContentView(R.layout.main_swipe);

        // These objects come from the application object, so they outlive this activity.
        appSettings = app.getController();

        stageFactory = app.getPipeline();
        locationSource = app.getConfig();
        historyWriter = app.getRecorder();
        mainStore = app.getTrackStore();
        stageManager = app.getCache();
        fileSettings = app.getLocationSource();

        // The service arrives later through setService, once the binding completes.
        this.service = null;

        // Create the adapter that will return a fragment for each section of the app.
        pagerAdapter = new MainPagerAdapter(this, getSupportFragmentManager(), this);

        // Set up the action bar.
        final ActionBar actionBar = getSupportActionBar();

        int logo;
        // The logo follows the build variant resource: 0 gives lite, 1 gives pro, 2 gives dev, and
        // any other value gives the plain logo.
        switch (getResources().getInteger(R.integer.version_type)) {
            case 0:
                logo = R.drawable.actionbar_logo_lite;
                break;
            case 1:
                logo = R.drawable.actionbar_logo_pro;
                break;
            case 2:
                logo = R.drawable.actionbar_logo_dev;
                break;
            default:
                logo = R.drawable.actionbar_logo;
        }

        // Specify that the Home/Up button should not be enabled, since there is no hierarchical
        // parent.
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setLogo(logo);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setHomeButtonEnabled(false);

        // Specify that we will be displaying tabs in the action bar.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Set up the ViewPager, attaching the adapter and setting up a listener for when the
        // user swipes between sections.
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new TabPageChangeListener(this, actionBar));

        // For each of the sections in the app, add a tab to the action bar.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            // Create a tab with text corresponding to the page title defined by the adapter.
            // Also specify this Activity object, which implements the TabListener interface, as the
            // listener for when this tab is selected.
            actionBar.addTab(
                    actionBar.newTab()
                            .setText(pagerAdapter.getPageTitle(i))
                            .setTabListener(this));
        }

        // Start on the fourth tab
        viewPager.setCurrentItem(3);

        Intent intent = new Intent(this, SkiAppService.class);
        // BIND_AUTO_CREATE creates the service if needed. The matching unbind happens in
        // onDestroy.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        appSettings.refreshFormerVersion();

        // establish default stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Caches the items that later updates touch, and resets the icon states so the next update
     * draws icons on the new items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        enableLogItem = menu.findItem(R.id.enable_log);
        recordItem = menu.findItem(R.id.record_menu);
        shinItem = menu.findItem(R.id.shin_menu);
        voiceItem = menu.findItem(R.id.voice_menu);
        gpsItem = menu.findItem(R.id.gps_menu);
        readItem = menu.findItem(R.id.read_from_file);
        writeItem = menu.findItem(R.id.write_to_file);
        editParamsItem = menu.findItem(R.id.edit_params);
        renameItem = menu.findItem(R.id.rename_stage);
        storeItem = menu.findItem(R.id.store_stage);
        resolveItem = menu.findItem(R.id.resolve_stage);
        shareItem = menu.findItem(R.id.share_stage);
        debugItem = menu.findItem(R.id.display_debug_summary);

        gpsState = -1;
        volumeState = -1;

        return true;
    }

    @Override
    protected void onDestroy() {
        // Releases the binding made in onCreate. A service started through ensureServiceRunning
        // keeps running.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    /**
     * The hardware menu key clicks the overflow button if the layout has one, and the key is
     * consumed either way. Back opens the quit dialog instead of finishing the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (overflowView == null) overflowView = findViewById(R.id.overflow_menu);
                if (overflowView != null) overflowView.performClick();
                return true;
            case KeyEvent.KEYCODE_BACK:
                AppDialogs.showQuitDialog(this);
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Every branch handled here returns true, even when its guard prevents any action, so such
     * items are consumed silently. Unknown items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.edit_params) {
            if (app.isDebugMode()) {
                startActivity(new Intent(this, ParametersTabActivity.class));
            }
            return true;
        } else if (itemId == R.id.write_to_file) {
            if (app.isDebugMode() && service != null) {
                // From KitKat on, the system document picker creates the file and the result
                // returns with code 1001. Earlier versions ask for a path in a text dialog,
                // prefilled with the backup location followed by "_" and a timestamp name.
                boolean vexpanding = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
                boolean expanding = vexpanding;
                String name = "_" + TrackBuffer.timestampName();
                if (expanding) {
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    // The suggested document name ends in ".dat", the only extension the older
                    // read dialog lists.
                    intent.putExtra(Intent.EXTRA_TITLE, name + ".dat");
                    startActivityForResult(intent, 1001);
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(getResources().getString(R.string.write_gps_dialog_title));
                    alert.setMessage(getResources().getString(R.string.write_gps_dialog_message));
                    final EditText input = new EditText(this);
                    input.setText(fileSettings.backupName() + name);
                    alert.setView(input);
                    alert.setPositiveButton(getResources().getString(R.string.write_gps_dialog_save), new SaveFileDialogListener(this, input));
                    alert.setNegativeButton(getResources().getString(R.string.write_gps_dialog_cancel), null);
                    alert.show();
                }
            }
            return true;
        } else if (itemId == R.id.read_from_file) {
            // Playback is offered only in simulated mode. Both the document picker and the older
            // FileDialog, which starts at the backup location and allows no folder selection,
            // report back with code 1000.
            if (app.isSimulated() && service != null) {
                boolean vexpanding = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
                boolean expanding = vexpanding;
                Intent intent;
                if (expanding) {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                } else {
                    intent = new Intent(getBaseContext(), FileDialog.class);
                    intent.putExtra("START_PATH", fileSettings.backupName());
                    intent.putExtra("CAN_SELECT_DIR", false);
                    intent.putExtra("FORMAT_FILTER", new String[]{"dat"});
                }
                startActivityForResult(intent, 1000);
            }
            return true;
        } else if (itemId == R.id.record_menu) {
            // Toggles live GPS: an idle service starts it, otherwise it is stopped. If the feeder
            // is still not running right after the start, the user is asked to enable GPS.
            if (service != null) {
                ensureServiceRunning(1);
                if (service.isGpsIdle()) {
                    service.startLiveGps2();
                    SessionNotifier feeder = service.getGpsFeeder();
                    if (feeder != null && !feeder.isRunning()) {
                        AppDialogs.showEnableGpsDialog(this);
                    }
                } else {
                    service.stopGps2();
                }
                updateRecordIcon();
            }
            return true;
        } else if (itemId == R.id.shin_menu) {
            // Same toggle for the shin pressure feeder, asking for Bluetooth when the feeder is
            // not streaming right after a start.
            if (service != null) {
                ensureServiceRunning(1);
                if (service.isShinIdle()) {
                    service.startShinPressureFeeder();
                    AudioEffect feeder = service.getShinFeeder();
                    if (feeder != null && !feeder.isStreaming()) {
                        AppDialogs.showEnableBluetoothDialog(this);
                    }
                } else {
                    service.stopShinPressureFeeder();
                }
                updateRecordIcon();
            }
            return true;
        } else if (itemId == R.id.voice_menu) {
            // Flips the announcer state. When turning it on while announcements are enabled in
            // settings and testAndSetTipTwo returns false, the voice limit dialog is also shown.
            // Without a service, the volume icon still refreshes and shows the disabled state.
            if (service != null) {
                VoiceAnnouncer announcer = service.getRecorder();
                final boolean enable = !announcer.isEnabled();
                if (enable && appSettings.isAnnounceEnabled() && !appSettings.testAndSetTipTwo()) {
                    AppDialogs.showVoiceLimitDialog(this, appSettings);
                }
                announcer.setEnabled(enable, enable);
            }
            updateVolumeIcon();
            return true;
        } else if (itemId == R.id.gps_menu) {
            // Shows the GPS status dialog while the feeder runs, and otherwise the enable-GPS
            // prompt. Nothing happens without a service or a feeder.
            if (service != null) {
                SessionNotifier feeder = service.getGpsFeeder();
                if (feeder != null) {
                    if (feeder.isRunning()) {
                        AppDialogs.showGpsStatusDialog(this, appSettings, feeder, locationSource, mainStore);
                    } else {
                        AppDialogs.showEnableGpsDialog(this);
                    }
                }
            }
            return true;
        } else if (itemId == R.id.about) {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        } else if (itemId == R.id.feedback) {
            // Builds a feedback mail addressed to the app's contact string, with a subject that
            // ends with the device's ANDROID_ID.
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("message/rfc822");
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.email)});
            String androidId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject) + " - " + androidId);

            // create information about system to include to contact mail
            StringBuffer body = new StringBuffer();
            // The three blank lines leave space above the system details for the user's own text.
            body.append("\n");
            body.append("\n");
            body.append("\n");
            body.append(getString(R.string.feedback_sysinfo_header));
            // An unknown version type adds no app name, so that line starts directly with the
            // colon.
            switch (getResources().getInteger(R.integer.version_type)) {
                case 0:
                    body.append(getString(R.string.app_name_free));
                    break;
                case 1:
                    body.append(getString(R.string.app_name_pro));
                    break;
                case 2:
                    body.append(getString(R.string.app_name_dev));
                    break;
            }
            body.append(": " + getString(R.string.version) + " " + getString(R.string.version_name) + "\n");
            body.append("Android: " + Build.VERSION.RELEASE + "\n");
            body.append("Fingerprint:" + Build.FINGERPRINT + "\n");
            body.append("Type: " + Build.TYPE + "\n");
            body.append("User: " + Build.USER + "\n");
            body.append("Locale: " + app.getTrackStore().getLocale().toString() + "\n");
            email.putExtra(Intent.EXTRA_TEXT, body.toString());
            try {
                // A chooser lets the user pick a mail client. If no client exists,
                // ActivityNotFoundException is caught and a toast reports it.
                startActivity(Intent.createChooser(email, getString(R.string.mail_chooser_title)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, getString(R.string.mail_no_clients), Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (itemId == R.id.usage_hints) {
            AppDialogs.showGpsUsageDialog(this);
            return true;
        } else if (itemId == R.id.enable_log) {
            // Marks recording ready and hides the item at once, without waiting for the next menu
            // preparation.
            app.markReady(true);
            if (enableLogItem != null)
                enableLogItem.setVisible(false);
            return true;
        } else if (itemId == R.id.display_debug_summary) {
            AppDialogs.showMessageDialog(this, "Debug summary", buildDebugSummary());
            return true;
        } else if (itemId == R.id.share_stage) {
            StageShare share = new StageShare(app, activeStageView);
            share.share(this);
            return true;
        } else if (itemId == R.id.rename_stage) {
            // Rename, export and resolve act on the active view's first index, or on the
            // timeline's next sequence number when no view exists yet.
            StageTimeline manager = stageManager;
            AppDialogs.showRenameStageDialog(this, manager, activeStageView != null ? activeStageView.getFirstIndex() : manager.getNextSequence());
            return true;
        } else if (itemId == R.id.store_stage) {
            StageTimeline manager = stageManager;
            AppDialogs.showStageExportFormatDialog(this, manager, activeStageView != null ? activeStageView.getFirstIndex() : manager.getNextSequence());
            return true;
        } else if (itemId == R.id.resolve_stage) {
            StageTimeline manager = stageManager;
            AppDialogs.showResolveStageDialog(this, manager, activeStageView != null ? activeStageView.getFirstIndex() : manager.getNextSequence());
            return true;
        } else if (itemId == R.id.new_stage_menu) {
            stageFactory.finish(false);
            return true;
        } else if (itemId == R.id.terminate) {
            AppDialogs.showQuitDialog(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here on, matches ignores changes, and neither the service nor the stage cache calls
        // back into this activity until onResume.
        resumed = false;
        registerListeners(false);
    }

    /**
     * Visibility and icons are recomputed every time the menu is about to show; for example, the
     * stage items appear once the active view reports an index in range.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateMenuItems();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // An interrupted request with an empty result array counts as not granted.
        boolean granted = grantResults.length > 0;
        // Every entry must be granted: [GRANTED, DENIED] gives false, while [GRANTED] gives true.
        for (int i = 0; i < grantResults.length; i++) {
            granted &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }

        // Both location codes show the requires-GPS-permission dialog when granted, and a long
        // toast asking for manual setup when refused. The storage code falls to the default case
        // and is not acted on.
        switch (requestCode) {
            case MY_GPS_PERMISSIONS_REQUEST_LOCATION:
            case MY_BACKGROUND_GPS_PERMISSIONS_REQUEST_LOCATION:
                if (granted)
                    AppDialogs.showRequiresGpsPermissionDialog(this);
                else {
                    Toast toast = Toast.makeText(this, getResources().getString(R.string.skiapp_manual_location_permission_setup_required), Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        // The activity becomes the active listener again and rebuilds its adapters, which also
        // catches up on stage changes ignored while paused. The checks below may then show
        // dialogs.
        super.onResume();
        resumed = true;
        createViews();
        registerListeners(true);

        // A session timer is handled once. If live GPS is running on Android 6 or later, the user
        // is asked to disable battery optimization, or, when it is already off, to check it; the
        // timer is marked handled either way.
        if (app.getSessionTimer() != null &&
                !app.getSessionTimer().isHandled()) {
            if (service != null &&
                    service.getGpsFeeder() != null &&
                    service.getGpsFeeder().isRunning() &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String packageName = getPackageName();
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (!pm.isIgnoringBatteryOptimizations(packageName))
                    AppDialogs.showDisableBatteryOptimizationDialog(this, appSettings);

                else
                    AppDialogs.showCheckBatteryOptimizationDialog(this);
            }
            app.getSessionTimer().markHandled();

        }

        // The periodic doze reminder prompts only while the app is still optimized, and it snoozes
        // the alert whether or not a dialog appeared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (appSettings.isDozeCheckEnabled() && appSettings.isAlertDue()) {
                String packageName = getPackageName();
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    AppDialogs.showDisableBatteryOptimizationDialog(this, appSettings);
                }
                appSettings.snoozeAlert();
            }
        }

        // Fine location is required, and from Android 10 on background location is too; below
        // Android 10, background location counts as granted. Missing either one shows the
        // disclaimer dialog on every resume while the check is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (appSettings.isLocationCheckEnabled()) {
                boolean hasLocationPermission = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                boolean hasBackgroundLocationPermission = true;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    hasBackgroundLocationPermission = ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
                }

                boolean granted = hasLocationPermission && hasBackgroundLocationPermission;
                if (!granted) {
                    AppDialogs.showBackgroundGpsDisclaimerDialog(this);
                }
            }
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Storage permission is requested directly, with code 1, on each resume while the
            // check is enabled and the permission is not granted.
            if (appSettings.isStorageCheckEnabled()) {
                int checkWritePermission = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                boolean granted = checkWritePermission == PackageManager.PERMISSION_GRANTED;
                if (!granted) {
                    ActivityCompat.requestPermissions(this, new String[]
                            {Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_STORAGE_PERMISSIONS_REQUEST_READ_WRITE);
                }
            }
        }

        // The rating prompt takes precedence. The buy prompt needs a debuggable build, a due
        // prompt and no earlier dismissal, and it is marked shown right after it appears.
        if (appSettings.shouldShowRate()) {
            AppDialogs.showRateAppDialog(this, appSettings);
        } else if (app.isDebuggable() && appSettings.isBuyPromptDue() &&
                !appSettings.isBuyHintDismissed()) {
            AppDialogs.showBuyDialog(this);
            appSettings.markBuyPromptShown();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * Moves the pager to the tab's page, then tells that position's controller it is visible: 1
     * MainPreferenceFragment, 2 StageOverviewFragment2, 3 SegmentListFragment2, 4
     * StatisticsFragment, 5 StageListFragment, 6 ShinStatusFragment. Position 0 notifies no
     * controller.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        viewPager.setCurrentItem(tab.getPosition());

        int position = tab.getPosition();
        switch (position) {
            case 4:
                segmentPageController.setVisibleToUser(true);
                break;
            case 3:
                stagePageController.setVisibleToUser(true);
                break;
            case 2:
                overviewPageController.setFeedVisible(true);
                break;
            case 5:
                trackPageController.setFragmentVisible(true);
                break;
            case 1:
                firstPageController.setFragmentActive(true);
                break;
            case 6:
                statusPageController.setVisibleState(true);
                break;
        }
    }

    /**
     * No controller is told here that its page was hidden.
     */
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

}
