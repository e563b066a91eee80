package com.sydevan.com.mmcextension.datamonitor;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.sydevan.app.utillib.DataObjects.EventObj;
import com.sydevan.app.utillib.DataObjects.TcpStats;
import com.sydevan.app.utillib.Utils.Global;
import com.sydevan.app.utillib.Utils.LoggerUtil;
import com.sydevan.com.mmcextension.datamonitor.beans.AndroidAppProcess;
import com.sydevan.com.mmcextension.datamonitor.beans.DataStatsBean;
import com.sydevan.com.mmcextension.datamonitor.beans.RunningAppsBean;
import com.sydevan.com.mmcextension.datamonitor.database.DataMonitorDBReader;
import com.sydevan.com.mmcextension.datamonitor.database.DataMonitorDBWriter;
import com.sydevan.com.mmcextension.rilreader.MMCLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Collects device statistics for one time bucket into mStatsHashMap under short keys.
 * startMonitoring closes the bucket, serializes it with statsToString, hands it to
 * DataMonitorDBWriter and then opens a new bucket.
 */
public class StatsManager
{
	private Context mContext = null;
	private Thread mWorkerThread = null;
	private Runnable mRunnableBucket = null;

	private SMSObserver smsObserver = null;

	// Data usage statistics
	private Map<String, String> mStatsHashMap;

	/**
	 * Keys of mStatsHashMap. Their values are plain numbers, and statsToString writes them without
	 * quotes.
	 */
	private final String SMSIN = "smsIn";
	private final String SMSOUT = "smsOut";
	private final String SMSFAILED = "smsFail";
	private final String CFCOUNT = "connectFail";

	private final String wifiON = "wifiOn";
	private final String wifiOFF = "wifiOff";

	private final String ROAMINGON = "roam";
	private final String ROAMINGOFF = "roamOff";

	private final String SCREENON = "screen";
	private final String SCREENOFF = "screenOff";

	private final String GPSON = "gps";
	private final String GPSOFF = "gpsOff";

	private final String TALKTIME = "talk";
	private final String IDLETIME = "talkOff";

	private final String BATTERY_CHARGED_TIME = "chrg";
	private final String BATTERY_UNCHARGE_TIME = "chrgOff";
	private final String HANDOFFS = "hdoffs";

	private final String TOTALDATARECEIVED = "Rx";
	private final String TOTALDATASENT = "Tx";
	private final String TOTALMOBILEDATARECEIVED = "mobRx";
	private final String TOTALMOBILEDATASENT = "mobTx";
	private final String TOTALWIFIDATARECEIVED = "wfRx";
	private final String TOTALWIFIDATASENT = "wfTx";
	private final String TOTALBATTERYPERCENTAGE = "batt%";
	private final String MOBILETCP_SEGMENTS = "mobSegs";
	private final String WIFITCP_SEGMENTS = "wfSegs";
	private final String MOBILETCP_ERRORS = "mobErs";
	private final String WIFITCP_ERRORS = "wfErs";
	private final String MOBILETCP_RETRANS = "mobRtx";
	private final String WIFITCP_RETRANS = "wfRtx";
	private final String CPUPERCENTAGE = "cpu%";

	/***************** Setting States and durations*********************/
	// WIFI
	public enum WifiState { ON, OFF };
	/**
	 * Each tracked state uses the same pattern: the current state, one start time per side, and
	 * accumulated seconds per side. Outside a close-out, only the start time matching the current
	 * state is set.
	 */
	private StatsManager.WifiState mWifiState = null ;
	private Date mWifiOnTime = null;
	private Date mWifiOffTime = null;
	private long mWifiOn_Duration = 0L;
	private long mWifiOff_Duration = 0L;

	// DataRoaming
	public enum RoamingState { ON, OFF };
	private StatsManager.RoamingState mRoamingState = null ;
	private Date mRoamingOnTime = null;
	private Date mRoamingOffTime = null;
	private long mRoamingOn_Duration = 0L;
	private long mRoamingOff_Duration = 0L;

	// Screen
	public enum ScreenState { ON, OFF };
	private StatsManager.ScreenState mScreenState = null ;
	private Date mScreenOnTime = null;
	private Date mScreenOffTime = null;
	private long mScreenOn_Duration = 0L;
	private long mScreenOff_Duration = 0L;

	// GPS
	public enum GPSState { ON, OFF };
	private StatsManager.GPSState mGPSState = null ;
	private Date mGPSOnTime = null;
	private Date mGPSOffTime = null;
	private long mGPSOn_Duration = 0L;
	private long mGPSOff_Duration = 0L;

	// PhoneStart
	public enum PhoneCallState { BEGIN, END };
	private StatsManager.PhoneCallState mPhoneCallState = null;
	private Date mPhoneCallBeginTime = null;
	private Date mPhoneCallEndTime = null;
	private long mTalkTime_Duration = 0L;
	private long mIdleTime_Duration = 0L;

	// Battery Charging
	public enum BatteryChargeState { ON, OFF };
	private StatsManager.BatteryChargeState mBatteryChargeState = null ;
	private Date mBatteryChargeBeginTime = null;
	private Date mBatteryChargeEndTime = null;
	private long mChargedTime_Duration = 0L;
	private long mUnChargedTime_Duration = 0L;

	// Handoffs SMS In and Out Count
	private int mHandOffsCount = 0 ;
	private int mSMSOutCount = 0 ;
	private int mSMSInCount = 0 ;

	// Data In and Out

	private long mTotalDataReceived = 0 ;
	private long mTotalDataSent = 0 ;
	private long mTotalWifiDataReceived = 0 ;
	private long mTotalWifiDataSent = 0 ;
	private long mTotalCellularDataReceived = 0 ;
	private long mTotalCellularDataSent= 0 ;
	private TcpStats mCellTcpStats = new TcpStats();
	private TcpStats mWifiTcpStats = new TcpStats();

	// Calling Device Battery Percentage
	private float mTotalBatteryPercentage = 0 ;

	// cpu monitoring data
	private long cpuLast = 0;
	/**
	 * Tick totals from the previous /proc/stat read. While cpuLast is 0 no baseline exists yet, so
	 * readUsage returns 0.
	 */
	private long idleLast = 0;

	// Timer variables
	private Date startBucketTime;

	/**
	 * Foreground process list, reused for up to 30 seconds by getAppImportance.
	 */
	private List<AndroidAppProcess> fgApps = null;
	private long lastAppProcessCheck = 0;

	private long lastscan = 0;
	/**
	 * Package name to label cache. Only successful lookups are stored.
	 */
	private HashMap<String, String> appNameMap = new HashMap<String, String>();

	private String filePath = "/proc/uid_stat/";

	private List<UsageStats> lastqueryUsageStats;


	/**
	 * The SMS observer is registered only with READ_SMS permission and the SMS stat (16) enabled.
	 * Otherwise smsObserver stays null and setSMSStatistics skips its queue check.
	 */
	public StatsManager(Context context, Handler handler)
	{
		mContext = context ;
		mStatsHashMap = new ConcurrentHashMap<String, String>();


		//Observe SMS table and register the observer to get SMS InOut count
		
		if (Global.checkPermission(context, Manifest.permission.READ_SMS))
		{
			if (!EventObj.isDisabledStat(mContext, 16)) // SMS stats
			{
				smsObserver = new SMSObserver(handler, context);
				context.getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, smsObserver);
			}
		}


		// Sets the traffic, TCP and CPU baselines. All states except roaming are still null here,
		// so no start times are set.
		resetStatistics();
	}

	
	/**
	 * Schedules the next app-scan alarm and runs one scan now on a new thread. Each call starts
	 * another thread.
	 */
	public void startScan(){

		Intent scanApps = new Intent("com.sydevan.app.MMC.Services.Intents.MMCIntentHandler.ALARM_SCANAPPS");
		PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, scanApps, Intent.FLAG_ACTIVITY_NEW_TASK);

		AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);

		// A null screen state counts as on, so the next scan is 60 seconds away rather than 10
		// minutes.
		if (mScreenState == ScreenState.ON || mScreenState == null) // screen on, scan ASAP
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 1000, sender);
		else  // screenoff, no rush
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10 * 60 * 1000, sender);

		// Errors are only logged, so one failing scan does not end the thread's caller.
		Runnable rThread = new Runnable() {
			@Override
			public void run()
			{
				try {

					scanApps();
					if (!EventObj.isDisabledStat(mContext, 32))  // app data stats
						scanAppData(false);
				} catch (Exception e)
				{
					LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, "StatsManager", "startScan", "exception ", e);
				}

			}
		};

		Thread worker = new Thread(rThread);
		worker.start();
	}

	/**
	 * Closes the current bucket on a new thread. The order matters: every value must reach the map
	 * before statsToString runs, and resetStatistics must run after it because it replaces the
	 * baselines and durations the values were derived from.
	 */
	public void startMonitoring()
	{
		mRunnableBucket = new Runnable() {
			@Override
			public void run() 
			{
				try {
					if (!EventObj.isDisabledStat(mContext, 32))  // app data stats
						scanAppData(false);
					
					// Snapshot of the states, so each close-out call gets the value read here even
					// if a listener changes a field meanwhile.
					WifiState tempWifiState = mWifiState; 
					RoamingState tempRoamingState = mRoamingState;
					ScreenState tempScreenState = mScreenState;
					GPSState tempGPSState = mGPSState;
					PhoneCallState tempPhoneCallState = mPhoneCallState;
					BatteryChargeState tempBatteryChargeState = mBatteryChargeState;
	
					fillSMSStatistics();
	
					// Close the current bucket for every state and collect its stats
					setDataStatistics();
					setWifiState(tempWifiState, true);
					setRoamingState(tempRoamingState, true);
					setScreenState(tempScreenState, true);
					setGPSState(tempGPSState, true);
					setPhoneCallState(tempPhoneCallState, true);
					setBatteryChargeState(tempBatteryChargeState, true, null);
					setCpuStatistics();
					setSMSStatistics();
					DataMonitorDBWriter dmdbWriter = new DataMonitorDBWriter();
					// Serializing also removes the keys it writes, so later writes start from an
					// empty map.
					String statsString = statsToString();
					dmdbWriter.uploadStatsString(mContext, statsString);
					resetStatistics();
					// Drops anything a setter wrote between serializing and resetting, so it does
					// not leak into the new bucket.
					mStatsHashMap.clear();
					dmdbWriter.delete15MinStatsBucketForSMS(mContext);

				} catch (Exception e)
				{
					LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, "StatsManager", "startMonitoring", "exception ", e);
				}

			}
		};
		mWorkerThread = new Thread(mRunnableBucket);
		mWorkerThread.start();
	}

	/**
	 * Same close-out and reset as startMonitoring, but nothing is uploaded. It then seeds the new
	 * bucket with SMS counts.
	 */
	public void startFirstBucket()
	{

		WifiState tempWifiState = mWifiState; 
		RoamingState tempRoamingState = mRoamingState;
		ScreenState tempScreenState = mScreenState;
		GPSState tempGPSState = mGPSState;
		PhoneCallState tempPhoneCallState = mPhoneCallState;
		BatteryChargeState tempBatteryChargeState = mBatteryChargeState;
		setWifiState(tempWifiState, true);
		setRoamingState(tempRoamingState, true);
		setScreenState(tempScreenState, true);
		setGPSState(tempGPSState, true);
		setPhoneCallState(tempPhoneCallState, true);
		setBatteryChargeState(tempBatteryChargeState, true, null);
		resetStatistics();
		mStatsHashMap.clear();
		DataMonitorDBWriter dmdbWriter = new DataMonitorDBWriter();
		dmdbWriter.delete15MinStatsBucketForSMS(mContext);
		fillSMSStatistics();
		setSMSStatistics();

	}

	/**
	 * Starts a new bucket at the current time. Each state with a known value gets its start time
	 * set to the bucket start, so the next close-out counts from here.
	 */
	private void resetStatistics()
	{
		startBucketTime = new Date();

		// WiFi state durations
		mWifiOnTime = null;
		mWifiOffTime = null;
		mWifiOn_Duration = 0;
		mWifiOff_Duration = 0;

		if (mWifiState == WifiState.ON) {
			mWifiOnTime = startBucketTime;
		} else if (mWifiState == WifiState.OFF) {
			mWifiOffTime = startBucketTime;
		}

		//DataRoaming state durations
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Roaming is reloaded from preferences at every reset, which replaces the in-memory
		// roaming state.
		mRoamingState = settings.getBoolean("KEY_SETTINGS_WAS_ROAMING", false)?RoamingState.ON:RoamingState.OFF;

		mRoamingOnTime = null;
		mRoamingOffTime = null;
		mRoamingOn_Duration = 0;
		mRoamingOff_Duration = 0;
		if (mRoamingState == RoamingState.ON) {
			mRoamingOnTime = startBucketTime;
		} else if (mRoamingState == RoamingState.OFF) {
			mRoamingOffTime = startBucketTime;
		}

		//Screen state durations
		mScreenOnTime = null;
		mScreenOffTime = null;
		mScreenOn_Duration = 0;
		mScreenOff_Duration = 0;
		if (mScreenState == ScreenState.ON) {
			mScreenOnTime = startBucketTime;
		} else if (mScreenState == ScreenState.OFF) {
			mScreenOffTime = startBucketTime;
		}

		//GPS state durations
		mGPSOnTime = null;
		mGPSOffTime = null;
		mGPSOn_Duration = 0;
		mGPSOff_Duration = 0;
		if (mGPSState == GPSState.ON) {
			mGPSOnTime = startBucketTime;
		} else if (mGPSState == GPSState.OFF) {
			mGPSOffTime = startBucketTime;
		}

		//Phone Service state durations
		mPhoneCallBeginTime = null;
		mPhoneCallEndTime = null;
		mTalkTime_Duration = 0;
		mIdleTime_Duration = 0;
		if (mPhoneCallState == PhoneCallState.BEGIN) {
			mPhoneCallBeginTime = startBucketTime;
		} else if (mPhoneCallState == PhoneCallState.END) {
			mPhoneCallEndTime = startBucketTime;
		}

		//Battery charging state durations
		mBatteryChargeBeginTime = null;
		mBatteryChargeEndTime = null;
		mChargedTime_Duration = 0;
		mUnChargedTime_Duration = 0;
		if (mBatteryChargeState == BatteryChargeState.ON) {
			mBatteryChargeBeginTime = startBucketTime;
		} else if (mBatteryChargeState == BatteryChargeState.OFF) {
			mBatteryChargeEndTime = startBucketTime;
		}

		// Reset handoffs, SMS In and Out counts
		mHandOffsCount = 0 ;
		mSMSInCount = 0 ;
		mSMSOutCount = 0 ;


		// Reset the static in-memory SMS counts
		SMSObserver.mSMSReceivedCount = 0 ;
		SMSObserver.mSMSSentCount = 0 ;
		SMSObserver.mSMSFailedCount = 0 ;


		// Reset Data counts
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{
			// Baselines for setDataStatistics. The bucket's traffic is the counter value at close
			// minus these values.
			mTotalDataReceived = TrafficStats.getTotalRxBytes() ;
			mTotalDataSent = TrafficStats.getTotalTxBytes() ;
			mTotalCellularDataReceived = TrafficStats.getMobileRxBytes() ;
			mTotalCellularDataSent = TrafficStats.getMobileTxBytes() ;
			// Wifi is whatever is not mobile. For example, total rx 5000 and mobile rx 1200 give a
			// wifi rx of 3800.
			mTotalWifiDataReceived = mTotalDataReceived - mTotalCellularDataReceived ;
			mTotalWifiDataSent = mTotalDataSent - mTotalCellularDataSent ;
		}
		mCellTcpStats = new TcpStats();
		mWifiTcpStats = new TcpStats(); 
		mCellTcpStats.readTcpStats(mContext, true);
		mWifiTcpStats.readTcpStats(mContext,true);

		mTotalBatteryPercentage = 0 ;

		// Primes cpuLast and idleLast. The returned value is ignored.
		readUsage(); //initialize CPU
	}


	/**
	 * Reads SMS counts from the DB and writes them to the map. It does nothing without a context
	 * or with the SMS stat disabled.
	 */
	public void fillSMSStatistics()
	{
		if (mContext == null || 
				EventObj.isDisabledStat(mContext, 16))  // SMS stats
			return;

		DataMonitorDBReader dmMonitorDBReader = new DataMonitorDBReader();

		// SMS counts by message type: 1 = inbox, 2 = sent, 5 = failed
		int smsInCount = dmMonitorDBReader.getSMSTypeRecordsCount(mContext, 1);
		int smsOutCount = dmMonitorDBReader.getSMSTypeRecordsCount(mContext, 2);
		int smsFailedCount = dmMonitorDBReader.getSMSTypeRecordsCount(mContext, 5);

		// Zero counts are not written, so any existing entry for that key stays.
		if (mStatsHashMap != null) 
		{
			// Push the data to the statistics HashMap
			if (smsInCount > 0) 
			{
				mStatsHashMap.put(SMSIN, Integer.toString(smsInCount));
			}
			if (smsOutCount > 0) 
			{
				mStatsHashMap.put(SMSOUT, Integer.toString(smsOutCount));
			}
			if (smsFailedCount > 0) 
			{
				mStatsHashMap.put(SMSFAILED, Integer.toString(smsFailedCount));
			}
		}
	}


	/**
	 * With changeAfterEnddate, the given state is treated as the one ending now. It is inverted,
	 * its time so far is added to its duration, and mWifiState is left unchanged. Without the
	 * flag, this records a real transition to the given state.
	 */
	public void setWifiState(WifiState state, boolean changeAfterEnddate)
	{		
		if (state == null) //nothing to do
			return;

		//If asked to flip after currentState ends then invert fucking state
		if (changeAfterEnddate)
			state = (state == WifiState.ON)? WifiState.OFF : WifiState.ON;		

		//If no transition then nothing to do fucking state 
		if (mWifiState != null && mWifiState == state)
			return;
		Date endStateTime = new Date();

		// Store the time of new wifi state
		if (state == WifiState.ON) 
		{
			// Keep track of last on time and last off duration
			mWifiOnTime = new Date();
			// With no recorded start, the span is counted from the bucket start.
			if (mWifiOffTime == null)
				mWifiOffTime = startBucketTime;

			if (mWifiOffTime != null) 
			{
				// Durations are in whole seconds. A span from 10:00:00 to 10:15:00 adds 900.
				mWifiOff_Duration += (endStateTime.getTime() - mWifiOffTime.getTime()) / 1000;
				mWifiOffTime = null;
			}
		} else 
		{
			// Keep track of last off time and last on duration
			mWifiOffTime = new Date();
			if (mWifiOnTime == null)
				mWifiOnTime = startBucketTime;

			if (mWifiOnTime != null) 
			{
				mWifiOn_Duration += (endStateTime.getTime() - mWifiOnTime.getTime()) / 1000;
				mWifiOnTime = null;

				if (mStatsHashMap != null) 
				{
					// Only the on-side total is written to the map. The off-side total stays in
					// its field.
					mStatsHashMap.put(wifiON, Long.toString(mWifiOn_Duration));
				}
			}
		}
		if (!changeAfterEnddate)  //set the state used for the next period
		{
			mWifiState = state;
			// Runs only on a real transition, not on a bucket close-out.
			scanTcpStats(true);
		}

	}

	/**
	 * Same pattern as setWifiState, without the TCP scan.
	 */
	public void setRoamingState(RoamingState state, boolean changeAfterEnddate)
	{
		if (state == null) //nothing to do
			return;

		//If asked to flip after currentState ends then invert fucking state
		if (changeAfterEnddate)
			state = (state == RoamingState.ON)? RoamingState.OFF : RoamingState.ON;		

		//If no transition then nothing to do fucking state 
		if (mRoamingState != null && mRoamingState == state)
			return;
		Date endStateTime = new Date();

		// Capture the Data Roaming On and Off time
		if (state == RoamingState.ON) 
		{
			// Keep track of on time and off duration
			mRoamingOnTime = new Date();
			if (mRoamingOffTime == null)
				mRoamingOffTime = startBucketTime;
			if (mRoamingOffTime != null) 
			{
				mRoamingOff_Duration += (endStateTime.getTime() - mRoamingOffTime.getTime()) / 1000;
				mRoamingOffTime = null;
			}
		} else 
		{
			// Keep track of on time and off duration
			mRoamingOffTime = new Date();
			if (mRoamingOnTime == null)
				mRoamingOnTime = startBucketTime;

			if (mRoamingOnTime != null) 
			{
				mRoamingOn_Duration += (endStateTime.getTime() - mRoamingOnTime.getTime()) / 1000;
				mRoamingOnTime = null;

				if (mStatsHashMap != null) 
				{
					mStatsHashMap.put(ROAMINGON, Long.toString(mRoamingOn_Duration));
				}
			}
		}
		if (!changeAfterEnddate)
			mRoamingState = state;
	}

	public void setScreenState(StatsManager.ScreenState state, boolean changeAfterEnddate)
	{
		if (state == null) //nothing to do
			return;

		//If asked to flip after currentState ends then invert fucking state
		if (changeAfterEnddate)
			state = (state == ScreenState.ON)? ScreenState.OFF : ScreenState.ON;		

		//If no transition then nothing to do fucking state 
		if (mScreenState != null && mScreenState == state)
			return;
		Date endStateTime = new Date();

		// Store the time of new screen state
		if (state == ScreenState.ON) 
		{
			// Keep track of on time and off duration
			mScreenOnTime = new Date();
			if (mScreenOffTime == null)
				mScreenOffTime = startBucketTime;
			if (mScreenOffTime != null) 
			{
				mScreenOff_Duration += (endStateTime.getTime() - mScreenOffTime.getTime()) / 1000;
				mScreenOffTime = null;
			}
		} else 
		{
			// Keep track of on time and off duration
			mScreenOffTime = new Date();
			if (mScreenOnTime == null)
				mScreenOnTime = startBucketTime;
			if (mScreenOnTime != null) 
			{
				mScreenOn_Duration += (endStateTime.getTime() - mScreenOnTime.getTime()) / 1000;
				mScreenOnTime = null;

				if (mStatsHashMap != null) 
				{
					mStatsHashMap.put(SCREENON, Long.toString(mScreenOn_Duration));
				}
			}
		}
		if (!changeAfterEnddate)  // set the state for new bucket
			mScreenState = state;

		// Runs on every call that gets this far, including bucket close-outs. A scan is started
		// only when both settings are positive; the manage setting defaults to 0.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		int uploadInterval = settings.getInt("KEY_SETTINGS_APPSCAN_DATAMONITOR", 300);

		int maxDataTimeoutMinutes = settings.getInt("KEY_SETTINGS_MANAGE_DATAMONITOR", 0);
		if (uploadInterval > 0 && maxDataTimeoutMinutes > 0)
			startScan();

	}


	public void setGPSState(StatsManager.GPSState state, boolean changeAfterEnddate)
	{
		if (state == null) //nothing to do
			return;

		//If asked to flip after currentState ends then invert fucking state
		if (changeAfterEnddate)
			state = (state == GPSState.ON)? GPSState.OFF : GPSState.ON;		

		//If no transition then nothing to do fucking state 
		if (mGPSState != null && mGPSState == state)
			return;
		Date endStateTime = new Date();

		// Store the time of new GPS state
		if (state == GPSState.ON) 
		{
			// Keep track of on time and off duration
			mGPSOnTime = new Date();
			if (mGPSOffTime == null)
				mGPSOffTime = startBucketTime;
			if (mGPSOffTime != null) 
			{
				mGPSOff_Duration += (endStateTime.getTime() - mGPSOffTime.getTime()) / 1000;
				mGPSOffTime = null;
			}
		} else 
		{
			// Keep track of on time and off duration
			mGPSOffTime = new Date();
			if (mGPSOnTime == null)
				mGPSOnTime = startBucketTime;
			if (mGPSOnTime != null) 
			{
				mGPSOn_Duration += (endStateTime.getTime() - mGPSOnTime.getTime()) / 1000;
				mGPSOnTime = null;

				if (mStatsHashMap != null) 
				{
					mStatsHashMap.put(GPSON, Long.toString(mGPSOn_Duration));
				}
			}
		}
		if (!changeAfterEnddate)
			mGPSState = state;
	}

	public void setPhoneCallState(StatsManager.PhoneCallState state, boolean changeAfterEnddate)
	{
		if (state == null) //nothing to do
			return;

		//If asked to flip after currentState ends then invert fucking state
		if (changeAfterEnddate)
			state = (state == PhoneCallState.BEGIN)? PhoneCallState.END : PhoneCallState.BEGIN;		

		//If no transition then nothing to do fucking state 
		if (mPhoneCallState != null && mPhoneCallState == state)
			return;
		Date endStateTime = new Date();

		// Find statistical values of Phone Service
		if(state == PhoneCallState.BEGIN) 
		{
			// Keep track of on time and off duration
			mPhoneCallBeginTime = new Date();
			if (mPhoneCallEndTime == null)
				mPhoneCallEndTime = startBucketTime;
			if (mPhoneCallEndTime != null) 
			{
				mIdleTime_Duration += (endStateTime.getTime() - mPhoneCallEndTime.getTime()) / 1000;
				mPhoneCallEndTime = null;
			}
		} else 
		{
			// Keep track of on time and off duration
			mPhoneCallEndTime = new Date();
			if (mPhoneCallBeginTime == null)
				mPhoneCallBeginTime = startBucketTime;
			if (mPhoneCallBeginTime != null) 
			{
				mTalkTime_Duration += (endStateTime.getTime() - mPhoneCallBeginTime.getTime()) / 1000;
				mPhoneCallBeginTime = null;

				if (mStatsHashMap != null) 
				{
					mStatsHashMap.put(TALKTIME, Long.toString(mTalkTime_Duration));
				}
			}
		}
		if (!changeAfterEnddate)
			mPhoneCallState = state;
	}

	/**
	 * Same pattern as setWifiState. A given battery percentage is stored even when the charge
	 * state is unchanged.
	 */
	public void setBatteryChargeState(StatsManager.BatteryChargeState state, boolean changeAfterEnddate, Integer batteryPercentage)
	{
		if (state != null){

			//If asked to flip after currentState ends then invert fucking state
			if (changeAfterEnddate)
				state = (state == BatteryChargeState.ON)? BatteryChargeState.OFF : BatteryChargeState.ON;		

			//Just set battery percentage if given even if nothing
			if (batteryPercentage != null)
				mStatsHashMap.put(TOTALBATTERYPERCENTAGE, Integer.toString(batteryPercentage));

			//If no transition then nothing to do fucking state 
			if (mBatteryChargeState != null && mBatteryChargeState == state)
				return;
			
			Date endStateTime = new Date();
		
			// Store the time of battery charge state & duration
			if (state == BatteryChargeState.ON) 
			{
				// Keep track of on time and off duration
				mBatteryChargeBeginTime = new Date();
				if (mBatteryChargeEndTime == null)
					mBatteryChargeEndTime = startBucketTime;
				if (mBatteryChargeEndTime != null) 
				{
					mUnChargedTime_Duration += (endStateTime.getTime() - mBatteryChargeEndTime.getTime()) / 1000;
					mBatteryChargeEndTime = null;
				}
			} else 
			{
				// Keep track of on time and off duration
				mBatteryChargeEndTime = new Date();
				if (mBatteryChargeBeginTime == null)
					mBatteryChargeBeginTime = startBucketTime;
				if (mBatteryChargeBeginTime != null) 
				{
					mChargedTime_Duration += (endStateTime.getTime() - mBatteryChargeBeginTime.getTime()) / 1000;
					mBatteryChargeBeginTime = null;
	
					if (mStatsHashMap != null) 
					{
						mStatsHashMap.put(BATTERY_CHARGED_TIME, Long.toString(mChargedTime_Duration));
					}
				}
			}
			if (!changeAfterEnddate)
				mBatteryChargeState = state;
		}
	}	

	/**
	 * SMSIN and SMSOUT are also written by fillSMSStatistics and setSMSStatistics, so the last
	 * writer's value is what gets uploaded.
	 */
	public void incrementHandOffsCount()
	{
		mHandOffsCount += 1 ;

		if (mStatsHashMap != null) 
		{
			mStatsHashMap.put(HANDOFFS, Integer.toString(mHandOffsCount));
		}

	}


	public void incrementSMSInCount()
	{
		mSMSInCount += 1 ;
		if (mStatsHashMap != null) 
		{
			mStatsHashMap.put(SMSIN, Integer.toString(mSMSInCount));
		}

	}

	public void incrementSMSOutCount()
	{
		mSMSOutCount += 1 ;

		if (mStatsHashMap != null) 
		{
			mStatsHashMap.put(SMSOUT, Integer.toString(mSMSOutCount));
		}

	}

	/**
	 * Runs after fillSMSStatistics in startMonitoring. Any positive observer count therefore
	 * replaces the DB count for the same key.
	 */
	private void setSMSStatistics()
	{
		// Push the data to the statistics HashMap
		if (EventObj.isDisabledStat(mContext, 16)) // SMS stats
			return;
		
		if (smsObserver != null) 
			smsObserver.verifyQueuedSMSesStatus();
		
		if(mStatsHashMap != null)
		{
			if (SMSObserver.mSMSReceivedCount > 0) 
			{
				mStatsHashMap.put(SMSIN, Integer.toString(SMSObserver.mSMSReceivedCount));
			}
			if (SMSObserver.mSMSSentCount > 0) 
			{
				mStatsHashMap.put(SMSOUT, Integer.toString(SMSObserver.mSMSSentCount));
			}
			if (SMSObserver.mSMSFailedCount > 0) 
			{
				mStatsHashMap.put(SMSFAILED, Integer.toString(SMSObserver.mSMSFailedCount));
			}
		}
	}

	/**
	 * Writes byte and TCP deltas since the bucket's baselines. Only positive values are written.
	 */
	private void setDataStatistics() 
	{
		if (mStatsHashMap == null)
			return;
		// TrafficStats returns -1 when the device does not support mobile counters. In that case,
		// no data or TCP stats are written.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO
				&& TrafficStats.getMobileRxBytes() != -1)
		{
			if (!EventObj.isDisabledStat(mContext, 64)) // data stats
			{
				long _dataReceived = TrafficStats.getTotalRxBytes() - mTotalDataReceived ;
				// A counter below its baseline gives 0, not a negative delta.
				_dataReceived = _dataReceived >= 0? _dataReceived: 0;
				long _dataSent =  TrafficStats.getTotalTxBytes() - mTotalDataSent ;
				_dataSent = _dataSent >= 0? _dataSent: 0;
				long _cellDataReceived = TrafficStats.getMobileRxBytes() - mTotalCellularDataReceived ;
				_cellDataReceived = _cellDataReceived >= 0? _cellDataReceived: 0;
				long _cellDataSent =  TrafficStats.getMobileTxBytes() - mTotalCellularDataSent ;
				_cellDataSent = _cellDataSent >= 0? _cellDataSent: 0;
				long _wifiDataReceived = _dataReceived - _cellDataReceived;
				long _wifiDataSent = _dataSent - _cellDataSent;

				if(_dataReceived > 0) 
				{
					mStatsHashMap.put(TOTALDATARECEIVED, Long.toString(_dataReceived));
				}
				if(_dataSent > 0L) 
				{			
					mStatsHashMap.put(TOTALDATASENT, Long.toString(_dataSent));
				}
				if(_cellDataReceived > 0L) 
				{			
					mStatsHashMap.put(TOTALMOBILEDATARECEIVED, Long.toString(_cellDataReceived));
				}
				if(_cellDataSent > 0L) 
				{
					mStatsHashMap.put(TOTALMOBILEDATASENT, Long.toString(_cellDataSent));
				}
			}

			if (!EventObj.isDisabledStat(mContext, 2)) // cpu/tcp stats
			{
				
				scanTcpStats(false);
				// TCP stats are read only after scanTcpStats has updated the active network's
				// counters.
				if (mCellTcpStats.numIn + mCellTcpStats.numOut > 0)
					mStatsHashMap.put(MOBILETCP_SEGMENTS, Integer.toString(mCellTcpStats.numIn + mCellTcpStats.numOut));
				if (mCellTcpStats.numErrors > 0)
					mStatsHashMap.put(MOBILETCP_ERRORS, Integer.toString(mCellTcpStats.numErrors));
				if (mCellTcpStats.numRetrans > 0)
					mStatsHashMap.put(MOBILETCP_RETRANS, Integer.toString(mCellTcpStats.numRetrans));			
				if (mWifiTcpStats.numIn + mWifiTcpStats.numOut > 0)
					mStatsHashMap.put(WIFITCP_SEGMENTS, Integer.toString(mWifiTcpStats.numIn + mWifiTcpStats.numOut));
				if (mWifiTcpStats.numErrors > 0)
					mStatsHashMap.put(WIFITCP_ERRORS, Integer.toString(mWifiTcpStats.numErrors));
				if (mWifiTcpStats.numRetrans > 0)
					mStatsHashMap.put(WIFITCP_RETRANS, Integer.toString(mWifiTcpStats.numRetrans));			
				
			}
		}
	}

	private void setCpuStatistics()
	{

		if (mStatsHashMap != null && mContext != null) 
		{
			if (!EventObj.isDisabledStat(mContext, 2)) // cpu/tcp stats
			{
				float usage = readUsage(); 
				mStatsHashMap.put(CPUPERCENTAGE, Float.toString(usage));
				
			}
		}
	}

	/**
	 * Returns the CPU percentage since the previous call, truncated to two decimals. It returns 0
	 * on the first call, on any read or parse error, and when the idle ticks did not advance.
	 */
	private float readUsage() {
		try 
		{
			RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
			String load = reader.readLine();
			String toss = reader.readLine();
			reader.close();

			// The aggregate line starts with "cpu" and is followed by two spaces, so toks[0] is
			// "cpu" and the tick fields start at toks[1]. toks[4] is idle.
			String[] toks = load.split(" +");  // Split on one or more spaces

			long idle1 = Long.parseLong(toks[4]);
			long cpu1 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
					+ Long.parseLong(toks[6]) + Long.parseLong(toks[7]);

			// Busy plus idle ticks elapsed since the last read.
			long cpuMax = cpu1 + idle1 - (cpuLast + idleLast);
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);

			int maxDataTimeoutMinutes = settings.getInt("KEY_SETTINGS_MANAGE_DATAMONITOR", 0); 
			// A positive setting replaces the elapsed total with a fixed denominator. For example,
			// 15 minutes gives 60 * 15 * 100 = 90000.
			if (maxDataTimeoutMinutes > 0)
				cpuMax = ((60 * maxDataTimeoutMinutes) * 100);

			float usage = 0;
			if (cpuLast > 0 && idle1 > idleLast) {
				// A busy delta of 300 over 1000 gives 0.3 * 10000 = 3000, which becomes 30.0.
				usage = ((int) ((cpu1 - cpuLast)/ (float) cpuMax * 10000))/100f;
				if (usage < 0)
					usage = 0;
			}

			cpuLast = cpu1;
			idleLast = idle1;
			return usage;
		} 
		catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		}
	}

	/**
	 * Updates the TCP counters of one network only: wifi (including WiMAX) or cellular.
	 */
	public void scanTcpStats(boolean onAlarm)
	{
		if (!EventObj.isDisabledStat(mContext, 2)) // cpu/tcp stats
		{
			ConnectivityManager cm =          
					(ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo ni = cm.getActiveNetworkInfo();
			boolean onWifi = (ni != null 
					&& (ni.getType() == ConnectivityManager.TYPE_WIFI || 
					ni.getType() == ConnectivityManager.TYPE_WIMAX));

			// After a wifi transition, the active network is read as the opposite one, so the scan
			// is charged to the network that was in use before.
			if (onAlarm)  // network is about to change, scan the one that was in use
				onWifi = !onWifi;

			if (onWifi)
				mWifiTcpStats.readTcpStats(mContext, false);
			else
				mCellTcpStats.readTcpStats(mContext, false);
			

		}
	}
	
	/**
	 * Stores per-app traffic. Packages not yet in the DB get a new record. Existing ones are
	 * updated only when addToBean reports a change, using the network type active at scan time.
	 */
	public void scanAppData(boolean forceWrite)
	{  
		Context applicationContext = mContext.getApplicationContext();
		ArrayList<DataStatsBean> dataStatslist = getDataUsageStatistics(applicationContext);
		
		ConnectivityManager cm =          
				(ConnectivityManager)applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = cm.getActiveNetworkInfo();
		boolean onWifi = (ni != null 
				&& (ni.getType() == ConnectivityManager.TYPE_WIFI || 
				ni.getType() == ConnectivityManager.TYPE_WIMAX));

		for (DataStatsBean bean : dataStatslist) 
		{	
			DataMonitorDBWriter dmdbWriter = new DataMonitorDBWriter();

			DataMonitorDBReader dmdbReader = new DataMonitorDBReader();

			DataStatsBean previousbean = dmdbReader.isPackageDataStatsExists(applicationContext, bean.getAppPkgName());

			if (previousbean != null) //update into DB only if anything changed
			{
				boolean saveit = bean.addToBean(previousbean, onWifi);
				if (saveit)
					dmdbWriter.updateDataStatsForPackage(applicationContext, bean, onWifi, forceWrite);
				
			} 
			else 
			{
				//Create the inserted record

				dmdbWriter.insertDataStatisticsRecord(applicationContext, bean);

			}	


		}
	}


	/**
	 * Synchronized because the startScan thread and the bucket thread can both call it.
	 */
	public synchronized ArrayList<DataStatsBean> getDataUsageStatistics(Context context)
	{
		ArrayList<DataStatsBean> dataStatstics = new ArrayList<DataStatsBean>();

		Set<Integer> logged = new HashSet<>();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{
			PackageManager pm = context.getPackageManager() ;
			List<ApplicationInfo> list = pm.getInstalledApplications(0);

			for(ApplicationInfo appInfo : list) 
			{
				DataStatsBean curObj = new DataStatsBean(context);

				// Packages sharing a uid get the uid's bytes only once, credited to whichever
				// appears first in getInstalledApplications.
				if (appInfo.uid >= 10000  //real app
						&& !logged.contains(appInfo.uid)) { //don't take duplicate for same user
					logged.add(appInfo.uid);

					long sent = TrafficStats.getUidTxBytes(appInfo.uid);
					long received = TrafficStats.getUidRxBytes(appInfo.uid);
					// When TrafficStats reports nothing for the uid, the /proc/uid_stat files are
					// read instead. They return 0 when absent.
					if (received <= 0 && sent <= 0) //try again from files
					{
						received = getReceivedData(appInfo.uid);
						sent = getSentData(appInfo.uid);
					}

					String strRunningAppPkgName = appInfo.packageName;
					curObj.setAppPkgName(strRunningAppPkgName);

					// -1 is stored as 0, so the app can still be reported.
					if (sent == -1){
						curObj.setSent(0); // no data activity, still report
					} else
						curObj.setSent(sent);

					if (received == -1){
						curObj.setReceived(0); // no data activity, still report
					} else
						curObj.setReceived(received);

					int importance = getAppImportance(strRunningAppPkgName);

					// The traffic test uses the unadjusted values, so -1 never passes it.
					if ((importance == 1 || importance == 3 || importance == 2)
							|| received > 5 || sent > 5)  //always show apps with traffic
					{
						String strAppName = getApplicationName(strRunningAppPkgName);
						curObj.setAppName(strAppName);

						dataStatstics.add(curObj);
					}
				}
			}
		}
		return dataStatstics;
	} 



	/**
	 * Returns the label of the first installed app with importance 1, or null when there is none.
	 */
	public String getForegroundApp()
	{

		ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		PackageManager pm = mContext.getPackageManager() ;
		List<ApplicationInfo> list = pm.getInstalledApplications(0);

		for(ApplicationInfo appInfo : list) 
		{
			String packname =  appInfo.packageName;
			int imp = getAppImportance(packname);
			if (imp >= 1 && imp < 4 && appInfo.uid >= 10000)  //Real apps only
				if (imp == 1)
					return getApplicationName(packname);
		}
		return null;
	}

	public String getApplicationName(String packname)
	{

		// cached lookup
		if (appNameMap.containsKey(packname))
			return appNameMap.get(packname);

		PackageManager packageManager = mContext.getPackageManager();		
		String appName = packname;

		try {
			ApplicationInfo ai = packageManager.getApplicationInfo(packname, 0);
			if (ai != null) 
				appName = (String) packageManager.getApplicationLabel(ai);
			// A failed lookup is not cached, so it is retried on the next call.
			appNameMap.put(packname, appName);
		} catch (Exception ex)
		{
			LoggerUtil.logToFile(LoggerUtil.Level.ERROR, "StatsManager", "getForegroundApp:", "Exception", ex);
		}
		return appName;
	}


	/**
	 * Records each running app's scan time and active minutes in the DB.
	 */
	private void scanApps()
	{

		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

		// The new scan time is saved before the loop, so a scan that throws still moves the mark.
		long lastScanTime = PreferenceManager.getDefaultSharedPreferences(mContext).getLong("KEY_SETTINGS_APPSCAN_LAST", 0);

		//save for next time
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putLong("KEY_SETTINGS_APPSCAN_LAST", System.currentTimeMillis()).commit();
		
		int activeDuration = 0;

		if (lastScanTime != 0)
		{
			long activeTime = System.currentTimeMillis() - lastScanTime;
			// Rounds to the nearest minute. For example, 280000 ms becomes 310000 / 60000 = 5.
			activeDuration = (int) (activeTime + 30 * 1000) / (60 * 1000); //minutes since the last scan, rounded
		}


		DataMonitorDBWriter dmdbWriter = new DataMonitorDBWriter();
		DataMonitorDBReader dmdbReader = new DataMonitorDBReader();
		long myNow = System.currentTimeMillis();
		PackageManager pm = mContext.getPackageManager() ;
		List<ApplicationInfo> list = pm.getInstalledApplications(0);

		for(ApplicationInfo appInfo : list) 
		{

			String packname =  appInfo.packageName;

			if (appInfo.uid >= 10000  // regular app
					&& ((appInfo.flags & ApplicationInfo.FLAG_INSTALLED) != 0)  // installed
					&& ((appInfo.flags & 0x1000000) <= 0)  // not a data-only app
					)
			{
				boolean foreground = false;
				int imp = getAppImportance(packname);
				// On LOLLIPOP_MR1 and later, getAppImportance returns only 0 or 1, so only
				// foreground apps pass this test.
				if (imp < 1 || imp > 3 ) //already dead to us
					continue;  
				else if (imp == 1)
					foreground = true;

				int appActiveDuration;
				// credit active time only to foreground apps while the screen is on
				if (foreground && mScreenState == ScreenState.ON && !EventObj.isDisabledStat(mContext, 4))
				{
					appActiveDuration = activeDuration;
				}
				else if ((appInfo.flags & 0x200000) > 0)  // stopped app
				{
					continue;
				}
				else 
				{
					appActiveDuration = 0;
				}

				
				long appStart = dmdbReader.hasAppDuration(mContext.getApplicationContext(), packname);
				
				if (appStart == 2) //We started detecting before, and watched into sleep, now start over discounting sleep if any
				{
						dmdbWriter.updateExistedAppWithTheLatestRunningTime(mContext.getApplicationContext(), packname, myNow, myNow, appActiveDuration);
					
				} else if (appStart == 1){ // exist not started, update
						
					dmdbWriter.updateRunningAppsRecord(mContext.getApplicationContext(), packname, myNow, appActiveDuration);

				}
				else if (appStart == 0) { //not detected yet, let's store a duration
					dmdbWriter.insertRunningAppsRecord(mContext.getApplicationContext(), packname, myNow, appActiveDuration);
				}
			}
		}
	}
	
	public void cleanupStatsDB()
	{
		DataMonitorDBWriter dmdbWriter = new DataMonitorDBWriter();

		// Delete old app records and stats buckets
		dmdbWriter.deleteAppsFromDB(mContext.getApplicationContext());
		dmdbWriter.delete15MinStatsBucket(mContext.getApplicationContext());

	}

	public String getStatsString()
	{
		if (!EventObj.isDisabledStat(mContext, 128))
		{
			DataMonitorDBReader dmdbReader = new DataMonitorDBReader();
	
			
			return dmdbReader.getStatsString(mContext);
		}
		return null;
	}

	/**
	 * Builds the running-apps upload line from the DB records. It returns null when the stat (1)
	 * is disabled.
	 */
	public String getRunningAppsString(boolean reset)
	{

		if (EventObj.isDisabledStat(mContext, 1)) // running apps stats
			return null;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

		String appsValues = "";
		long lastTime = prefs.getLong("KEY_SETTINGS_APPS_LASTTIME", 0);

		// The last-time mark is stored on reset or on first use.
		if (reset== true || lastTime == 0) {   //when forced or first time
			prefs.edit().putLong("KEY_SETTINGS_APPS_LASTTIME", System.currentTimeMillis()).commit();
		}
		if (lastTime == 0)
			lastTime = System.currentTimeMillis();


		ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);

		PackageManager pm = mContext.getPackageManager() ;
		List<ApplicationInfo> list = pm.getInstalledApplications(0);

		List<String> packs = new ArrayList<>();
		for(ApplicationInfo appInfo : list) 
		{
			String packname =  appInfo.packageName;
			int imp = getAppImportance(packname);
			if (imp >= 1 && imp <= 4)  //Real apps and services
				packs.add(packname);
		}

		String processes = "'"+ TextUtils.join("','", packs) +"'";
		DataMonitorDBReader dmdbReader = new DataMonitorDBReader();

		ArrayList<RunningAppsBean> runningappslist = dmdbReader.getRunningAppsData(mContext.getApplicationContext(), null);

		// With no records the result is "", not the header.
		if (runningappslist == null)
			return ""; //return empty json
		
		for (RunningAppsBean bean : runningappslist) 
		{
				if ((getAppImportance(bean.getAppPkgName()) == 1
					|| bean.getActiveTime() > 0
					|| bean.getWifiReceived() > 0
					|| bean.getCellularReceived() > 0
					)
				){
				long existStart = bean.getStartedTime();
				long activeTime = bean.getActiveTime();
				// Deltas since the stored last values, in KB of 1000 bytes. For example, 25500
				// minus 3000 gives 22. A value at or below its last value gives 0.
				long wfSent = bean.getWifiSent() > bean.getWifiSentLast()?  (bean.getWifiSent() - bean.getWifiSentLast()) / 1000 : 0; //convert from bytes to KBytes
				long wfRecv = bean.getWifiReceived() > bean.getWifiReceivedLast()?  (bean.getWifiReceived() - bean.getWifiReceivedLast()) / 1000 : 0; //convert from bytes to KBytes
				long celSent = bean.getCellularSent() > bean.getCellularSentLast()?  (bean.getCellularSent() - bean.getCellularSentLast()) / 1000 : 0; //convert from bytes to KBytes
				long celRecv = bean.getCellularReceived() > bean.getCellularReceivedLast()?  (bean.getCellularReceived() - bean.getCellularReceivedLast()) / 1000 : 0; //convert from bytes to KBytes
				long dlkbps = 0;
				long ulkbps = 0;
				long tier= 0;

				if (bean.getDownSpeed() > 100)
				{
					// Speeds are only reported when the down speed is above 100. For example,
					// 125000 * 8 / 1000 = 1000.
					dlkbps = bean.getDownSpeed() * 8 / 1000;
					ulkbps = bean.getUpSpeed() * 8 / 1000;
					tier = bean.getSpeedTier();
				}

				if (wfSent > 10 ||
							wfRecv > 10 ||
							celSent > 5 ||
							celRecv > 5 ||
							activeTime > 0 // had app update on fg
						)
					{
						appsValues += "," + getApplicationName(bean.getAppPkgName());
						long seconds = (System.currentTimeMillis() - existStart) / 1000; 
						// run_time is in seconds. It is 0 when the start is unknown, not positive,
						// or at least 12000 seconds (200 minutes).
						if (existStart == 0)
							appsValues += "," + 0; //start time unknown
						else if (seconds >= 200 * 60 || seconds <= 0)
							appsValues += ",0"; //sessions over 200 minutes?  Garbage
						else
							appsValues += "," + seconds; 
						
						appsValues += "," + activeTime;  //time that was updated when on fg
						
						appsValues += "," + wfSent;  //wfSENT
						appsValues += "," + wfRecv;  // wfRecv
						appsValues += "," + celSent;  //celSent
						appsValues += "," + celRecv;  // celRecv
						appsValues += "," + dlkbps;  // dlKbps
						appsValues += "," + ulkbps;  // ulKbps
						appsValues += "," + tier;
					}
				}
		}
		
		if (reset || lastqueryUsageStats == null)
			lastqueryUsageStats = null;
		
		MMCLogger.logToFile(MMCLogger.Level.DEBUG, "DMService", "AppDataList:", appsValues);

		// The leading 10 matches the ten field names. Each app appends exactly ten comma-prefixed
		// values, so the list after ':' starts with a comma.
		return "10,app_name,run_time,fg_time,wifitx,wifirx,celltx,cellrx,dlkbps,ulkbps,tier:"+appsValues;
	} 


	/**
	 * Returns the first line of tcp_rcv for the uid's directory under /proc/uid_stat. It returns 0
	 * when the directory is missing or no entry matches.
	 */
	public long getReceivedData(int uid)
	{			
		String[] filearray = new File(filePath).list();
		if (filearray == null)
			return 0;
		for(int i=0 ; i < filearray.length ; i++)
		{                       

			// This parse is outside the try, so a non-numeric entry name throws out of the method.
			int user = Integer.parseInt(filearray[i]);
			String userDir = String.valueOf(user);			
			File dir_path = new File(filePath + userDir);
			File tcpRcvFile = new File(dir_path, "tcp_rcv");

			try {
				BufferedReader buff = new BufferedReader(new FileReader(tcpRcvFile));
				String line = buff.readLine();
				if (line != null) {
					if (uid == user)
					{
						buff.close();
						// A one-character line (such as "0") is not returned, and the loop goes on
						// to the remaining entries.
						if (line.length() > 1)
							return Long.parseLong(line);
					}

				}
				buff.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		return 0;
	}



	/**
	 * Same lookup as getReceivedData, using tcp_snd.
	 */
	public long getSentData(int uid)
	{            

		String[] filearray = new File(filePath).list();
		if (filearray == null)
			return 0;
		for(int i=0 ; i < filearray.length ; i++)
		{

			int user = Integer.parseInt(filearray[i]);
			String userDir = String.valueOf(user);

			//get sent packets		

			File dir_path = new File(filePath + userDir);
			File tcpSndFile = new File(dir_path, "tcp_snd");

			try {
				BufferedReader buff = new BufferedReader(new FileReader(tcpSndFile));
				String line = buff.readLine();
				if (line != null) {					
					if (uid == user){
						String sentTime = String.valueOf(tcpSndFile.lastModified()/1000L);
						buff.close();
						if (line.length() > 1)
							return Long.parseLong(line);
					}

				}
				buff.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		return 0;
	}

	// Returns 0 when the app is not running, 1 when it is in the foreground
	private int getAppImportance(String packname) 
	{
		// Below LOLLIPOP_MR1 this can also return 2 (background), 3 (visible), 4 (perceptible) or
		// 5 (service). Callers filter on these ranges.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			// The foreground list is refreshed at most every 30 seconds, so a change can show up
			// to 30 seconds late.
			if (fgApps == null || (lastAppProcessCheck + 30*1000 < System.currentTimeMillis())) 
			{   
				fgApps = AndroidProcesses.getRunningForegroundApps(mContext); 
		
				lastAppProcessCheck = System.currentTimeMillis();
			}
			for (AndroidAppProcess ap : fgApps)
			{
				
				String pack = ap.getPackageName();
				if (pack.equals(packname)){
					return 1;
				}
			}		
		}
		else
		{
			ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> runningProcessInfos = activityManager.getRunningAppProcesses();

			for (ActivityManager.RunningAppProcessInfo runningProcessInfo : runningProcessInfos)
			{

				String processName = runningProcessInfo.processName;
				if (processName.equals(packname))
				{
					// These are the RunningAppProcessInfo importance values. Any other importance
					// falls through to 0.
					if (runningProcessInfo.importance == 100) { // foreground
						return 1;
					} else if (runningProcessInfo.importance == 400) {  // background
						return 2;
					} else if (runningProcessInfo.importance == 200) {  // visible
						return 3;
					} else if (runningProcessInfo.importance == 230) {  // perceptible
						return 4;
					} else if (runningProcessInfo.importance == 300) {  // service
						return 5;
					}

				}
			}
		}
		return 0;
	}


	/**
	 * Serializes the map as {"time":T,"screen":900,"Rx":2048}, where T is epoch seconds and key
	 * order follows map iteration. Each key is removed as it is written.
	 */
	public String statsToString()
	{

		String upload_data = "";
		String tempPair = "" ;
		String strPairs = "" ;


		// A map with one entry or none yields "", and its entry is left in place.
		if ((mStatsHashMap == null) || mStatsHashMap.size() <= 1)
			return "";

		Iterator<String> keyIterator = mStatsHashMap.keySet().iterator() ;

		synchronized (mStatsHashMap) {
			while(keyIterator.hasNext())
			{
				String key = keyIterator.next();
				tempPair = "\"" + key + "\":"
						+ mStatsHashMap.get(key) ;
				strPairs += tempPair ;

				// Check if this is not the last pair and append comma
				if(keyIterator.hasNext())
				{
					strPairs += "," ;
				}

				// Remove the key from hash map so that it can be used for future data
				keyIterator.remove();

			}
		}

		// Add the timestamp and JSON braces to the String
		String strTimeBreak = "\"time\":" + String.valueOf(System.currentTimeMillis()/1000L) ;
		strPairs = strTimeBreak + "," + strPairs;
		upload_data = "{" + strPairs + "}" ;
		return upload_data;
	}

	public StatsManager getStatsManager()
	{
		return this;
	}
}
