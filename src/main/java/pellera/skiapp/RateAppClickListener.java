/*
 * Dialog button handler that opens the market details page for the stored package name, then calls
 * disableRate and dismisses the dialog. Unlike RateAndFinishClickListener, it leaves the activity
 * open, and disableRate runs only after startActivity returns.
 */
package pellera.skiapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class RateAppClickListener implements DialogInterface.OnClickListener {

	private Activity activity;

	private String packageName;

	private AppSettings controller;

	RateAppClickListener(final Activity activity, final String packageName, final AppSettings controller) {
		this.activity = activity;
		this.packageName = packageName;
		this.controller = controller;
	}

	@Override
	public final void onClick(final DialogInterface d, final int which) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		activity.startActivity(intent);
		controller.disableRate();
		d.dismiss();
	}

}
