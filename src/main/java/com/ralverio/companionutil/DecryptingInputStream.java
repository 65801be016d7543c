package com.ralverio.companionutil;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads whole buffers, in plain text until encryption is on, then through AES in counter mode with
 * the key and IV given.
 */
class DecryptingInputStream {
	private final InputStream in;
	private Cipher cipher = null;
	private boolean encryption = false;

	DecryptingInputStream(InputStream in) {
		this.in = in;
	}

	static Cipher cipher(int mode, byte[] key, byte[] iv) throws CryptoException {
		try {
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new CryptoException("cipher: " + e.getMessage());
		}
	}

	synchronized void setKeys(byte[] key, byte[] iv) throws CryptoException {
		cipher = cipher(Cipher.DECRYPT_MODE, key, iv);
	}

	synchronized void setEncryption(boolean encryption) {
		this.encryption = encryption;
	}

	/**
	 * Fills the buffer.
	 *
	 * @return its length, or -1 when the stream ends first
	 */
	int read(byte[] buf) throws IOException, CryptoException {
		int done = 0;
		while (done < buf.length) {
			int n = in.read(buf, done, buf.length - done);
			if (n < 0) {
				return -1;
			}
			done += n;
		}
		synchronized (this) {
			if (encryption) {
				if (cipher == null) {
					throw new CryptoException("no read key");
				}
				byte[] plain = cipher.update(buf);
				System.arraycopy(plain, 0, buf, 0, buf.length);
			}
		}
		return done;
	}
}
