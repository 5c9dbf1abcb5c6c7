/*
 * Formats messages with String.format in a US locale and passes them to android.util.Log at a
 * fixed level per method, taking a trailing Throwable argument as the stack trace to log.
 */
package com.cyroza.engine.util;

import android.util.Log;

import java.util.Locale;

/**
 * The engine's one logger: every call writes to android.util.Log, records under one tag.
 */
public final class Logger {
	private static final String TAG = "CyrozaEngine";
	private static final String RECORD_TAG = "CyrozaRecord";

	public static void debug(String tag, String format, Object... args) {
		Log.d(tag, format(format, args), lastThrowable(args));
	}

	public static void info(String tag, String format, Object... args) {
		Log.i(tag, format(format, args), lastThrowable(args));
	}

	public static void warn(String tag, String format, Object... args) {
		Log.w(tag, format(format, args), lastThrowable(args));
	}

	public static void error(String tag, String msg, Throwable throwable) {
		Log.e(tag, msg, throwable);
	}

	public static void error(String msg, Throwable throwable) {
		Log.e(TAG, msg, throwable);
	}

	public static void exception(String msg, Throwable throwable) {
		Log.e(TAG, msg, throwable);
	}

	/**
	 * Info level under RECORD_TAG whatever the caller; the line is not formatted.
	 */
	public static void record(String line) {
		Log.i(RECORD_TAG, line);
	}

	private static String format(String format, Object[] args) {
		// With no arguments the text goes out as is, so a literal % is not parsed; a Throwable
		// still counts as an argument, so IoUtils' call formats "close meets exception" with e
		// left unused.
		return args.length == 0 ? format : String.format(Locale.US, format, args);
	}

	// A throwable passed as the last argument is logged with its stack trace
	private static Throwable lastThrowable(Object[] args) {
		if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
			return (Throwable) args[args.length - 1];
		}
		return null;
	}
}
