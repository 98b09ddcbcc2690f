/*
 * Dialog handler that finishes the stored activity if finishAfter was true at construction;
 * otherwise the click does nothing here.
 */
package pellera.skiapp;

import android.app.Activity;
import android.content.DialogInterface;

final class FinishClickListener2 implements DialogInterface.OnClickListener {

	private boolean finishAfter;
	private Activity activity;

	FinishClickListener2(final boolean finishAfter, final Activity activity) {
		this.finishAfter = finishAfter;
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		if (finishAfter) {
			activity.finish();
		}
	}
}
