/*
 * Implements the radio log listener by turning each callback into a broadcast intent with a fixed
 * action and string extras, sent through the owning service. Before sending, every intent is
 * restricted to the package held in the static appname, which PhoneBroadcastReceiver fills in when
 * it is null. onRadioEvent sends nothing. Receivers read the values back with the EXTRA_ keys.
 */
package com.sydevan.com.mmcextension.rilreader;

import android.app.Service;
import android.content.Intent;

import com.sydevan.com.mmcextension.rilreader.RadioLog.IRadioListener;

public class ListenerDispatcher implements IRadioListener {

    public static final String ACTION_RAWRIL_RESPONSE =  "com.sydevan.app.MMC.intent.RAWRIL_RESPONSE";
    /**
     * Action names that receivers filter on; each callback below sends exactly one of them.
     */
    public static final String ACTION_RADIOLOG_CONNECT = "com.sydevan.app.MMC.intent.RADIOLOG_CONNECT";
    public static final String ACTION_RADIOLOG_DISCONNECT = "com.sydevan.app.MMC.intent.RADIOLOG_DISCONNECT";
    public static final String ACTION_RADIOLOG_SERVICEMODE = "com.sydevan.app.MMC.intent.RADIOLOG_SERVICE";
    public static final String ACTION_RADIOLOG_SERVICEMENU = "com.sydevan.app.MMC.intent.RADIOLOG_SERVICEMENU";
    public static final String ACTION_RADIOLOG_NEIGHBORS = "com.sydevan.app.MMC.intent.RADIOLOG_NEIGHBORS";
    public static final String ACTION_RADIOLOG_ERROR = "com.sydevan.app.MMC.intent.RADIOLOG_ERROR";

    /**
     * Extra keys for the broadcasts; each value is put as the String the callback received.
     */
    public static final String EXTRA_RADIOLOG_TIME = "radio_time";
    public static final String EXTRA_RADIOLOG_SVC_JSON = "radio_svc_json";
    public static final String EXTRA_RADIOLOG_SVC_TEXT = "radio_svc_text";
    public static final String EXTRA_RADIOLOG_SVC_NAME = "radio_svc_name";
    public static final String EXTRA_RADIOLOG_DISC_CAUSE = "radio_disc_cause";
    public static final String EXTRA_RADIOLOG_CONN_STATE = "radio_conn_state";
    public static final String EXTRA_RADIOLOG_NEIGHBORS = "radio_neighbors";
    public static final String EXTRA_RADIOLOG_ERROR = "radio_error";
    public static final String EXTRA_RADIOLOG_ERROR_DETAIL = "radio_error_detail";
    /**
     * Target package shared by all instances and by PhoneBroadcastReceiver; while it is null,
     * setPackage(null) leaves the broadcast unrestricted.
     */
    public static String appname=null;

    /**
     * Service whose sendBroadcast delivers every intent; it must be set before any callback fires.
     */
    Service owner = null;

    public ListenerDispatcher(Service s)
    {
        owner = s;
    }

    @Override
    public void onDisconnect(String time, String cause) {
        Intent i = new Intent(ACTION_RADIOLOG_DISCONNECT);
        i.putExtra(EXTRA_RADIOLOG_TIME, time);
        i.putExtra(EXTRA_RADIOLOG_DISC_CAUSE, cause);
        sendIntent(i);
    }

    /**
     * Raw radio events are dropped, and no broadcast is sent for them.
     */
    @Override
    public void onRadioEvent(String time, String type, String data) {
    }

    @Override
    public void onConnect(String time, String connState) {
        Intent i = new Intent(ACTION_RADIOLOG_CONNECT);
        i.putExtra(EXTRA_RADIOLOG_TIME, time);
        i.putExtra(EXTRA_RADIOLOG_CONN_STATE, connState);
        sendIntent(i);

    }

    @Override
    public void onServiceMode(String time, String svc_json, String svc_text, String svc_name) {

        Intent i=new Intent(ACTION_RADIOLOG_SERVICEMODE);
        i.putExtra(EXTRA_RADIOLOG_TIME,time);
        i.putExtra(EXTRA_RADIOLOG_SVC_JSON,svc_json);
        i.putExtra(EXTRA_RADIOLOG_SVC_TEXT,svc_text);
        i.putExtra(EXTRA_RADIOLOG_SVC_NAME,svc_name);
        sendIntent(i);
    }

    @Override
    public void onServiceMenu(String time, String svc_text, String svc_name) {
        Intent i=new Intent(ACTION_RADIOLOG_SERVICEMENU);
        i.putExtra(EXTRA_RADIOLOG_TIME,time);
        i.putExtra(EXTRA_RADIOLOG_SVC_TEXT,svc_text);
        i.putExtra(EXTRA_RADIOLOG_SVC_NAME,svc_name);
        sendIntent(i);
    }

    @Override
    public void onNeighbors(String time, String neighbors) {
        Intent i=new Intent(ACTION_RADIOLOG_NEIGHBORS);
        i.putExtra(EXTRA_RADIOLOG_TIME,time);
        i.putExtra(EXTRA_RADIOLOG_NEIGHBORS,neighbors);
        sendIntent(i);
    }

    @Override
    public void onError(String error, String errorDetail) {
        Intent i=new Intent(ACTION_RADIOLOG_ERROR);
        i.putExtra(EXTRA_RADIOLOG_ERROR, error);
        i.putExtra(EXTRA_RADIOLOG_ERROR_DETAIL, errorDetail);
        sendIntent(i);
    }


    /**
     * appname is read on every send, so a later change to it applies to all later broadcasts.
     */
    private void sendIntent(Intent i) {
        i.setPackage(appname);
        owner.sendBroadcast(i);
    }


}
