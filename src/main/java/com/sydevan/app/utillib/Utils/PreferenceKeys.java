package com.sydevan.app.utillib.Utils;

import android.content.Context;

import com.securepreferences.SecurePreferences;

public class PreferenceKeys {

	private static SecurePreferences securePreferences;

	/** The app's one encrypted preference store. */
	public static synchronized SecurePreferences getSecurePreferences(Context context) {
		if (securePreferences == null)
			securePreferences = new SecurePreferences(context.getApplicationContext());
		return securePreferences;
	}
}
