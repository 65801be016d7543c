package com.ralverio.companionutil;

/**
 * Thrown when the initial info is missing (2) or already set (1).
 */
public class CompanionUtilInitialInfoException extends CompanionUtilException {
	private static final long serialVersionUID = 299543038L;

	private final int code;

	public CompanionUtilInitialInfoException(String message, int code) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
