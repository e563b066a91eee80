/*
 * Callbacks for what a radio log reader finds, from call connects and disconnects to service mode
 * screens, neighbours and errors, with times passed as strings.
 */
package com.sydevan.com.mmcextension.rilreader.RadioLog;

/** Receives what the radio log reader finds. */
public interface IRadioListener {
	void onDisconnect(String time, String cause);

	void onRadioEvent(String time, String type, String data);

	void onConnect(String time, String connState);

	void onServiceMode(String time, String svc_json, String svc_text, String svc_name);

	void onServiceMenu(String time, String svc_text, String svc_name);

	void onNeighbors(String time, String neighbors);

	void onError(String error, String errorDetail);
}
