/*
 * Click handler that passes the clicked view to FileDialog.selectDirectory, together with the
 * dialog it was built for.
 */
package pellera.skiapp.activities;

import android.view.View;

final class DirectoryClickListener implements View.OnClickListener {
	private FileDialog dialog;

	DirectoryClickListener(final FileDialog a) {
		super();
		this.dialog = a;
	}

	@Override
	public final void onClick(final View v) {
		FileDialog.selectDirectory(this.dialog, v);
	}
}
