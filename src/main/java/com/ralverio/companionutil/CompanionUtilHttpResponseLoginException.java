package com.ralverio.companionutil;

import org.apache.http.client.HttpResponseException;

/**
 * The account lookup answered with an error: the HTTP status and the server's error code.
 */
public class CompanionUtilHttpResponseLoginException extends HttpResponseException {
	private static final long serialVersionUID = 1489302752260343179L;

	private final int code;

	public CompanionUtilHttpResponseLoginException(int statusCode, int code, String message) {
		super(statusCode, message);
		this.code = code;
	}

	public CompanionUtilHttpResponseLoginException(int statusCode, String message) {
		this(statusCode, 0, message);
	}

	public int getCode() {
		return code;
	}
}
