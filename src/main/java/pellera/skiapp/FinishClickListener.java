/*
 * Dialog button handler that finishes the stored activity whichever button is clicked, without
 * touching the dialog itself.
 */
package pellera.skiapp;

import android.app.Activity;
import android.content.DialogInterface;

final class FinishClickListener implements DialogInterface.OnClickListener {

	private Activity activity;

	FinishClickListener(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface d, final int which) {
		activity.finish();
	}

}
