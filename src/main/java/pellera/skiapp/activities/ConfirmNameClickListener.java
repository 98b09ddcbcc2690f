/*
 * Click handler that returns a new file path from FileDialog to the caller, as currentPath plus a
 * slash plus the typed name.
 */
package pellera.skiapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

final class ConfirmNameClickListener implements View.OnClickListener {
	private FileDialog dialog;

	ConfirmNameClickListener(final FileDialog a) {
		super();
		this.dialog = a;
	}

	@Override
	public final void onClick(final View v) {
		// An empty name is ignored and the dialog stays open. For example, currentPath "/x" and
		// name "a" give RESULT_PATH "/x/a" with RESULT_OK.
		if (this.dialog.fileNameInput.getText().length() > 0) {
			final Intent intent = this.dialog.getIntent();
			intent.putExtra("RESULT_PATH", this.dialog.currentPath + "/" + this.dialog.fileNameInput.getText());
			this.dialog.setResult(Activity.RESULT_OK, this.dialog.getIntent());
			this.dialog.finish();
		}
	}
}
