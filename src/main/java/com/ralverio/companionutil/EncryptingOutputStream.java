package com.ralverio.companionutil;

import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;

/**
 * Writes whole packets, in plain text until encryption is on, then through AES in counter mode with
 * the key and IV given.
 */
class EncryptingOutputStream {
	private final OutputStream out;
	private Cipher cipher = null;
	private boolean encryption = false;

	EncryptingOutputStream(OutputStream out) {
		this.out = out;
	}

	synchronized void setKeys(byte[] key, byte[] iv) throws CryptoException {
		cipher = DecryptingInputStream.cipher(Cipher.ENCRYPT_MODE, key, iv);
	}

	synchronized void setEncryption(boolean encryption) {
		this.encryption = encryption;
	}

	synchronized int write(byte[] buf) throws IOException, CryptoException {
		byte[] data = buf;
		if (encryption) {
			if (cipher == null) {
				throw new CryptoException("no write key");
			}
			data = cipher.update(buf);
		}
		out.write(data);
		out.flush();
		return buf.length;
	}
}
