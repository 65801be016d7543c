package com.ralverio.companionutil.web;

/**
 * Class to hold DTO of OAuth Token
 */
public class CompanionUtilOAuthToken
	implements Cloneable
{

	/** accessToken */
	public String accessToken;

	/** tokenType */
	public String tokenType;

	/** accessToken expire date */
	public String expirationDate;

	/** idToken */
	public String idToken;

	/** digest this token was based */
	public String digest;


	/**
	 * Create a copy of this CompanionUtilOAuthToken object
	 */
	@Override
	public CompanionUtilOAuthToken clone()
	{
		// Shallow copy, so both objects share the same String instances. Null is returned only if
		// CloneNotSupportedException were thrown, which cannot happen because this class
		// implements Cloneable.
		CompanionUtilOAuthToken rtn = null;
		try {
			rtn = (CompanionUtilOAuthToken)super.clone();

		} catch (CloneNotSupportedException e) {
			// not occur
		}

		return rtn;
	}
}
