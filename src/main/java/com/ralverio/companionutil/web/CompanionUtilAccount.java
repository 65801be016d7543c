package com.ralverio.companionutil.web;

/**
 * Class to hold DTO of the signed-in account's profile
 */
public class CompanionUtilAccount
	implements Cloneable
{

	/** account ID */
	public String accountId;

	/** account ID for checking */
	public String mAccountId;

	/** online ID */
	public String onlineId;

	/** region */
	public String region;

	/** the profile as the server sent it */
	public String jsonString;

	/**
	 * Create a copy of this CompanionUtilAccount object
	 */
	@Override
	public CompanionUtilAccount clone()
	{
		CompanionUtilAccount rtn = null;
		try {
			rtn = (CompanionUtilAccount)super.clone();

		} catch (CloneNotSupportedException e) {
			// not occur
		}

		return rtn;
	}
}
