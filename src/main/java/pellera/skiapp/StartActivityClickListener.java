/*
 * Dialog button handler that starts the intent given at construction from the stored activity; the
 * same intent object is passed on every click.
 */
package pellera.skiapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class StartActivityClickListener implements DialogInterface.OnClickListener {

	private Activity activity;

	private Intent intent;

	StartActivityClickListener(final Activity activity, final Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public final void onClick(final DialogInterface d, final int which) {
		activity.startActivity(intent);
	}

}
