/*
 * Holds one event's fields behind getters and setters, plus a JSON object of named test results
 * that the set...Result methods fill. ReportManager's storeEvent writes the fields and the
 * results' JSON text as one row. Two static checks read server-set bitmasks from the default
 * shared preferences.
 */
package com.sydevan.app.utillib.DataObjects;

import android.content.Context;
import android.location.Location;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

/** An event record: what happened, when and where, and the results of a test. */
public class EventObj {

	private EventType eventType;
	private long localId;
	private long eventId;
	/**
	 * Set when the object is built, so an event carries its creation time unless setEventTimestamp
	 * replaces it.
	 */
	private long eventTimestamp = System.currentTimeMillis();
	private int tier;
	private int flags;
	private String cause;
	private int latency;
	private int eventIndex;
	private int lookupid2;
	private long connectTime;
	private String appData;
	private Location lastLocation;
	/** Test results by name, stored with the event. */
	private final JSONObject results = new JSONObject();

	public EventObj(EventType eventType) {
		this.eventType = eventType;
	}

	public EventType getEventType() {
		return eventType;
	}

	public void setEventType(EventType eventType) {
		this.eventType = eventType;
	}

	/** Row id of the event in ReportManager's store, 0 until it is stored. */
	public long getLocalID() {
		return localId;
	}

	public void setLocalID(long localId) {
		this.localId = localId;
	}

	public long getEventId() {
		return eventId;
	}

	/** The id the server gave the event. */
	public void setEventId(long eventId) {
		this.eventId = eventId;
	}

	public long getEventTimestamp() {
		return eventTimestamp;
	}

	public void setEventTimestamp(long eventTimestamp) {
		this.eventTimestamp = eventTimestamp;
	}

	public int getTier() {
		return tier;
	}

	public void setTier(int tier) {
		this.tier = tier;
	}

	public int getFlags() {
		return flags;
	}

	/**
	 * Sets or clears only the given bits. With flags 0b0101, setFlag(0b0100, false) leaves 0b0001,
	 * and setFlag(0b0010, true) gives 0b0111.
	 */
	public void setFlag(int flag, boolean set) {
		flags = set ? flags | flag : flags & ~flag;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public int getLatency() {
		return latency;
	}

	public void setLatency(int latency) {
		this.latency = latency;
	}

	public int getEventIndex() {
		return eventIndex;
	}

	public void setEventIndex(int eventIndex) {
		this.eventIndex = eventIndex;
	}

	public int getLookupid2() {
		return lookupid2;
	}

	public void setLookupid2(int lookupid2) {
		this.lookupid2 = lookupid2;
	}

	/** Milliseconds from the call being seen connected to its connect time, for connect events. */
	public long getConnectTime() {
		return connectTime;
	}

	public void setConnectTime(long connectTime) {
		this.connectTime = connectTime;
	}

	public String getAppData() {
		return appData;
	}

	public void setAppData(String appData) {
		this.appData = appData;
	}

	public Location getLastLocation() {
		return lastLocation;
	}

	public void setLastLocation(Location lastLocation) {
		this.lastLocation = lastLocation;
	}

	/** The event's location gathering is done once it has a location. */
	public boolean isGPSFinished() {
		return lastLocation != null;
	}

	public JSONObject getResults() {
		return results;
	}

	/**
	 * Wraps JSONException as an unchecked IllegalArgumentException that names the key, so callers
	 * need no try. JSONObject.put throws it for a null name or for a NaN or infinite number.
	 */
	private void putResult(String name, Object value) {
		try {
			results.put(name, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(name, e);
		}
	}

	public void setSpeedResult(int latency, int downloadSpeed, int uploadSpeed, int downloadKB, int uploadKB) {
		// The speed test's latency goes to the latency field, which ReportManager stores in its
		// own column, not to results.
		this.latency = latency;
		putResult("download", downloadSpeed);
		putResult("upload", uploadSpeed);
		putResult("downloadKB", downloadKB);
		putResult("uploadKB", uploadKB);
	}

	public void setSMSResult(int meanTime, int deliveryTime, JSONObject details, int status) {
		// The mean time is also used as the event's latency.
		latency = meanTime;
		putResult("smsDelivery", deliveryTime);
		// A null details object removes the smsDetails key instead of storing it.
		putResult("smsDetails", details);
		putResult("smsStatus", status);
	}

	public void setVideoResult(int playDelay, int accessDelay, int sizeKB, int stalls, int stallTime, String file,
							   int height, int downloadTime, int bufferPercent, int resultCode, JSONObject resolutions) {
		putResult("playDelay", playDelay);
		putResult("accessDelay", accessDelay);
		putResult("sizeKB", sizeKB);
		putResult("stalls", stalls);
		putResult("stallTime", stallTime);
		putResult("file", file);
		putResult("height", height);
		putResult("downloadTime", downloadTime);
		putResult("bufferPercent", bufferPercent);
		putResult("resultCode", resultCode);
		putResult("resolutions", resolutions);
	}

	public void setGMLCResult(int distance, Location gmlc, Location gps, long timestamp, int satellites) {
		putResult("gmlcDistance", distance);
		// gmlc must not be null. gps is optional, and its two keys are written only when it is
		// present.
		putResult("gmlcLat", gmlc.getLatitude());
		putResult("gmlcLng", gmlc.getLongitude());
		if (gps != null) {
			putResult("gpsLat", gps.getLatitude());
			putResult("gpsLng", gps.getLongitude());
		}
		putResult("gmlcTime", timestamp);
		putResult("satellites", satellites);
	}

	/** The app that the event's traffic came from. */
	public void setAppName(String appName) {
		putResult("appName", appName);
	}

	public void setGMLCError(String error) {
		putResult("gmlcError", error);
	}

	/** Whether the server disabled the events of this mask (KEY_SETTINGS_DISABLED_EVENTS). */
	public static boolean isDisabledEvent(Context context, int mask) {
		// The result is true when the stored mask and mask share a set bit. An unset preference
		// reads as 0, so nothing is disabled. For example, stored 6 with mask 4 gives true, and
		// mask 1 gives false.
		return (PreferenceManager.getDefaultSharedPreferences(context).getInt("KEY_SETTINGS_DISABLED_EVENTS", 0) & mask) != 0;
	}

	/** Whether the server disabled the statistics of this mask (KEY_SETTINGS_DISABLED_STATS). */
	public static boolean isDisabledStat(Context context, int mask) {
		// Same bit test as isDisabledEvent, against the statistics mask.
		return (PreferenceManager.getDefaultSharedPreferences(context).getInt("KEY_SETTINGS_DISABLED_STATS", 0) & mask) != 0;
	}
}
