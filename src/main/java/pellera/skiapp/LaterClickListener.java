/*
 * Dialog button handler that calls postponeRate on the settings and then dismisses the dialog, for
 * any button.
 */
package pellera.skiapp;

import android.content.DialogInterface;

final class LaterClickListener implements DialogInterface.OnClickListener {

	private AppSettings controller;

	LaterClickListener(final AppSettings controller) {
		this.controller = controller;
	}

	@Override
	public final void onClick(final DialogInterface d, final int which) {
		controller.postponeRate();
		d.dismiss();
	}

}
