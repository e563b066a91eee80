package com.sydevan.com.mmcextension.datamonitor.beans;

import android.content.Context;

/**
 * One app's traffic: its raw uid counters (sent, received) and what it sent and received over
 * wifi and cellular since it was first seen.
 */
public class DataStatsBean {
	private String appPkgName;
	private String appName;
	private long sent;
	private long received;
	private long wifiSent, wifiReceived, cellularSent, cellularReceived;

	public DataStatsBean(Context context) {
	}

	/**
	 * Carries the previous totals over and adds the traffic since the previous raw counters to
	 * the network in use; a counter below its previous value (a reset) counts from 0. Returns
	 * whether anything was added.
	 */
	public boolean addToBean(DataStatsBean previous, boolean onWifi) {
		long sentDelta = sent >= previous.sent ? sent - previous.sent : sent;
		long receivedDelta = received >= previous.received ? received - previous.received : received;
		wifiSent = previous.wifiSent + (onWifi ? sentDelta : 0);
		wifiReceived = previous.wifiReceived + (onWifi ? receivedDelta : 0);
		cellularSent = previous.cellularSent + (onWifi ? 0 : sentDelta);
		cellularReceived = previous.cellularReceived + (onWifi ? 0 : receivedDelta);
		return sentDelta > 0 || receivedDelta > 0;
	}

	public String getAppPkgName() { return appPkgName; }
	public void setAppPkgName(String appPkgName) { this.appPkgName = appPkgName; }
	public String getAppName() { return appName; }
	public void setAppName(String appName) { this.appName = appName; }
	public long getSent() { return sent; }
	public void setSent(long sent) { this.sent = sent; }
	public long getReceived() { return received; }
	public void setReceived(long received) { this.received = received; }
	public long getWifiSent() { return wifiSent; }
	public long getWifiReceived() { return wifiReceived; }
	public long getCellularSent() { return cellularSent; }
	public long getCellularReceived() { return cellularReceived; }

	/** The stored totals, as the database reader restores them. */
	public void setTotals(long wifiSent, long wifiReceived, long cellularSent, long cellularReceived) {
		this.wifiSent = wifiSent;
		this.wifiReceived = wifiReceived;
		this.cellularSent = cellularSent;
		this.cellularReceived = cellularReceived;
	}
}
