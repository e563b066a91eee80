/*
 * Keeps the data monitor's SQLite store in two tables. The stats table holds JSON text buckets in
 * insertion order, each with the time it was queued. The apps table holds one row per package with
 * its raw and per-network counters, the counters last reported, its running time and its
 * throughput. Every method opens the store through database(), whose static helper
 * DataMonitorDBReader also uses along with the same table names. The SMS bucket start is kept in
 * default shared preferences, not in a table. Rows are created only by insertDataStatisticsRecord
 * or insertRunningAppsRecord, and the update methods, which match by package, change nothing for a
 * package that has no row.
 */
package com.sydevan.com.mmcextension.datamonitor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.sydevan.com.mmcextension.datamonitor.beans.DataStatsBean;

/**
 * Writes the data monitor's store: the stats buckets waiting for upload, and one record per app
 * with its traffic, running time and throughput.
 */
public class DataMonitorDBWriter {

	static final String APPS = "apps";
	static final String STATS = "stats";
	/** Start of the current SMS bucket, in ms. */
	static final String KEY_SMS_BUCKET_START = "KEY_DATAMONITOR_SMS_BUCKET_START";

	/**
	 * Shared by all instances and by the reader, and guarded by the synchronized database().
	 */
	private static Helper helper;

	private static class Helper extends SQLiteOpenHelper {
		/**
		 * Kept only so database() can tell whether the application context has changed.
		 */
		final Context context;

		Helper(Context context) {
			super(context, "datamonitor.db", null, 1);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The INTEGER PRIMARY KEY _id rises with each insert, which is the order the reader
			// sorts buckets by.
			db.execSQL("CREATE TABLE " + STATS + " (_id INTEGER PRIMARY KEY, time INTEGER, stats TEXT)");
			// Because package is the primary key, each app has at most one row. The zero defaults
			// make columns that an insert leaves out read as 0, so a row from
			// insertDataStatisticsRecord has started 0, which the reader reports as "no running
			// span".
			db.execSQL("CREATE TABLE " + APPS + " (package TEXT PRIMARY KEY, app_name TEXT, started INTEGER DEFAULT 0,"
					+ " active INTEGER DEFAULT 0, raw_tx INTEGER DEFAULT 0, raw_rx INTEGER DEFAULT 0,"
					+ " wifi_tx INTEGER DEFAULT 0, wifi_rx INTEGER DEFAULT 0, cell_tx INTEGER DEFAULT 0, cell_rx INTEGER DEFAULT 0,"
					+ " wifi_tx_last INTEGER DEFAULT 0, wifi_rx_last INTEGER DEFAULT 0, cell_tx_last INTEGER DEFAULT 0,"
					+ " cell_rx_last INTEGER DEFAULT 0, down_speed INTEGER DEFAULT 0, up_speed INTEGER DEFAULT 0,"
					+ " down_size INTEGER DEFAULT 0, tier INTEGER DEFAULT 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/** The application's store (a new one when the application is a new one). */
	static synchronized SQLiteDatabase database(Context context) {
		// The comparison is by identity, so a different application context builds a new helper
		// and with it a new store connection.
		if (helper == null || helper.context != context.getApplicationContext())
			helper = new Helper(context.getApplicationContext());
		// The first open runs onCreate, so both tables exist before any query.
		return helper.getWritableDatabase();
	}

	private static void updateApp(Context context, String packageName, ContentValues values) {
		database(context).update(APPS, values, "package = ?", new String[]{packageName});
	}

	public void uploadStatsString(Context context, String stats) {
		// Null or empty text is never queued, so the reader's joined array gets no empty element.
		if (stats == null || stats.length() == 0)
			return;
		ContentValues values = new ContentValues();
		values.put("time", System.currentTimeMillis());
		values.put("stats", stats);
		database(context).insert(STATS, null, values);
	}

	/** Drops the stored stats buckets. */
	public void delete15MinStatsBucket(Context context) {
		// This has no where clause, so every queued bucket is dropped.
		database(context).delete(STATS, null, null);
	}

	/** Starts a new SMS bucket: earlier messages are no longer counted. */
	public void delete15MinStatsBucketForSMS(Context context) {
		// commit() writes before returning, so a count taken right afterwards already uses the new
		// start.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putLong(KEY_SMS_BUCKET_START, System.currentTimeMillis()).commit();
	}

	public void insertDataStatisticsRecord(Context context, DataStatsBean bean) {
		ContentValues values = new ContentValues();
		values.put("package", bean.getAppPkgName());
		values.put("app_name", bean.getAppName());
		values.put("raw_tx", bean.getSent());
		values.put("raw_rx", bean.getReceived());
		// With CONFLICT_IGNORE, an existing package makes the insert return -1. That row then gets
		// the name and raw counters, and its other columns stay as they are.
		if (database(context).insertWithOnConflict(APPS, null, values, SQLiteDatabase.CONFLICT_IGNORE) == -1)
			updateApp(context, bean.getAppPkgName(), values);
	}

	/** Stores the app's counters and totals; forceWrite also marks them as reported. */
	public void updateDataStatsForPackage(Context context, DataStatsBean bean, boolean onWifi, boolean forceWrite) {
		ContentValues values = new ContentValues();
		values.put("app_name", bean.getAppName());
		values.put("raw_tx", bean.getSent());
		values.put("raw_rx", bean.getReceived());
		values.put("wifi_tx", bean.getWifiSent());
		values.put("wifi_rx", bean.getWifiReceived());
		values.put("cell_tx", bean.getCellularSent());
		values.put("cell_rx", bean.getCellularReceived());
		// The *_last columns receive the same totals, so right after a forced write the current
		// and last-reported counters are equal.
		if (forceWrite) {
			values.put("wifi_tx_last", bean.getWifiSent());
			values.put("wifi_rx_last", bean.getWifiReceived());
			values.put("cell_tx_last", bean.getCellularSent());
			values.put("cell_rx_last", bean.getCellularReceived());
		}
		updateApp(context, bean.getAppPkgName(), values);
	}

	public void insertRunningAppsRecord(Context context, String packageName, long startTime, int activeMinutes) {
		ContentValues values = new ContentValues();
		values.put("package", packageName);
		values.put("started", startTime);
		values.put("active", activeMinutes);
		// If the package already has a row, it is left untouched; use updateRunningAppsRecord to
		// change it.
		database(context).insertWithOnConflict(APPS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/** The app is seen running again from startTime: its active minutes grow. */
	public void updateRunningAppsRecord(Context context, String packageName, long startTime, int activeMinutes) {
		// Here started is replaced while active accumulates: a row with active 5, updated with 3,
		// holds 8.
		database(context).execSQL("UPDATE " + APPS + " SET started = ?, active = active + ? WHERE package = ?",
				new Object[]{startTime, activeMinutes, packageName});
	}

	/** The app's running span starts over at startTime (now); its active minutes grow. */
	public void updateExistedAppWithTheLatestRunningTime(Context context, String packageName, long startTime, long now, int activeMinutes) {
		updateRunningAppsRecord(context, packageName, startTime, activeMinutes);
	}

	public void updateRunningAppsThroughput(Context context, String packageName, int download, int upload, int downSize, int tier) {
		ContentValues values = new ContentValues();
		values.put("down_speed", download);
		values.put("up_speed", upload);
		values.put("down_size", downSize);
		values.put("tier", tier);
		updateApp(context, packageName, values);
	}

	public void deleteAppsFromDB(Context context) {
		database(context).delete(APPS, null, null);
	}
}
