/*
 * Dialog button handler that finishes the activity only when finishOnClick was true at
 * construction; the flag is never changed afterwards, so otherwise every click does nothing.
 */
package pellera.skiapp;

import android.app.Activity;
import android.content.DialogInterface;

final class FinishIfEnabledClickListener implements DialogInterface.OnClickListener {

	private boolean finishOnClick;

	private Activity activity;

	FinishIfEnabledClickListener(final boolean finishOnClick, final Activity activity) {
		this.finishOnClick = finishOnClick;
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface d, final int which) {
		if (finishOnClick)
			activity.finish();
	}

}
