package com.sydevan.app.utillib.Utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.sydevan.app.corelib.MainService;

import java.util.List;

/** App-wide state and lookups. */
public class Global {

	/** Usage limits of the running MainService. */
	public static UsageLimits usageLimits;
	/** True while the main service listens to GPS. */
	public static boolean gpsRunning;

	private static Context appContext;

	/** Called by MainService as it starts; calls that pass a null context use this one. */
	public static void setAppContext(Context context) {
		appContext = context.getApplicationContext();
	}

	private static Context orApp(Context context) {
		return context != null ? context : appContext;
	}

	public static UsageLimits getUsageLimits() {
		return usageLimits;
	}

	public static boolean checkPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/** The API key saved at registration, or null before registration. */
	public static String getApiKey(Context context) {
		return PreferenceKeys.getSecurePreferences(orApp(context)).getString("KEY_SETTINGS_APIKEY", null);
	}

	public static String getApiUrl(Context context) {
		return getString(context, "MMC_URL_LIN");
	}

	/** The string resource of this name, or null when there is none. */
	public static String getString(Context context, String name) {
		Context c = orApp(context);
		int id = c.getResources().getIdentifier(name, "string", c.getPackageName());
		return id == 0 ? null : c.getString(id);
	}

	/**
	 * 1 foreground, 2 background, 3 visible, 4 perceptible, 5 service, 0 unknown or not running.
	 */
	public static int getAppImportance(String packageName, Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
		if (processes == null)
			return 0;
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (!process.processName.equals(packageName))
				continue;
			switch (process.importance) {
				case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND: return 1;
				case ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND: return 2;
				case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE: return 3;
				case ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE: return 4;
				case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE: return 5;
				default: break;
			}
		}
		return 0;
	}

	public static boolean isGpsRunning() {
		return gpsRunning;
	}

	/** True when the service has stepped aside for another monitoring app on this device. */
	public static boolean isServiceYeilded(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("KEY_SETTINGS_SERVICE_YIELDED", false);
	}

	/** Tells the running main service's travel detector that the phone is travelling, or not. */
	public static void setTravelling(boolean travelling) {
		MainService service = MainService.getInstance();
		if (service != null)
			service.getTravelDetector().setTravelling(travelling);
	}
}
