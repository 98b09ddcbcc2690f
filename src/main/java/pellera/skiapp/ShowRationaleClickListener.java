/*
 * Dialog button handler that, like RetryClickListener, calls AppDialogs.openProVersionMarket with
 * the activity given at construction, for any button.
 */
package pellera.skiapp;

import android.app.Activity;
import android.content.DialogInterface;

final class ShowRationaleClickListener implements DialogInterface.OnClickListener {

	private Activity activity;

	ShowRationaleClickListener(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface d, final int which) {
		AppDialogs.openProVersionMarket(activity);
	}

}
