/*
 * Click handler that has FileDialog prepare a new file for the clicked view, then empties the
 * file-name input and puts the cursor in it.
 */
package pellera.skiapp.activities;

import android.view.View;

final class ClearInputClickListener implements View.OnClickListener {
	private FileDialog dialog;

	ClearInputClickListener(final FileDialog a) {
		super();
		this.dialog = a;
	}

	@Override
	public final void onClick(final View v) {
		FileDialog.prepareNewFile(this.dialog, v);
		this.dialog.fileNameInput.setText("");
		this.dialog.fileNameInput.requestFocus();
	}
}
