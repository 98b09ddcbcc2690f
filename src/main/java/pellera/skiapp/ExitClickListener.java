/*
 * Dialog button handler that calls finish on the activity stored at construction for any button;
 * dismissing the dialog is left to the caller.
 */
package pellera.skiapp;

import android.app.Activity;
import android.content.DialogInterface;

final class ExitClickListener implements DialogInterface.OnClickListener {

	private Activity activity;

	ExitClickListener(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface d, final int which) {
		this.activity.finish();
	}

}
