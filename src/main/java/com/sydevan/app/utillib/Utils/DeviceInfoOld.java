package com.sydevan.app.utillib.Utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceInfoOld {

	/** Battery level in percent, kept up to date by MainService; 0 while unknown. */
	public static int battery = 0;

	public static int getPhoneType(Context context) {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null ? TelephonyManager.PHONE_TYPE_NONE : telephony.getPhoneType();
	}
}
