/*
 * Runnable posted by ReplayLocationProvider's handler; each run advances the replay by one step.
 */
package pellera.skiapp;

final class TickRunnable implements Runnable {

	private ReplayLocationProvider owner;

	TickRunnable(final ReplayLocationProvider owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		ReplayLocationProvider.step(this.owner);
	}

}
