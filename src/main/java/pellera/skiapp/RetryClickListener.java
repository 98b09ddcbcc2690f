/*
 * Dialog button handler that calls AppDialogs.openProVersionMarket with the activity given at
 * construction, whichever button was pressed.
 */
package pellera.skiapp;

import android.app.Activity;
import android.content.DialogInterface;

final class RetryClickListener implements DialogInterface.OnClickListener {

	private Activity activity;

	RetryClickListener(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface d, final int which) {
		AppDialogs.openProVersionMarket(activity);
	}

}
