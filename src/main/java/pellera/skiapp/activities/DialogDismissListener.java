package pellera.skiapp.activities;

import android.content.DialogInterface;

/**
 * Any button wipes the user data through the held ServiceFragment; the DialogInterface passed in is not used.
 */
final class DialogDismissListener implements DialogInterface.OnClickListener {

	private ServiceFragment dialog;

	DialogDismissListener(ServiceFragment dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		ServiceFragment.wipeUserData(this.dialog);
	}
}
