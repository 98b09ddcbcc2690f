/*
 * Dialog button handler that refreshes the ServiceFragment size labels when pressed; importBackup
 * installs it as the OK listener of its task.
 */
package pellera.skiapp.activities;

import android.content.DialogInterface;

final class RefreshDialogClickListener implements DialogInterface.OnClickListener {
	private ServiceFragment fragment;

	RefreshDialogClickListener(final ServiceFragment f) {
		this.fragment = f;
	}

	@Override
	public final void onClick(final DialogInterface i, final int w) {
		this.fragment.updateSizeLabels();
	}
}
