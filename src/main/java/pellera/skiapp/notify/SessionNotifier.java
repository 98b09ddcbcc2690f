/*
 * Abstract base for notifiers that must be given a non-null Callback and then receive timestamped
 * ticks; subclasses define tick handling, reset, running state and current point.
 */
package pellera.skiapp.notify;

import pellera.skiapp.SkiPoint;
import pellera.skiapp.callback.Callback;

public abstract class SessionNotifier {
	public Callback core;

	public SessionNotifier(Callback core) {
		this.core = core;
		if (null == this.core) {
			throw new IllegalStateException(
					"CoreNotifications instance must not be null in this constructor");
		}
	}

	public abstract void onTick(long tnow);

	public abstract void reset();

	public abstract boolean isRunning();

	public abstract SkiPoint currentState();
}
