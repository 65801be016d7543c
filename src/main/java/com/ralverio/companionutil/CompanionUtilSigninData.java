package com.ralverio.companionutil;

import java.io.Serializable;

/**
 * the outcome of a sign-in: error is an Activity result code (-1 OK, 0 cancelled, 3 failed with detailError, 100 no data).
 */
public class CompanionUtilSigninData implements Serializable {
	private static final long serialVersionUID = 2677021956L;

	private int error = 0;
	private int detailError = 0;

	public int getError() {
		return error;
	}

	void setError(int error) {
		this.error = error;
	}

	public int getDetailError() {
		return detailError;
	}

	void setDetailError(int detailError) {
		this.detailError = detailError;
	}
}
