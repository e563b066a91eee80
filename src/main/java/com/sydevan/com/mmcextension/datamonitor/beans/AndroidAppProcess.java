/*
 * Holds one process name, set at construction and read back as a package name.
 */
package com.sydevan.com.mmcextension.datamonitor.beans;

/** A running app process. */
public class AndroidAppProcess {
	private final String packageName;

	public AndroidAppProcess(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageName() {
		return packageName;
	}
}
