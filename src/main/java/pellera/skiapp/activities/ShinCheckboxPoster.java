package pellera.skiapp.activities;

/**
 * Shin checkbox sender to UI thread.
 */
final class ShinCheckboxPoster implements Runnable {
	private ShinStatusFragment fragment;
	private boolean pending;
	private boolean left;
	private boolean right;

	public ShinCheckboxPoster(ShinStatusFragment fragment) {
		this.fragment = fragment;
	}

	public final synchronized void post(boolean left, boolean right) {
		this.left = left;
		this.right = right;
		// Nur einen Runnable posten, wenn keiner aussteht;
		// dieser liest dann die neuesten Werte.
		if (!pending) {
			pending = true;
			fragment.activity.runOnUiThread(this);
		}
	}

	@Override
	public final synchronized void run() {
		// Cleared under the same lock as post, so a change arriving after this run queues a new
		// one.
		pending = false;
		fragment.updateActiveChecks(left, right);
	}
}
