/*
 * Dialog button handler that finishes the activity when finishOnClick was set at construction, and
 * in every case then calls AppDialogs.openProVersionMarket with that same activity, even after
 * finish.
 */
package pellera.skiapp;

import android.app.Activity;
import android.content.DialogInterface;

final class FinishOrHideClickListener implements DialogInterface.OnClickListener {

	private boolean finishOnClick;

	private Activity activity;

	FinishOrHideClickListener(final boolean finishOnClick, final Activity activity) {
		this.finishOnClick = finishOnClick;
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface d, final int which) {
		if (finishOnClick)
			activity.finish();
		AppDialogs.openProVersionMarket(activity);
	}

}
