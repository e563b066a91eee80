package com.sydevan.com.mmcextension.datamonitor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.FileObserver;

import com.sydevan.app.utillib.DataObjects.EventObj;
import com.sydevan.app.utillib.Utils.Global;
import com.sydevan.app.utillib.Utils.LoggerUtil;
import com.sydevan.com.mmcextension.datamonitor.beans.PassiveAppsBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The following class is used to determine which app used the most data 
 * in a given time window. The following things happen:
 * 
 * 1) Find out which apps are installed on the system (findInstalledApps)
 * 2) Watch the files created by linux for interesting apps (pickAppToWatch)
 * 
 * The PassiveAppsBean is used to track the data of each watched app.
 */
public class AppDataStatistics {
	
	private static FileObserver firstFileObserver;
	private static FileObserver downloadObserver;
	private static FileObserver mediaObserver;
	static PassiveAppsBean appBean;
	static PassiveAppsBean downloadBean;
	static PassiveAppsBean mediaBean;
	
	private String filePath = "/proc/uid_stat/";
	private final long timeout = 5000;
	private Context context;
	private static EventObj appMonitoringEvent;
	private final String downloadName = "com.android.providers.downloads";
	
	private final int appId = 1;
	private final int downloadId = 2;
	private final int mediaId = 3;
	private ArrayList<PassiveAppsBean> simpleBeans;
	
	/**
	 * Constructor
	 * @param context
	 */
	public AppDataStatistics(Context context) {
		this.context = context;
		appBean = new PassiveAppsBean(this.context);
		downloadBean = new PassiveAppsBean(this.context);
		mediaBean = new PassiveAppsBean(this.context);
	}

	/**
	 * Sets the event for the AppDataStatistics to use.
	 * @param appMonitoringEvent
	 */
	public void setEvent(EventObj appMonitoringEvent) {

		AppDataStatistics.appMonitoringEvent = appMonitoringEvent;
	}


	/**
	 * Makes a CSV of all the Beans, and the bytes associated with them.
	 * @return
	 */
	public String simpleAppsList()
	{
		// Each bean adds three fields: its name, a run time that is always 0, and the bytes
		// received since its oldBytes baseline. The Rx and Tx rows carry the device-wide
		// TrafficStats totals, not differences.
		String simpleAppsList = "3,app_name,run_time,bytes";
		
		for(int j=0;j<simpleBeans.size(); j++)
		{
			PassiveAppsBean bean = simpleBeans.get(j);
			
			simpleAppsList += "," + bean.getAppName();
			simpleAppsList += ",0";
			long oldBytes = bean.getOldBytes();
			// Only the byte count is used here. If the uid has no stat entry, the read returns
			// "0,0", so the difference comes out negative.
			String rx = getReceivedData(bean.getAppUid()).split(",")[0];
			long currentBytes = Long.parseLong(rx);
			long diffInBytes = currentBytes - oldBytes;
			simpleAppsList += "," + String.valueOf(diffInBytes); 
		}
		
		long totalRx = TrafficStats.getTotalRxBytes();
		simpleAppsList += ",Rx,0," + totalRx;
		
		long totalTx = TrafficStats.getTotalTxBytes();
		simpleAppsList += ",Tx,0," + totalTx;
		
		return simpleAppsList;
	}
	
	/**
	 * Finds all the installed apps on the system and gets the bytes received
	 * and the last modified time of their files from Linux. Each interesting app
	 * is added to a PassiveAppsBean. That is then stored in an ArrayList - simpleBeans.
	 */
	public void findInstalledApps()
	{
		// When this returns early, simpleBeans keeps whatever list it held before.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO || context == null){
			return;
		}
		ArrayList<PassiveAppsBean> newBeans = new ArrayList<PassiveAppsBean>();
		// The list is rebuilt on every call. The download and media beans are the shared static
		// instances, reset in place, not new objects.
		simpleBeans = new ArrayList<PassiveAppsBean>();
		ArrayList<PassiveAppsBean> importantBeans = new ArrayList<PassiveAppsBean>();
		
		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> apps = pm.getInstalledApplications(0);
		for (ApplicationInfo packageInfo : apps) {
			String appPkgName = packageInfo.packageName;
			int importance = Global.getAppImportance(appPkgName, context);
			if (importance >= 1 && importance <= 3 && packageInfo.uid > 10000){
				/*
				 * creates a new PassiveAppsBean object for
				 * each app of interest that has received data.
				 */
				
				PassiveAppsBean newBean = new PassiveAppsBean(context);
				String[] receivedData  = getReceivedData(packageInfo.uid).split(",");
				long receivedBytes = Long.parseLong(receivedData[0]);
				long modifiedTime = Long.parseLong(receivedData[1]);
				
				// A uid with no stat entry reads as "0,0" and is skipped here.
				if(receivedBytes > 0 && modifiedTime > 0 && packageInfo.uid >= 10000)//all apps with a uid less than 10000 are system apps. 
				{
					newBean.setAppPkgName(appPkgName);
					newBean.setFirstEntry(true);
					newBean.setModifiedTime(modifiedTime);
					newBean.setAppUid(packageInfo.uid);
					newBean.setOldBytes(receivedBytes);
					newBean.setCurrentBytes(0);
					newBean.setStartTime(System.currentTimeMillis()/1000);
					newBean.setFileName(filePath +packageInfo.uid);
					importance = Global.getAppImportance(appPkgName, context);
					newBean.setImportance(importance);
					
					newBeans.add(newBean);
					simpleBeans.add(newBean);
				}
				
				
			}
			// The download provider is added regardless of its importance or byte count.
			if (appPkgName.equals(downloadName)){
				String[] receivedData  = getReceivedData(packageInfo.uid).split(",");
				long receivedBytes = Long.parseLong(receivedData[0]);
				long modifiedTime = Long.parseLong(receivedData[1]);
				downloadBean.setAppPkgName(downloadName);
				downloadBean.setFirstEntry(true);
				downloadBean.setModifiedTime(modifiedTime);
				downloadBean.setAppUid(packageInfo.uid);
				downloadBean.setOldBytes(receivedBytes);
				downloadBean.setCurrentBytes(0);
				downloadBean.setStartTime(System.currentTimeMillis()/1000);
				downloadBean.setFileName(filePath +packageInfo.uid);
				downloadBean.setId(downloadId);
				simpleBeans.add(downloadBean);
				
				
			}	
		}

		// The media uid is read directly because it is not matched by package. A missing entry
		// still yields "0,0", so the bean is added with zero counters. The bean is left out of the
		// list only if parsing throws.
		try{
			// uid 1013 is the media server
			String[] receivedData  = getReceivedData(1013).split(",");
			long receivedBytes = Long.parseLong(receivedData[0]);
			long modifiedTime = Long.parseLong(receivedData[1]);
			mediaBean.setFirstEntry(true);
			mediaBean.setModifiedTime(modifiedTime);
			mediaBean.setAppUid(1013);
			mediaBean.setOldBytes(receivedBytes);
			mediaBean.setCurrentBytes(0);
			mediaBean.setStartTime(System.currentTimeMillis()/1000);
			mediaBean.setFileName(filePath + "1013");
			mediaBean.setId(mediaId);
			mediaBean.setAppPkgName("Media");
			simpleBeans.add(mediaBean);
		}catch (Exception e){
			System.out.println("Error creating media bean: " + e);
		}
	}

	/*
	 * this function returns bytes received and last modified time
	 * for a given app .ie, for a given uid.
	 */
	public String getReceivedData(int uid) {

		// Every entry's tcp_rcv file is opened until the uid matches. Entry names are parsed as
		// uids outside the try block, so a non-numeric name throws NumberFormatException out to
		// the caller.
		String[] list = new File(filePath).list();
		
		// If the directory cannot be listed, callers get 1 byte and modified time 1, so both are
		// positive and pass the greater-than-zero checks.
		if (list == null)
			return "1,1"; // problem in system
		for (int j = 0; j < list.length; j++) {

			int currentUID = Integer.parseInt(list[j]);

			File folder = new File(filePath + currentUID);
			File file = new File(folder, "tcp_rcv");

			try {
				
				BufferedReader reader = new BufferedReader(new FileReader(file));
				String line = reader.readLine();
				
				/*
				 * if the uid matches then return its bytes
				 * and corresponding modified time, else 0,0.
				 */
				if (line != null && uid == currentUID)
				{
					// The modified time is in seconds, which makes it comparable with the stored
					// modifiedTime values.
					String mtime = String.valueOf(file.lastModified()/1000);
					reader.close();
					return line + "," + mtime;
					
				}
				
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// This is returned when no entry matches the uid or the matching file's first line is
		// empty.
		return "0,0";
	}
	
	/**
	 * Picks the app to watch: the foreground app, otherwise the most recently
	 * modified one. Then creates file observers for it, the download provider
	 * and the media server.
	 */
	public void pickAppToWatch(ArrayList<PassiveAppsBean> beans) {	
		
		// The first importance-1 bean is taken unconditionally, and ends the search. Otherwise the
		// bean with the newest modified time is taken.
		long newestTime = 0;
		for (int j = 0; j < beans.size(); j++) {
			PassiveAppsBean bean = beans.get(j);
			long modifiedTime = bean.getModifiedTime();
			if (bean.getImportance() == 1){
				appBean = bean;
				appBean.setId(appId);
				newestTime = modifiedTime;
				break;
			}else if (modifiedTime > newestTime ) {
				appBean = bean;
				appBean.setId(appId);
				newestTime = modifiedTime;

			}
		}
		
		// If nothing was picked, appBean is the blank bean created in the constructor, and no
		// observer is started.
		if (appBean.getAppPkgName() == null){
			return;
		}
		System.out.println("Watching " + appBean.getAppPkgName() + "," + appBean.getAppUid());

		firstFileObserve();

		System.out.println("Download watching: " +  downloadName + "," + downloadBean.getAppUid());
		
		downloadFileObserve();
		
		if (mediaBean != null){
			System.out.println("media watching: " +  mediaBean.getAppUid());

			mediaFileObserve();
		}

	}
	
	/**
	 * Monitors a file for any changes. In the case the file is
	 * modified, updateAppEvent is called.
	 */
	public void firstFileObserve() {
		// The observer is kept in a static field because a FileObserver that is garbage collected
		// stops delivering events. That field is also how the stop calls reach it later. onEvent
		// runs on the observer's own thread.
		firstFileObserver = new FileObserver(appBean.getFileName()) {
			
			@Override
			public void onEvent(int event, String path) {
				
				// The switch compares the exact event value, so only a lone MODIFY triggers an
				// update.
				switch (event) {
				
				case FileObserver.ACCESS: // 1
					break;
				case FileObserver.ATTRIB:
					break;
				case FileObserver.CLOSE_WRITE: // 8;
					break;
				case FileObserver.CLOSE_NOWRITE:
					break;
				case FileObserver.CREATE:
					
					break;
				case FileObserver.DELETE:

					break;
				case FileObserver.DELETE_SELF:
		
					break;
				case FileObserver.MODIFY: // 16
					
					updateAppEvent(appBean);
					break;

				case FileObserver.MOVED_FROM:
					break;
				case FileObserver.MOVED_TO:

					break;
				case FileObserver.OPEN:
		
					break;
				default:
					//this also handles the case of
					//ALL_EVENTS where there is everything
					break;
				} // switch ends here
				
			}//onEvent ends here
		};//File observer ends here
		
		firstFileObserver.startWatching();
		
	}
	
	
	
	public void downloadFileObserve() {
		downloadObserver = new FileObserver(downloadBean.getFileName()) {
			
			@Override
			public void onEvent(int event, String path) {
				
				switch (event) {
				
				case FileObserver.ACCESS: // 1
					break;
				case FileObserver.ATTRIB:
					break;
				case FileObserver.CLOSE_WRITE: // 8;
					System.out.println("downloadFileObserve, CLOSE_WRITE: " + downloadBean.getFileName());
					break;
				case FileObserver.CLOSE_NOWRITE:
					break;
				case FileObserver.CREATE:
					
					break;
				case FileObserver.DELETE:

					break;
				case FileObserver.DELETE_SELF:
		
					break;
				case FileObserver.MODIFY: // 16
					
					updateAppEvent(downloadBean);
	
					break;

				case FileObserver.MOVED_FROM:
					break;
				case FileObserver.MOVED_TO:

					break;
				case FileObserver.OPEN:
		
					break;
				default:
					//this also handles the case of
					//ALL_EVENTS where there is everything
					break;
				} // switch ends here
				
			}//onEvent ends here
		};//File observer ends here
		
		downloadObserver.startWatching();
		
	}
	
	public void mediaFileObserve() {
		mediaObserver = new FileObserver(mediaBean.getFileName()) {
			
			@Override
			public void onEvent(int event, String path) {
				
				switch (event) {
				
				case FileObserver.ACCESS: // 1
					break;
				case FileObserver.ATTRIB:
					break;
				case FileObserver.CLOSE_WRITE: // 8;
					System.out.println("mediaObserve, CLOSE_WRITE: " + mediaBean.getFileName());
					break;
				case FileObserver.CLOSE_NOWRITE:
					break;
				case FileObserver.CREATE:
					
					break;
				case FileObserver.DELETE:

					break;
				case FileObserver.DELETE_SELF:
		
					break;
				case FileObserver.MODIFY: // 16
					
					updateAppEvent(mediaBean);
	
					break;

				case FileObserver.MOVED_FROM:
					break;
				case FileObserver.MOVED_TO:

					break;
				case FileObserver.OPEN:
		
					break;
				default:
					//this also handles the case of
					//ALL_EVENTS where there is everything
					break;
				} // switch ends here
				
			}//onEvent ends here
		};//File observer ends here
		
		mediaObserver.startWatching();
		
	}
	
	
	/**
	 * Worked example: with oldBytes 1000, a read of 1500 and an unchanged modified time,
	 * currentBytes goes to 500 and oldBytes to 1500. A later read of 1800 with a newer time makes
	 * currentBytes 800. That total is appended to the event, then reset to 0.
	 */
	public void updateAppEvent(PassiveAppsBean appBean) {

		String[] received = getReceivedData(appBean.getAppUid()).split(",");
		long currentBytes = Long.parseLong(received[0]);
		long currentModifiedTime = Long.parseLong(received[1]);

		long currentBytesDiff = currentBytes - appBean.getOldBytes();
		
		if (appBean.getId() == appId && currentBytesDiff > 0){
			System.out.println("Old" + appBean.getOldBytes());
			System.out.println("New" + currentBytes);
			System.out.println("Difference" + currentBytesDiff);
		}
		
		// The first update for a bean appends its initial string to the event's app data.
		if(appBean.getFirstEntry())
		{
			// the following is for the first time entry i.e.first time the uid folder is created
			appBean.setFirstEntry(false);
			if (currentBytesDiff > 0 || (appBean.getId() == appId && currentBytesDiff >= 0 && appMonitoringEvent != null) ){
				String appData = appBean.initialBeanToString();
				if(appMonitoringEvent.getAppData() != null)
					appData = appMonitoringEvent.getAppData() + "," + appData;
				appMonitoringEvent.setAppData(appData);
				System.out.println("updateAppEvent, new data: " + appData);
				appBean.setOldBytes(currentBytes);

			}

		}else {
			
			// Data is appended only when the file's modified time advances. Otherwise bytes just
			// accumulate in currentBytes until the next advance.
			if (currentModifiedTime > appBean.getModifiedTime() )
			{
				// change happened again . ie modified time is changed.
				appBean.setModifiedTime(currentModifiedTime);  
				if(currentBytesDiff > 0  || appBean.getCurrentBytes() > 0)
				{
					if (currentBytesDiff > 0){
						//just in case currentBYtesDiff is negative
						appBean.setCurrentBytes(currentBytesDiff+ appBean.getCurrentBytes());
					}	
					
						// This appends to the event's existing app data, so every row from earlier
						// updates is kept.
						String appData = appBean.beanToString(appMonitoringEvent.getEventTimestamp());
						if(appMonitoringEvent.getAppData() != null)
						{
							appData = appMonitoringEvent.getAppData() + "," + appData; //append the string
						}
						appMonitoringEvent.setAppData(appData);
						System.out.println("updateAppEvent, new data: " + appData);
						appBean.setCurrentBytes(0);
						appBean.setOldBytes(currentBytes);
					
				}
			} else {
				
				if (currentBytesDiff > 0){
					appBean.setCurrentBytes(currentBytesDiff+ appBean.getCurrentBytes());
					appBean.setOldBytes(currentBytes);
				}


			}
			
		}
		
		// The updated bean is written back to the static field that matches its id, so that
		// downloadStopped reads the latest state.
		switch (appBean.getId())
		{
			case appId:
				AppDataStatistics.appBean = appBean;
				long currentTime = System.currentTimeMillis()/1000;
				if(currentTime-appBean.getStartTime() >= timeout/1000)
				{
					//download has been stopped
					firstFileObserver.stopWatching();
					downloadStopped();
		
				}
				break;
			case downloadId:
				downloadBean = appBean;
				currentTime = System.currentTimeMillis()/1000;
				if(currentTime-appBean.getStartTime() >= timeout/1000)
				{
					//download has been stopped
					downloadObserver.stopWatching();
					downloadStopped();
		
				}
				break;
			case mediaId:
				mediaBean = appBean;
				currentTime = System.currentTimeMillis()/1000;
				if(currentTime-appBean.getStartTime() >= timeout/1000)
				{
					//download has been stopped
					mediaObserver.stopWatching();
					downloadStopped();
		
				}
				break;
			
		}
	}

	
	public EventObj getEvent() {
		return appMonitoringEvent;
	}

	public void downloadStopped() {
		/*
		 * once the download has stopped, record the bytes of
		 * the default app, download and media beans that are
		 * not empty in the csv format
		 */
		
		List<String> csvList = new ArrayList<String>();
		// This needs the event to have been set through setEvent.
		long eventTimestamp = appMonitoringEvent.getEventTimestamp();
		// Each bean with a non-empty string contributes two entries: its current string, then its
		// final string followed by a fresh modified time and byte count.
		if (!appBean.beanToString(eventTimestamp).equals("") )
		{
			csvList.add(appBean.beanToString(eventTimestamp));
			String[] receivedBytes  = getReceivedData(appBean.getAppUid()).split(",");
			long currentBytes = Long.parseLong(receivedBytes[0]);
			long modifiedTime = Long.parseLong(receivedBytes[1]);
			csvList.add(appBean.finalBeanToString()+modifiedTime+","+currentBytes);
		}
		
		if (!downloadBean.beanToString(eventTimestamp).equals("") ) {
			csvList.add(downloadBean.beanToString(eventTimestamp));
			String[] receivedBytes  = getReceivedData(downloadBean.getAppUid()).split(",");
			long currentBytes = Long.parseLong(receivedBytes[0]);
			long modifiedTime = Long.parseLong(receivedBytes[1]);
			csvList.add(downloadBean.finalBeanToString()+modifiedTime+","+currentBytes);
		}

		if (!mediaBean.beanToString(eventTimestamp).equals("")) {
			csvList.add(mediaBean.beanToString(eventTimestamp));
			String[] receivedBytes  = getReceivedData(mediaBean.getAppUid()).split(",");
			long currentBytes = Long.parseLong(receivedBytes[0]);
			long modifiedTime = Long.parseLong(receivedBytes[1]);
			csvList.add(mediaBean.finalBeanToString()+modifiedTime+","+currentBytes);
		}

		String appData = "";

		if (getConnectivityStatus()){
			appData = "Wifi,";
		}else{
			appData = "Mobile,";
		}
		// The Wifi or Mobile prefix is used only when the event has no app data yet. Otherwise the
		// existing data is extended.
		if (appMonitoringEvent.getAppData() != null)
		{
			appData=appMonitoringEvent.getAppData();
		}
	
		for (String csv : csvList){
			appData += "," + csv;
        }
		
		if(appData != null)
        {   
     		appMonitoringEvent.setAppData(appData);
		}

		System.out.println("downloadStopped, data: " + appData);
		System.out.println("FINAL RESULT: " + appMonitoringEvent.getAppData());
		firstFileObserver.stopWatching();
		downloadObserver.stopWatching();
		mediaObserver.stopWatching();
	}

	/**
	 * Finds the app that received the most bytes, ignoring the download,
	 * media and total entries, or the foreground app if there is one.
	 * Stores the apps list and that app in the event.
	 * @return the name of the chosen app, or null
	 */
	public String simpleDownloadSetApp()
	{
		// The differences in simpleAppsList cover the bytes received since findInstalledApps took
		// the baselines, when the window started.
		String simpleAppList = simpleAppsList();		
		
		String[] apps = simpleAppList.split(",");
		
		long highest = 0;
		String topApp = null;
		

		
		// The list starts with a four-field header, and after that every row is three fields:
		// name, run time and bytes. Stepping by 3 from index 4 visits only names, and j+2 is that
		// row's bytes. For example, in "3,app_name,run_time,bytes,Maps,0,1200,Rx,0,..." index 4 is
		// "Maps" and index 6 is 1200.
		for(int j=4;j<apps.length;j+=3)
		{
			// This test also drops the Rx and Tx total rows. Any app name containing one of these
			// substrings, in any case, is skipped as well.
			if(apps[j].toLowerCase().indexOf("download") == -1 && apps[j].toLowerCase().indexOf("media") == -1 
					&& apps[j].toLowerCase().indexOf("tx") == -1 && apps[j].toLowerCase().indexOf("rx") == -1 )
			{
				int bytes = Integer.parseInt(apps[j+2]);
				if (bytes>highest)
				{
					highest = bytes;
					topApp = apps[j];
				}

			}

		}

		// A bean whose package has importance 1 overrides the byte-count winner. If several do,
		// the last one in the list wins.
		for(int i=0;i<simpleBeans.size();i++) {
			
			 PassiveAppsBean bean = simpleBeans.get(i);	
			 if (Global.getAppImportance(bean.getAppPkgName(), context) == 1){
				 topApp = bean.getAppName();
			 }
		}
		LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, "AppDataStatistics", "simpleDownloadSetApp()", simpleAppList);
 
		if(appMonitoringEvent != null)
		{
			// This replaces any app data the event already held with the fresh list.
			appMonitoringEvent.setAppData(simpleAppList);
			if(topApp != null)
				appMonitoringEvent.setCause(topApp);
		}
		return topApp;
	}
	
	public void checkAppsAndUidForTesting(Context context){
		List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		for (int i = 0; i < apps.size(); i++){
			ApplicationInfo app = apps.get(i);
	        int uid = app.uid;
			if (uid == 1013 ){

				System.out.println(apps.toString());

			}
		}

	}


	/**
	 * Find if the device is connected to the mobile network, or to a hotspot.
	 * @return true if on WiFi. False otherwise
	 */
	public boolean getConnectivityStatus() {

		ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connManager != null) {
			NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
			if (activeNetwork != null) {
				// This returns true only when the active network is Wi-Fi. No active network
				// counts as false.
				return activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
		    } else {
		        return false;
		    }
		}
		return false;
	}
}
