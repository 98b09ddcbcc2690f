/*
 * On click, finishes the activity if finishAfter is set and then calls
 * AppDialogs.openProVersionMarket with that same activity, whichever button was pressed.
 */
package pellera.skiapp;

import android.app.Activity;
import android.content.DialogInterface;

final class FinishAndHelpClickListener implements
		DialogInterface.OnClickListener {

	private boolean finishAfter;
	private Activity activity;

	FinishAndHelpClickListener(final boolean finishAfter, final Activity activity) {
		this.finishAfter = finishAfter;
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		if (finishAfter) {
			activity.finish();
		}
		AppDialogs.openProVersionMarket(activity);
	}
}
