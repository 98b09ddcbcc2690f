/*
 * Replays fixes from a backup file like a live provider, driven by a Handler tick chain. The
 * constructor loads every SkiPoint and leaves playback paused. setPlaying(true) posts
 * TickRunnable, whose run calls step; each step reports one fix to core and reposts itself while
 * playing. setSpeed maps 0 to 100 onto the delay between steps.
 */
package pellera.skiapp;

import android.os.Handler;

import pellera.skiapp.notify.SessionNotifier;
import pellera.skiapp.files.BackupFile;
import pellera.skiapp.services.SkiAppService;

import java.io.DataInputStream;
import java.io.InputStream;

public final class ReplayLocationProvider extends SessionNotifier {

	SkiPoint[] fixes;

	SkiPoint currentFix;

	boolean playing = true;

	int index = 0;

	private long interval = 200;

	private int speed = 50;

	long lastTime = 0;

	private Runnable tick = new TickRunnable(this);

	private Handler handler = new Handler();

	private final BackupFile source;

	/**
	 * Any read failure leaves an empty fix array, and playing is cleared before return, so the
	 * provider starts paused.
	 */
	public ReplayLocationProvider(final SkiAppService controller, final BackupFile source) {
		super(controller);
		this.source = source;
		try {
			final InputStream in = source.openInput();
			try {
				final DataInputStream input = new DataInputStream(in);
				this.fixes = SkiPoint.readAll(input);
				input.close();
			} finally {
				in.close();
			}
			this.scheduleNext();
		} catch (final Exception e) {
			this.fixes = new SkiPoint[0];
		}
		this.playing = false;
	}

	/**
	 * Emits the next recorded fix, notifies the listener and schedules the following step.
	 */
	static void step(final ReplayLocationProvider provider) {
		if (provider.playing) {
			if (provider.index < provider.fixes.length) {
				provider.currentFix = provider.fixes[provider.index];
				provider.core.onResult(provider.currentFix);
				provider.index++;
			}
			// With three fixes, steps emit indexes 0, 1 and 2, and the step that emits index 2
			// also reports null and stops.
			if (provider.index >= provider.fixes.length) {
				provider.currentFix = null;
				provider.core.onResult(null);
				provider.playing = false;
			}
		}
		if (provider.core != null) {
			final long now = System.currentTimeMillis();
			provider.core.onComplete();
			provider.lastTime = now;
		}
		provider.scheduleNext();
	}

	final void scheduleNext() {
		if (this.playing) {
			// One tick chain: a tick still pending, such as the constructor's, is replaced.
			this.handler.removeCallbacks(this.tick);
			this.handler.postDelayed(this.tick, this.interval);
		}
	}

	private void updateInterval() {
		// The delay in ms falls exponentially with speed: speed 0 gives 1051, 1 gives 1000, 50
		// gives 86 and 100 gives 7.
		this.interval = (long) (1000.0 / Math.exp((this.speed - 1) * 0.05));
	}

	public final String getSourceName() {
		return this.source.getName();
	}

	public final void setSpeed(final int speed) {
		this.speed = speed < 0 ? 0 : speed;
		this.speed = this.speed > 100 ? 100 : this.speed;

		this.updateInterval();
	}

	@Override
	public final void onTick(final long t) {
	}

	@Override
	public final void reset() {
		this.setPlaying(false);
	}

	public final void setPlaying(final boolean playing) {
		if (this.playing != playing) {
			// index never moves back, so once every fix has played, playing cannot be switched on
			// again.
			if (playing && this.index < this.fixes.length) {
				this.playing = true;
				this.updateInterval();
				this.scheduleNext();
			} else {
				this.playing = false;
			}

			if (this.core != null) {
				this.core.onComplete();
			}
		}
	}

	@Override
	public final boolean isRunning() {
		return this.playing;
	}

	public final int getSpeed() {
		return this.speed;
	}

	@Override
	public final SkiPoint currentState() {
		return this.currentFix;
	}

}
