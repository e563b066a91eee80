package com.sydevan.com.mmcextension.datamonitor.beans;

import android.content.Context;
import android.content.pm.PackageManager;

/** The bytes that one watched app (by uid) received, as read from its /proc/uid_stat file. */
public class PassiveAppsBean {
	private final Context context;
	private String appPkgName;
	private int appUid;
	private int id;
	private int importance;
	private boolean firstEntry;
	private long oldBytes;
	private long currentBytes;
	private long modifiedTime;
	private long startTime;
	private String fileName;

	public PassiveAppsBean(Context context) {
		this.context = context;
	}

	/** The app's label, or its package name when it has none. */
	public String getAppName() {
		try {
			PackageManager pm = context.getPackageManager();
			return pm.getApplicationLabel(pm.getApplicationInfo(appPkgName, 0)).toString();
		} catch (Exception e) {
			return appPkgName;
		}
	}

	/** "name,seconds after the event,bytes" of the bytes counted since the last row; "" before any. */
	public String beanToString(long eventTimestamp) {
		if (appPkgName == null || currentBytes <= 0)
			return "";
		return getAppName() + "," + (modifiedTime - eventTimestamp / 1000) + "," + currentBytes;
	}

	/** "name,start,modified time,bytes" of the first reading. */
	public String initialBeanToString() {
		return getAppName() + ",start," + modifiedTime + "," + oldBytes;
	}

	/** "name,end," to which the caller adds the last modified time and byte count. */
	public String finalBeanToString() {
		return getAppName() + ",end,";
	}

	public String getAppPkgName() { return appPkgName; }
	public void setAppPkgName(String appPkgName) { this.appPkgName = appPkgName; }
	public int getAppUid() { return appUid; }
	public void setAppUid(int appUid) { this.appUid = appUid; }
	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public int getImportance() { return importance; }
	public void setImportance(int importance) { this.importance = importance; }
	public boolean getFirstEntry() { return firstEntry; }
	public void setFirstEntry(boolean firstEntry) { this.firstEntry = firstEntry; }
	public long getOldBytes() { return oldBytes; }
	public void setOldBytes(long oldBytes) { this.oldBytes = oldBytes; }
	public long getCurrentBytes() { return currentBytes; }
	public void setCurrentBytes(long currentBytes) { this.currentBytes = currentBytes; }
	public long getModifiedTime() { return modifiedTime; }
	public void setModifiedTime(long modifiedTime) { this.modifiedTime = modifiedTime; }
	public long getStartTime() { return startTime; }
	public void setStartTime(long startTime) { this.startTime = startTime; }
	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }
}
