/*
 * Filters the activity manager's process list to foreground importance and wraps each process name
 * in an AndroidAppProcess. A null process list gives an empty result, not null.
 */
package com.sydevan.com.mmcextension.datamonitor;

import android.app.ActivityManager;
import android.content.Context;

import com.sydevan.com.mmcextension.datamonitor.beans.AndroidAppProcess;

import java.util.ArrayList;
import java.util.List;

public class AndroidProcesses {

	/** The processes running in the foreground. */
	public static List<AndroidAppProcess> getRunningForegroundApps(Context context) {
		List<AndroidAppProcess> foreground = new ArrayList<AndroidAppProcess>();
		List<ActivityManager.RunningAppProcessInfo> processes =
				((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
		if (processes != null)
			for (ActivityManager.RunningAppProcessInfo process : processes)
				if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
					foreground.add(new AndroidAppProcess(process.processName));
		return foreground;
	}
}
