package com.sydevan.app.utillib.DataObjects;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.sydevan.app.utillib.Reporters.ReportManager;

/** The call state that MainService's phone listener keeps, and network lookups. */
public class PhoneState {

	public static final Uri SIGNAL_STRENGTHS_URI =
			Uri.parse("content://com.sydevan.app.mmcutility.ContentProvider.Tables/signal_strengths");

	public long offhookTime;
	public long timeConnected;
	public long disconnectTime;
	/** The disconnect cause the radio log reported for the last call, or null. */
	public String lastDroppedCause;
	/** The cause that the dropped-call heuristic found. */
	public String heurCause;
	/** TelephonyManager.CALL_STATE_* of the last call state change. */
	public int callState = TelephonyManager.CALL_STATE_IDLE;

	private final Context context;

	public PhoneState(Context context) {
		this.context = context.getApplicationContext();
	}

	public boolean isOffHook() {
		return callState == TelephonyManager.CALL_STATE_OFFHOOK;
	}

	public int getPhoneType() {
		return telephony(context).getPhoneType();
	}

	public int getNetworkType() {
		return getNetworkType(context);
	}

	public static int getNetworkType(Context context) {
		return telephony(context).getNetworkType();
	}

	/** Speed tier of a TelephonyManager network type: 1-2 2G, 3 3G, 4 3.5G, 5 LTE, 0 unknown. */
	public static int getNetworkGeneration(int networkType) {
		switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return 1;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				return 2;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				return 3;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				return 4;
			case TelephonyManager.NETWORK_TYPE_LTE:
				return 5;
			default:
				return 0;
		}
	}

	/** 10 when the active connection is wifi, 0 otherwise. */
	public static int ActiveConnection(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI ? 10 : 0;
	}

	/** The store's signal rows of the deltaMs before endTime, newest first. */
	public Cursor fetchSignals(int deltaMs, long endTime) {
		return ReportManager.getInstance(context).getDBProvider().query(SIGNAL_STRENGTHS_URI, null,
				"timestamp > ? and timestamp <= ?",
				new String[]{String.valueOf(endTime - deltaMs), String.valueOf(endTime)}, "timestamp desc");
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
}
