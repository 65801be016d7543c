package com.ralverio.companionutil;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers the console that the last connection went to, so that discovery picks it again.
 */
class CompanionUtilConnectedDevice {
	private static final String PREFERENCES = CompanionUtilConnectedDevice.class.getName();
	private static final String KEY_GUID = "guid";

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	static void set(Context context, String guid) {
		preferences(context).edit().putString(KEY_GUID, guid).commit();
	}

	/** @return the console's guid, or "" */
	static String get(Context context) {
		return preferences(context).getString(KEY_GUID, "");
	}

	static void clear(Context context) {
		preferences(context).edit().remove(KEY_GUID).commit();
	}
}
