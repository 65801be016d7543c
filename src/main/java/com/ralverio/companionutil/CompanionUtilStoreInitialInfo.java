/*
 * Singleton that holds the game's initial settings as a CompanionUtilInitialInfo, storing the
 * clone() of whatever is passed to setInitialInfo. Getters read through info(), so before
 * setInitialInfo or after clear() they read a freshly created default object instead of failing.
 */
package com.ralverio.companionutil;

/******************************************************************************
 * <p>
 * CompanionUtilStoreInitialInfo.java *
 * @note
 *        Class to keep the initial info that the game set.
 *******************************************************************************
 */
public class CompanionUtilStoreInitialInfo {
	private static CompanionUtilStoreInitialInfo instance = null;

	private CompanionUtilInitialInfo info = null;

	private CompanionUtilStoreInitialInfo() {};

	public static CompanionUtilStoreInitialInfo getInstance() {
		if(instance == null){
			instance = new CompanionUtilStoreInitialInfo();
		}
		return instance;
	}

	protected void clear() {
		info = null;
	}

	/**
	 * True from setInitialInfo until the next clear().
	 */
	protected boolean hasInitialData() {
		return info != null;
	}

	/**
	 * A null argument throws NullPointerException from the clone() call.
	 */
	protected void setInitialInfo(CompanionUtilInitialInfo info) {
		this.info = info.clone();
	}

	/**
	 * Never returns null; with no stored info, each call builds a new default object, so nothing
	 * set through it is kept.
	 */
	private CompanionUtilInitialInfo info() {
		return (info == null) ? new CompanionUtilInitialInfo() : info;
	}

	protected String getClientId() {
		return info().getClientId();
	}

	protected String getClientSecret() {
		return info().getClientSecret();
	}

	public String getScope() {
		return info().getScope();
	}

	protected String getServerName() {
		return info().getServerName();
	}

	protected boolean getSigninType() {
		return info().getSigninType();
	}

	protected void setSigninBackground(boolean signinBackground) {
		info().setSigninBackground(signinBackground);
	}
}
