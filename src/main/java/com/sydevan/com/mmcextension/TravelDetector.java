/*
 * Tracks whether the device is travelling and uses that state to decide when coverage fill-in
 * events may run. Travel starts or ends by comparing distances travelled over recent time windows,
 * read from the report database, against fixed thresholds in detectTravellingFromDistance.
 * setTravelling then flips the flags, turns geofences off while moving and back on while
 * stationary, and broadcasts the new state. triggerTravelCheck runs on a one-shot wake-up alarm
 * that it reschedules itself: while moving it fires a travel-check event, and at idle intervals it
 * takes a brief network location. eventCompleted runs a chain of skip rules over the shared travel
 * flags and the UsageLimits counters before handing off to the coverage fill-in checker.
 */
package com.sydevan.com.mmcextension;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.sydevan.app.utillib.DataObjects.EventObj;
import com.sydevan.app.utillib.DataObjects.EventType;
import com.sydevan.app.utillib.ICallbacks;
import com.sydevan.app.utillib.Reporters.ReportManager;
import com.sydevan.app.utillib.Utils.DeviceInfoOld;
import com.sydevan.app.utillib.Utils.Global;
import com.sydevan.app.utillib.Utils.LoggerUtil;
import com.sydevan.app.utillib.Utils.UsageLimits;
import com.sydevan.com.mmcextension.firebase.GeofenceController;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * TravelDetector: class in charge of detecting if the user is truely traveling
 */

public class TravelDetector {

	/**
	 * Supplies the context, last location, event triggering, tracking state and drive test
	 * trigger; nearly every method here reads it.
	 */
	public ICallbacks owner;
	
	/**
	 * Normally changed only through setTravelling, but triggerTravelCheck clears it directly when
	 * the GPS limit is exceeded, which skips the broadcast and the geofence refresh.
	 */
	private boolean _isTravelling = false;
	/**
	 * Set true by detectTravellingFromDistance and confirmTravelling, and cleared by setTravelling
	 * on every change of state.
	 */
	private boolean _travellingConfirmed = false;
    /**
     * Decides whether the not-travelling branch of triggerTravelCheck reschedules its alarm; set
     * true only when the drive test trigger is "travel".
     */
    private boolean _idleWakeups = false;
	/**
	 * Timestamp in ms; idle wakeups are halved while it is within 200000 ms of now, and it is
	 * reset to 0 once that window has passed or travelling starts.
	 */
	private long _tmMightBeMoving = 0l;
	private long _lastTravellingEnded = 0l;
	/**
	 * Absolute time in ms of the next travel-check alarm while travelling; 0 while not travelling.
	 */
	private long _nextTravelCheck = 0l;
    /**
     * Lets detectTravellingFromDistance hold off ending travel until about one travel period has
     * passed.
     */
    private long _timeStartedTravelling = 0l;



    /**
     * Location captured when travelling starts; confirmTravelling seeds it if it is still null.
     */
    private Location _lastLocation = null;
	
	public static final String TAG = TravelDetector.class.getSimpleName();

	/**
	 * Starts at -1, so the first changeWakeType call always builds a wake lock.
	 */
	private int mWakeType = -1;
	private PowerManager.WakeLock wakeLock;
	private PowerManager powerManager;

    private LocationManager locManager;

    private Timer stopTimer = new Timer();
    private StopLocationTimerTask stopTimerTask;
    /**
     * Created lazily in briefNetworkLocation, bound to the looper of the thread that first calls
     * it.
     */
    private Handler handler;

    private CoverageFillinOld coverageFillin = null;

	/**
	 * Holds the thresholds and the fill-in counters that eventCompleted reads and
	 * triggerFillinEvent mutates.
	 */
	UsageLimits _limits;

	/**
	 * Runs on the Timer thread and posts the listener removal to the handler thread; it does
	 * nothing if briefNetworkLocation has never created the handler.
	 */
	class StopLocationTimerTask extends TimerTask {

		@Override
		public void run() {
			if(handler != null) {
			handler.post(new Runnable() {
                @Override
                public void run() {
                    if(Global.checkPermission(owner.getContext(),
                            Manifest.permission.ACCESS_COARSE_LOCATION) ||
                    Global.checkPermission(owner.getContext(),
                            Manifest.permission.ACCESS_FINE_LOCATION)){

                    locManager.removeUpdates(travelListener);
                    }
                }
            });
                        }
		}
	}

    /**
     * _limits and coverageFillin must exist before updateTravelPreference runs, because it reads
     * the limits and passes the fill sample count to coverageFillin.
     */
    public TravelDetector(ICallbacks owner) {
        this.owner = owner;
        new Handler();
        _idleWakeups = false;

        powerManager = (PowerManager) owner.getContext().getSystemService(Context.POWER_SERVICE);
        locManager = (LocationManager) owner.getContext().getSystemService(Context.LOCATION_SERVICE);
        coverageFillin = new CoverageFillinOld(this, owner);
        _limits = new UsageLimits(owner);
        updateTravelPreference();
        _lastTravellingEnded = System.currentTimeMillis();
     }

    public boolean isConfirmed(){
        return _travellingConfirmed;
    }

    /**
     * Cancels the alarm by building a PendingIntent with the same action and request code 0 that
     * setAlarmManager uses. After Timer.cancel, stopTimer cannot schedule tasks again.
     */
    public void stop() {
        try {

            AlarmManager am = (AlarmManager)owner.getContext().getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent("com.sydevan.app.MMC.intent.action.ACTION_ALARM_MINUTE");
            PendingIntent pi = PendingIntent.getBroadcast(owner.getContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            am.cancel(pi);

            locManager.removeUpdates(travelListener);
            stopTimer.cancel();
        } catch (Exception e){
            LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "stop", "Exception", e);
        }
    }

    /**
     * Only while not travelling: it enables geofences at the detection level around the last
     * location, or disables them when detection is off, travel is disabled or the fill-ins
     * preference is 0 (default 1). With no last location, the geofences are left as they were. It
     * always returns true.
     */
    public boolean updateTravelPreference(){

        int allowFillins = PreferenceManager.getDefaultSharedPreferences(owner.getContext()).getInt("KEY_SETTINGS_ALLOW_FILLINS", 1);

        boolean wasIdle = _idleWakeups;

        if (!isTravelling()) {
            GeofenceController geofence = GeofenceController.getInstance(owner.getContext());

            if(_limits.getTravelDetectionLevel() > 0 && _limits.getTravelEnabled() && allowFillins > 0){
                Location loc = owner.getLastLocation();
                if(loc != null)
                    geofence.enableGeofences(_limits.getTravelDetectionLevel(), loc);
            } else {
                geofence.enableGeofences(0, null);
            }
        }

        coverageFillin.setFillSamples(_limits.getCoverageFillSamples());

        return true;
    }


    /**
     * Cancels any pending alarm for the same action before setting a one-shot RTC_WAKEUP alarm, so
     * at most one alarm per action is pending. Failures are logged at DEBUG.
     */
    public void setAlarmManager(String action, long triggerTime){

        AlarmManager am = (AlarmManager) owner.getContext().getSystemService(Context.ALARM_SERVICE);
        try {
                Intent intent = new Intent(action);
                PendingIntent pi = PendingIntent.getBroadcast(owner.getContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                am.cancel(pi);
                am.set(AlarmManager.RTC_WAKEUP, triggerTime, pi);
        }catch (Exception e){
            LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "setAlarmManager", "Exception", e);
        }
    }


    /**
     * A new lock is built only when the type changes and the current lock is not held. If it is
     * held, the request is ignored and mWakeType keeps its old value, so a later call retries.
     * Non-partial types also get ACQUIRE_CAUSES_WAKEUP.
     */
    public void changeWakeType(int type) {
        if (mWakeType != type) {
            if (wakeLock == null || !wakeLock.isHeld()) {
                if (type == PowerManager.PARTIAL_WAKE_LOCK) {
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Partial wakelock");
                } else
                    wakeLock =
                            powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | type, "Partial wakelock");
                mWakeType = type;
            }
        }
    }

    /**
     * called when an event completes; decides whether to run a coverage fill-in
     */
    public void eventCompleted(EventObj eventObj) {

        // Takes the value returned by detectTravellingFromDistance: the 240 s (or widened) window
        // distance, or 0 when travel just ended or was not evaluated. It stays 0 when fill-ins are
        // disallowed, which makes the distance rule below skip.
        int n300sDistance = 0;
        double lat = 0;
        double lng = 0;

        String skipReason = "";

        try {
            int allowFillins = PreferenceManager.getDefaultSharedPreferences(
                    owner.getContext()).getInt("KEY_SETTINGS_ALLOW_FILLINS", 1);
            if (allowFillins > 0){
                // Besides returning a distance, this call starts or ends travelling, so each
                // completed event also refreshes the travel state.
                n300sDistance = detectTravellingFromDistance();
            }

            int n120sDistance = (int) getDistanceTravelled(120);

            // With no location, lat and lng stay 0, and 0,0 is then treated as "no gps location".
            lat = (owner.getLastLocation() != null) ? owner.getLastLocation().getLatitude() : 0;
            lng = (owner.getLastLocation() != null) ? owner.getLastLocation().getLongitude() : 0;
            double acc = (owner.getLastLocation() != null) ? owner
                    .getLastLocation().getAccuracy() : 0;


            // In this else-if chain the first matching rule wins. Example: travelling is
            // confirmed, the 300 s value is 90, the 120 s distance is 50, one consecutive fill-in
            // has run and the profile is 1, so the reason is "120 second distance = 50 after
            // fillin 1". With profile 2 that rule passes.
            if (eventObj.getEventType() == EventType.MAN_TRACKING) {
                skipReason = "manual tracking";
            } else if (ReportManager.getInstance(
                    owner.getContext().getApplicationContext()).manualPlottingEvent != null) {
                skipReason = "manual sampling";
            } else if (ReportManager.getInstance(
                    owner.getContext().getApplicationContext()).manualTransitEvent != null) {
                skipReason = "transit sampling";

            } else if (!_isTravelling) {
                skipReason = "not travelling";
            } else if (_isTravelling && !_travellingConfirmed) {
                skipReason = "travelling not confirmed";
            } else if (lat == 0 && lng == 0) {
                skipReason = "no gps location";
            } else if (acc > _limits._fillinAccuracy) {
                skipReason = "poor gps accuracy = " + acc;
            } else if (n300sDistance < 80) {
                skipReason = "300 second distance = " + n300sDistance;
            } else if (n120sDistance < 80 && _limits._consecFillinCount > 0 && getUsageLimits().getUsageProfile() < 2) {
                skipReason = "120 second distance = " + n120sDistance
                        + " after fillin " + _limits._consecFillinCount;
            } else if (_limits._countFillins >= _limits._fillinsPer3hr) {
                skipReason = "fillins in 3hr > " + _limits._fillinsPer3hr;
            } else if (_limits._consecFillinCount >= _limits._consecFillinLimit) {
                skipReason = "consecutive fillins >= " + _limits._consecFillinLimit;
            }
            // A travel-check event with confirmed travel clears any reason from the chain,
            // bypassing the distance and count limits. The vetoes below still override it.
            if (eventObj.getEventType() == EventType.TRAVEL_CHECK && _travellingConfirmed)
                skipReason = "";

            // Each of these standalone checks overrides whatever the chain decided, and the last
            // one that matches sets the logged reason.
            if (getUsageLimits().getUsageProfile() == 0)
                skipReason = "minimal profile";
            if(EventObj.isDisabledEvent(owner.getContext(), 1024))
                skipReason = "disabledevent";
            if(allowFillins == 0)
                skipReason = "server disabled fillins";
            if(owner.isInTracking())
                skipReason = "in tracking";

            if (DeviceInfoOld.battery < _limits._batteryLimit && DeviceInfoOld.battery > 0) {
                skipReason = "battery " + DeviceInfoOld.battery + " < "
                        + _limits._batteryLimit;
            }
            if (_limits.exceededGps(EventType.EVT_FILLIN, false)) {
                skipReason = "exceeded Gps";
            }

            // Any skip reason found so far resets the consecutive streak. The two busy checks come
            // after this, so a fill-in that is already running or checking does not reset the
            // streak.
            if (skipReason.length() > 0) {
                _limits._consecFillinCount = 0;
            }

            if(owner.isEventRunning(EventType.EVT_FILLIN))
                skipReason = "fill in already running";

            if(coverageFillin.isFillinChecking){
                skipReason = "fill in already checking";
            }
        } catch (Exception e) {
            LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "eventCompleted", "exception: ", e);
            skipReason = "exception";
        }
        if (skipReason.length() == 0) {
            // we are in the middle of travelling, so do coverage fillin
            coverageFillin.check(lat, lng, eventObj);
        } else {
            LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "eventCompleted", "no fill-in because: " + skipReason);
        }

        // check for drive test trigger based on 'detectTravelMode' cap
        HashMap<String, Integer> hm = ReportManager.getHandsetCaps(owner.getContext());

        // The handset cap "capPassiveScan" wins. Otherwise the stored preference is used, and a
        // missing or negative preference becomes 1.
        int detectTravelMode = 1;
        if (hm.containsKey("capPassiveScan")) {
            detectTravelMode = hm.get("capPassiveScan");
        } else {
            detectTravelMode = PreferenceManager.getDefaultSharedPreferences(
                    owner.getContext()).getInt(
                    "KEY_SETTINGS_TRAVEL_MODE", -1);
            if (detectTravelMode < 0) {
                detectTravelMode = 1;
            }
        }
        // When travel is not the drive test trigger and the mode differs from the current level,
        // the mode is stored as a string preference and the limits reload. Example: level 2 with
        // cap 1 writes "1".
        if (_limits.getTravelDetectionLevel() != detectTravelMode
                && !owner.getDriveTestTrigger().equals("travel")) {
            _limits.setTravelDetectionLevel(-1); // to allow change
            PreferenceManager
                    .getDefaultSharedPreferences(owner.getContext())
                    .edit()
                    .putString("KEY_SETTINGS_TRAVEL_DETECT",
                            Integer.toString(detectTravelMode)).commit();
            _limits.updateTravelPreference();
        }
    }

    /**
     * True counts a fill-in toward both the per-3hr and consecutive limits checked in
     * eventCompleted, then fires the singleton event. False ends the consecutive streak.
     */
    public void triggerFillinEvent(boolean fillin) {

        if (fillin) {
            _limits._countFillins++;
            _limits._consecFillinCount++;

            owner.triggerSingletonEvent(EventType.EVT_FILLIN);
        } else {
            _limits._consecFillinCount = 0;
        }
    }

	
	
	
	/**
	 * Returns the truncated 240 s distance when travel is evaluated and not ended, otherwise 0. It
	 * may also start or end travelling as a side effect.
	 */
	public int detectTravellingFromDistance() {

        String logmsg = "";

        double lat = (owner.getLastLocation()!=null)?owner.getLastLocation().getLatitude():0;
        double lng = (owner.getLastLocation()!=null)?owner.getLastLocation().getLongitude():0;
        double acc = (owner.getLastLocation()!=null)?owner.getLastLocation().getAccuracy():0;

		if (!isTravelling()){
			updateTravelPreference();
		}
        try {
            // Since && binds tighter than ||, travel is always evaluated while travelling.
            // Otherwise it is evaluated only when event 512 is not disabled and the usage profile
            // is above 0.
            if (_isTravelling || !EventObj.isDisabledEvent(owner.getContext(), 512)
                    && _limits.getUsageProfile() > 0) {
                double dist120 = getDistanceTravelled(120);
                double dist240 = getDistanceTravelled(240);
                // Equal windows mean nothing was added between 120 s and 240 s ago, so the second
                // window is widened to the whole travel period in seconds.
                if (dist240 == dist120) {
                    dist240 = getDistanceTravelled(_limits.getTravelPeriod() * 60);
                }

                // Stationary rule. Example: dist120 = 40 and dist240 = 90 end travelling and
                // return 0. A negative distance skips this rule.
                if (dist240 >= 0 && dist120 >= 0 && dist120 != dist240
                        && dist120 < 100 && dist240 < 120) {
                    if (_isTravelling) {
                        setTravelling(false);
                        logmsg = "ending travelling because recent locations 2 min apart were near each other";
                    }
                    return 0;
                }

                // Example: dist240 = 180 while not travelling starts travel and returns 180. While
                // already travelling, a large dist240 falls through to the else branch.
                if (!_isTravelling && dist240 > 150) {
                    setTravelling(true);
                    logmsg = "continuing travelling because recent locations were far enough apart";
                    _travellingConfirmed = true;

                } else {
                    // Window is the travel period plus 5 minutes, in seconds; a 5 minute period
                    // gives 600 s.
                    int lastPeriod = (_limits.getTravelPeriod() + 5) * 60;
                    double distance = getDistanceTravelled(lastPeriod);
                    // Ending needs about one travel period since the start, minus 10 s. With a 5
                    // minute period, 300000 - 10000 = 290000 ms, so a trip started 295 s ago that
                    // covered under 120 is ended.
                    if (_isTravelling
                            && _timeStartedTravelling + _limits.getTravelPeriod() * 60000 - 10000 < System.currentTimeMillis()
                            && distance < 120) {
                        setTravelling(false);
                        logmsg = "ending travelling because short distance since last travel check";
                        return 0;
                    } else if (!_isTravelling && distance >= 200) {
                        setTravelling(true);
                        logmsg = "started travelling because of sufficient distance in last "
                                + _limits.getTravelPeriod() + " minutes";
                        _travellingConfirmed = true;
                        if (owner.getDriveTestTrigger().equals("travel") && !owner.isInTracking()){
                            owner.triggerDriveTest("travel", true);
                        }
                    }
                }
                // This may be the widened travel-period distance rather than the 240 s one.
                return (int)dist240;
            } else {
                logmsg = " eventdisabled or minimal";
            }
        } finally{
            if(logmsg.length() > 0){
                logmsg +="lat,lng=" + lat + "," + lng;
            }
        }
        return 0;
    }

	/*
	 * called periodically by the alarm
	 */
    public void triggerTravelCheck() {

        LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "triggerTravelCheck", "alarm");

        // Returning here sets no new alarm, and each alarm is one-shot, so the wake-up chain stops
        // until something schedules it again.
        if (!_limits.getTravelEnabled()) {
            return;
        }


        // Also returns without rescheduling, which suspends the checks.
        if (_limits.exceededGps(EventType.TRAVEL_CHECK, false)){

            _isTravelling = false;

            LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "triggerTravelCheck", "suspended persicoping after exceeded gps limit");
            return;
        }


        if (_isTravelling) {
            // A manual plotting or transit event returns without rescheduling. Manual tracking
            // only logs and still reschedules below.
            if (ReportManager.getInstance(owner.getContext().getApplicationContext()).manualPlottingEvent != null)
                return;

            else if (ReportManager.getInstance(owner.getContext().getApplicationContext()).manualTransitEvent != null)
                return;
            else if (owner.isEventRunning(EventType.MAN_TRACKING)){
                LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "triggerTravelCheck", "travel check not triggered because in tracking mode");
            } else {
                owner.triggerSingletonEvent(EventType.TRAVEL_CHECK);
            }

            // The next check is one travel period away; a 5 minute period gives now + 300000 ms.
            _nextTravelCheck = System.currentTimeMillis() + _limits.getTravelPeriod() * 60 * 1000;
            setAlarmManager("com.sydevan.app.MMC.intent.action.ACTION_ALARM_MINUTE", _nextTravelCheck);

        } else // not travelling
        if (!_isTravelling) {
            // Wi-Fi turns off idle wakeups only on profiles below 2, but the travel drive trigger
            // turns them back on right after.
            if (owner.isWifiConnected())// if wifi connected, stop idle wakeups on low usage profiles
            {
                if (_limits.getUsageProfile() < 2)
                    _idleWakeups = false;
            }
            if (owner.getDriveTestTrigger().equals("travel")) {
                _idleWakeups = true;
            }

            if (_idleWakeups) // brief network locations at defined interval
            {
                // The brief fix needs changeWakeType to have run first, as noted in
                // briefNetworkLocation.
                if (_limits.getTravelDetectionLevel() >= 1) {
                    briefNetworkLocation();
                }
                // Example: a 10 minute wakeup period with profile 1, level 1 and a trigger other
                // than travel gives 12 minutes. Within 200 s of _tmMightBeMoving that becomes 6
                // (integer division).
                int minutes = _limits.getTravelWakeupPeriod();
                if (_limits.getUsageProfile() <= 1
                        && _limits.getTravelDetectionLevel() == 1 &&
                        !owner.getDriveTestTrigger().equals("travel")) {
                    minutes += 2;
                }
                if (_tmMightBeMoving > 0
                        && _tmMightBeMoving + 200000 > System.currentTimeMillis())
                    minutes /= 2;
                else
                    _tmMightBeMoving = 0;

                setAlarmManager("com.sydevan.app.MMC.intent.action.ACTION_ALARM_MINUTE", System.currentTimeMillis() + minutes * 60 * 1000);
            }

            _nextTravelCheck = 0l;
        }
    }

    /*
     * switches travelling on or off, updates geofences and broadcasts the new state
     */
    public void setTravelling(boolean val) {

        // Acts only on a real change, so repeated calls neither rebroadcast nor touch geofences.
        if (val != _isTravelling) {

            GeofenceController geofence = GeofenceController.getInstance(null);

            _isTravelling = val;
            // Stopping clears confirmation, restores geofences by the same rules as
            // updateTravelPreference, and stops tracking that was started by the travel drive
            // trigger.
            if (!_isTravelling)
            {
                // refresh geofences while stationary
                _travellingConfirmed = false;
                int allowFillins = PreferenceManager.getDefaultSharedPreferences(
                        owner.getContext()).getInt("KEY_SETTINGS_ALLOW_FILLINS", 1);

                if(_limits.getTravelDetectionLevel() > 0 && _limits.getTravelEnabled() && allowFillins > 0){

                    Location loc = owner.getLastLocation();
                    if(loc != null)
                        geofence.enableGeofences(_limits.getTravelDetectionLevel(), loc);
                } else {
                    geofence.enableGeofences(0, null);
                }

                if(owner.isInTracking() && owner.getDriveTestTrigger().equals("travel")){

                    owner.stopTracking();
                }

            }

            // triggerTravelCheck runs with _isTravelling already true, so it fires a travel check
            // and schedules the next alarm. Confirmation is cleared after that call, so callers
            // such as detectTravellingFromDistance set it again once this returns.
            if(_isTravelling){
                _lastLocation = owner.getLastLocation();
                _timeStartedTravelling = System.currentTimeMillis();
                triggerTravelCheck();
                _travellingConfirmed = false;
                _tmMightBeMoving = 0l;
                geofence.enableGeofences(0, null);
            }

            Intent intent = new Intent("com.sydevan.app.MMC.ACTION_TRAVEL_DETECT");
            // Receivers get the new state under "EXTRA_TRAVELLING".
            intent.putExtra("EXTRA_TRAVELLING", _isTravelling);
            owner.getContext().sendBroadcast(intent);

        }

    }

    public boolean isTravelling(){
        return _isTravelling;
    }

	/*
	 * returns distance travelled over the last period
	 * @period number of seconds
	 */
	private double getDistanceTravelled(int period) {
		// The period is in seconds and is passed straight to the database provider.
		return ReportManager.getInstance(
				owner.getContext().getApplicationContext()).getDBProvider()
				.getDistanceTravelled(period);
	}

	/**
	 * The first call only seeds _lastLocation and does not confirm. Later calls confirm when loc
	 * is non-null. It always returns true.
	 */
	public boolean confirmTravelling(Location loc) {
		
		if(_lastLocation == null)
		{
			_lastLocation = loc;
			return true;
		}

		if (_lastLocation != null && !_travellingConfirmed && loc != null) {
			String dbg = " lat,lng=" + loc.getLatitude() + "," + loc.getLongitude();

			_travellingConfirmed = true;
            LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "confirmTravelling", "Travel confirmed. " + dbg);
		}

		return true;
	}

    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * stop or briefNetworkLocation use it.
     */
    private CoarseListenerForTravelling travelListener = new CoarseListenerForTravelling();
	/**
	 * Requests network fixes with zero minimum time and distance, then removes the listener after
	 * 1500 ms, the same span as the wake lock timeout.
	 */
	public void briefNetworkLocation() {

        try {

            // Precondition: changeWakeType must have run first. Otherwise this throws, the
            // exception is logged, and no location is requested.
            wakeLock.acquire(1500);
            //check permissions for android 23+
            if (_limits.getTravelDetectionLevel() >= 1
                    && ((Global.checkPermission(owner.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) ||
                    Global.checkPermission(owner.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)))) {


                locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, travelListener);
        }

            // new Handler() binds to the calling thread's looper, so the first caller fixes the
            // thread that runs the removal.
            if(handler == null)
                handler = new Handler();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(Global.checkPermission(owner.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) ||
                            Global.checkPermission(owner.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                        locManager.removeUpdates(travelListener);
                    }
                }
            }, 1500);
        }catch(Exception e){
            LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "briefNetworkLocation", "Exception", e);
        }
    }

	public UsageLimits getUsageLimits() {
		return _limits;
	}
    /**
     * Only logs each fix it receives; the other callbacks do nothing.
     */
    class CoarseListenerForTravelling implements LocationListener {

    @Override
    public void onLocationChanged(Location location) {
        LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, "CoarseListenerForTravelling", "onLocationUpdate", "lat=" + location.getLatitude()
                + ", lng=" + location.getLongitude() + ", acc="
                + location.getAccuracy());
    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }
    }
}
