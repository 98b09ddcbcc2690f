/*
 * Dialog button handler that calls AppDialogs.showGpsUsageDialog with the activity given at
 * construction, whichever button of the dialog was pressed.
 */
package pellera.skiapp;

import android.app.Activity;
import android.content.DialogInterface;

final class ShowSettingsClickListener implements DialogInterface.OnClickListener {

	private Activity activity;

	ShowSettingsClickListener(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface d, final int which) {
		AppDialogs.showGpsUsageDialog(activity);
	}

}
