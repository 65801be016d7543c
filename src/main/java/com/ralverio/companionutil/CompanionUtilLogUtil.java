package com.ralverio.companionutil;

import android.util.Log;

/**
 * The SDK's log, with a tag for each message; levels that CompanionUtilLogLevel turns off are dropped.
 */
public class CompanionUtilLogUtil {

	private static boolean on(int level) {
		return CompanionUtilLogLevel.getInstance().isLoggable(level);
	}

	public static void v(String tag, String msg) {
		if (on(Log.VERBOSE)) Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (on(Log.DEBUG)) Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (on(Log.INFO)) Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (on(Log.WARN)) Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (on(Log.ERROR)) Log.e(tag, msg);
	}
}
