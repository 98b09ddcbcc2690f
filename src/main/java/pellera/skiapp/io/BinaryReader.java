/*
 * Wraps the stream in a buffer so the many small reads don't each reach the underlying stream;
 * values are big-endian, as DataInputStream defines.
 */
package pellera.skiapp.io;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered big-endian reader for the binary segment and stage files, with whole-array reads.
 */
public class BinaryReader extends DataInputStream {

	public BinaryReader(InputStream in) {
		super(new BufferedInputStream(in));
	}

	/**
	 * Fills the whole array, whose length sets the count; a stream that ends early throws
	 * EOFException.
	 */
	public final void readArray(float[] data) throws IOException {
		for (int i = 0; i < data.length; i++) {
			data[i] = readFloat();
		}
	}

	public final void readArray(double[] data) throws IOException {
		for (int i = 0; i < data.length; i++) {
			data[i] = readDouble();
		}
	}

	public final void readArray(char[] data) throws IOException {
		for (int i = 0; i < data.length; i++) {
			data[i] = readChar();
		}
	}
}
