package com.sydevan.com.mmcextension.firebase;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.sydevan.app.utillib.Utils.LoggerUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

public class GeofenceController implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {
    protected static final String TAG = "GeofenceController";

    /**
     * The currently registered geofence, or null when none is active.
     */
    private       Geofence               mGeofence       = null;
    private        boolean               geoEnabled        = false;
    private Context mContext;

    private static GeofenceController singleton;

    protected GoogleApiClient mGoogleApiClient;

    private PendingIntent       mGeofencePendingIntent;
    private static boolean       geofenceApiReady;


    private GeofenceController(Context c) {
        mContext = c;

        buildGoogleApiClient();

        // Connection is asynchronous; onConnected or onConnectionFailed reports the outcome.
        mGoogleApiClient.connect();

    }

    public static GeofenceController getInstance(Context c) {
        if (singleton == null) {

            synchronized (GeofenceController.class) {
                singleton = new GeofenceController(c);
            }
        }
        // Each caller's non-null context replaces the stored one, which is used for later
        // PendingIntents and error strings.
        if (c != null)
            singleton.mContext = c;
        return singleton;
    }


    protected synchronized void buildGoogleApiClient() {

        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onConnected(Bundle connectionHint) {

        geofenceApiReady = true;

        Log.i(TAG, "Connected to GoogleApiClient");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "Connection suspended");
    }

    private GeofencingRequest getGeofencingRequest(Location loc) {
        try {
            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

            // Stored as soon as the request is built, before onResult reports the outcome, so the
            // check in enableGeofences sees it from this point on; a failed request clears it.
            mGeofence = new Geofence.Builder()
                    .setRequestId("mmctravel")
                    .setCircularRegion(
                            loc.getLatitude(),
                            loc.getLongitude(),
                            200
                    )
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .build();

            builder.addGeofence(mGeofence);

            return builder.build();
        }
        catch (Exception e){
            Log.e(TAG, "getGeofencingRequest (location)", e);
        }

        return null;

    }

    private PendingIntent getGeofencePendingIntent() {
        if (mGeofencePendingIntent != null)
            return mGeofencePendingIntent;

        Intent intent = new Intent(mContext, MyGeofenceTransitionIntentService.class);
        // Request code 0 and the same Intent give the same PendingIntent on every call, so
        // removeGeofences matches the one passed to addGeofences.
        return PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Enables or disables geofences
     * @param enable - positive to enable geofences, otherwise disable them
     * @param loc - starting location
     */
    public void enableGeofences(int enable, Location loc) {
        try {
            // Disabling always passes this check; enabling passes only while no geofence is
            // registered, so a repeated enable call does nothing until the current geofence is
            // removed.
            if (enable <= 0 || mGeofence == null) {

                if (enable > 0)
                    geoEnabled = true;
                else
                    geoEnabled = false;

                if (geoEnabled) {

                    // A null location still leaves geoEnabled true, but no geofence is added.
                    if (loc != null) {

                        LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "enableGeofences TRUE location=", loc.toString());

                        addGeofences(loc);
                    }

                } else {

                    if (mGeofence != null){
                        LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "enableGeofences FALSE ", "Removed geofence");
                        LocationServices.GeofencingApi.removeGeofences(
                                mGoogleApiClient,
                                getGeofencePendingIntent()
                        ).setResultCallback(this); // Result processed in onResult().
                        // Cleared without waiting for onResult, so the next enable call registers
                        // a new geofence around its own location.
                        mGeofence = null;
                    }
                }

            }

        }
        catch (Exception e){
            LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "enableGeofences", "exception", e );
            mGeofence = null;
        }

    }


    /**
     * Adds geofences, which sets alerts to be notified when the device enters or exits one of the
     * specified geofences.
     */
    private void addGeofences(Location loc) {


        LocationServices.GeofencingApi.addGeofences(
                mGoogleApiClient,
                getGeofencingRequest(loc),
                getGeofencePendingIntent()
        ).setResultCallback(this); // Result processed in onResult().
    }

    /**
     * Runs when the result of calling addGeofences() and removeGeofences() becomes available.
     * Either method can complete successfully or with an error.
     *
     * @param status The Status returned when addGeofences() or removeGeofences() get called.
     */
    @Override
    public void onResult(Status status) {
        if (status.isSuccess()) {
            String output_message;

            // Add and remove are told apart only by geoEnabled at callback time, not by which call
            // produced this status.
            if (!geoEnabled){

                output_message = "geofences_disabled";
            }
            else {
                output_message = "geofences_updated";
            }
            Log.v(TAG, output_message);

        } else {
            // Get the status code for the error and log it using a user-friendly message.
            String errorMessage = MyGeofenceTransitionIntentService.getErrorString(mContext,
                    status.getStatusCode());
            Log.e(TAG, errorMessage);
            mGeofence = null;   // nothing registered: the next enable call tries again

        }
    }

}
