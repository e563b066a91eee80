package com.sydevan.app.corelib;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.sydevan.app.utillib.DataObjects.EventObj;
import com.sydevan.app.utillib.DataObjects.EventType;
import com.sydevan.app.utillib.DataObjects.PhoneState;
import com.sydevan.app.utillib.ICallbacks;
import com.sydevan.app.utillib.Reporters.ReportManager;
import com.sydevan.app.utillib.Utils.DeviceInfoOld;
import com.sydevan.app.utillib.Utils.Global;
import com.sydevan.app.utillib.Utils.LoggerUtil;
import com.sydevan.app.utillib.Utils.UsageLimits;
import com.sydevan.com.mmcextension.PhoneHeuristic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's background service: it creates and joins the monitoring parts and the active tests,
 * keeps the phone's state for them, and records signal and location rows into the store.
 * The parts reach it through its ICallbacks, {@link #getCallbacks()}.
 */
public class MainService extends Service {

	private static final String TAG = MainService.class.getSimpleName();
	private static final String TABLES = "content://com.sydevan.app.mmcutility.ContentProvider.Tables/";
	/** Wait after a call ends before judging it, so that a radio log cause can arrive first. */
	static final long DISCONNECT_DELAY_MS = 2000;

	private static MainService running;

	private final Callbacks callbacks = new Callbacks();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final HashMap<EventType, EventObj> runningEvents = new HashMap<EventType, EventObj>();
	private final List<EventObj> stagedEvents = new ArrayList<EventObj>();

	private PhoneState phoneState;
	private PhoneHeuristic phoneHeuristic;
	private ReportManager reportManager;
	private TelephonyManager telephony;
	private Location lastLocation;
	private int lastNumSatellites;
	private int lastServiceState = -1;
	private EventObj connectEvent;
	private String driveTestTrigger = "";
	private boolean tracking;

	/** Whether the running service is in tracking (drive test) mode. */
	public static boolean isInTracking() {
		return running != null && running.tracking;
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

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
		Global.setAppContext(this);
		reportManager = ReportManager.getInstance(this);
		phoneState = new PhoneState(this);
		phoneHeuristic = new PhoneHeuristic(callbacks, phoneState);
		Global.usageLimits = new UsageLimits(callbacks);

		telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephony.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
				| PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);
		if (Global.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
			LocationManager locations = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener, Looper.getMainLooper());
			Global.gpsRunning = true;
		}
		registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "onCreate", "main service started");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		Global.gpsRunning = false;
		unregisterReceiver(batteryReceiver);
		handler.removeCallbacksAndMessages(null);
		running = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			if (level >= 0 && scale > 0)
				DeviceInfoOld.battery = level * 100 / scale;
		}
	};

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			lastLocation = location;
			ContentValues values = new ContentValues();
			values.put("timestamp", location.getTime());
			values.put("latitude", location.getLatitude());
			values.put("longitude", location.getLongitude());
			values.put("accuracy", location.getAccuracy());
			values.put("altitude", location.getAltitude());
			values.put("bearing", location.getBearing());
			values.put("speed", location.getSpeed());
			values.put("provider", location.getProvider());
			reportManager.getDBProvider().insert(Uri.parse(TABLES + "locations"), values);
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

	private final PhoneStateListener phoneListener = new PhoneStateListener() {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			List<CellSignalStrength> cells = signalStrength.getCellSignalStrengths();
			if (cells.isEmpty())
				return;
			CellSignalStrength cell = cells.get(0);
			ContentValues values = new ContentValues();
			values.put("timestamp", System.currentTimeMillis());
			values.put("signal", cell.getDbm());
			values.put("bars", cell.getLevel());
			values.put("coverage", PhoneState.getNetworkGeneration(telephony.getNetworkType()));
			if (cell instanceof CellSignalStrengthLte) {
				values.put("lteRsrp", ((CellSignalStrengthLte) cell).getRsrp());
				values.put("lteRsrq", ((CellSignalStrengthLte) cell).getRsrq());
			}
			reportManager.getDBProvider().insert(Uri.parse(TABLES + "signal_strengths"), values);
		}

		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			lastServiceState = serviceState.getState();
		}

		@Override
		public void onCallStateChanged(int state, String phoneNumber) {
			int previous = phoneState.callState;
			phoneState.callState = state;
			long now = System.currentTimeMillis();
			if (state == TelephonyManager.CALL_STATE_OFFHOOK && previous != TelephonyManager.CALL_STATE_OFFHOOK) {
				phoneState.offhookTime = now;
				phoneState.timeConnected = 0;
				phoneState.disconnectTime = 0;
				phoneState.lastDroppedCause = null;
				phoneState.heurCause = null;
				connectEvent = new EventObj(EventType.EVT_CONNECT);
				connectEvent.setLastLocation(lastLocation);
				callbacks.localReportEvent(connectEvent);
			} else if (state == TelephonyManager.CALL_STATE_IDLE && previous == TelephonyManager.CALL_STATE_OFFHOOK) {
				phoneState.disconnectTime = now;
				final EventObj disconnectEvent = new EventObj(EventType.EVT_DISCONNECT);
				disconnectEvent.setLastLocation(lastLocation);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						int dropped = phoneHeuristic.heuristicDropped(phoneState);
						disconnectEvent.setEventIndex(dropped);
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
			NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			return info != null && info.isConnected();
		}

		@Override
		public boolean isWifiConnected() {
			return PhoneState.ActiveConnection(MainService.this) > 0;
		}

		@Override
		public boolean isInTracking() {
			return tracking;
		}

		@Override
		public void stopTracking() {
			tracking = false;
			driveTestTrigger = "";
			runningEvents.remove(EventType.MAN_TRACKING);
		}

		@Override
		public String getDriveTestTrigger() {
			return driveTestTrigger;
		}

		@Override
		public void triggerDriveTest(String trigger, boolean start) {
			if (!start) {
				stopTracking();
				return;
			}
			driveTestTrigger = trigger;
			tracking = true;
			triggerSingletonEvent(EventType.MAN_TRACKING);
		}

		@Override
		public synchronized EventObj triggerSingletonEvent(EventType type) {
			EventObj event = runningEvents.get(type);
			if (event != null)
				return event;
			event = new EventObj(type);
			event.setLastLocation(lastLocation);
			runningEvents.put(type, event);
			localReportEvent(event);
			LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "triggerSingletonEvent", type.name());
			return event;
		}

		@Override
		public synchronized boolean isEventRunning(EventType type) {
			return runningEvents.containsKey(type);
		}

		@Override
		public EventObj getStartEvent(EventType startType, EventType endType, boolean onlyCurrent) {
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
			if (location != null)
				event.setLastLocation(location);
			localReportEvent(event);
			if (!stagedEvents.contains(event))
				stagedEvents.add(event);
		}

		@Override
		public synchronized void unstageEvent(EventObj event) {
			stagedEvents.remove(event);
		}

		@Override
		public synchronized void setActiveTestComplete(EventType type) {
			runningEvents.remove(type);
		}

		@Override
		public boolean waitForConnect() {
			long until = System.currentTimeMillis() + 60000;
			while (phoneState.timeConnected == 0 && phoneState.isOffHook() && System.currentTimeMillis() < until) {
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					return false;
				}
			}
			return phoneState.isOffHook();
		}

		@Override
		public void startRadioLog(boolean start, String reason, int eventType) {
			Intent intent = new Intent().setComponent(new ComponentName(getPackageName(),
					"com.sydevan.com.mmcextension.rilreader.RadioLog.RadioLogService"));
			intent.putExtra("cmd", start ? "start" : "stop");
			intent.putExtra("appname", getPackageName());
			startService(intent);
		}
	}
}
