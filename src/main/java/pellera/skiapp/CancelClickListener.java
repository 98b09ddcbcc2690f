/*
 * Dialog button handler that cancels its own dialog, whatever button was pressed.
 */
package pellera.skiapp;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.cancel();
	}

}
