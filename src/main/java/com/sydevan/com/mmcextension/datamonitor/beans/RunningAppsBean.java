/*
 * A value holder whose counters change only through set, one call from three arrays, and are read
 * through getters. Only the name fields have their own setters.
 */
package com.sydevan.com.mmcextension.datamonitor.beans;

/**
 * One app's running record: when it was seen starting, its active (foreground) minutes, its
 * traffic and the traffic at the last report, and its measured throughput.
 */
public class RunningAppsBean {
	private String appPkgName;
	private String appName;
	private long startedTime;
	private long activeTime;
	private long wifiSent, wifiReceived, cellularSent, cellularReceived;
	private long wifiSentLast, wifiReceivedLast, cellularSentLast, cellularReceivedLast;
	private long downSpeed, upSpeed, downSize, speedTier;

	public String getAppPkgName() { return appPkgName; }
	public void setAppPkgName(String appPkgName) { this.appPkgName = appPkgName; }
	public String getAppName() { return appName; }
	public void setAppName(String appName) { this.appName = appName; }
	public long getStartedTime() { return startedTime; }
	public long getActiveTime() { return activeTime; }
	public long getWifiSent() { return wifiSent; }
	public long getWifiReceived() { return wifiReceived; }
	public long getCellularSent() { return cellularSent; }
	public long getCellularReceived() { return cellularReceived; }
	public long getWifiSentLast() { return wifiSentLast; }
	public long getWifiReceivedLast() { return wifiReceivedLast; }
	public long getCellularSentLast() { return cellularSentLast; }
	public long getCellularReceivedLast() { return cellularReceivedLast; }
	public long getDownSpeed() { return downSpeed; }
	public long getUpSpeed() { return upSpeed; }
	public long getDownSize() { return downSize; }
	public long getSpeedTier() { return speedTier; }

	/** The record's values as the database reader reads them. */
	public void set(long startedTime, long activeTime, long[] traffic, long[] lastTraffic, long[] throughput) {
		// Each array needs at least four elements. A shorter one throws
		// ArrayIndexOutOfBoundsException partway, leaving the fields before it already updated.
		this.startedTime = startedTime;
		this.activeTime = activeTime;
		// Order is wifi sent, wifi received, cellular sent, cellular received. For example,
		// traffic {10, 20, 30, 40} gives wifiSent 10 and cellularReceived 40.
		wifiSent = traffic[0];
		wifiReceived = traffic[1];
		cellularSent = traffic[2];
		cellularReceived = traffic[3];
		// Same order as traffic, holding the counters as they stood at the last report.
		wifiSentLast = lastTraffic[0];
		wifiReceivedLast = lastTraffic[1];
		cellularSentLast = lastTraffic[2];
		cellularReceivedLast = lastTraffic[3];
		// Order is down speed, up speed, down size, speed tier.
		downSpeed = throughput[0];
		upSpeed = throughput[1];
		downSize = throughput[2];
		speedTier = throughput[3];
	}
}
