package com.sydevan.app.utillib.Utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sydevan.app.utillib.DataObjects.EventType;
import com.sydevan.app.utillib.ICallbacks;

import java.util.HashMap;

/**
 * How much the app may do on its own, by the usage profile the user chose (0 minimal .. 3 most).
 * Settings are preferences with plain defaults.
 */
public class UsageLimits {

	/** Travel check period, idle wake-up period (minutes) and GPS uses per hour, by profile. */
	private static final int[] TRAVEL_PERIOD = {15, 10, 5, 5};
	private static final int[] WAKEUP_PERIOD = {60, 30, 15, 15};
	private static final int[] GPS_PER_HOUR = {2, 6, 12, 30};

	public int _batteryLimit = 20;
	public int _fillinAccuracy = 50;
	public int _fillinsPer3hr = 10;
	public int _consecFillinLimit = 3;
	public int _countFillins = 0;
	public int _consecFillinCount = 0;

	private final SharedPreferences preferences;
	private int travelDetectionLevel;
	private final HashMap<EventType, long[]> gpsUses = new HashMap<EventType, long[]>();

	public UsageLimits(ICallbacks owner) {
		preferences = PreferenceManager.getDefaultSharedPreferences(owner.getContext());
		updateTravelPreference();
	}

	public int getUsageProfile() {
		return Math.max(0, Math.min(3, preferences.getInt("KEY_SETTINGS_USAGE_PROFILE", 1)));
	}

	public int getTravelDetectionLevel() {
		return travelDetectionLevel;
	}

	public void setTravelDetectionLevel(int level) {
		travelDetectionLevel = level;
	}

	/** Re-reads the travel detection level from its string preference. */
	public void updateTravelPreference() {
		try {
			travelDetectionLevel = Integer.parseInt(preferences.getString("KEY_SETTINGS_TRAVEL_DETECT", "1"));
		} catch (NumberFormatException e) {
			travelDetectionLevel = 1;
		}
	}

	public boolean getTravelEnabled() {
		return travelDetectionLevel > 0 && getUsageProfile() > 0;
	}

	public int getTravelPeriod() {
		return TRAVEL_PERIOD[getUsageProfile()];
	}

	public int getTravelWakeupPeriod() {
		return WAKEUP_PERIOD[getUsageProfile()];
	}

	/** Tiles with this many samples or fewer at a place ask for a fill-in. */
	public int getCoverageFillSamples() {
		return preferences.getInt("KEY_SETTINGS_COVERAGE_FILL_SAMPLES", 2);
	}

	/**
	 * Whether events of this type have used GPS as often in the last hour as the profile allows;
	 * when count is true and they have not, this use is counted.
	 */
	public boolean exceededGps(EventType type, boolean count) {
		long now = System.currentTimeMillis();
		long[] uses = gpsUses.get(type);
		if (uses == null || uses[1] < now - 3600000L)
			uses = new long[]{0, now};
		gpsUses.put(type, uses);
		if (uses[0] >= GPS_PER_HOUR[getUsageProfile()])
			return true;
		if (count)
			uses[0]++;
		return false;
	}

	public void addSpeedTest(int bytes) {
		preferences.edit().putLong("KEY_USAGE_SPEEDTEST_BYTES", preferences.getLong("KEY_USAGE_SPEEDTEST_BYTES", 0) + bytes).apply();
	}

	public void addVideoTest() {
		preferences.edit().putInt("KEY_USAGE_VIDEOTESTS", preferences.getInt("KEY_USAGE_VIDEOTESTS", 0) + 1).apply();
	}
}
