/*
 * A single instance for the whole process caches the last web server state the console reported:
 * status, port, orientation, a host-info flag and the locale fields. Each setter stores its value
 * as given, and clear restores the stopped status and zero or false defaults. isActive is the only
 * query, true only when the status equals the accessible constant.
 */
package com.ralverio.companionutil;

/******************************************************************************
 * <p>
 * CompanionUtilStoreHttpdStatus.java *
 * @note
 *        Class to keep the last state of the game's web server that the console reported.
 *******************************************************************************
 */
public class CompanionUtilStoreHttpdStatus {
	private static CompanionUtilStoreHttpdStatus instance = null;

	/**
	 * Starts as stopped, so isActive is false before any report arrives.
	 */
	private int status = CompanionUtilPacketHttpdStatus.STATUS_STOPPED;
	private int port = 0;
	private int orientation = 0;
	private boolean supportHostInfomation = false;
	private int language = 0;
	private int dateFormat = 0;
	private int timeFormat = 0;
	private int timeZone = 0;
	private int summertime = 0;

	private CompanionUtilStoreHttpdStatus() {};

	/**
	 * Created lazily with no locking, and every caller shares the one instance, so a clear by one
	 * caller affects all of them.
	 */
	public static CompanionUtilStoreHttpdStatus getInstance() {
		if(instance == null){
			instance = new CompanionUtilStoreHttpdStatus();
		}
		return instance;
	}

	/**
	 * Resets every field to its start value, which also makes isActive false.
	 */
	protected void clear() {
		status = CompanionUtilPacketHttpdStatus.STATUS_STOPPED;
		port = 0;
		orientation = 0;
		supportHostInfomation = false;
		language = 0;
		dateFormat = 0;
		timeFormat = 0;
		timeZone = 0;
		summertime = 0;
	}

	/** true while the game's web server can be reached */
	protected boolean isActive() {
		// Any status other than the accessible one, including values the code does not know,
		// counts as inactive.
		return status == CompanionUtilPacketHttpdStatus.STATUS_ACCESSIBLE;
	}

	protected void setStatus(int status) {
		this.status = status;
	}

	protected void setPort(int port) {
		this.port = port;
	}

	protected void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	protected void setSupportHostInfomation(boolean supportHostInfomation) {
		this.supportHostInfomation = supportHostInfomation;
	}

	protected void setLanguage(int language) {
		this.language = language;
	}

	protected void setDateFormat(int dateFormat) {
		this.dateFormat = dateFormat;
	}

	protected void setTimeFormat(int timeFormat) {
		this.timeFormat = timeFormat;
	}

	protected void setTimeZone(int timeZone) {
		this.timeZone = timeZone;
	}

	protected void setSummertime(int summertime) {
		this.summertime = summertime;
	}
}
