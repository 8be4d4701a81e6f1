/*
 * Handles an uncaught exception by starting a send intent that carries its stack trace, then
 * always hands the same thread and exception to the handler captured when this instance was made.
 */
package com.selvivia.oa.util.crash2email;

import android.content.Intent;

import com.selvivia.oa.AppDroid;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Offers the stack trace of an uncaught exception as an e-mail (send intent), then hands the crash
 * on to the handler that was the default before this one.
 */
public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Whatever was the default when this object was constructed; null when none was set.
	 */
	private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			StringWriter trace = new StringWriter();
			ex.printStackTrace(new PrintWriter(trace));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_SUBJECT, "Crash report " + AppDroid.getInstance().getPackageName());
			intent.putExtra(Intent.EXTRA_TEXT, trace.toString());
			// Needed because the activity is started from the application context, not from an
			// activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AppDroid.getInstance().startActivity(intent);
		} finally {
			if (previousHandler != null) {
				previousHandler.uncaughtException(thread, ex);
			}
		}
	}
}
