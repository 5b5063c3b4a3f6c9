/*
 * Writes debug messages and exception stack traces to the Android log under one shared tag.
 */
package com.ixvozo.toolkit.logging;

import android.util.Log;

public final class Logger {

	public static final String TAG = "Toolkit";

	private Logger() {
	}

	public static void log(String message) {
		Log.d(TAG, message);
	}

	public static void logException(Exception e) {
		Log.e(TAG, Log.getStackTraceString(e));
	}
}
