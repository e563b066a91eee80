package com.sydevan.com.mmcextension.rilreader.RadioLog;

import android.telephony.TelephonyManager;

import org.json.JSONObject;

/**
 * One radio log line that an expression recognised: its label and values, and for calls the
 * connect state or disconnect cause, for service mode screens their name and fields.
 */
public class RadioEvent {
	public String label;
	public String values;
	public JSONObject servicemode;
	public String screenName;
	public String connect;
	public String disconnect;
	private final long time = System.currentTimeMillis();

	public RadioEvent(String line) {
		values = line;
	}

	/** When the line was read, in ms. */
	public String getTime() {
		return String.valueOf(time);
	}

	/** The position just after the first find in the line, or -1. */
	public static int contains(String line, String find) {
		int pos = line.indexOf(find);
		return pos < 0 ? -1 : pos + find.length();
	}

	/**
	 * The event of the line: the phone type's own kind (GSM or CDMA) first, then RILD, then
	 * QCRIL once its expressions are filled; null when none recognises it.
	 */
	public static RadioEvent createRadioEvent(String line, int phoneType) {
		RadioEvent event = phoneType == TelephonyManager.PHONE_TYPE_CDMA
				? RadioEventCDMA.createRadioEvent(line) : RadioEventGSM.createRadioEvent(line);
		if (event == null)
			event = RadioEventRILD.createRadioEvent(line);
		if (event == null && RadioEventQCRIL.exprs[0] != null)
			event = RadioEventQCRIL.createRadioEvent(line);
		return event;
	}
}
