package com.ralverio.companionutil;

/**
 * Thrown when a call needs a signed-in account and there is none.
 */
public class CompanionUtilNotSigninException extends CompanionUtilException {
	private static final long serialVersionUID = 5930384429851034557L;

	public CompanionUtilNotSigninException(String message) {
		super(message);
	}
}
