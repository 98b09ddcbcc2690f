package pellera.skiapp.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads a stream written by EncryptStream: the seed first, then the data, decrypted.
 */
public final class DecryptStream extends CipherInputStream {
	public DecryptStream(InputStream in, int seedLength) throws IOException {
		super(in, cipher(Cipher.DECRYPT_MODE, readSeed(in, seedLength)));
	}

	private static byte[] readSeed(InputStream in, int seedLength) throws IOException {
		byte[] seed = new byte[seedLength];
		new DataInputStream(in).readFully(seed);
		return seed;
	}

	/** AES in counter mode; key and counter start are the two halves of SHA-256(seed). */
	static Cipher cipher(int mode, byte[] seed) throws IOException {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed);
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(mode, new SecretKeySpec(hash, 0, 16, "AES"), new IvParameterSpec(hash, 16, 16));
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
