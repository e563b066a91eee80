/*
 * Robolectric tests of MainService, where each test starts the service the way opening a screen
 * does. signal() feeds one GSM RSSI reading through the shadow telephony manager and advances the
 * looper. call() goes off hook, waits in real time, feeds readings, sets the radio log drop cause,
 * hangs up and returns the newest stored disconnect row. The tests check the eventindex and cause
 * that the drop judgement stores, the signal window query, talk time started by a radio log
 * connect broadcast, and the pruning of old location rows when a statistics bucket ends.
 */
package com.sydevan.app.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;

import com.sydevan.app.uilib.Activities.ScreensTest;
import com.sydevan.app.utillib.DataObjects.EventObj;
import com.sydevan.app.utillib.DataObjects.EventType;
import com.sydevan.app.utillib.DataObjects.PhoneState;
import com.sydevan.app.utillib.ICallbacks;
import com.sydevan.app.utillib.Reporters.ReportManager;
import com.sydevan.app.utillib.Utils.Global;
import com.sydevan.com.mmcextension.rilreader.ListenerDispatcher;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    /** Starts the service the way opening a screen does. */
    public static MainService startFromScreen() {
        // setup() runs the activity's lifecycle, and that is what asks for the service start that
        // the next lines pick up.
        Robolectric.buildActivity(ScreensTest.TitledActivity.class).setup();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        // This starts with flags 0 and start id 1, then returns the created service instance.
        return Robolectric.buildService(MainService.class, started).create().startCommand(0, 1).get();
    }

    private static ShadowTelephonyManager telephony() {
        return shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
    }

    private static void signal(int rssi) {
        // Only RSSI is set on a single GSM cell strength, which becomes the reported signal
        // strength.
        CellSignalStrength gsm = CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).build();
        telephony().setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.singletonList(gsm)).build());
        // Advancing a second of looper time delivers the reading and separates it in time from the
        // next one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Places a call that lasts connectedMs at least, with these signal readings, ends it and
     * returns the judged disconnect row.
     */
    private static Cursor call(MainService service, String radioLogCause, long connectedMs, int... rssis) throws InterruptedException {
        telephony().setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        telephony().setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // This is a real sleep, because connected time is measured by the clock. Here 2100 ms
        // passes the two-second threshold, while 0 stays under it.
        Thread.sleep(connectedMs);
        for (int rssi : rssis)
            signal(rssi);
        // This is set just before the hang-up so the disconnect judgement sees it; null leaves the
        // judgement to the signal heuristic.
        service.getPhoneState().lastDroppedCause = radioLogCause;
        telephony().setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Advancing DISCONNECT_DELAY_MS lets the delayed disconnect handling run and store its
        // row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainService.DISCONNECT_DELAY_MS));
        Cursor events = ReportManager.getInstance(service).getEvents(EventType.EVT_DISCONNECT.getIntValue());
        // The first row is taken as the newest, which is what the repeated calls in
        // heuristicBranches rely on.
        assertTrue(events.moveToFirst());
        return events;
    }

    @Test
    public void screenStartsServiceWhosePartsReachIt() {
        MainService service = startFromScreen();
        ICallbacks owner = service.getCallbacks();
        assertSame(service, owner.getContext());
        assertNotNull(Global.getUsageLimits());
        EventObj event = owner.triggerSingletonEvent(EventType.TRAVEL_CHECK);
        // A second trigger of a running singleton type returns the same event, not a new one.
        assertSame(event, owner.triggerSingletonEvent(EventType.TRAVEL_CHECK));
        assertTrue(event.getLocalID() > 0);
        owner.setActiveTestComplete(EventType.TRAVEL_CHECK);
        assertTrue(!owner.isEventRunning(EventType.TRAVEL_CHECK));
        // a push message starts tracking, as the running MAN_TRACKING event
        service.sendBroadcast(new Intent(MainService.ACTION_GCM_MESSAGE).putExtra(MainService.EXTRA_GCM_MESSAGE,
                "{\"eventtype\":" + EventType.MAN_TRACKING.getIntValue() + "}"));
        // This delivers the push broadcast to the service's receiver before tracking is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainService.isInTracking());
        assertTrue(owner.isEventRunning(EventType.MAN_TRACKING));
    }

    @Test
    public void fallingSignalCallIsJudgedDropped() throws InterruptedException {
        MainService service = startFromScreen();
        // Over 2100 ms the readings fall from -75 to -113. The row must have an index of at least
        // 3 and must store the heuristic cause as its cause.
        Cursor row = call(service, null, 2100, -75, -80, -85, -95, -100, -105, -110, -113, -113);
        int dropped = row.getInt(row.getColumnIndexOrThrow("eventindex"));
        assertTrue("dropped " + dropped, dropped >= 3);
        assertEquals(service.getPhoneState().heurCause, row.getString(row.getColumnIndexOrThrow("cause")));
        assertNotNull(service.getPhoneState().heurCause);
    }

    @Test
    public void knownDropCauseGivesOne() throws InterruptedException {
        MainService service = startFromScreen();
        // A known radio log cause gives index 1 and is stored as given, even with no connected
        // time.
        Cursor row = call(service, "RADIO_LINK_FAILURE", 0, -75, -80, -85, -113);
        assertEquals(1, row.getInt(row.getColumnIndexOrThrow("eventindex")));
        assertEquals("RADIO_LINK_FAILURE", row.getString(row.getColumnIndexOrThrow("cause")));
    }

    @Test
    public void heuristicBranches() throws InterruptedException {
        MainService service = startFromScreen();
        // no connected time: a call of one second is not judged
        Cursor row = call(service, null, 0, -113);
        // With 0 ms connected, the index stays 0 whatever the reading.
        assertEquals(0, row.getInt(row.getColumnIndexOrThrow("eventindex")));
        // steady good signal: no sign of a drop
        row = call(service, null, 2100, -75, -75, -75, -75, -75);
        // A steady -75 still gives index 1, with a cause starting LOSLOPE.
        assertEquals(1, row.getInt(row.getColumnIndexOrThrow("eventindex")));
        assertTrue(service.getPhoneState().heurCause.startsWith("LOSLOPE"));
        // steady low signal
        row = call(service, null, 2100, -112, -112, -112, -112, -112);
        // The cause doubles as the failure message, so an unexpected prefix is shown.
        assertTrue(service.getPhoneState().heurCause, service.getPhoneState().heurCause.startsWith("LOWSIG"));
    }

    @Test
    public void fetchSignalsGivesTheWindowNewestFirst() throws InterruptedException {
        MainService service = startFromScreen();
        signal(-70);
        Thread.sleep(5);
        // The window opens after the -70 reading and closes before -100, so only -80 and -90 fall
        // inside it.
        long start = System.currentTimeMillis();
        Thread.sleep(5);
        signal(-80);
        Thread.sleep(5);    // apart, so that newest first is one order
        signal(-90);
        long end = System.currentTimeMillis();
        Thread.sleep(5);
        signal(-100);
        PhoneState state = service.getPhoneState();
        // The span end - start ms runs back from end, giving 2 rows, with the newest, -90, first.
        try (Cursor c = state.fetchSignals((int) (end - start), end)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(-90, c.getInt(c.getColumnIndexOrThrow("signal")));
        }
    }

    @Test
    public void radioLogConnectStartsTheTalkTime() throws InterruptedException {
        MainService service = startFromScreen();
        telephony().setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // The call is off hook for 2100 ms before the radio log reports a connect.
        Thread.sleep(2100);     // ringing
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ListenerDispatcher.ACTION_RADIOLOG_CONNECT)
                .putExtra(ListenerDispatcher.EXTRA_RADIOLOG_TIME, String.valueOf(System.currentTimeMillis())));
        EventObj connect = service.getCallbacks().getStartEvent(EventType.EVT_CONNECT, EventType.EVT_DISCONNECT, true);
        Cursor row = call(service, null, 0, -75, -75, -75, -75, -75);
        // The connect time is expected to cover the off-hook wait, at least 2100 ms.
        assertTrue(connect.getConnectTime() >= 2100);
        // Talk time starts at the connect broadcast, and call() adds no wait after it, so the call
        // is not judged.
        assertEquals("connected under 2 s: not judged", 0, row.getInt(row.getColumnIndexOrThrow("eventindex")));
    }

    @Test
    public void storeLosesRowsOlderThanFourHoursWithEachStatisticsBucket() {
        // Without this permission, the simulated locations would not reach the service.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainService service = startFromScreen();
        // Two locations are stored, timed 5 and 3 hours ago; only the 3-hour one is younger than
        // four hours.
        for (int hoursAgo : new int[]{5, 3}) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setTime(System.currentTimeMillis() - hoursAgo * 3600 * 1000L);
            // By elapsed realtime the location is current; only its wall-clock time is old.
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Advancing a full STATS_BUCKET_MS ends a bucket, which runs the pruning before the count
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainService.STATS_BUCKET_MS));
        try (Cursor c = ReportManager.getInstance(service).getDBProvider().query(
                android.net.Uri.parse("content://com.sydevan.app.mmcutility.ContentProvider.Tables/locations"), null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }
}
