/*
 * Dialog button handler that calls disableRate on the settings and then dismisses the dialog,
 * whichever button was pressed.
 */
package pellera.skiapp;

import android.content.DialogInterface;

final class NeverRateClickListener implements DialogInterface.OnClickListener {

	private AppSettings controller;

	NeverRateClickListener(final AppSettings controller) {
		this.controller = controller;
	}

	@Override
	public final void onClick(final DialogInterface d, final int which) {
		controller.disableRate();
		d.dismiss();
	}

}
