/*
 * Dialog button handler that finishes the activity given at construction, whichever button was
 * pressed; the dialog is not dismissed here.
 */
package pellera.skiapp;

import android.app.Activity;
import android.content.DialogInterface;

final class CloseAppClickListener implements DialogInterface.OnClickListener {

	private Activity activity;

	CloseAppClickListener(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface d, final int which) {
		this.activity.finish();
	}

}
