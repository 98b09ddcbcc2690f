/*
 * Dialog button handler built with a FileDialog. Its onClick takes no action, whichever dialog or
 * button it is given.
 */
package pellera.skiapp.activities;

import android.content.DialogInterface;

final class NoOpDialogClickListener implements DialogInterface.OnClickListener {
	private FileDialog dialog;

	NoOpDialogClickListener(final FileDialog a) {
		super();
		this.dialog = a;
	}

	@Override
	public final void onClick(final DialogInterface dlg, final int which) {
	}
}
