/*
 * Runs as a sticky background service that, when created, builds the monitoring and test parts and
 * hands each the one Callbacks object and the main-looper handler, then subscribes to telephony,
 * GPS, battery and app broadcasts. The listeners keep shared state (last location, satellite
 * count, service state, the current connect event and PhoneState) and write location and signal
 * rows into the provider tables through ReportManager's DB provider. Events are held at most one
 * per type in runningEvents: triggerSingletonEvent adds them, and completeEvent, unstageEvent and
 * stopTracking remove them, all under the callbacks object's lock. Active tests are dispatched by
 * event type in startActiveTest, and a script queue runs them in turn, advanced by
 * setActiveTestComplete. Every part and listener is built in onCreate, so nothing here works
 * before it; onDestroy undoes the subscriptions and clears the static instance.
 */
package com.sydevan.app.corelib;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.sydevan.app.utillib.DataObjects.EventObj;
import com.sydevan.app.utillib.DataObjects.EventType;
import com.sydevan.app.utillib.DataObjects.PhoneState;
import com.sydevan.app.utillib.ICallbacks;
import com.sydevan.app.utillib.Reporters.ReportManager;
import com.sydevan.app.utillib.Utils.DeviceInfoOld;
import com.sydevan.app.utillib.Utils.Global;
import com.sydevan.app.utillib.Utils.LoggerUtil;
import com.sydevan.app.utillib.Utils.UsageLimits;
import com.sydevan.com.mmcextension.EventTriggers.SpeedTestTrigger;
import com.sydevan.com.mmcextension.EventTriggers.VideoTestTrigger;
import com.sydevan.com.mmcextension.PhoneHeuristic;
import com.sydevan.com.mmcextension.TravelDetector;
import com.sydevan.com.mmcextension.VQ.VQManager;
import com.sydevan.com.mmcextension.datamonitor.AppDataStatisticsRunnable;
import com.sydevan.com.mmcextension.datamonitor.StatsManager;
import com.sydevan.com.mmcextension.rilreader.ListenerDispatcher;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The app's background service: it creates and joins the monitoring parts and the active tests,
 * keeps the phone's state for them, and records signal and location rows into the store.
 * The parts reach it through its ICallbacks, {@link #getCallbacks()}.
 */
public class MainService extends Service {

	private static final String TAG = MainService.class.getSimpleName();
	/**
	 * Base URI of the provider's tables; a table name is appended, so the location rows go to
	 * TABLES + "locations".
	 */
	private static final String TABLES = "content://com.sydevan.app.mmcutility.ContentProvider.Tables/";
	/** Wait after a call ends before judging it, so that a radio log cause can arrive first. */
	static final long DISCONNECT_DELAY_MS = 2000;
	/** How long a travel check or fill-in event samples before it completes. */
	public static final long SAMPLING_EVENT_MS = 30000;

	/**
	 * ACTION_ALARM_MINUTE, ACTION_GCM_MESSAGE, ACTION_SMS_DELIVERED and ACTION_ALARM_SCANAPPS are
	 * received by intentReceiver; the three LIVESTATUS actions are broadcast by the location and
	 * GNSS callbacks.
	 */
	public static final String ACTION_ALARM_MINUTE = "com.sydevan.app.MMC.intent.action.ACTION_ALARM_MINUTE";
	public static final String ACTION_GCM_MESSAGE = "com.sydevan.app.MMC.Services.Intents.MMCIntentHandler.GCM_MESSAGE";
	public static final String EXTRA_GCM_MESSAGE = "gsm_message_extra";
	public static final String EXTRA_GCM_STARTTIME = "GCM_STARTTIME_EXTRA";
	public static final String ACTION_SMS_DELIVERED = "com.sydevan.app.MMC.Services.Intents.MMCIntentHandler.SMS_DELIVERED";
	public static final String ACTION_LIVESTATUS_UPDATE = "com.sydevan.app.MMC.Activities.Livestatus.ACTION_UPDATE";
	public static final String ACTION_LIVESTATUS_LOCATION = "com.sydevan.app.MMC.Activities.Livestatus.UPDATE_LOCATION";
	public static final String ACTION_LIVESTATUS_GPS = "com.sydevan.app.MMC.Activities.Livestatus.UPDATE_GPS_STATUS";
	public static final String ACTION_ALARM_SCANAPPS = "com.sydevan.app.MMC.Services.Intents.MMCIntentHandler.ALARM_SCANAPPS";
	/** Length of a device statistics bucket. */
	static final long STATS_BUCKET_MS = 15 * 60 * 1000;
	/** How long a dialled call may take to connect. */
	static final long CONNECT_TIMEOUT_MS = 30000;
	/** Trigger of the tests the service starts itself (push message, test script). */
	static final int SERVICE_TRIGGER = 2;

	/**
	 * Set in onCreate and cleared in onDestroy; the UI fragments reach the service only through
	 * this, and get null while no service runs.
	 */
	private static MainService running;

	/**
	 * The same instance is handed to every part, and it is also the lock that guards
	 * runningEvents.
	 */
	private final Callbacks callbacks = new Callbacks();
	/** The parts' handler; it shows the messages (9999) that VQManager has for the user. */
	private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			// Returning false passes other message codes on to the Handler's own handleMessage;
			// Runnables posted here, such as statsBucket or the delayed tests, run directly and
			// never reach this callback.
			if (message.what != 9999)
				return false;
			Toast.makeText(MainService.this, (String) message.obj, Toast.LENGTH_LONG).show();
			return true;
		}
	});
	/**
	 * At most one event per type; an entry is removed only by the exact object it holds (see
	 * endRunning), except MAN_TRACKING, which stopTracking removes by type.
	 */
	private final HashMap<EventType, EventObj> runningEvents = new HashMap<EventType, EventObj>();

	private PhoneState phoneState;
	private PhoneHeuristic phoneHeuristic;
	private TravelDetector travelDetector;
	private SpeedTestTrigger speedTestTrigger;
	private VideoTestTrigger videoTestTrigger;
	private VQManager vqManager;
	private StatsManager statsManager;
	private AppDataStatisticsRunnable appDataRunnable;
	private ReportManager reportManager;
	private TelephonyManager telephony;
	private Location lastLocation;
	/**
	 * All satellites in the last GNSS status, not only those used in the fix.
	 */
	private int lastNumSatellites;
	/**
	 * Stays -1 until the first service state callback.
	 */
	private int lastServiceState = -1;
	/**
	 * Replaced at each off hook and kept after the call ends; getStartEvent hands it out, and the
	 * radio log's connect broadcast sets its connect time.
	 */
	private EventObj connectEvent;
	/** The test script's tests still to run, and whether it is held. */
	private final LinkedList<EventType> script = new LinkedList<EventType>();
	/**
	 * Set by pauseScript; when true, nextScriptTest starts nothing, but a test already running
	 * goes on and its completion still clears scriptRunning.
	 */
	private boolean scriptPaused;
	/** The script's test that has not yet reported complete. */
	private EventType scriptRunning;

	/** Whether the running service is in tracking (drive test) mode. */
	public static boolean isInTracking() {
		// False whenever no service is running.
		return running != null && running.callbacks.isInTracking();
	}

	/** The running service, or null. */
	public static MainService getInstance() {
		return running;
	}

	public ICallbacks getCallbacks() {
		return callbacks;
	}

	public PhoneState getPhoneState() {
		return phoneState;
	}

	public TravelDetector getTravelDetector() {
		return travelDetector;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so getInstance finds this service even while the parts below are still being
		// built.
		running = this;
		Global.setAppContext(this);
		reportManager = ReportManager.getInstance(this);
		phoneState = new PhoneState(this);
		phoneHeuristic = new PhoneHeuristic(callbacks, phoneState);
		// A shared static, replaced each time the service is created.
		Global.usageLimits = new UsageLimits(callbacks);
		travelDetector = new TravelDetector(callbacks);
		// A partial wake lock keeps the CPU running while the screen may be off.
		travelDetector.changeWakeType(PowerManager.PARTIAL_WAKE_LOCK);
		speedTestTrigger = new SpeedTestTrigger(callbacks, handler);
		videoTestTrigger = new VideoTestTrigger(callbacks, handler);
		vqManager = new VQManager(callbacks, phoneState);
		// With the handler set, VQManager's 9999 messages are shown as toasts by the callback
		// above.
		vqManager.setHandler(handler);
		statsManager = new StatsManager(this, handler);
		appDataRunnable = new AppDataStatisticsRunnable(callbacks, handler, statsManager);
		// The first bucket starts now and statsBucket first runs after 15 × 60 × 1000 = 900,000
		// ms, then schedules itself again.
		statsManager.startFirstBucket();
		handler.postDelayed(statsBucket, STATS_BUCKET_MS);

		telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The flags are OR-ed into one mask, so phoneListener receives signal, call, service
		// state, data activity and cell location callbacks.
		telephony.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
				| PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SERVICE_STATE
				| PhoneStateListener.LISTEN_DATA_ACTIVITY | PhoneStateListener.LISTEN_CELL_LOCATION);
		// Without fine location permission there are no location rows, lastLocation stays null and
		// the satellite count stays 0.
		if (Global.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
			LocationManager locations = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// GPS provider, at most one fix every 1000 ms with no minimum distance, delivered on
			// the main looper.
			locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener, Looper.getMainLooper());
			locations.registerGnssStatusCallback(gnssCallback, handler);
		}
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state as
		// soon as it registers.
		registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		IntentFilter intents = new IntentFilter(ACTION_ALARM_MINUTE);
		intents.addAction(ACTION_GCM_MESSAGE);
		intents.addAction(ACTION_SMS_DELIVERED);
		intents.addAction(VideoTestTrigger.ACTION_STOP_VIDEOTEST);
		intents.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		intents.addAction(VQManager.ACTION_START_VOICETEST);
		intents.addAction(VQManager.ACTION_STOP_VOICETEST);
		intents.addAction(VQManager.ACTION_TEST_VQ_DEVICE);
		intents.addAction(Intent.ACTION_SCREEN_ON);
		intents.addAction(Intent.ACTION_SCREEN_OFF);
		intents.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intents.addAction(ListenerDispatcher.ACTION_RADIOLOG_DISCONNECT);
		intents.addAction(ListenerDispatcher.ACTION_RADIOLOG_CONNECT);
		intents.addAction(ACTION_ALARM_SCANAPPS);
		registerReceiver(intentReceiver, intents);
		LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "onCreate", "main service started");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restarted sticky service receives a null intent; a push message sent in the start
		// intent has no start time, so its test starts at once.
		if (intent != null && intent.hasExtra(EXTRA_GCM_MESSAGE))
			onPushMessage(intent.getStringExtra(EXTRA_GCM_MESSAGE), System.currentTimeMillis());
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// LISTEN_NONE stops all five kinds of phone callbacks.
		telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).unregisterGnssStatusCallback(gnssCallback);
		// Cleared here because no GNSS callback reports the state after unregistering.
		Global.gpsRunning = false;
		unregisterReceiver(batteryReceiver);
		unregisterReceiver(intentReceiver);
		travelDetector.stop();
		speedTestTrigger.stop();
		// Drops every pending task: the stats bucket, delayed push tests, disconnect judgements,
		// sampling completions and script steps, so a call that ended less than 2 s earlier is
		// never reported as disconnected.
		handler.removeCallbacksAndMessages(null);
		running = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing level gives -1 and keeps the previous battery value, which is still passed
			// on below.
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			if (level >= 0 && scale > 0)
				DeviceInfoOld.battery = level * 100 / scale;
			// Any plug source (non-zero EXTRA_PLUGGED) counts as charging.
			boolean charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
			statsManager.setBatteryChargeState(charging ? StatsManager.BatteryChargeState.ON
					: StatsManager.BatteryChargeState.OFF, false, DeviceInfoOld.battery);
		}
	};

	/** Closes a device statistics bucket every STATS_BUCKET_MS, and prunes the store's old rows. */
	private final Runnable statsBucket = new Runnable() {
		@Override
		public void run() {
			statsManager.startMonitoring();
			reportManager.getDBProvider().pruneDB();
			// It keeps scheduling itself until onDestroy clears the handler.
			handler.postDelayed(this, STATS_BUCKET_MS);
		}
	};

	/** The intents the app sends the service. */
	private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_ALARM_MINUTE.equals(action))
				travelDetector.triggerTravelCheck();
			else if (ACTION_GCM_MESSAGE.equals(action))
				onPushMessage(intent.getStringExtra(EXTRA_GCM_MESSAGE),
						intent.getLongExtra(EXTRA_GCM_STARTTIME, System.currentTimeMillis()));
			else if (ACTION_SMS_DELIVERED.equals(action))
				speedTestTrigger.handleSMSDeliveryNotification(System.currentTimeMillis(), intent.getIntExtra("identifier", 0));
			else if (VideoTestTrigger.ACTION_STOP_VIDEOTEST.equals(action))
				videoTestTrigger.killTest(intent.getIntExtra(VideoTestTrigger.EXTRA_EVENTTYPE, 0));
			else if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)) {
				// A message in several parts gives several SmsMessage objects; a body of digits
				// only, after trimming (for example " 1234 " becomes "1234"), is taken as a reply,
				// and its timestamp is passed as a string.
				for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent))
					if (sms.getMessageBody().trim().matches("\\d+"))     // an SMS test's reply: its id
						speedTestTrigger.handleSMSReply(sms.getMessageBody().trim(), sms.getOriginatingAddress(),
								String.valueOf(sms.getTimestampMillis()), null);
			} else if (VQManager.ACTION_START_VOICETEST.equals(action))
				vqManager.runTest(intent.getIntExtra(VQManager.EXTRA_VQ_TRIGGER, 0),
						intent.getIntExtra("eventtype", EventType.EVT_VQ_CALL.getIntValue()));
			else if (VQManager.ACTION_STOP_VOICETEST.equals(action))
				vqManager.killTest();
			else if (VQManager.ACTION_TEST_VQ_DEVICE.equals(action))
				vqManager.runTest(10, 0);
			else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_SCREEN_OFF.equals(action))
				statsManager.setScreenState(Intent.ACTION_SCREEN_ON.equals(action)
						? StatsManager.ScreenState.ON : StatsManager.ScreenState.OFF, false);
			else if (ListenerDispatcher.ACTION_RADIOLOG_DISCONNECT.equals(action))
				phoneState.lastDroppedCause = intent.getStringExtra(ListenerDispatcher.EXTRA_RADIOLOG_DISC_CAUSE);
			else if (ListenerDispatcher.ACTION_RADIOLOG_CONNECT.equals(action) && phoneState.isOffHook()
					&& phoneState.timeConnected == 0) {
				// the call connects (the log repeats it while the call lasts): talk time starts here, not off hook
				phoneState.timeConnected = Long.parseLong(intent.getStringExtra(ListenerDispatcher.EXTRA_RADIOLOG_TIME));
				// Connect time is measured from off hook: off hook at 1,000,000 ms and a logged
				// connect at 1,004,500 ms give 4,500 ms; the guard above lets only the first
				// connect broadcast of a call set it.
				connectEvent.setConnectTime(phoneState.timeConnected - phoneState.offhookTime);
			} else if (ACTION_ALARM_SCANAPPS.equals(action))
				statsManager.startScan();
			else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
				statsManager.setWifiState(callbacks.isWifiConnected() ? StatsManager.WifiState.ON : StatsManager.WifiState.OFF, false);
		}
	};

	/**
	 * A push message names an active test by its event type ({"eventtype": code}); the test
	 * starts at startTime.
	 */
	void onPushMessage(String message, long startTime) {
		LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "onPushMessage", message + " at " + startTime);
		try {
			// A message that is not a JSON object with an integer "eventtype" throws and is only
			// logged by the catch below.
			final EventType type = EventType.get(new JSONObject(message).getInt("eventtype"));
			// When EventType.get gives null, nothing is scheduled.
			if (type == null)
				return;
			// The delay is max(0, startTime − now): a start 5,000 ms ahead waits 5,000 ms, and a
			// start already past runs on the handler's next turn on the main looper.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startActiveTest(type);
				}
			}, Math.max(0, startTime - System.currentTimeMillis()));
		} catch (Exception e) {
			LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "onPushMessage", "bad message " + message, e);
		}
	}

	/** Starts the active test of this event type. */
	public void startActiveTest(EventType type) {
		// Tests started from the UI, a push message or the script all use SERVICE_TRIGGER (2).
		startActiveTest(type, SERVICE_TRIGGER);
	}

	private void startActiveTest(EventType type, int trigger) {
		// A type with no test part of its own becomes a plain singleton event; TRAVEL_CHECK, for
		// example, then completes itself after 30 s.
		switch (type) {
			case MAN_SPEEDTEST:
			case LATENCY_TEST:
			case SMS_TEST:
				speedTestTrigger.runTest(true, trigger, type);
				break;
			case VIDEO_TEST:
			case AUDIO_TEST:
			case WEBPAGE_TEST:
			case YOUTUBE_TEST:
				videoTestTrigger.runTest(true, trigger, type);
				break;
			case EVT_VQ_CALL:
			case EVT_TEST911:
				vqManager.runTest(trigger, type.getIntValue());
				break;
			case MAN_TRACKING:
				// Tracking is the singleton MAN_TRACKING event, so a start while tracking already
				// runs adds nothing.
				callbacks.triggerDriveTest("service", true);
				break;
			default:
				callbacks.triggerSingletonEvent(type);
		}
	}

	/** Runs these active tests one after another, each once the one before has completed. */
	public void runScript(List<EventType> tests) {
		// Replacing the list drops the tests not yet run; a script test still running keeps
		// scriptRunning set, so the new list waits until that test completes.
		synchronized (script) {
			script.clear();
			script.addAll(tests);
		}
		nextScriptTest();
	}

	/** Holds the script after its running test (true), or lets it go on (false). */
	public void pauseScript(boolean pause) {
		// Holding does not stop the running test; it only keeps nextScriptTest from starting the
		// next one.
		scriptPaused = pause;
		if (!pause)
			nextScriptTest();
	}

	/** Starts the script's next test, unless the script is held or one of its tests runs. */
	private void nextScriptTest() {
		EventType next;
		synchronized (script) {
			// scriptRunning is set under the lock before the test starts, so a second caller
			// returns here; the script advances only when setActiveTestComplete is called with
			// this same type.
			if (scriptPaused || scriptRunning != null || script.isEmpty())
				return;
			next = scriptRunning = script.poll();
		}
		// Started outside the lock, because starting a test may call back into the service.
		startActiveTest(next);
	}

	/** The event is done: it is stored, and the travel detector decides on a coverage fill-in. */
	private void completeEvent(EventObj event) {
		// Removed from runningEvents first, so if the travel detector triggers a singleton of the
		// same type, triggerSingletonEvent makes a new event instead of returning this one.
		endRunning(event);
		callbacks.localReportEvent(event);
		travelDetector.eventCompleted(event);
	}

	/** The event no longer runs, if it is the running one of its type. */
	private void endRunning(EventObj event) {
		synchronized (callbacks) {
			// Comparing identity keeps a late timer for an older event from removing a newer event
			// of the same type.
			if (runningEvents.get(event.getEventType()) == event)
				runningEvents.remove(event.getEventType());
		}
	}

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// New events and getLastLocation take their location from here.
			lastLocation = location;
			ContentValues values = new ContentValues();
			// The row's timestamp is the fix time, not the time of this callback.
			values.put("timestamp", location.getTime());
			values.put("latitude", location.getLatitude());
			values.put("longitude", location.getLongitude());
			values.put("accuracy", location.getAccuracy());
			values.put("altitude", location.getAltitude());
			values.put("bearing", location.getBearing());
			values.put("speed", location.getSpeed());
			values.put("provider", location.getProvider());
			reportManager.getDBProvider().insert(Uri.parse(TABLES + "locations"), values);
			sendBroadcast(new Intent(ACTION_LIVESTATUS_LOCATION).putExtra("UPDATE_LOCATION", location));
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/** Satellites in view and in the fix, and the GPS engine's state, for the live status. */
	private final GnssStatus.Callback gnssCallback = new GnssStatus.Callback() {
		@Override
		public void onStarted() {
			Global.gpsRunning = true;
			statsManager.setGPSState(StatsManager.GPSState.ON, false);
			sendBroadcast(new Intent(ACTION_LIVESTATUS_GPS).putExtra("UPDATE_GPS_STATUS", true));
		}

		@Override
		public void onStopped() {
			Global.gpsRunning = false;
			statsManager.setGPSState(StatsManager.GPSState.OFF, false);
			sendBroadcast(new Intent(ACTION_LIVESTATUS_GPS).putExtra("UPDATE_GPS_STATUS", false));
		}

		@Override
		public void onSatelliteStatusChanged(GnssStatus status) {
			int usedInFix = 0;
			for (int i = 0; i < status.getSatelliteCount(); i++)
				if (status.usedInFix(i))
					usedInFix++;
			// Twelve satellites in view with seven in the fix store 12 here and broadcast 7 as
			// used.
			lastNumSatellites = status.getSatelliteCount();
			sendBroadcast(new Intent(ACTION_LIVESTATUS_UPDATE).putExtra("UPDATE_SATELLITE_COUNT", lastNumSatellites)
					.putExtra("SATELLITES_USED_IN_FIX", usedInFix));
		}
	};

	private final PhoneStateListener phoneListener = new PhoneStateListener() {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			// Only the first reported cell strength is recorded; an empty list writes no row.
			List<CellSignalStrength> cells = signalStrength.getCellSignalStrengths();
			if (cells.isEmpty())
				return;
			CellSignalStrength cell = cells.get(0);
			ContentValues values = new ContentValues();
			values.put("timestamp", System.currentTimeMillis());
			values.put("signal", cell.getDbm());
			// The level is the usual 0–4 bars, and coverage is the network generation at the time
			// of this callback.
			values.put("bars", cell.getLevel());
			values.put("coverage", PhoneState.getNetworkGeneration(telephony.getNetworkType()));
			// Only LTE cells fill the RSRP and RSRQ columns; other rows leave them out.
			if (cell instanceof CellSignalStrengthLte) {
				values.put("lteRsrp", ((CellSignalStrengthLte) cell).getRsrp());
				values.put("lteRsrq", ((CellSignalStrengthLte) cell).getRsrq());
			}
			reportManager.getDBProvider().insert(Uri.parse(TABLES + "signal_strengths"), values);
		}

		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			lastServiceState = serviceState.getState();
			// each statistics bucket starts from the roaming state saved here
			PreferenceManager.getDefaultSharedPreferences(MainService.this).edit()
					.putBoolean("KEY_SETTINGS_WAS_ROAMING", serviceState.getRoaming()).apply();
			statsManager.setRoamingState(serviceState.getRoaming() ? StatsManager.RoamingState.ON : StatsManager.RoamingState.OFF, false);
		}

		private CellLocation lastCell;

		/** A move to another cell is a handoff; the first known cell is where the phone is. */
		@Override
		public void onCellLocationChanged(CellLocation location) {
			if (location == null)
				return;
			// Each change to a different cell counts once: cells A, A, B, A give two handoffs.
			if (lastCell != null && !lastCell.equals(location))
				statsManager.incrementHandOffsCount();
			lastCell = location;
		}

		/** Data starts flowing: the throughput monitor watches it. */
		@Override
		public void onDataActivity(int direction) {
			// The monitor is started only while it is idle (hasDataActivity 0), with the current
			// total byte counts as its baseline.
			if (direction != TelephonyManager.DATA_ACTIVITY_NONE && direction != TelephonyManager.DATA_ACTIVITY_DORMANT
					&& appDataRunnable.hasDataActivity == 0)
				appDataRunnable.init(TrafficStats.getTotalRxBytes(), TrafficStats.getTotalTxBytes(), true);
		}

		@Override
		public void onCallStateChanged(int state, String phoneNumber) {
			// Idle or ringing to off hook begins a call, and off hook to idle ends it; ringing to
			// idle (an unanswered call) does neither.
			int previous = phoneState.callState;
			phoneState.callState = state;
			long now = System.currentTimeMillis();
			// The per-call fields are reset, so values from the previous call do not carry over;
			// an off hook within 2 s of a hang-up also clears the causes before the earlier call
			// is judged.
			if (state == TelephonyManager.CALL_STATE_OFFHOOK && previous != TelephonyManager.CALL_STATE_OFFHOOK) {
				phoneState.offhookTime = now;
				phoneState.timeConnected = 0;
				phoneState.disconnectTime = 0;
				phoneState.lastDroppedCause = null;
				phoneState.heurCause = null;
				statsManager.setPhoneCallState(StatsManager.PhoneCallState.BEGIN, false);
				connectEvent = new EventObj(EventType.EVT_CONNECT);
				connectEvent.setLastLocation(lastLocation);
				// The connect event is stored as soon as the call begins; its connect time is set
				// later from the radio log.
				callbacks.localReportEvent(connectEvent);
			} else if (state == TelephonyManager.CALL_STATE_IDLE && previous == TelephonyManager.CALL_STATE_OFFHOOK) {
				phoneState.disconnectTime = now;
				statsManager.setPhoneCallState(StatsManager.PhoneCallState.END, false);
				final EventObj disconnectEvent = new EventObj(EventType.EVT_DISCONNECT);
				disconnectEvent.setLastLocation(lastLocation);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						int dropped = phoneHeuristic.heuristicDropped(phoneState);
						disconnectEvent.setEventIndex(dropped);
						// The radio log's cause is preferred, and the heuristic's cause is read
						// only after the heuristic has run.
						disconnectEvent.setCause(phoneState.lastDroppedCause != null ? phoneState.lastDroppedCause : phoneState.heurCause);
						callbacks.localReportEvent(disconnectEvent);
					}
				}, DISCONNECT_DELAY_MS);
			}
		}
	};

	/** What the parts ask of the service. */
	private class Callbacks implements ICallbacks {
		@Override
		public Context getContext() {
			return MainService.this;
		}

		@Override
		public Location getLastLocation() {
			return lastLocation;
		}

		@Override
		public int getLastNumSatellites() {
			return lastNumSatellites;
		}

		@Override
		public int getLastServiceState() {
			return lastServiceState;
		}

		@Override
		public boolean isOnline() {
			// With no active network the info is null and the result is false.
			NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			return info != null && info.isConnected();
		}

		@Override
		public boolean isWifiConnected() {
			// Any positive value from PhoneState.ActiveConnection counts as Wi-Fi.
			return PhoneState.ActiveConnection(MainService.this) > 0;
		}

		/** Tracking is the running MAN_TRACKING event. */
		@Override
		public boolean isInTracking() {
			return isEventRunning(EventType.MAN_TRACKING);
		}

		@Override
		public synchronized void stopTracking() {
			// Synchronized on this object, the same lock endRunning takes, but removes by type
			// whatever event is held.
			runningEvents.remove(EventType.MAN_TRACKING);
		}

		/** What starts tracking by itself: the user's setting, "travel" or none. */
		@Override
		public String getDriveTestTrigger() {
			// An empty string when the setting is unset.
			return PreferenceManager.getDefaultSharedPreferences(MainService.this).getString("KEY_SETTINGS_DRIVETEST_TRIGGER", "");
		}

		@Override
		public void triggerDriveTest(String trigger, boolean start) {
			// Stopping ignores the trigger; a start passes it only to the log.
			if (!start) {
				stopTracking();
				return;
			}
			LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "triggerDriveTest", "tracking by " + trigger);
			triggerSingletonEvent(EventType.MAN_TRACKING);
		}

		@Override
		public synchronized EventObj triggerSingletonEvent(EventType type) {
			EventObj event = runningEvents.get(type);
			// An event of this type already running is returned as it is, so a repeated trigger
			// neither makes nor stores a new one.
			if (event != null)
				return event;
			event = new EventObj(type);
			event.setLastLocation(lastLocation);
			runningEvents.put(type, event);
			localReportEvent(event);
			// Only TRAVEL_CHECK and EVT_FILLIN end on a timer; others run until
			// setActiveTestComplete, unstageEvent or stopTracking ends them.
			if (type == EventType.TRAVEL_CHECK || type == EventType.EVT_FILLIN) {
				final EventObj sampling = event;
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						completeEvent(sampling);
					}
				}, SAMPLING_EVENT_MS);
			}
			LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "triggerSingletonEvent", type.name());
			return event;
		}

		@Override
		public synchronized boolean isEventRunning(EventType type) {
			return runningEvents.containsKey(type);
		}

		@Override
		public EventObj getStartEvent(EventType startType, EventType endType, boolean onlyCurrent) {
			// With onlyCurrent set and no call off hook the result is null; otherwise it is the
			// last call's connect event, even after that call ended, or null before any call.
			if (startType != EventType.EVT_CONNECT || (onlyCurrent && !phoneState.isOffHook()))
				return null;
			return connectEvent;
		}

		@Override
		public void localReportEvent(EventObj event) {
			reportManager.storeEvent(event);
		}

		@Override
		public synchronized void temporarilyStageEvent(EventObj event, EventObj companion, Location location) {
			// A given location replaces the event's own before it is stored.
			if (location != null)
				event.setLastLocation(location);
			localReportEvent(event);
		}

		/** The event is dropped: it no longer runs, and it is not kept among the stored events. */
		@Override
		public void unstageEvent(EventObj event) {
			endRunning(event);
			// Removed from the store by its local id.
			reportManager.deleteEvent(event.getLocalID());
		}

		@Override
		public void queueActiveTest(final EventType type, final int trigger) {
			// Posted to the main looper, so the test starts after the current work and keeps the
			// caller's trigger, unlike startActiveTest(type).
			handler.post(new Runnable() {
				@Override
				public void run() {
					startActiveTest(type, trigger);
				}
			});
		}

		@Override
		public void setActiveTestComplete(EventType type) {
			EventObj event = runningEvents.get(type);
			// The running event of this type, if any, is stored and handed to the travel detector
			// before the script is looked at.
			if (event != null)
				completeEvent(event);
			synchronized (script) {
				// A test started outside the script leaves the script untouched.
				if (type != scriptRunning)
					return;
				scriptRunning = null;
			}
			// posted: the ended test's task still reports itself running while it calls back
			handler.post(new Runnable() {
				@Override
				public void run() {
					nextScriptTest();
				}
			});
		}

		@Override
		public boolean waitForConnect() {
			// Polls every 250 ms until 30 s have passed, about 120 checks; call it from a worker
			// thread, because the call state is updated by phoneListener on the main looper and
			// waiting there would block that update for the full 30 s.
			long until = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
			while (!phoneState.isOffHook() && System.currentTimeMillis() < until) {
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					// An interrupt ends the wait as not connected.
					return false;
				}
			}
			// Checked once more after the deadline, so a call that goes off hook on the last sleep
			// still counts.
			return phoneState.isOffHook();
		}

		@Override
		public void startRadioLog(boolean svcmode, String appname, int eventType) {
			// The radio log service is addressed by explicit class name within this package.
			Intent intent = new Intent().setComponent(new ComponentName(getPackageName(),
					"com.sydevan.com.mmcextension.rilreader.RadioLog.RadioLogService"));
			intent.putExtra("cmd", "start");
			intent.putExtra("svcmode", svcmode);
			intent.putExtra("wantlogcat", true);
			// the radio log's broadcasts are for this app unless another is named
			intent.putExtra("appname", appname != null ? appname : getPackageName());
			startService(intent);
		}
	}
}
