package pellera.skiapp.io;

import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

/**
 * Writes the seed, then everything written to it encrypted with a key derived from that seed.
 * DecryptStream reads it back.
 */
public final class EncryptStream extends CipherOutputStream {
	public EncryptStream(OutputStream out, byte[] seed) throws IOException {
		super(out, DecryptStream.cipher(Cipher.ENCRYPT_MODE, seed));
		out.write(seed);
	}
}
