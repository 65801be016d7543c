package com.ralverio.companionutil;

import android.util.Log;

/**
 * Decides which log levels (android.util.Log numbering) the SDK writes.
 */
class CompanionUtilLogLevel {
	static final String TAG = "CompanionUtil";

	private static final CompanionUtilLogLevel instance = new CompanionUtilLogLevel();

	private CompanionUtilLogLevel() {
	}

	static CompanionUtilLogLevel getInstance() {
		return instance;
	}

	boolean isLoggable(int level) {
		return Log.isLoggable(TAG, level);
	}
}
