/*
 * Drives the screen for a 911 location test built on VoiceQTest. handleReceive sends each
 * broadcast action (satellite counts, location, GPS on/off, GMLC result) to a handler, then passes
 * the intent to the parent. The handlers read the inherited extras bundle and update the satellite
 * count, satellite status and GMLC views. Satellite counts and the last accuracy are kept in
 * fields so that updateGpsStatus can combine values from separate broadcasts. gmlcComplete stops
 * location broadcasts from changing the accuracy once a GMLC result has been shown, until
 * beginVoiceTest clears it.
 */
package com.sydevan.app.uilib.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.sydevan.app.uilib.Activities.CustomViews.GMLCStatus;
import com.sydevan.app.uilib.Activities.CustomViews.SatelliteCount;
import com.sydevan.app.uilib.Activities.CustomViews.SatelliteStatus;
import com.sydevan.app.uilib.R;
import com.sydevan.app.utillib.DataObjects.EventType;
import com.sydevan.app.utillib.Utils.Global;

public class E911Test extends VoiceQTest {

	protected static final String TAG = VoiceQTest.class.getSimpleName();

	private SatelliteCount satelliteCount;
	private SatelliteStatus satelliteStatus;
	private GMLCStatus gmlcStatus;

	private int numberOfSatellitesUsedInFix = 0;
	private int numberOfSatellites = 0;
	
	/**
	 * Zero means no accuracy has been received yet, and updateGpsStatus then never reports a full
	 * fix.
	 */
	private float locationUpdateAccuracy = 0;
	/**
	 * Set once a GMLC location result has been displayed, after which manageLocationUpdate ignores
	 * location broadcasts.
	 */
	private boolean gmlcComplete = false;

	// Opens the event history filtered to 911 test events
	View.OnClickListener historyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(E911Test.this, EventHistory.class);
			intent.putExtra("eventtype", EventType.EVT_TEST911.getIntValue());
			E911Test.this.startActivity(intent);
			if (E911Test.this.logMenu != null)
				E911Test.this.logMenu.dismissWindow();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tags the tests run from this screen with the 911 event type.
		testType = EventType.EVT_TEST911.getIntValue();
		setGreyPanels();
		
		satelliteCount = (SatelliteCount) findViewById(R.id.satelliteCount);
		satelliteStatus = (SatelliteStatus) findViewById(R.id.satelliteStatus);
		gmlcStatus = (GMLCStatus) findViewById(R.id.gmlcStatus);
		logMenu.setOnHistoryClickListener(historyClickListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the counts held in the fields, so the last values received are shown again after
		// the activity resumes.
		satelliteCount.updateSatelliteCount(numberOfSatellites, numberOfSatellitesUsedInFix);
		if(Global.isGpsRunning())
			satelliteStatus.setText(getString(R.string.LiveStatus_GPSON));
		else
			satelliteStatus.setText(getString(R.string.LiveStatus_GPSOFF));
		
	}

	protected void handleReceive(Context context, Intent intent){
		if (intent.getAction().equals(
				"com.sydevan.app.MMC.Activities.Livestatus.ACTION_UPDATE")) {
			manageActionUpdate();
		}
		else if (intent.getAction().equals(
				"com.sydevan.app.MMC.Activities.Livestatus.UPDATE_LOCATION")) {
			manageLocationUpdate();
		}
		else if (intent.getAction().equals(
				"com.sydevan.app.MMC.Activities.Livestatus.UPDATE_GPS_STATUS")) {
			manageGpsStatusUpdate();
		}
		else if (intent.getAction().equals(
				"com.sydevan.app.MMC.UPDATE_GMLC_STATUS")) {
			manageGMLCStatusUpdate();
		}
			
		// Every intent also reaches the parent, after the 911-specific handling above.
		super.handleReceive(context, intent);
	}	
	
	private void manageGpsStatusUpdate(){
		if (extras != null && extras.containsKey("UPDATE_GPS_STATUS")){
			if (extras.getBoolean("UPDATE_GPS_STATUS") == true)
				satelliteStatus.setText(getString(R.string.LiveStatus_GPSON));
			else
				satelliteStatus.setText(getString(R.string.LiveStatus_GPSOFF));
		}		
	}
	
	public void beginVoiceTest(View view) {
		setGreyPanels();
		// Clears the previous result so location broadcasts for the new test update the accuracy
		// again.
		gmlcComplete = false;
		gmlcStatus.setResponseText("");
		super.beginVoiceTest(view);
	}
	
	private void setGreyPanels(){
		RelativeLayout satelliteLayout = (RelativeLayout) findViewById(R.id.satellitelayout);
		RelativeLayout gmlcLayout = (RelativeLayout) findViewById(R.id.gmlclayout);
		
		// A non-negative resource value is taken as an RGB colour without alpha. Subtracting
		// 0x1000000 sets the alpha byte to opaque, for example 0x336699 becomes 0xFF336699. A
		// negative value leaves both panels transparent.
		int bgColor = getResources().getInteger(R.integer.CUSTOM_SATELLITE_BG);
		if (bgColor >= 0){		
			satelliteLayout.setBackgroundColor(bgColor-(0x1000000));
			gmlcLayout.setBackgroundColor(bgColor-(0x1000000));
		}
		else{
			satelliteLayout.setBackgroundColor(Color.TRANSPARENT);
			gmlcLayout.setBackgroundColor(Color.TRANSPARENT);
		}	
	}
	
	private void manageLocationUpdate(){
		if (extras != null && extras.containsKey("UPDATE_LOCATION") && gmlcComplete == false){
			Location location = extras.getParcelable("UPDATE_LOCATION");
			
			// With no location, the accuracy becomes 1000 metres. Because that is non-zero, four
			// or more satellites still report a fix, shown as +/- 1000m.
			if (location == null)
				locationUpdateAccuracy = 1000;
			else
				locationUpdateAccuracy = location.getAccuracy();				
			
			updateGpsStatus();
		}
	}
	
	private void manageGMLCStatusUpdate(){
		if (extras != null && extras.containsKey("GMLC_STATUS")){			
			// get() accepts a value of any type and toString() turns it into text.
			gmlcStatus.setStatusText(extras.get("GMLC_STATUS").toString());
			if (extras.containsKey("GMLC_RESPONSE"))
				gmlcStatus.setResponseText(extras.get("GMLC_RESPONSE").toString());
			
			if (extras.containsKey("gmlcLocation")){		
				
				Location gmlcLocation = extras.getParcelable("gmlcLocation");
				
				Location gpsLocation = extras.getParcelable("gpsLocation");
				
				String gmlcText = "";
				// Both locations are written to the console as latitude, longitude and accuracy in
				// metres.
				gmlcText += "  GMLC: " + gmlcLocation.getLatitude() + ", " + gmlcLocation.getLongitude() + ", +/- " + gmlcLocation.getAccuracy() + "m\n";				
				gmlcText += "  GPS: " + gpsLocation.getLatitude() + ", " + gpsLocation.getLongitude() + ", +/- " + gpsLocation.getAccuracy() + "m\n";

				consoleText.setText(gmlcText);				
				
				RelativeLayout gmlcLayout = (RelativeLayout) findViewById(R.id.gmlclayout);

				
				if (extras.containsKey("distance")){
					int distance = extras.getInt("distance");
					
					// The GMLC panel colour follows the distance value: green up to 70, yellow up
					// to 100, and red above that. For example, 85 gives yellow.
					if (distance <= 70){
						gmlcLayout.setBackgroundColor(0xff88FF88);
					}
					else if (distance <= 100){
						gmlcLayout.setBackgroundColor(0xffFFFF88);
					}
					else{					
						gmlcLayout.setBackgroundColor(0xffFF8888);
					}
				}
				
				
				RelativeLayout satelliteLayout = (RelativeLayout) findViewById(R.id.satellitelayout);				
				// Unlike the distance test, green here needs accuracy strictly below 70, so an
				// accuracy of exactly 70.0 shows yellow.
				if (gpsLocation.getAccuracy() < 70){
					satelliteLayout.setBackgroundColor(0xff88FF88);
				}
				else if (gpsLocation.getAccuracy() <= 100){
					satelliteLayout.setBackgroundColor(0xffFFFF88);
				}
				else{					
					satelliteLayout.setBackgroundColor(0xffFF8888);
				}				
			
				gmlcComplete = true;
			}
		}
	}
	
	private void manageActionUpdate(){
		// The count is updated only when both count keys are present in the same broadcast.
		if (extras != null
				&& extras
						.containsKey("UPDATE_SATELLITE_COUNT")
				&& extras.containsKey("SATELLITES_USED_IN_FIX")) {			
			
			numberOfSatellitesUsedInFix = extras.getInt("SATELLITES_USED_IN_FIX");
			
			if (extras.containsKey("UPDATE_SATELLITE_COUNT")){
				numberOfSatellites = extras.getInt("UPDATE_SATELLITE_COUNT");
				
			}
		
			satelliteCount.updateSatelliteCount(numberOfSatellites, numberOfSatellitesUsedInFix);
			updateGpsStatus();
		}
	}
	
	private void updateGpsStatus(){	
			// A full fix needs at least four satellites used and a non-zero accuracy. The accuracy
			// is cut to whole metres, so 5 satellites with 12.7 shows "+/- 12m".
			if (numberOfSatellitesUsedInFix >= 4 && locationUpdateAccuracy != 0){
				satelliteStatus.setText(getString(R.string.LiveStatus_GPSFix) + "\n+/- " + ((int)locationUpdateAccuracy) + "m");
			}
			else{
				satelliteStatus.setText(getString(R.string.LiveStatus_GPSPartialFix));
			}
	}
	
}
