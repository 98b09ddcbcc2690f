/*
 * Buffers output, so values reach the underlying stream only on flush or close; writeArray writes
 * each element big-endian in index order, with no length prefix.
 */
package pellera.skiapp.io;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffered big-endian writer for the binary segment files, with whole-array writes.
 */
public class BinaryWriter extends DataOutputStream {

	public BinaryWriter(OutputStream out) {
		super(new BufferedOutputStream(out));
	}

	public final void writeArray(float[] data) throws IOException {
		for (float value : data) {
			writeFloat(value);
		}
	}

	public final void writeArray(double[] data) throws IOException {
		for (double value : data) {
			writeDouble(value);
		}
	}
}
