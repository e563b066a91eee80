/*
 * Keeps one SecurePreferences instance for the process and rebuilds it when a different
 * application context asks.
 */
package com.sydevan.app.utillib.Utils;

import android.content.Context;

import com.securepreferences.SecurePreferences;

public class PreferenceKeys {

	private static SecurePreferences securePreferences;
	private static Context owner;

	/** The application's one encrypted preference store. */
	public static synchronized SecurePreferences getSecurePreferences(Context context) {
		// Compares application contexts, so an app's activities and services share the store
		// instead of rebuilding it.
		if (securePreferences == null || owner != context.getApplicationContext()) {
			owner = context.getApplicationContext();
			securePreferences = new SecurePreferences(owner);
		}
		return securePreferences;
	}
}
