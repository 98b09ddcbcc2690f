/*
 * Dialog handler that, for any button, calls AppDialogs.openProVersionMarket with the activity
 * given at construction.
 */
package pellera.skiapp;

import android.app.Activity;
import android.content.DialogInterface;

final class HelpClickListener implements DialogInterface.OnClickListener {
	private Activity activity;

	HelpClickListener(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		AppDialogs.openProVersionMarket(activity);
	}
}
