/*
 * Sends each log call to the system log at its level, then appends a timestamped line and any
 * stack trace to one file. getLogFile is the only source of that path, so writers and the file's
 * readers resolve the same place.
 */
package com.sydevan.app.utillib.Utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the app's log lines to android.util.Log and appends them, dated, to the log file that
 * LogFileProvider shares.
 */
public class LoggerUtil {

	public enum Level { DEBUG, WARNING, ERROR }

	/** Folder under external storage that res/xml/log_paths.xml shares. */
	public static final String LOG_FOLDER = "mmclogs";
	public static final String LOG_FILE = "mmc.log";

	/**
	 * SimpleDateFormat keeps internal state, so it is only used inside the synchronized logToFile.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	public static File getLogFile() {
		return new File(new File(Environment.getExternalStorageDirectory(), LOG_FOLDER), LOG_FILE);
	}

	public static boolean isDebuggable() {
		return Log.isLoggable("MMC", Log.DEBUG);
	}

	public static void logToFile(Level level, String tag, String method, String message) {
		logToFile(level, tag, method, message, null);
	}

	/**
	 * Synchronized so lines from several threads do not interleave in the file. A null e just
	 * leaves out the stack trace.
	 */
	public static synchronized void logToFile(Level level, String tag, String method, String message, Throwable e) {
		String text = method + ": " + message;
		if (level == Level.ERROR)
			Log.e(tag, text, e);
		else if (level == Level.WARNING)
			Log.w(tag, text, e);
		else
			Log.d(tag, text, e);

		File file = getLogFile();
		// Creates the folder on first use. If that fails, the FileWriter throws and the line is
		// lost from the file only.
		file.getParentFile().mkdirs();
		try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
			out.println(dateFormat.format(new Date()) + " " + level + " " + tag + " " + text);
			if (e != null)
				e.printStackTrace(out);
		} catch (IOException ignored) {
			// the log line still went to android.util.Log
		}
	}
}
