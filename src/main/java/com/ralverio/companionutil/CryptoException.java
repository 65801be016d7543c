/*
 * Checked exception carrying a text message for a failed session encryption step.
 */
package com.ralverio.companionutil;

/**
 * The session's encryption failed.
 */
class CryptoException extends Exception {
	private static final long serialVersionUID = -2986217421745125374L;

	CryptoException(String message) {
		super(message);
	}
}
