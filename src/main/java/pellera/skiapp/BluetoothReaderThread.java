/*
 * Reads single bytes from a paired Bluetooth sensor on its own thread and passes each one, with a
 * timestamp, to a BluetoothAudioOutput for one side. The constructor looks up the bonded device
 * and then starts the thread itself, so run can begin before the caller gets the object back. run
 * steps through finding the device, creating an RFCOMM socket, connecting and reading. Any failure
 * closes what is open, looks the device up again and falls back to an earlier step. cancel and
 * addIdleTime are called from other threads and share the running flag, socket and idle counter
 * with run.
 */
package pellera.skiapp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import pellera.skiapp.modes.Mode;

final class BluetoothReaderThread extends Thread {

	private final BluetoothAdapter adapter;

	private BluetoothAudioOutput output;
	private BluetoothDevice device;
	private BluetoothSocket socket;
	/**
	 * Milliseconds reported through addIdleTime since the last byte arrived; run sets it back to 0
	 * on every byte.
	 */
	private long idleMillis = 0;
	/**
	 * Idle limit of 6000 ms; while idleMillis stays above it, every addIdleTime call deactivates
	 * this side again.
	 */
	private long timeoutMillis = 1000L * 6;
	/**
	 * Volatile so that cancel, called on another thread, is seen by the loop in run.
	 */
	private volatile boolean running;
	/**
	 * Compared with Mode.MODE_FIRST and Mode.MODE_SECOND to pick the device name, and passed to
	 * the output to tell it which source is meant.
	 */
	private final int espSide;

	public BluetoothReaderThread(final BluetoothAudioOutput output,
			final BluetoothAdapter adapter, final int espSide) {
		this.output = output;
		this.adapter = adapter;
		this.espSide = espSide;
		this.running = true;
		// The lookup runs before start so that hasDevice gives an answer as soon as the
		// constructor returns.
		findDevice();
		start();
	}

	/**
	 * Keeps the last bonded device whose name matches, so with duplicates the last one in
	 * iteration order wins; leaves device null if espSide matches neither mode or no name matches.
	 */
	private final void findDevice() {
		this.device = null;
		String name = null;
		if (this.espSide == Mode.MODE_FIRST) {
			name = "ESP32_Left";
		} else if (this.espSide == Mode.MODE_SECOND) {
			name = "ESP32_Right";
		}

		Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				if (name != null && name.equals(device.getName())) {
					this.device = device;
				}
			}
		}
	}

	public final void addIdleTime(final long millis) {
		idleMillis += millis;
		if (idleMillis > timeoutMillis) {
			output.deactivateSource(espSide);
		}
	}

	public final boolean hasDevice() {
		return device != null;
	}

	@Override
	public final void run() {

		InputStream inputstream = null;
		socket = null;
		boolean connected = false;
		// find the paired sensor, connect to it and read single bytes until cancelled
		while (running) {
			// With no device, the lookup is retried every 3 s; when it succeeds,
			// output.notifications.onComplete is called once.
			if (running && device == null) {
				findDevice();
				if (device != null) {
					output.notifications.onComplete();
				} else {
					try {
						Thread.sleep(3000L);
					} catch (InterruptedException e) {
					}
				}
			}
			// A new socket clears the stream and the connected flag; if creating it fails, the
			// device is looked up again and the next pass retries.
			if (running && device != null && socket == null) {
				try {
					socket = device
							.createRfcommSocketToServiceRecord(BluetoothAudioOutput.sppUuid);
				} catch (IOException e) {
					findDevice();
					socket = null;
				}
				inputstream = null;
				connected = false;
			}
			if (running && socket != null && !connected) {

				try {
					// connect blocks; on failure the socket is closed and dropped so that a fresh
					// one is created.
					socket.connect();
					connected = true;
					inputstream = socket.getInputStream();
				} catch (IOException ignored) {
					try {
						socket.close();
					} catch (final IOException e) {
					}
					findDevice();
					socket = null;
					inputstream = null;
					connected = false;
				}
			}

			if (running && connected && inputstream != null) {
				try {
					// Blocks for one byte. On -1 (end of stream) the loop waits 10 ms, closes the
					// socket and connects again.
					int i = inputstream.read();
					if (i != -1) {
						final long timestamp = System.currentTimeMillis();
						// The byte value, 0 to 255, goes to the output with the wall-clock time of
						// receipt.
						output.activateSource(i, timestamp, espSide);
						idleMillis = 0;
					} else {
						Thread.sleep(10L);
						// Throwing here sends end of stream through the same cleanup as a read
						// error.
						throw new IOException("end of stream");
					}
				} catch (IOException e) {
					try {
						socket.close();
						inputstream.close();
						findDevice();
						socket = null;
						inputstream = null;
						connected = false;
					} catch (IOException e1) {
						// Reached when a close throws; state is reset the same way so the loop can
						// reconnect.
						findDevice();
						socket = null;
						inputstream = null;
						connected = false;
					}
				} catch (InterruptedException e1) {
				}
			}
			if (running && (!connected || inputstream == null)) {
				try {
					// The 200 ms pause while not connected keeps the loop from spinning.
					Thread.sleep(200L);
				} catch (InterruptedException e) {
				}
			}
		}

		if (connected) {
			try {
				socket.close();
				inputstream.close();
			} catch (IOException e) {
			}
			socket = null;
		}
		// Runs on every exit from the loop, so this side is deactivated even if it never
		// connected.
		output.deactivateSource(espSide);
	}

	public final void cancel() {
		// Closing the socket also stops a blocking connect or read in run, so the loop sees
		// running is false.
		running = false;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
