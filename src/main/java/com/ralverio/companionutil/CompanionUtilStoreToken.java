/*
 * Singleton that holds the OAuth token of the signed-in account; clear() and setToken(null) both
 * replace it with a new CompanionUtilOAuthToken instead of leaving null.
 */
package com.ralverio.companionutil;

import com.ralverio.companionutil.web.CompanionUtilOAuthToken;

/******************************************************************************
 * <p>
 * CompanionUtilStoreToken.java *
 * @note
 *        Class to keep the signed-in account's access token.
 *******************************************************************************
 */
public class CompanionUtilStoreToken {
	private static CompanionUtilStoreToken instance = null;

	private CompanionUtilOAuthToken token = new CompanionUtilOAuthToken();

	private CompanionUtilStoreToken() {};

	public static CompanionUtilStoreToken getInstance() {
		if(instance == null){
			instance = new CompanionUtilStoreToken();
		}
		return instance;
	}

	protected void clear() {
		token = new CompanionUtilOAuthToken();
	}

	/**
	 * Both a null and an empty access token count as having none.
	 */
	protected boolean hasAccessToken() {
		return token.accessToken != null && !token.accessToken.isEmpty();
	}

	protected String getAccessToken() {
		return token.accessToken;
	}

	/**
	 * Hands out the clone(), not the stored field.
	 */
	protected CompanionUtilOAuthToken getToken() {
		return token.clone();
	}

	protected void setToken(CompanionUtilOAuthToken token) {
		this.token = (token == null) ? new CompanionUtilOAuthToken() : token.clone();
	}
}
