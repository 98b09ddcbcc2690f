package pellera.skiapp;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the output's reader channels when the Bluetooth adapter comes on and stops them when it
 * goes off.
 */
final class BluetoothStateReceiver extends BroadcastReceiver {

	private final BluetoothAudioOutput output;

	BluetoothStateReceiver(final BluetoothAudioOutput output) {
		this.output = output;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
		if (state == BluetoothAdapter.STATE_ON) {
			output.startChannels();
		} else if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
			output.stopChannels();
		}
	}

}
