/*
 * Dialog handler that, for any button, calls AppDialogs.openProVersionMarket with the stored
 * activity.
 */
package pellera.skiapp;

import android.app.Activity;
import android.content.DialogInterface;

final class ShowHelpClickListener implements DialogInterface.OnClickListener {

	private Activity activity;

	ShowHelpClickListener(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		AppDialogs.openProVersionMarket(activity);
	}
}
