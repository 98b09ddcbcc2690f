/*
 * Dialog button handler that dismisses the dialog first and then finishes the activity given at
 * construction; the button index is ignored.
 */
package pellera.skiapp;

import android.app.Activity;
import android.content.DialogInterface;

final class DismissAndFinishClickListener implements DialogInterface.OnClickListener {

	private Activity activity;

	DismissAndFinishClickListener(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface d, final int which) {
		d.dismiss();
		activity.finish();
	}

}
