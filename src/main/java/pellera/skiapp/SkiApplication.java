/*
 * Application object that builds and holds the app's shared services and the recording pipeline.
 * onCreate creates the storage, settings, UnitFormatter, stage timeline and stationary timer.
 * setupPipeline then wires a SampleHistory to feed a TrackBuffer, which becomes the timeline's
 * owner. setRunning switches a session on or off; turning it off discards that pipeline and builds
 * a fresh one. The build flags are fixed in the constructor and read by the query methods.
 */
package pellera.skiapp;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import pellera.skiapp.motion.SpeedCurve;
import pellera.skiapp.storage.ContentStorage;
import pellera.skiapp.titles.android.AndroidMetaDataPostprocessor;
import pellera.skiapp.kmlexport.StageTimeline;

import java.util.HashMap;
import java.util.Map;

public class SkiApplication extends Application {

	private TrackBuffer pipeline;

	private SampleHistory recorder;

	private StageTimeline cache;

	private ContentStorage locationSource;

	private StationaryTimer sessionTimer;

	private final SpeedCurve config = new SpeedCurve();

	private AppSettings controller;

	private UnitFormatter trackStore;

	private boolean started = false;
	private boolean running;

	private final boolean debuggable;
	private final boolean simulated;
	private final boolean debugTools;
	private final boolean devBuild;
	private final boolean emulated;
	private boolean ready;
	private final boolean featureEnabled;

	private int versionCode;

	private final Map<String, Object> extras = new HashMap<>();

	public SkiApplication() {
		this(0, true);
	}

	/**
	 * The final flags set here never change, so emulated and simulated stay false and debuggable
	 * stays true; isActive therefore always returns true.
	 */
	public SkiApplication(final int code, final boolean flag) {
		this.debuggable = true;
		this.running = false;
		this.simulated = false;
		this.debugTools = false;
		this.devBuild = false;
		this.emulated = false;
		this.ready = false;
		this.featureEnabled = true;
	}

	/**
	 * Needs cache and controller, so it runs only after onCreate has created them; the recorder's
	 * listener and the timeline's owner both point at the same new TrackBuffer.
	 */
	private void setupPipeline() {
		this.pipeline = new TrackBuffer(512, this.config, this.controller,
				this.cache);
		this.cache.setOwner(this.pipeline);

		this.recorder = new SampleHistory(this.bufferSize(), this.controller);
		this.recorder.setListener(this.pipeline);
	}

	private int bufferSize() {
		// 32 normally, 32768 when emulated.
		return this.emulated ? 1024 * 32 : 32;
	}

	public final StageTimeline getCache() {
		return this.cache;
	}

	public final Object getExtra(final String key) {
		return this.extras.get(key);
	}

	public final void notifyLocationTime(final long now) {
		if (this.locationSource != null) {
			this.locationSource.refreshIfStale(now);
		}
	}

	public final void notifyListener(final MessageListener listener) {
		// Type 8 when debuggable and 4 otherwise; with debuggable fixed true, listeners always get
		// 8 with null text.
		listener.onMessage(this.debuggable ? 8 : 4, null);
	}

	public final void setExtra(final String key, final Object object) {
		this.extras.put(key, object);
	}

	public final void markReady(final boolean running) {
		this.ready = true;
	}

	public final SpeedCurve getConfig() {
		return this.config;
	}

	public final void setRunning(final boolean running) {
		if (this.running != running) {
			this.running = running;
			if (this.running) {
				// A new session with no stages recorded yet resets the location source first.
				if (this.cache.getStageCount() == 0) {
					this.locationSource.reset();
				}
				this.controller.incrementLaunchCounter();
			} else {
				if (this.locationSource != null) {
					this.locationSource.notifyListeners();
				}
				this.started = false;
				// The old recorder and pipeline are detached from each other and from the timeline
				// before new ones are built, so references fetched earlier through getPipeline or
				// getRecorder go stale and must be fetched again.
				if (this.recorder != null) {
					this.recorder.setListener(null);
				}
				this.cache.setOwner(null);
				this.pipeline = null;
				this.recorder = null;
				this.setupPipeline();
			}
		}
	}

	public final TrackBuffer getPipeline() {
		return this.pipeline;
	}

	public final SampleHistory getRecorder() {
		return this.recorder;
	}

	public final AppSettings getController() {
		return this.controller;
	}

	public final UnitFormatter getTrackStore() {
		return this.trackStore;
	}

	public final ContentStorage getLocationSource() {
		return this.locationSource;
	}

	public final StationaryTimer getSessionTimer() {
		return this.sessionTimer;
	}

	public final boolean isActive() {
		return this.debuggable || this.started;
	}

	public final boolean isSimulated() {
		return this.emulated || this.simulated;
	}

	public final boolean isDevBuild() {
		return this.devBuild;
	}

	public final boolean isRecordingReady() {
		return this.ready && this.emulated;
	}

	public final boolean isDebugMode() {
		return this.emulated;
	}

	public final boolean isEmulated() {
		return this.emulated;
	}

	/**
	 * The shin status tab is shown only where the shin menu item is, that is when emulated.
	 */
	public final boolean hasAllTabs() {
		return this.emulated;
	}

	public final boolean isSettingsEnabled() {
		return this.featureEnabled;
	}

	/**
	 * Clears the stored licence result. This edition stores none, so there is nothing to clear.
	 */
	public final void resetLicence() {
	}

	public final boolean shouldShowWelcome() {
		// With the flags fixed in the constructor, all three terms are false, so this returns
		// false.
		final boolean result = !this.debuggable || this.emulated || this.isSimulated();
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		if (this.debugTools) {
			Debugger.install(this);
		}

		// Stays 0 when the package manager cannot find this package.
		int versionCode = 0;
		try {
			final PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (final PackageManager.NameNotFoundException e) {
			// ignore
		}

		this.versionCode = versionCode;
		// Order matters: the timeline and timer need locationSource, the formatter needs
		// controller, and setupPipeline needs both cache and controller.
		this.locationSource = new ContentStorage(this);
		this.controller = new AppSettings(this);
		this.trackStore = new UnitFormatter(this, this.controller);
		this.cache = new StageTimeline(this.locationSource);
		this.sessionTimer = new StationaryTimer(System.currentTimeMillis(), this.locationSource);
		this.setupPipeline();
		AndroidMetaDataPostprocessor.initialize(this);
		if (this.debugTools) {
			Analytics.start(this);
		}
	}

	public final int getVersionCode() {
		return this.versionCode;
	}

	public final boolean isRunning() {
		return this.running;
	}

	public final void markStarted() {
		this.started = true;
	}

	public final boolean isDebuggable() {
		return this.debuggable;
	}

}
