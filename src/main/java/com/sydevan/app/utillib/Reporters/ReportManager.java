package com.sydevan.app.utillib.Reporters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.sydevan.app.utillib.ContentProvider.Provider;
import com.sydevan.app.utillib.DataObjects.Carrier;
import com.sydevan.app.utillib.DataObjects.EventObj;
import com.sydevan.app.utillib.Utils.Global;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/** Keeps the app's events in its own SQLite store and hands out the signal/location store. */
public class ReportManager {

	public static final String EVENTS_TABLE = "events";

	private static ReportManager instance;
	private static final ConnectionHistory connectionHistory = new ConnectionHistory();

	/** The manual plotting and transit sampling events while they run, else null. */
	public EventObj manualPlottingEvent;
	public EventObj manualTransitEvent;

	private final Context context;
	private final Provider provider;
	private final SQLiteOpenHelper events;

	private ReportManager(final Context context) {
		this.context = context;
		provider = new Provider(context);
		events = new SQLiteOpenHelper(context, "mmc_events.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + EVENTS_TABLE + " (_id INTEGER PRIMARY KEY, type INTEGER, timestamp INTEGER, "
						+ "eventid INTEGER, tier INTEGER, latency INTEGER, download TEXT, cause TEXT, appdata TEXT, "
						+ "eventindex INTEGER, lookupid2 INTEGER, flags INTEGER, results TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/** The manager of this application (a new one when the application is a new one). */
	public static synchronized ReportManager getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext())
			instance = new ReportManager(context.getApplicationContext());
		return instance;
	}

	public Provider getDBProvider() {
		return provider;
	}

	/** Stores the event and gives it its local id. */
	public void storeEvent(EventObj event) {
		ContentValues values = new ContentValues();
		values.put("type", event.getEventType().getIntValue());
		values.put("timestamp", event.getEventTimestamp());
		values.put("eventid", event.getEventId());
		values.put("tier", event.getTier());
		values.put("latency", event.getLatency());
		values.put("cause", event.getCause());
		values.put("appdata", event.getAppData());
		values.put("eventindex", event.getEventIndex());
		values.put("lookupid2", event.getLookupid2());
		values.put("flags", event.getFlags());
		values.put("results", event.getResults().toString());
		SQLiteDatabase db = events.getWritableDatabase();
		if (event.getLocalID() > 0)
			db.update(EVENTS_TABLE, values, "_id = ?", new String[]{String.valueOf(event.getLocalID())});
		else
			event.setLocalID(db.insert(EVENTS_TABLE, null, values));
	}

	/** Sets one column of a stored event. */
	public void updateEventField(long localId, String field, String value) {
		ContentValues values = new ContentValues();
		values.put(field, value);
		events.getWritableDatabase().update(EVENTS_TABLE, values, "_id = ?", new String[]{String.valueOf(localId)});
	}

	/** Drops a stored event. */
	public void deleteEvent(long localId) {
		events.getWritableDatabase().delete(EVENTS_TABLE, "_id = ?", new String[]{String.valueOf(localId)});
	}

	/** The stored events, newest first; of one type unless type is 0. The caller closes it. */
	public Cursor getEvents(int type) {
		return events.getReadableDatabase().query(EVENTS_TABLE, null, type == 0 ? null : "type = ?",
				type == 0 ? null : new String[]{String.valueOf(type)}, null, null, "timestamp desc");
	}

	/** The network operator the phone is on, or null while there is none. */
	public Carrier getCurrentCarrier() {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = telephony.getNetworkOperator();
		if (operator == null || operator.length() < 4)
			return null;
		return new Carrier(telephony.getNetworkCountryIso(), Integer.parseInt(operator));
	}

	/** Registered: an API key was saved. */
	public boolean isAuthorized() {
		return Global.getApiKey(context) != null;
	}

	/** The handset capabilities the server sent (JSON object of ints in KEY_HANDSET_CAPS). */
	public static HashMap<String, Integer> getHandsetCaps(Context context) {
		HashMap<String, Integer> caps = new HashMap<String, Integer>();
		String json = PreferenceManager.getDefaultSharedPreferences(context).getString("KEY_HANDSET_CAPS", null);
		if (json != null) {
			try {
				JSONObject object = new JSONObject(json);
				for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
					String key = keys.next();
					caps.put(key, object.getInt(key));
				}
			} catch (JSONException e) {
				// keep the caps read so far
			}
		}
		return caps;
	}

	public static ConnectionHistory getConnectionHistory() {
		return connectionHistory;
	}

	/** The latest progress lines of the active tests and of throughput, newest last. */
	public static class ConnectionHistory {
		private static final int SIZE = 50;
		private final LinkedList<String> entries = new LinkedList<String>();

		private synchronized void add(String entry) {
			entries.add(System.currentTimeMillis() + "," + entry);
			if (entries.size() > SIZE)
				entries.removeFirst();
		}

		public synchronized List<String> getEntries() {
			return new ArrayList<String>(entries);
		}

		public void updateSpeedTestHistory(int latency, int latencyProgress, int downloadSpeed, int downloaded,
										   int uploadSpeed, int uploaded, int numBytes) {
			add("speed," + latency + "," + latencyProgress + "," + downloadSpeed + "," + downloaded + ","
					+ uploadSpeed + "," + uploaded + "," + numBytes);
		}

		public void updateSMSTestHistory(long sent, long delivered, long received, long send) {
			add("sms," + sent + "," + delivered + "," + received + "," + send);
		}

		public void updateVideoTestHistory(int bufferProgress, int playProgress, int stall, int kiloBytes) {
			add("video," + bufferProgress + "," + playProgress + "," + stall + "," + kiloBytes);
		}

		public void updateThroughputHistory(int rxBytes, int txBytes) {
			add("throughput," + rxBytes + "," + txBytes);
		}
	}
}
