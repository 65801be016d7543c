package com.ralverio.companionutil;

import java.io.IOException;

/**
 * The web API's base-URL lookup failed: the HTTP status, and the error code, message and option
 * (on 429, when the next request may be made) that the server sent.
 */
public class CompanionUtilWebApiException extends IOException {
	private static final long serialVersionUID = -8318036395733361850L;

	private final int statusCode;
	private final int code;
	private final String errorMessage;
	private final String option;

	public CompanionUtilWebApiException(String statusLine, int statusCode) {
		this(statusLine, statusCode, 0, null, null);
	}

	public CompanionUtilWebApiException(String statusLine, int statusCode, String option) {
		this(statusLine, statusCode, 0, null, option);
	}

	public CompanionUtilWebApiException(String statusLine, int statusCode, int code, String errorMessage, String option) {
		super(statusLine);
		this.statusCode = statusCode;
		this.code = code;
		this.errorMessage = errorMessage;
		this.option = option;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public int getCode() {
		return code;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getOption() {
		return option;
	}
}
