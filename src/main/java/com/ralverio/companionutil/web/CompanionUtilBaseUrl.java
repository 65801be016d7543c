package com.ralverio.companionutil.web;

/**
 * Class to hold DTO of a web API group's base URL
 */
public class CompanionUtilBaseUrl
{

	/** base URL */
	public String url;
}
