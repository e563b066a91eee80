/*
 * Receives precise call-state and precise data-connection-state broadcasts and re-broadcasts a
 * copy with a chosen set of extras to the package in ListenerDispatcher.appname. Intents without
 * extras are ignored, and data-connection changes are forwarded only for the "default" APN type.
 * Missing integer extras are copied as -1. Exceptions are logged and swallowed, and the result
 * code is set to RESULT_OK only when processing reaches the end without returning early.
 */
package com.sydevan.com.mmcextension.rilreader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

public class PhoneBroadcastReceiver extends BroadcastReceiver {

    public static final String TAG = "PhoneBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        MMCLogger.logToFile(MMCLogger.Level.DEBUG, TAG, "onReceive", " ");


        // Sets a default target package the first time through; it persists in the static field
        // that ListenerDispatcher also uses. The if governs only the next line, despite the
        // indentation of the block that follows.
        if(ListenerDispatcher.appname == null)
            ListenerDispatcher.appname = "com.sydevan.app.MMC_pro";
            if (intent.getExtras() != null && !intent.getExtras().isEmpty()) {
                try {

                   // The copy keeps the incoming action, so receivers in the target package filter
                   // on the same system action names.
                   Intent send = new Intent(intent.getAction());
                    send.setPackage(ListenerDispatcher.appname);

                    // Each call-state integer is copied with -1 standing for an absent extra.
                    if (intent.getAction().equals("android.intent.action.PRECISE_CALL_STATE")) {

                        send.putExtra("ringing_state", intent.getIntExtra("ringing_state", -1));
                        send.putExtra("foreground_state", intent.getIntExtra("foreground_state", -1));
                        send.putExtra("background_state", intent.getIntExtra("background_state", -1));
                        send.putExtra("disconnect_cause", intent.getIntExtra("disconnect_cause", -1));
                        send.putExtra("precise_disconnect_cause", intent.getIntExtra("precise_disconnect_cause", -1));
                        context.sendBroadcast(send);
                    } else if (intent.getAction().equals("android.intent.action.PRECISE_DATA_CONNECTION_STATE_CHANGED")) {

                        // Non-default APN types return early, with no broadcast and no result code
                        // set.
                        if(!intent.getStringExtra("apnType").equals("default")) {
                            return;
                        }
                        send.putExtra("state", intent.getIntExtra("state", -1));
                        send.putExtra("networkType", intent.getIntExtra("networkType", -1));
                        send.putExtra("reason", intent.getStringExtra("reason"));
                        send.putExtra("failCause", intent.getStringExtra("failCause"));
                        send.putExtra("apnType", intent.getStringExtra("apnType"));
                        send.putExtra("apn", intent.getStringExtra("apn"));
                        // The cast selects the Parcelable overload of putExtra.
                        send.putExtra("linkProperties", (Parcelable) intent.getParcelableExtra("linkProperties"));
                        context.sendBroadcast(send);
                    }

                    // Also reached for actions other than the two handled above, in which case
                    // nothing is broadcast.
                    this.setResultCode(Activity.RESULT_OK);
                } catch (Exception e) {
                    MMCLogger.logToFile(MMCLogger.Level.DEBUG, TAG, "onReceive", "exception", e);
                }

            }
    }
}
