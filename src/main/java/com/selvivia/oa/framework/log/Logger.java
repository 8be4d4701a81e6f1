/*
 * Forwards debug and error logging to android.util.Log. The error form logs the throwable's text
 * and its stack trace.
 */
package com.selvivia.oa.framework.log;

import android.util.Log;

public class Logger {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, Throwable t) {
		Log.e(tag, t.toString(), t);
	}
}
