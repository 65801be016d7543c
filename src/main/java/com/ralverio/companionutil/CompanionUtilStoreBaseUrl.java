package com.ralverio.companionutil;

import java.util.HashMap;

/******************************************************************************
 * <p>
 * CompanionUtilStoreBaseUrl.java *
 * @note
 *        Class to keep the base URL of each web API group once looked up.
 *******************************************************************************
 */
public class CompanionUtilStoreBaseUrl {
	private static CompanionUtilStoreBaseUrl instance = null;

	private final HashMap<String, String> cache = new HashMap<String, String>();

	private CompanionUtilStoreBaseUrl() {};

	public static CompanionUtilStoreBaseUrl getInstance() {
		if(instance == null){
			instance = new CompanionUtilStoreBaseUrl();
		}
		return instance;
	}

	protected synchronized void clear() {
		cache.clear();
	}

	/** @return the group's base URL, or null when it was not looked up yet */
	protected synchronized String getCache(String group) {
		return cache.get(group);
	}

	protected synchronized void setCache(String group, String url) {
		cache.put(group, url);
	}
}
