package com.ralverio.companionutil;

/**
 * The SDK was used in a way it cannot serve, such as before bindService.
 */
public class CompanionUtilException extends RuntimeException {
	private static final long serialVersionUID = 8020795436105591318L;

	public CompanionUtilException(String message) {
		super(message);
	}
}
