/*
 * Receives Firebase Cloud Messaging data messages, checks on a background thread whether each one
 * is still fresh against a network-time clock, and forwards fresh ones to the main service.
 * onMessageReceived reads the "msg" and "timestamp" fields. A worker thread then computes a start
 * time ten seconds after the sender's timestamp, shifted onto the device clock, and calls
 * passGCMMessage. passGCMMessage broadcasts the message to a running main service, or starts that
 * service when the user is authorized and the service is not marked stopped. getNTPTime falls back
 * to the device clock when the time request fails.
 */
package com.sydevan.com.mmcextension.firebase;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.sydevan.app.utillib.Reporters.ReportManager;
import com.sydevan.app.utillib.Utils.Global;
import com.sydevan.app.utillib.Utils.LoggerUtil;
import com.sydevan.app.utillib.Utils.PreferenceKeys;
import com.sydevan.app.utillib.Utils.SNTPClient;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.securepreferences.SecurePreferences;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Fully qualified class name that is matched against running services and used to build the
     * explicit start intent, so it must equal the main service's real class name.
     */
    private static final String MainServiceClass = "com.sydevan.app.corelib.MainService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            final String msg = remoteMessage.getData().get("msg");
            final String timestampString =  remoteMessage.getData().get("timestamp");
            // a missing or malformed timestamp counts as the time of receipt
            final long time = timestampString != null && timestampString.matches("\\d+")
                    ? Long.parseLong(timestampString) : System.currentTimeMillis();
            // Device-clock reading taken at receipt; the catch block uses it as the reference for
            // its fallback expiry check.
            final long currtime = System.currentTimeMillis();
            LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, "GcmBroadcastReceiver", "onReceive", "received msg, timestamp = " + timestampString + ", msg = " + msg);
            // The service itself is captured as a final Context so the anonymous Runnable can pass
            // it on.
            final Context fContext = this;


            // The time request below can block for up to five seconds, so it runs on a new thread
            // instead of inside onMessageReceived.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long starttime;
                    try {
                        long ntpTime = getNTPTime();
                        long currtime2 = System.currentTimeMillis();
                        // Example: time 1,000,000, ntpTime 1,003,000 and currtime2 1,005,000 give
                        // a correction of 2,000 and a starttime of 1,000,000 + 10,000 + 2,000 =
                        // 1,012,000, which is ten seconds after the send time expressed on the
                        // device clock.
                        starttime = time + 10 * 1000 + (currtime2-ntpTime);

                        LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, "GcmBroadcastReceiver", "onReceive", "NTPtime " + ntpTime + ", correction = " + (currtime2-ntpTime) + ", starttime = " + starttime + ",currtime = " + currtime + ", currtime2 = " + currtime2);

                        // A message is fresh when less than 60 seconds of network time have passed
                        // since its timestamp; with the numbers above, 1,060,000 > 1,003,000, so
                        // it is passed on.
                        if((time + 1000 * 60) > ntpTime) {
                            passGCMMessage(fContext,msg, starttime);
                        } else {
                            LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, "GcmBroadcastReceiver", "onReceive", "Expired GCM MESSAGE" + (time + 1000 * 60) + " < " + ntpTime);
                        }

                    } catch (Exception e) {
                        LoggerUtil.logToFile(LoggerUtil.Level.ERROR, "GcmBroadcastReceiver", "onReceived", "NTP Time check  exception", e);
                        // If anything in the try block throws, freshness is judged against the
                        // device clock read at receipt, and the uncorrected timestamp plus ten
                        // seconds becomes the start time.
                        if((time + 1000 * 60) > currtime) {
                            passGCMMessage(fContext, msg, time + 10 * 1000);
                        }
                    }
                }
            }).start();
        }
    }





    /**
     * Walks every running service and returns true on the first class-name match, false when none
     * matches.
     */
    private boolean isMainServiceRunning(Context c) {

        ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MainServiceClass.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }



    private void passGCMMessage(Context c, String msg, long starttime) {


        LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, "GcmBroadcastReceiver", "onReceive", "msg = " + msg);


        // When the main service is already running, the message and start time are delivered by
        // broadcast rather than by starting the service.
        if(isMainServiceRunning(c))  {

            Intent startIntent = new Intent("com.sydevan.app.MMC.Services.Intents.MMCIntentHandler.GCM_MESSAGE");
            startIntent.putExtra("gsm_message_extra", msg);
            startIntent.putExtra("GCM_STARTTIME_EXTRA", starttime);
            c.sendBroadcast(startIntent);
        }
        else {


            boolean isAuth = ReportManager.getInstance(c.getApplicationContext()).isAuthorized();
            SecurePreferences securePreferences = PreferenceKeys.getSecurePreferences(c);

            // Stopped flag kept in secure preferences; if the key is absent it reads as false,
            // meaning not stopped.
            boolean wasServiceStopped = securePreferences.getBoolean("KEY_SETTINGS_STOPPED_SERVICE", false);
            if (wasServiceStopped) {
                LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, "GcmBroadcastReceiver", "onReceive", "restarting dormant service");

                int usageCount = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext()).getInt("KEY_SETTINGS_USAGE_DORMANT_MODE", 0);
                // Dormant-mode wake-up: once the usage counter reaches 100 and
                // Global.isServiceYeilded is false, the counter is reset to 1 and the stopped flag
                // is cleared, so the start below can go ahead; otherwise a stopped service stays
                // stopped.
                if (usageCount >= 100 && !Global.isServiceYeilded(c)) {
                    PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext()).edit().putInt("KEY_SETTINGS_USAGE_DORMANT_MODE", 1).commit();
                    securePreferences.edit().putBoolean("KEY_SETTINGS_STOPPED_SERVICE", false).commit();
                    wasServiceStopped = false;
                }
            }


            LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, "GcmBroadcastReceiver", "onReceive", "startService");
            // The explicit start intent carries only the message, not the start time, and nothing
            // is started for an unauthorized user.
            if (isAuth && !wasServiceStopped) {
                Intent startIntent = new Intent();
                ComponentName svcName = new ComponentName(c.getPackageName(), MainServiceClass);
                startIntent.putExtra("gsm_message_extra", msg);
                c.startService(startIntent.setComponent(svcName));
            }
        }
    }


    /**
     * Queries the public NTP pool with a 5000 ms timeout; on failure it returns the device clock,
     * which makes the caller's correction roughly zero.
     */
    private long getNTPTime() {
        SNTPClient client = new SNTPClient();
        if(client.requestTime("0.pool.ntp.org", 5000)) {
            return client.getNtpTime();
        }
        return System.currentTimeMillis();
    }

}
