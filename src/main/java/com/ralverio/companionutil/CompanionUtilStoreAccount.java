/*
 * Holds the signed-in account and two codes in one process-wide instance, created on the first
 * getInstance call. The account is written by setAccount after a successful lookup and reset by
 * clear when signing in as another user. The account is stored and handed out through clone(),
 * while the other getters return its fields and the codes directly.
 */
package com.ralverio.companionutil;

import com.ralverio.companionutil.web.CompanionUtilAccount;

/******************************************************************************
 * <p>
 * CompanionUtilStoreAccount.java *
 * @note
 *        Class to retrieve login user information.
 *******************************************************************************
 */
public class CompanionUtilStoreAccount {
	private static CompanionUtilStoreAccount instance = null;
	
	/**
	 * Never null: the initial value, clear and setAccount(null) all use a new empty account.
	 */
	private CompanionUtilAccount account = new CompanionUtilAccount();
	/**
	 * Both codes start empty and return to empty on clear.
	 */
	private String passCode = "";
	private String pinCode = "";
	
	private CompanionUtilStoreAccount() {};
	
	public static CompanionUtilStoreAccount getInstance() {
		if(instance == null){
			instance = new CompanionUtilStoreAccount();
		}
		return instance;
	}
	/**
	 * Replaces the account with a new empty one and empties both codes.
	 */
	protected void clear() {
		account = new CompanionUtilAccount();
		passCode = "";
		pinCode = "";
	}
	
	/**
	 * Returns a clone rather than the stored object.
	 */
	protected CompanionUtilAccount getAccount() {
		return account.clone();
	}
	/**************************************************************************
	 * @description
	 *    Get of account Account-ID
	 *************************************************************************
	 */
	protected String getAccountId() {
		return account.accountId;
	}
	/**************************************************************************
	 * @description
	 *    Get of account JSONStringID
	 *************************************************************************
	 */
	protected String getJsonString() {
		return account.jsonString;
	}
	/**************************************************************************
	 * @description
	 *    Get of account online ID
	 *************************************************************************
	 */
	public String getOnlineId() {
		return account.onlineId;
	}
	/**************************************************************************
	 * @description
	 *    Get of Pass Code
	 *************************************************************************
	 */
	protected String getPassCode() {
		return passCode;
	}
	/**************************************************************************
	 * @description
	 *    Get of PIN Code
	 *************************************************************************
	 */
	protected String getPinCode() {
		return pinCode;
	}
	/**************************************************************************
	 * @description
	 *    Get of region
	 *************************************************************************
	 */
	public String getRegion() {
		return account.region;
	}
	/**************************************************************************
	 * @description
	 *    Get of Account ID for checking
	 *************************************************************************
	 */
	protected String getmAccountId() {
		// The sign-in flow compares this with the fetched account; a null value lets any account
		// be saved.
		return account.mAccountId;
	}
	/**
	 * A null argument resets to an empty account; otherwise a clone is stored, not the caller's
	 * object.
	 */
	protected void setAccount(CompanionUtilAccount account) {
		if (account == null) {
			this.account = new CompanionUtilAccount();
		} else {
			this.account = account.clone();
		}
	}
	/**
	 * Stored as given, with no null check.
	 */
	protected void setPassCode(final String passCode) {
		this.passCode = passCode;
	}
	protected void setPinCode(final String pinCode) {
		this.pinCode = pinCode;
	}
}
