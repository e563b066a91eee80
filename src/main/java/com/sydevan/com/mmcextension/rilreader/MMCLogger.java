package com.sydevan.com.mmcextension.rilreader;

import com.sydevan.app.utillib.Utils.LoggerUtil;

/** The radio log's logger: writes through LoggerUtil, with WTF lines logged as errors. */
public class MMCLogger {

	public enum Level { DEBUG, WARNING, ERROR, WTF }

	public static void logToFile(Level level, String tag, String method, String message) {
		logToFile(level, tag, method, message, null);
	}

	public static void logToFile(Level level, String tag, String method, String message, Throwable e) {
		LoggerUtil.logToFile(level == Level.WTF ? LoggerUtil.Level.ERROR : LoggerUtil.Level.valueOf(level.name()),
				tag, method, message, e);
	}
}
