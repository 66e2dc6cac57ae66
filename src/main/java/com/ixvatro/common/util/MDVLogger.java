package com.ixvatro.common.util;

import android.util.Log;

/**
 * Basic logging class.
 * 
 */
public class MDVLogger {

	/**
	 * Levels are ordered, and a message is logged when LOG_LEVEL is at or below its level. With
	 * the default ERROR level, only e() calls reach Log.
	 */
	public static final int LOG_LEVEL_VERBOSE = 0;
	public static final int LOG_LEVEL_DEBUG = 1;
	public static final int LOG_LEVEL_INFO = 2;
	public static final int LOG_LEVEL_WARNING = 3;
	public static final int LOG_LEVEL_ERROR = 4;

	/**
	 * The log level shared by everything using this class; messages below it are dropped.
	 */
	public static int LOG_LEVEL = LOG_LEVEL_ERROR;

	/**
	 * @see android.util.Log#d(String, String)
	 */
	public static int d(String tag, String msg) {
		// When a message is filtered out, 0 is returned instead of Log's byte count.
		int result = 0;

		if (LOG_LEVEL <= LOG_LEVEL_DEBUG) {
			result = Log.d(tag, msg);
		}

		return result;
	}

	/**
	 * @see android.util.Log#e(String, String)
	 */
	public static int e(String tag, String msg) {
		int result = 0;

		if (LOG_LEVEL <= LOG_LEVEL_ERROR) {
			result = Log.e(tag, msg);
		}

		return result;
	}

	/**
	 * @see android.util.Log#e(String, String, Throwable)
	 */
	public static int e(String tag, String msg, Throwable tr) {
		int result = 0;

		if (LOG_LEVEL <= LOG_LEVEL_ERROR) {
			result = Log.e(tag, msg, tr);
		}

		return result;
	}

	/**
	 * @see android.util.Log#i(String, String)
	 */
	public static int i(String tag, String msg) {
		int result = 0;

		if (LOG_LEVEL <= LOG_LEVEL_INFO) {
			result = Log.i(tag, msg);
		}

		return result;
	}

	/**
	 * @see android.util.Log#v(String, String)
	 */
	public static int v(String tag, String msg) {
		int result = 0;

		// Verbose uses equality, which matches <= only because VERBOSE is the lowest level.
		if (LOG_LEVEL == LOG_LEVEL_VERBOSE) {
			result = Log.v(tag, msg);
		}

		return result;
	}

	/**
	 * @see android.util.Log#w(String, String)
	 */
	public static int w(String tag, String msg) {
		int result = 0;

		if (LOG_LEVEL <= LOG_LEVEL_WARNING) {
			result = Log.w(tag, msg);
		}

		return result;
	}

	/**
	 * @see android.util.Log#w(String, String, Throwable)
	 */
	public static int w(String tag, String msg, Throwable tr) {
		int result = 0;

		if (LOG_LEVEL <= LOG_LEVEL_WARNING) {
			result = Log.w(tag, msg, tr);
		}

		return result;
	}
}
