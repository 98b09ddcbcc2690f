/*
 * Dialog button handler that holds a ServiceFragment and one BackupFile. When pressed, it starts
 * the import of that file through ServiceFragment.importBackup, whichever button was pressed.
 */
package pellera.skiapp.activities;

import android.content.DialogInterface;

import pellera.skiapp.files.BackupFile;

final class ImportBackupClickListener implements DialogInterface.OnClickListener {
	private ServiceFragment fragment;

	private BackupFile entry;

	ImportBackupClickListener(final ServiceFragment f, final BackupFile e) {
		super();
		this.fragment = f;
		this.entry = e;
	}

	@Override
	public final void onClick(final DialogInterface i, final int w) {
		ServiceFragment.importBackup(this.fragment, this.entry);
	}
}
