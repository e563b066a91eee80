package com.sydevan.app.utillib.Utils;

import android.os.AsyncTask;

public class TaskHelper {

	/** Runs the task on the thread-pool executor, so tasks run side by side. */
	@SuppressWarnings("unchecked")
	public static void execute(AsyncTask task) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
