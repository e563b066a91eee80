/*
 * IntentService that handles geofence transition intents from Google Play location services on its
 * worker thread. onHandleIntent parses the GeofencingEvent and stops after logging if the event
 * carries an error. On an exit it marks the device as travelling, and it logs enter and exit
 * transitions with the request IDs of the geofences that fired. Any other transition type is
 * logged as an error. getErrorString and getTransitionString turn status codes and transition
 * types into fixed strings for these log lines.
 */
package com.sydevan.com.mmcextension.firebase;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sydevan.app.utillib.Utils.Global;
import com.sydevan.app.utillib.Utils.LoggerUtil;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;

public class MyGeofenceTransitionIntentService extends IntentService {
    protected static final String TAG = "MyGeofenceTransitionIntentService";


    /**
     * This constructor is required, and calls the super IntentService(String)
     * constructor with the name for a worker thread.
     */
    public MyGeofenceTransitionIntentService() {
        // Use the TAG to name the worker thread.
        super(TAG);
    }

    /**
     * Only defers to IntentService; no extra setup happens here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Handles incoming intents.
     * @param intent sent by Location Services.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // On error the transition is never read, so the travelling flag is left untouched.
        if (geofencingEvent.hasError()) {
            String errorMessage = getErrorString(this,
                    geofencingEvent.getErrorCode());
            LoggerUtil.logToFile(LoggerUtil.Level.ERROR, "GeofenceTransitionsIntentService", "onHandleIntent", "error " + errorMessage);
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Only an exit sets travelling; an enter does not reset it to false here.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT ) {
            Global.setTravelling(true);
        }



        // Test that the reported transition was of interest.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

            // Get the geofences that were triggered. A single event can trigger
            // multiple geofences.
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

            // Log the transition details.
            String geofenceTransitionDetails = getGeofenceTransitionDetails(this, geofenceTransition, triggeringGeofences);

            LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, "MyGeofenceTransitionIntentService", "onHandleIntent GEOFENCE", geofenceTransitionDetails);


        } else {
            // Log the error.
            LoggerUtil.logToFile(LoggerUtil.Level.ERROR, "MyGeofenceTransitionIntentService", "onHandleIntent", "invalid type " + geofenceTransition);

        }
    }


    /**
     * Builds a line such as "Exited: home, office" from the transition label and the request IDs
     * joined by ", "; an empty list gives "Exited: ".
     */
    private String getGeofenceTransitionDetails(Context context, int geofenceTransition, List<Geofence> triggeringGeofences) {
        String geofenceTransitionString = getTransitionString(geofenceTransition);

        ArrayList<String> triggeringGeofencesIdsList = new ArrayList<String>();
        for (Geofence geofence : triggeringGeofences) {
            triggeringGeofencesIdsList.add(geofence.getRequestId());
        }
        String triggeringGeofencesIdsString = TextUtils.join(", ",  triggeringGeofencesIdsList);

        return geofenceTransitionString + ": " + triggeringGeofencesIdsString;
    }



    /**
     * Static so it can be called without an instance; any code other than the three listed maps to
     * "unknown_geofence_error".
     */
    public static String getErrorString(Context context, int errorCode) {
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "geofence_not_available";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "geofence_too_many_geofences";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "geofence_too_many_pending_intents";
            default:
                return "unknown_geofence_error";
        }
    }


    /**
     * Any value other than enter or exit maps to "Unknown".
     */
    private String getTransitionString(int transitionType) {
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return "Entered";
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return "Exited";
            default:
                return "Unknown";
        }
    }
}
