package pellera.skiapp.activities;

import pellera.skiapp.ScalePair;

/**
 * Posts progress bar updates to the UI thread.
 */
final class ShinProgressPoster implements Runnable {
	private ShinStatusFragment fragment;
	private boolean pending;
	private ScalePair data;

	public ShinProgressPoster(ShinStatusFragment fragment) {
		this.fragment = fragment;
	}

	public final synchronized void post(ScalePair result) {
		this.data = result;
		// Nur einen Runnable posten, wenn keiner aussteht;
		// dieser liest dann den neuesten Wert.
		if (!pending) {
			pending = true;
			fragment.activity.runOnUiThread(this);
		}
	}

	@Override
	public final synchronized void run() {
		// Cleared under the same lock as post, so a sample arriving after this run queues a new
		// one.
		pending = false;
		fragment.updateBalance(data);
	}
}
