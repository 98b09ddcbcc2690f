/*
 * Click handler that returns the path of the file selected in FileDialog to the caller as
 * RESULT_PATH with RESULT_OK, then closes the dialog. While no file is selected, the click is
 * ignored.
 */
package pellera.skiapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

final class SelectPathClickListener implements View.OnClickListener {
	private FileDialog dialog;

	SelectPathClickListener(final FileDialog d) {
		this.dialog = d;
	}

	@Override
	public final void onClick(final View v) {
		if (this.dialog.selectedFile != null) {
			final Intent intent = this.dialog.getIntent();
			intent.putExtra("RESULT_PATH", this.dialog.selectedFile.getPath());
			this.dialog.setResult(Activity.RESULT_OK, intent);
			this.dialog.finish();
		}
	}
}
