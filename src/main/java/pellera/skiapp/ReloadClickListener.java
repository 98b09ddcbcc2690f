/*
 * Dialog button handler whose only effect is calling disableDozeCheck on the settings given at
 * construction; the dialog is not dismissed here.
 */
package pellera.skiapp;

import android.content.DialogInterface;

final class ReloadClickListener implements DialogInterface.OnClickListener {

	private AppSettings controller;

	ReloadClickListener(final AppSettings controller) {
		this.controller = controller;
	}

	@Override
	public final void onClick(final DialogInterface d, final int which) {
		controller.disableDozeCheck();
	}

}
