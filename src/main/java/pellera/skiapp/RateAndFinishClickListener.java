/*
 * Dialog button handler that opens the market details page for the stored package name, then
 * dismisses the dialog and finishes the activity.
 */
package pellera.skiapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class RateAndFinishClickListener implements DialogInterface.OnClickListener {

	private Activity activity;

	private String packageName;

	RateAndFinishClickListener(final Activity activity, final String packageName) {
		this.activity = activity;
		this.packageName = packageName;
	}

	@Override
	public final void onClick(final DialogInterface d, final int which) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		activity.startActivity(intent);
		d.dismiss();
		activity.finish();
	}

}
