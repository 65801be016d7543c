package com.ralverio.companionutil;

/**
 * Thrown when a discovery cannot start: 1 when one is already running.
 */
public class CompanionUtilDiscoveryException extends CompanionUtilException {
	private static final long serialVersionUID = 768812465L;

	private final int code;

	public CompanionUtilDiscoveryException(String message, int code) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
