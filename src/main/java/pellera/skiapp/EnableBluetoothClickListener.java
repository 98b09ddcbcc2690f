/*
 * Dialog button handler that starts the system activity for BluetoothAdapter.ACTION_REQUEST_ENABLE
 * to ask the user to turn Bluetooth on; it uses startActivity, so no result comes back to the
 * calling activity.
 */
package pellera.skiapp;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;

final class EnableBluetoothClickListener implements DialogInterface.OnClickListener {

	private Activity activity;

	EnableBluetoothClickListener(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface d, final int which) {
		final Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		activity.startActivity(intent);
	}

}
