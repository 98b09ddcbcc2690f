/*
 * Dialog button handler that calls AppDialogs.showRequiresGpsPermissionDialog with the activity
 * given at construction, for any button of the dialog.
 */
package pellera.skiapp;

import android.app.Activity;
import android.content.DialogInterface;

final class OpenGpsSettingsClickListener implements DialogInterface.OnClickListener {

	private Activity activity;

	OpenGpsSettingsClickListener(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface d, final int which) {
		AppDialogs.showRequiresGpsPermissionDialog(activity);
	}

}
