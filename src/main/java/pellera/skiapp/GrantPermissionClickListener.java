/*
 * Dialog button handler that passes the activity and the AppSettings given at construction to
 * AppDialogs.requestIgnoreBatteryOptimization; the button index is ignored and the dialog is not
 * dismissed here.
 */
package pellera.skiapp;

import android.app.Activity;
import android.content.DialogInterface;

final class GrantPermissionClickListener implements DialogInterface.OnClickListener {

	private Activity activity;

	private AppSettings controller;

	GrantPermissionClickListener(final Activity activity, final AppSettings controller) {
		this.activity = activity;
		this.controller = controller;
	}

	@Override
	public final void onClick(final DialogInterface d, final int which) {
		AppDialogs.requestIgnoreBatteryOptimization(activity, controller);
	}

}
