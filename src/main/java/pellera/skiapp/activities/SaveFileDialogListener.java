/*
 * Builds a BackupFile name from the dialog's EditText and asks MainSwipeActivity to write the
 * history file into it.
 */
package pellera.skiapp.activities;

import android.content.DialogInterface;
import android.widget.EditText;

import pellera.skiapp.files.BackupFile;

/** writes the history file under the entered name */
final class SaveFileDialogListener implements DialogInterface.OnClickListener {
    SaveFileDialogListener(MainSwipeActivity activity, EditText edit) {
    	this.activity = activity;
    	nameField = edit;
    }
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The ".dat" suffix is always appended, so "run" becomes "run.dat"; the pressed button is
		// not checked.
		String fileName = nameField.getText().toString() + ".dat";
		BackupFile exportFile = new BackupFile(fileName);
		activity.writeHistoryFile(exportFile);
	}
	private MainSwipeActivity activity;
    private EditText nameField;
}
