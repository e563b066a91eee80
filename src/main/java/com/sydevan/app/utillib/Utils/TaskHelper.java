package com.sydevan.app.utillib.Utils;

import android.os.AsyncTask;

public class TaskHelper {

	/**
	 * Runs the task, without parameters, on the thread-pool executor, so tasks run side by side.
	 * The parameters are null rather than an empty array, whose type would not be the task's.
	 */
	@SuppressWarnings("unchecked")
	public static void execute(AsyncTask task) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
	}
}
