package com.sydevan.app.utillib;

import android.content.Context;
import android.location.Location;

import com.sydevan.app.utillib.DataObjects.EventObj;
import com.sydevan.app.utillib.DataObjects.EventType;

/** What the app's parts ask of the main service, which implements this. */
public interface ICallbacks {
	Context getContext();

	Location getLastLocation();

	int getLastNumSatellites();

	/** ServiceState.getState() of the last service state seen, or -1 before one. */
	int getLastServiceState();

	boolean isOnline();

	boolean isWifiConnected();

	boolean isInTracking();

	void stopTracking();

	/** What started the running drive test ("travel", ...), or "" when none runs. */
	String getDriveTestTrigger();

	void triggerDriveTest(String trigger, boolean start);

	/** Starts an event of this type unless one is running already; returns the running event. */
	EventObj triggerSingletonEvent(EventType type);

	boolean isEventRunning(EventType type);

	/** The latest start event (of startType) not yet followed by an end event (of endType). */
	EventObj getStartEvent(EventType startType, EventType endType, boolean onlyCurrent);

	/** Stores the event in the app's store. */
	void localReportEvent(EventObj event);

	/** Stores the event with its location, to be sent; its companion event goes with it. */
	void temporarilyStageEvent(EventObj event, EventObj companion, Location location);

	void unstageEvent(EventObj event);

	/** Runs the active test of this type once the running work allows, with this trigger. */
	void queueActiveTest(EventType type, int trigger);

	/** An active test of this type has finished. */
	void setActiveTestComplete(EventType type);

	/** Waits until the current call connects; false when it does not. */
	boolean waitForConnect();

	/** Starts the radio log service, in service mode or not, naming the app it reports for. */
	void startRadioLog(boolean svcmode, String appname, int eventType);
}
