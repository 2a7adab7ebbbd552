/*
 * Sends log messages to a file log through FileLogger and, for errors and warnings, also to
 * Logcat. File entries are written only once AppContext holds an Application. Methods return
 * Logcat's result when they call it, otherwise -1.
 */
package de.norlalin.htd.android.lib.util;

import android.util.Log;

import de.norlalin.htd.android.lib.util.logging.FileLogger;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class LogHelper {
	public static int debug(final String tag, final String msg) {
		writeLog("Debug", tag, msg);
		return -1;
	}

	public static int debugWithThrowable(final String tag, final String msg, final Throwable throwable) {
		return -1;
	}

	public static int error(final String tag, final String msg) {
		writeLog("Error", tag, msg);
		return Log.e(tag, msg);
	}

	public static int errorWithThrowable(final String tag, final String msg, final Throwable throwable) {
		logErrorWithStack(tag, msg, throwable);
		return Log.e(tag, msg, throwable);
	}

	public static int info(final String tag, final String msg) {
		writeLog("Info", tag, msg);
		return -1;
	}

	public static int trace(final String tag, final String msg) {
		return verbose(tag, msg);
	}

	public static int verbose(final String tag, final String msg) {
		return -1;
	}

	public static int warn(final String tag, final String msg) {
		writeLog("Warning", tag, msg);
		return Log.w(tag, msg);
	}

	public static int warnWithThrowable(final String tag, final String msg, final Throwable throwable) {
		return Log.w(tag, msg, throwable);
	}

	/**
	 * Builds lines like " Warning/Sync: retry". Messages of 50000 characters or more are skipped,
	 * and any FileLogger exception is swallowed so logging never throws.
	 */
	public static void writeLog(final String prefix, final String tag, final String msg) {
		if (msg.length() < 50000 && AppContext.getApplication() != null) {
			try {
				FileLogger.INSTANCE.writeLine(" " + prefix + "/" + tag + ": " + msg);
			} catch (Exception ignored) {

			}
		}
	}

	/**
	 * Appends the full printed stack trace after " : ", so one file entry spans several lines.
	 */
	public static void logErrorWithStack(final String tag, final String msg, final Throwable throwable) {
		final StringWriter errors = new StringWriter();
		throwable.printStackTrace(new PrintWriter(errors));
		final String stacktrace = errors.toString();

		if (AppContext.getApplication() != null) {
			FileLogger.INSTANCE.writeLine(" " + "Error" + "/" + tag + ": " + msg + " : " + stacktrace);
		}
	}
}
