package com.sydevan.com.mmcextension.datamonitor.database;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.sydevan.app.utillib.Utils.Global;
import com.sydevan.com.mmcextension.datamonitor.beans.DataStatsBean;
import com.sydevan.com.mmcextension.datamonitor.beans.RunningAppsBean;

import java.util.ArrayList;

/** Reads the data monitor's store (see DataMonitorDBWriter) and the phone's SMS table. */
public class DataMonitorDBReader {

	/** The messages of this type (1 received, 2 sent, 5 failed) dated in the current SMS bucket. */
	public int getSMSTypeRecordsCount(Context context, int type) {
		if (!Global.checkPermission(context, Manifest.permission.READ_SMS))
			return 0;
		long since = PreferenceManager.getDefaultSharedPreferences(context).getLong(DataMonitorDBWriter.KEY_SMS_BUCKET_START, 0);
		try (Cursor c = context.getContentResolver().query(Uri.parse("content://sms/"), new String[]{"_id"},
				"type = ? AND date >= ?", new String[]{String.valueOf(type), String.valueOf(since)}, null)) {
			return c == null ? 0 : c.getCount();
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** The stored traffic of the package, or null when it has no record. */
	public DataStatsBean isPackageDataStatsExists(Context context, String packageName) {
		try (Cursor c = DataMonitorDBWriter.database(context).query(DataMonitorDBWriter.APPS, null, "package = ?",
				new String[]{packageName}, null, null, null)) {
			if (!c.moveToFirst())
				return null;
			DataStatsBean bean = new DataStatsBean(context);
			bean.setAppPkgName(packageName);
			bean.setAppName(c.getString(c.getColumnIndexOrThrow("app_name")));
			bean.setSent(c.getLong(c.getColumnIndexOrThrow("raw_tx")));
			bean.setReceived(c.getLong(c.getColumnIndexOrThrow("raw_rx")));
			bean.setTotals(c.getLong(c.getColumnIndexOrThrow("wifi_tx")), c.getLong(c.getColumnIndexOrThrow("wifi_rx")),
					c.getLong(c.getColumnIndexOrThrow("cell_tx")), c.getLong(c.getColumnIndexOrThrow("cell_rx")));
			return bean;
		}
	}

	/** 0: the app has no record; 1: it has one but no running span; 2: its running span has started. */
	public long hasAppDuration(Context context, String packageName) {
		try (Cursor c = DataMonitorDBWriter.database(context).query(DataMonitorDBWriter.APPS, new String[]{"started"},
				"package = ?", new String[]{packageName}, null, null, null)) {
			if (!c.moveToFirst())
				return 0;
			return c.getLong(0) > 0 ? 2 : 1;
		}
	}

	/** The stored stats buckets as a JSON array, oldest first, or null when there are none. */
	public String getStatsString(Context context) {
		try (Cursor c = DataMonitorDBWriter.database(context).query(DataMonitorDBWriter.STATS, new String[]{"stats"},
				null, null, null, null, "_id")) {
			if (c.getCount() == 0)
				return null;
			StringBuilder stats = new StringBuilder("[");
			while (c.moveToNext())
				stats.append(c.isFirst() ? "" : ",").append(c.getString(0));
			return stats.append(']').toString();
		}
	}

	/** The apps' records (of this package only, unless it is null), or null when there are none. */
	public ArrayList<RunningAppsBean> getRunningAppsData(Context context, String packageName) {
		ArrayList<RunningAppsBean> apps = new ArrayList<RunningAppsBean>();
		try (Cursor c = DataMonitorDBWriter.database(context).query(DataMonitorDBWriter.APPS, null,
				packageName == null ? null : "package = ?", packageName == null ? null : new String[]{packageName},
				null, null, null)) {
			while (c.moveToNext()) {
				RunningAppsBean bean = new RunningAppsBean();
				bean.setAppPkgName(c.getString(c.getColumnIndexOrThrow("package")));
				bean.setAppName(c.getString(c.getColumnIndexOrThrow("app_name")));
				bean.set(c.getLong(c.getColumnIndexOrThrow("started")), c.getLong(c.getColumnIndexOrThrow("active")),
						longs(c, "wifi_tx", "wifi_rx", "cell_tx", "cell_rx"),
						longs(c, "wifi_tx_last", "wifi_rx_last", "cell_tx_last", "cell_rx_last"),
						longs(c, "down_speed", "up_speed", "down_size", "tier"));
				apps.add(bean);
			}
		}
		return apps.isEmpty() ? null : apps;
	}

	private static long[] longs(Cursor c, String... columns) {
		long[] values = new long[columns.length];
		for (int i = 0; i < columns.length; i++)
			values[i] = c.getLong(c.getColumnIndexOrThrow(columns[i]));
		return values;
	}
}
