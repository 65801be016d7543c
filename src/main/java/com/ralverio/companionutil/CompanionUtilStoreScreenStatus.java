/*
 * Singleton that keeps the console's last reported screen status as an int, written by setStatus
 * and reset to 0 by clear(); 0 is also its value before any report.
 */
package com.ralverio.companionutil;

/******************************************************************************
 * <p>
 * CompanionUtilStoreScreenStatus.java *
 * @note
 *        Class to keep the last screen status that the console reported.
 *******************************************************************************
 */
public class CompanionUtilStoreScreenStatus {
	private static CompanionUtilStoreScreenStatus instance = null;

	private int status = 0;

	private CompanionUtilStoreScreenStatus() {};

	public static CompanionUtilStoreScreenStatus getInstance() {
		if(instance == null){
			instance = new CompanionUtilStoreScreenStatus();
		}
		return instance;
	}

	protected void clear() {
		status = 0;
	}

	protected void setStatus(int status) {
		this.status = status;
	}
}
