package com.ralverio.companionutil;

import java.io.Serializable;

/**
 * the outcome of the remote on-screen keyboard, with the text entered: error is an Activity result code (-1 OK, 0 cancelled, 3 failed with detailError, 100 no data).
 */
public class CompanionUtilRemoteOskData implements Serializable {
	private static final long serialVersionUID = 254271362L;

	private int error = 0;
	private int detailError = 0;
	private String text = null;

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

	/** @return the text entered, when error is -1 */
	public String getText() {
		return text;
	}

	void setText(String text) {
		this.text = text;
	}
}
