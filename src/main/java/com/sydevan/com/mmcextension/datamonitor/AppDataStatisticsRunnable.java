package com.sydevan.com.mmcextension.datamonitor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.sydevan.app.utillib.DataObjects.EventObj;
import com.sydevan.app.utillib.DataObjects.EventType;
import com.sydevan.app.utillib.ICallbacks;
import com.sydevan.app.utillib.Reporters.ReportManager;
import com.sydevan.app.utillib.Utils.Global;
import com.sydevan.app.utillib.Utils.LoggerUtil;
import com.sydevan.com.mmcextension.EventTriggers.SpeedTestTrigger;
import com.sydevan.com.mmcextension.datamonitor.beans.RunningAppsBean;
import com.sydevan.com.mmcextension.datamonitor.database.DataMonitorDBReader;
import com.sydevan.com.mmcextension.datamonitor.database.DataMonitorDBWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 
 * 
 * This class regularly compares the network interface byte counters, and calculates data usage speeds and stats
 *
 * The basics: every second we compare byte counters, and if network traffic activity exceeds a certain threshold,
 * then monitoring mode is engaged, and stats are collected
 * 
 * Event processing
 * Goal: determine the provider's data speed from passive traffic, optionally improved by the app that transferred the most data
 * 	A latency test is queued afterwards when little data was moving
 *
 */
public class AppDataStatisticsRunnable implements Runnable {
	public static final String TAG = AppDataStatisticsRunnable.class.getSimpleName();
	private AppDataStatistics dataStats;
	private ICallbacks owner;
	private Context context;
	private long originalRxBytes, originalTxBytes;
	private long totalRxBytes, totalTxBytes, prevRxBytes, prevTxBytes;
	private long originalTime;
	private long initTime;
	/**
	 * Byte threshold: a tick counts as a spike only once 400,000 bytes have arrived since the
	 * session start, and outside an event a recheck needs 400,000 new bytes to stay active.
	 */
	final long dataSize =400000;
	final int INTERVAL = 1; //checking byte diff per second
	/**
	 * 0 means no session, 1 means a session is open and waiting for a spike, and 2 means a spike
	 * was seen and an event may be running. init only opens a session from 0.
	 */
	public int hasDataActivity = 0;
	private long lastPrevBytesTime = 0;
	private long lastEventEnded = 0;
	private Handler dataActivityHandler;
	public  Object syncToken = new Object();
    private StatsManager statsManager;
    ArrayList<RunningAppsBean> runningAppsStart;
    List<SpeedItem> uploads  = null;
    List<SpeedItem> downloads  = null;

	public 	AppDataStatisticsRunnable(ICallbacks owner, Handler handler, StatsManager statsMgr)
	{
		this.owner = owner;
        this.context = this.owner.getContext().getApplicationContext();
		this.dataActivityHandler = handler;
        statsManager = statsMgr;
	}
    public void initializeHasDataActivity(int dataActivity)
    {
        this.hasDataActivity = dataActivity;
    }

	public void init(long totRxBytes, long totTxBytes, boolean startMonitoring)
	{
		
		totalRxBytes = totRxBytes;
		totalTxBytes = totTxBytes;
		initTime = System.currentTimeMillis() / 1000;
		
		//start a new monitoring session if requested and none is running
		if (startMonitoring && hasDataActivity == 0)
		{
			//create a new statistics session and remember the starting counters
			dataStats = new AppDataStatistics(context);
			dataStats.findInstalledApps();     // the apps' byte counts as the window starts
                originalRxBytes = totalRxBytes;
                originalTxBytes = totalTxBytes;
                originalTime = System.currentTimeMillis() / 1000;
                prevRxBytes = originalRxBytes;
                prevTxBytes = originalTxBytes;
                // Set 2 seconds back so lastPrevBytesTime - originalTime is negative and the speed
                // log in finish is skipped until the first recheck.
                lastPrevBytesTime = (System.currentTimeMillis() / 1000) - 2;

			hasDataActivity = 1;
			ReportManager.getConnectionHistory().updateThroughputHistory(0, 0);

            uploads = new ArrayList<SpeedItem>();
            downloads = new ArrayList<SpeedItem>();
            runningAppsStart  = null;
		}
		
		//Register the repeating counter every second
		dataActivityHandler.postDelayed(this, 1000);
	}
	@Override
	public void run() {
		//determine if network activity is high enough to trigger this test		
		long newTotalRxBytes = TrafficStats.getTotalRxBytes();

        boolean spikeFound = false;
		// Spike rule: at least 90,000 bytes in the last tick and at least 400,000 since the
		// session start.
		if (newTotalRxBytes - totalRxBytes >= 90000 )  //90k in 1 sec
        {
            if (newTotalRxBytes - originalRxBytes >= dataSize)
            {
                spikeFound = true;
            }
        }
    	// Returning here, and in the two branches below, posts nothing more, so polling stops
    	// until init is called again.
    	if ( dataStats == null) {
			hasDataActivity = 0;
			return;
		}

        if (PreferenceManager.getDefaultSharedPreferences(owner.getContext()).getBoolean("KEY_SPEEDTEST_INPROGRESS", false) == true ||
            PreferenceManager.getDefaultSharedPreferences(owner.getContext()).getBoolean("KEY_VIDEOTEST_INPROGRESS", false) == true )
        {
            //dont measure when we are instrumenting speed ourself
            hasDataActivity = 0;
            if (dataStats != null && dataStats.getEvent() != null) {
                owner.unstageEvent(dataStats.getEvent());
                dataStats.setEvent(null);
            }
            return;
        }

        //dont start measuring if the app is in the foreground
        int importance = Global.getAppImportance(context.getPackageName(), context);
        if (importance == 1)
        {
            hasDataActivity = 0;
            if (dataStats != null && dataStats.getEvent() != null) {
                owner.unstageEvent(dataStats.getEvent());
                dataStats.setEvent(null);
            }
            return;
        }

        if (spikeFound) {
            //network activity is real, so start an Event
            if (hasDataActivity == 1) {
                hasDataActivity = 2;
                this.statsManager.scanAppData(false);
                DataMonitorDBReader dataReader = new DataMonitorDBReader();
                runningAppsStart = dataReader.getRunningAppsData(this.owner.getContext(),null);

                LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "run()", "hasDataActivity=2(started), totalRxBytes: " + totalRxBytes +
                        ", newTotalRxBytes: " + newTotalRxBytes);
                lastPrevBytesTime = (System.currentTimeMillis() / 1000) - 2;
                originalRxBytes = totalRxBytes;
                originalTxBytes = totalTxBytes;
                originalTime = System.currentTimeMillis() / 1000;
                prevRxBytes = originalRxBytes;
                prevTxBytes = originalTxBytes;
            }
            if (hasDataActivity == 2) {
                if (dataStats.getEvent() == null) {
                    boolean canStart = true;

                    //do not trigger unless at least 15 minutes passed since the last trigger (except for profile 3 or higher)
                    if ((System.currentTimeMillis() - lastEventEnded) < 15 * 60 * 1000 &&
                            Global.getUsageLimits().getUsageProfile() < 3)
                        canStart = false;

                    if (PreferenceManager.getDefaultSharedPreferences(owner.getContext()).getInt("KEY_PASSIVE_SPEEDTEST_SERVER", 0) == 0) //shared preference to flip on/off
                    {
                        canStart = false;
                    }
                    if (PreferenceManager.getDefaultSharedPreferences(owner.getContext()).getBoolean("KEY_PASSIVE_SPEED_TEST", true) == false) //shared preference to flip on/off
                    {
                        canStart = false;
                    }

                    //verify if total activity exceeds threshold before triggering event
                    if ((newTotalRxBytes - originalRxBytes) < 1200000) //1.2M actual bytes in total
                        canStart = false;

                    //Verify if activity is high enough to trigger this test
                    if ((newTotalRxBytes - totalRxBytes) < 200000) //200k bytes in bytes since last check
                        canStart = false;

                    if (canStart && dataStats.getEvent() == null) //only if status is new
                    {
                        //create and instantiate an Event for reporting
                        EventObj event = owner.triggerSingletonEvent(EventType.APP_MONITORING);
                        dataStats.setEvent(event);
                        LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "run()", "Start Event");

                        // originalTime is in seconds and the event timestamp is in milliseconds.
                        event.setEventTimestamp(this.originalTime * 1000);
                    }

                }
            }
        }

    	//check if event should end here, or repeat counter again in 1 second
		if (finish()) 
			hasDataActivity = 0;
		else{
			//reinitialize start time for accurately predicting speed by time scanned before,
			//and not timed based on the monitoring interval (eg. 1 sec)
			init(TrafficStats.getTotalRxBytes(), TrafficStats.getTotalTxBytes(), false);
		}
    }
	
	public boolean finish()
	{
		//first verify if interface byte counters are increasing
			long newTotalRxBytes = TrafficStats.getTotalRxBytes();
			long newTotalTxBytes = TrafficStats.getTotalTxBytes();
			long now = System.currentTimeMillis() / 1000;

            boolean networkActive = (newTotalRxBytes - totalRxBytes) >= 50000; //if more than 50k bytes transferred
            long elapsed = now - initTime;
            // elapsed is the time since the last init, normally 1 second.
            if (elapsed <= 0)  //prevent divide by 0 error
                elapsed = 1;
			if (hasDataActivity  >= 1 && ReportManager.getConnectionHistory() != null)
			{
                if ((newTotalRxBytes - totalRxBytes) > 5000) //5k
                {

                    // record historical speeds for 3G filtering
                    ReportManager.getConnectionHistory().updateThroughputHistory((int) (newTotalRxBytes - originalRxBytes), (int) (newTotalTxBytes - originalTxBytes));

                    //record current kbytes measured, inclusive of data, transfered during time.
                    //This is not total or delta, but actual timed speed, and will be collated at the end
                    downloads.add(new SpeedItem( (newTotalRxBytes - totalRxBytes ) / elapsed, (newTotalRxBytes - totalRxBytes), elapsed));
                    uploads.add(new SpeedItem( (newTotalTxBytes - totalTxBytes) / elapsed, (newTotalTxBytes - totalTxBytes), elapsed));
                }
			}
			
			//scope prior timestamps for bandwidth activity, since you can get into a condition that the Rx bytes do not change but experience the Tx has change nearly indefinitely if the remote app is always sending packets
			//Only re-check the thresholds once more than 5 seconds passed since the last check, or when no bytes were received at all
			if ((now - 5) > lastPrevBytesTime || newTotalRxBytes == originalRxBytes )
			{
				//Update stored byte check values
				
				//check to reset timer thresholds, if byte thresholds have been reached
				if (!networkActive)
				{
					// While an event runs, 100,000 new bytes since the last recheck keep it alive.
					// Otherwise 400,000 are needed.
					if (dataStats != null && dataStats.getEvent() != null && hasDataActivity == 2) // since currently have an event
						networkActive = (newTotalRxBytes -  prevRxBytes) >= 100000; //check diff with threshold of 100k or more
					else
						networkActive = (newTotalRxBytes -  prevRxBytes) >= dataSize; //check diff with threshold of 400k or more
				}

				if ((lastPrevBytesTime - originalTime) > 0) {
					int downspeed = (int) (prevRxBytes - originalRxBytes) / (int) (lastPrevBytesTime - originalTime);
					LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "finish()", "downloadspd: " + (prevRxBytes - originalRxBytes) +"/" +(lastPrevBytesTime - originalTime) +"="+ downspeed);

				}

				lastPrevBytesTime = now;
				// Bytes received between the last recheck and the previous tick. Under 1,000
				// queues a latency test once the event is sent.
				int lastRxBytes = (int) (totalRxBytes -  prevRxBytes);
				prevRxBytes = totalRxBytes;
				prevTxBytes = totalTxBytes;

				 // This cap ends monitoring 240 seconds after originalTime, whatever the traffic.
				 if ( (now - originalTime) > 240 ) //end the event after 4 minutes
				 {
					 networkActive = false;
				 }

				if (!networkActive) {
					// the transfer is less than the threshold
	                if (hasDataActivity == 2) // no data activity anymore
	                {
		               	hasDataActivity = 1;
						//send the captured event data
						
						try {
							long duration = now - originalTime;

	                        SpeedResult speedRes = VerifyDataSpeeds();
	                        long downSpeed = speedRes.download;
	                        long upSpeed = speedRes.upload;
	                        // downsize is in thousands of bytes, so 3,000 becomes 3,000,000 bytes
	                        // here.
	                        long size =  (speedRes.downsize *1000) ;

	                        int tier = SpeedTestTrigger.getSpeedTier(owner);

	                        LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "finish()", "Done Monitoring app: downSpeed: " + downSpeed );

	                        DataMonitorDBWriter dbWriter = new DataMonitorDBWriter();
							DataMonitorDBReader dbReader = new DataMonitorDBReader();
							this.statsManager.scanAppData(false);
							ArrayList<RunningAppsBean> runningAppsEnd = dbReader.getRunningAppsData(context.getApplicationContext(), null);



	                        //check for the app that received the most cellular data to see if we can improve the results

	                        RunningAppsBean bestApp = null;
	                        // Starting at 1 means an app must have received more than 1 cellular
	                        // byte during the event to be chosen.
	                        long bestAppDowned = 1;
	                        if (runningAppsEnd != null && runningAppsStart != null && !EventObj.isDisabledStat(context, 8)) {
	                            for (int i = 0; i < runningAppsEnd.size(); i++) {
	                                for (int j = 0; j < runningAppsStart.size(); j++) {
	                                    if (runningAppsEnd.get(i).getAppPkgName().equals(runningAppsStart.get(j).getAppPkgName())) {
	                                        long appDowned = runningAppsEnd.get(i).getCellularReceived() - runningAppsStart.get(j).getCellularReceived();
	                                        if (appDowned > bestAppDowned) {
	                                            bestAppDowned = appDowned;
	                                            bestApp = runningAppsEnd.get(i);
	                                        }
	                                        // Only the first start entry with the same package
	                                        // name is compared.
	                                        break;
	                                    }
	                                }
	                            }
	                            if (bestApp != null) {
	                                if (bestApp.getAppName() == null) {
	                                    PackageManager packageManager = owner.getContext().getPackageManager();
	                                    String appName = packageManager.getApplicationLabel(packageManager.getApplicationInfo(bestApp.getAppPkgName(), 0)).toString();
	                                    bestApp.setAppName(appName);
	                                }

	                                LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "finish()", "best app: downSpeed: " + bestApp.getDownSpeed() + " size:" + bestApp.getDownSize());
	                                // Size-weighted average. For example, 500 at 2,000 plus an
	                                // app's 1,000 at 1,000 gives (1,000,000 + 1,000,000) / 3,000 =
	                                // 666. downSpeed and upSpeed were copied earlier, so the event
	                                // below gets the unmerged values and the merged ones go only
	                                // to the database.
	                                speedRes.download = (int) ((speedRes.download * speedRes.downsize + bestApp.getDownSpeed() * bestApp.getDownSize()) / (speedRes.downsize + bestApp.getDownSize()));
	                                speedRes.upload = (int) ((speedRes.upload * speedRes.downsize + bestApp.getUpSpeed() * bestApp.getDownSize()) / (speedRes.downsize + bestApp.getDownSize()));
	                                speedRes.downsize = (int) (speedRes.downsize + bestApp.getDownSize());
	                                speedRes.tier = tier;

	                                LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "finish()", "name: " + bestApp.getAppName() + " downspeed=" + speedRes.download + " downsize=" + speedRes.downsize + " size=" + size);
	                                dbWriter.updateRunningAppsThroughput(this.owner.getContext(), bestApp.getAppPkgName(), (int) speedRes.download, (int) speedRes.upload, (int) speedRes.downsize, (int)speedRes.tier);

	                            }
	                        }
	                        // The event is dropped when it lasted under 24 s and either moved
	                        // under 2,500,000 bytes or lasted under 15 s. For example, 10 s with 3
	                        // MB is dropped, while 20 s with 3 MB is sent.
	                        if (duration < 24 && (size < 2500000 || duration < 15)) {
	                            LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "finish()", "unstageEvent: size=" + size);
	                            if (dataStats.getEvent() != null) {
	                                owner.unstageEvent(dataStats.getEvent());
	                                dataStats.setEvent(null);
	                            }
	                        } else if (dataStats.getEvent() != null) {
	                            LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "finish()", "sendEvent: size=" + size);
	                            // Speeds go from bytes/s to bits/s by multiplying by 8. Totals are
	                            // sent in thousands of bytes.
	                            dataStats.getEvent().setSpeedResult(1, (int) downSpeed * 8, (int) upSpeed * 8, (int) (newTotalRxBytes - originalRxBytes) / 1000, (int) (newTotalTxBytes - originalTxBytes) / 1000);
	                            dataStats.simpleDownloadSetApp();
	                            EventObj event = dataStats.getEvent();
	                            event.setTier(tier);

	                            if (bestApp != null)
	                                event.setAppName(bestApp.getAppName());
	                            owner.localReportEvent(dataStats.getEvent());

	                            //stage the event with its last location once GPS is finished
	                            if (event != null && event.isGPSFinished()) {
	                                owner.temporarilyStageEvent(event, null, event.getLastLocation());
	                            }

	                            // Stored in milliseconds to match the 15-minute check in run.
	                            lastEventEnded = now * 1000;
	                            if (lastRxBytes < 1000)
	                                owner.queueActiveTest(EventType.LATENCY_TEST, 1); //re-do a latency
	                            // the event is done: the next burst is an event of its own
	                            owner.setActiveTestComplete(EventType.APP_MONITORING);
	                            dataStats.setEvent(null);
	                        }
						}
						catch (Exception e)
						{
							LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "finish()", "if (hasDataActivity == 2) exception: ", e);
						}
						// On true, run sets hasDataActivity to 0 and does not repost, which ends
						// the session.
						return true;
	                }
	                else
					{
						return true;
					}
				}
			}
		return false;
	}

    /**
     * One per-tick sample, with speed in bytes per second. Samples sort in ascending order of
     * speed.
     */
    class SpeedItem implements Comparable<SpeedItem>{

        public int speed;
        public int bytes = 0;
        public double seconds = 0;

        public SpeedItem(long speed, long bytes, long seconds)
        {
            this.speed = (int) speed;
            this.bytes = (int) bytes;
            this.seconds = seconds;
        }

        @Override
        public int compareTo(SpeedItem another) {
            return speed -another.speed;
        }
    }



    /**
     * Sorts both lists in place and ignores the slower half of the samples. It averages the
     * remaining samples above 50,000 B/s (20,000 for uploads) as total bytes divided by total
     * seconds. For example, samples of 20k, 60k, 100k and 200k at 1 s each give divide=2 and
     * 150,000 B/s. The results stay 0 when no sample qualifies.
     */
    public SpeedResult VerifyDataSpeeds()
    {
        SpeedResult spdRes = new SpeedResult();
        Collections.sort(downloads);
        Collections.sort(uploads);

        //don't capture first half of actions

        String downstr = "";
        // Uploads use the same split because finish adds one upload sample with every download
        // sample.
        int divide = downloads.size() / 2;
        double sumSeconds = 0;
        int sumBytes = 0;
        int totalBytes = 0;

        for (int i = 0; i < downloads.size(); i++) {
            if (i >= divide && downloads.get(i).speed > 50000) //50k/s
            {
                sumSeconds += downloads.get(i).seconds;
                sumBytes += downloads.get(i).bytes;
                // The lists are ascending, so the last qualifying sample is the peak.
                spdRes.downloadPeak = downloads.get(i).speed;
            }
            totalBytes += downloads.get(i).bytes;
            downstr += downloads.get(i).speed + "/" + downloads.get(i).bytes + ",";
        }
        if (sumSeconds > 0) {
            spdRes.download = (int) (sumBytes / sumSeconds);
            // downsize counts all samples, including the skipped half, in thousands of bytes.
            spdRes.downsize = totalBytes / 1000;
        }

        sumSeconds = 0;
        sumBytes = 0;
        totalBytes = 0;

        for (int i = 0; i < uploads.size(); i++)
        {
            if (i >= divide && uploads.get(i).speed > 20000)
            {
                sumSeconds += uploads.get(i).seconds;
                sumBytes += uploads.get(i).bytes;
                spdRes.uploadPeak = uploads.get(i).speed;
            }
            totalBytes += uploads.get(i).bytes;
        }

        if (sumSeconds > 0) {
            spdRes.upload = (int) (sumBytes / sumSeconds);
            spdRes.upsize = totalBytes / 1000;
        }

        LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "finish()", "VerifyDataSpeeds: " + downstr);

        return spdRes;
    }

    /**
     * download and upload are in bytes/s, downsize and upsize are in thousands of bytes.
     */
    class SpeedResult{
        public long download = 0;
        public long downloadPeak = 0;
        public long downsize = 0;
        public long upload = 0;
        public long uploadPeak = 0;
        public long upsize = 0;
        public long tier = 0;
    }

}
