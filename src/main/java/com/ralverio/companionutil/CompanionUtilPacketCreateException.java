package com.ralverio.companionutil;

/**
 * A packet could not be built or read.
 */
public class CompanionUtilPacketCreateException extends Exception {
	/**
	 * Kept fixed so serialized instances stay readable across builds.
	 */
	private static final long serialVersionUID = 6170381953226617305L;

	public CompanionUtilPacketCreateException(String message) {
		super(message);
	}
}
