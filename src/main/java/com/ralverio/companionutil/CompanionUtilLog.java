package com.ralverio.companionutil;

/**
 * The log of the socket and discovery code: CompanionUtilLogUtil under the SDK's own tag.
 */
class CompanionUtilLog {
	private static final String TAG = CompanionUtilLogLevel.TAG;

	static void verbose(String msg) {
		CompanionUtilLogUtil.v(TAG, msg);
	}

	static void debug(String msg) {
		CompanionUtilLogUtil.d(TAG, msg);
	}

	static void info(String msg) {
		CompanionUtilLogUtil.i(TAG, msg);
	}

	static void warn(String msg) {
		CompanionUtilLogUtil.w(TAG, msg);
	}

	static void error(String msg) {
		CompanionUtilLogUtil.e(TAG, msg);
	}

	static void e(String msg) {
		CompanionUtilLogUtil.e(TAG, msg);
	}
}
