/*
 * Drives ActiveTestsActivity under Robolectric together with the MainService it starts. It checks
 * which of the two tabs shows, that a tapped test row or the script button stores events, and that
 * a script waits while the screen is paused. setUp takes a fresh application from Host.registered.
 * open builds the activity, then creates the service from the next started-service intent, so the
 * activity has to start that service during setup. Travel is fed in as simulated GPS fixes
 * followed by a travel-check message broadcast to the service, and results are read back from
 * ReportManager's stored events by type.
 */
package com.sydevan.app.uilib.Activities;

import static com.sydevan.app.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydevan.app.Host;
import com.sydevan.app.corelib.MainService;
import com.sydevan.app.uilib.R;
import com.sydevan.app.utillib.DataObjects.EventType;
import com.sydevan.app.utillib.Reporters.ReportManager;
import com.sydevan.com.mmcextension.EventTriggers.SpeedTestTrigger;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The active tests screen (job 2): tabs, bullets, the run tab and the test script. */
@RunWith(RobolectricTestRunner.class)
public class ActiveTestsScreenTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.registered();
    }

    /** Opens the screen, and the main service it starts, as the host does. */
    private ActivityController<ActiveTestsActivity> open() {
        // setup runs create, start and resume, so by the next line the activity has already asked
        // for MainService and its intent is in the started-service queue.
        ActivityController<ActiveTestsActivity> screen = Robolectric.buildActivity(ActiveTestsActivity.class).setup();
        // Robolectric does not run started services by itself, so the service is built and created
        // here from the intent the activity sent.
        Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create();
        // Runs the main-looper work posted during activity and service startup before any
        // assertion reads the views.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Tab state is checked three ways: the pager's current page, the matching StatIndicator being
     * VISIBLE and the other being GONE; tab is meant to be 0 or 1, as any other value checks
     * indicator 1 as the visible one.
     */
    private static void assertOnTab(ActiveTestsActivity screen, int tab) {
        assertEquals(tab, ((ViewPager) screen.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(View.VISIBLE, screen.findViewById(tab == 0 ? R.id.StatIndicator0 : R.id.StatIndicator1).getVisibility());
        assertEquals(View.GONE, screen.findViewById(tab == 0 ? R.id.StatIndicator1 : R.id.StatIndicator0).getVisibility());
    }

    /**
     * Queries stored events by the type's integer code; callers only call moveToFirst or getCount
     * on the cursor and do not close it.
     */
    private Cursor stored(EventType type) {
        return ReportManager.getInstance(app).getEvents(type.getIntValue());
    }

    @Test
    public void opensOnTheRunTabAndTabLabelsSwitch() {
        ActiveTestsActivity screen = open().get();
        assertEquals(app.getString(R.string.testscript_title), ((TextView) screen.findViewById(R.id.textview_title)).getText().toString());
        assertOnTab(screen, 0);
        // Both label clicks and the programmatic setCurrentItem below must move the pager and the
        // indicators together, so the indicators follow page changes however they come.
        screen.findViewById(R.id.tabText1).performClick();
        assertOnTab(screen, 1);
        screen.findViewById(R.id.tabText0).performClick();
        assertOnTab(screen, 0);
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(1);    // where a swipe ends
        assertOnTab(screen, 1);
    }

    /** A fix secondsAgo, metresNorth of a place, then a travel check that completes. */
    private void travelCheckAfter(int... secondsAgoAndMetresNorth) {
        // Arguments are read in pairs (seconds ago, metres north); an odd count would index past
        // the end at i + 1.
        for (int i = 0; i < secondsAgoAndMetresNorth.length; i += 2) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            // One degree of latitude is taken as 111195 m, so 400 m north adds about 0.0036
            // degrees to 45.5 and negative values move south.
            fix.setLatitude(45.5 + secondsAgoAndMetresNorth[i + 1] / 111195.0);
            fix.setAccuracy(10);
            // Only the wall-clock time is backdated, e.g. 850 gives a time 850000 ms before now;
            // the elapsed-realtime stamp stays current.
            fix.setTime(System.currentTimeMillis() - secondsAgoAndMetresNorth[i] * 1000L);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            // One simulated second lets the main looper deliver each fix before the next one is
            // simulated.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // The travel check is requested as a message broadcast whose JSON eventtype is
        // TRAVEL_CHECK's code, and the looper is then advanced by SAMPLING_EVENT_MS so the check
        // can finish.
        app.sendBroadcast(new Intent(MainService.ACTION_GCM_MESSAGE).putExtra(MainService.EXTRA_GCM_MESSAGE,
                "{\"eventtype\":" + EventType.TRAVEL_CHECK.getIntValue() + "}"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainService.SAMPLING_EVENT_MS));
    }

    @Test
    public void opensOnTheScriptTabWhileTravellingWithTheTravelTrigger() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Choosing the travel trigger makes the screen's opening tab depend on whether the last
        // travel check found movement.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("KEY_SETTINGS_DRIVETEST_TRIGGER", "travel").commit();
        assertOnTab(open().get(), 0);
        travelCheckAfter(850, -400, 700, 0);            // 400 m in the last 15 minutes: travelling
        // A new activity is built for each check because the tab is asserted right after setup,
        // where the opening tab is chosen.
        assertOnTab(Robolectric.buildActivity(ActiveTestsActivity.class).setup().get(), 1);
        travelCheckAfter(200, 400, 100, 420, 10, 450);  // stopped
        assertOnTab(Robolectric.buildActivity(ActiveTestsActivity.class).setup().get(), 0);
        travelCheckAfter(5, 540);                       // on the move again
        assertOnTab(Robolectric.buildActivity(ActiveTestsActivity.class).setup().get(), 1);
    }

    @Test
    public void runTabStartsTheTestThroughTheMainService() throws Exception {
        // Child 1 of the list is the latency row; its click must store a LATENCY_TEST event at
        // once, before the test has ended.
        ActiveTestsActivity screen = open().get();
        ((ViewGroup) screen.findViewById(R.id.activeTestsList)).getChildAt(1).performClick();   // latency test
        assertTrue(stored(EventType.LATENCY_TEST).moveToFirst());
        Host.idleUntilEnded(EventType.LATENCY_TEST, 10);
    }

    @Test
    public void scriptRunsItsTestsInOrderAndHoldsWhileTheScreenIsAway() throws Exception {
        // The script is a comma-separated list of event-type codes, here latency first and then
        // the manual speed test.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("KEY_TEST_SCRIPT",
                EventType.LATENCY_TEST.getIntValue() + "," + EventType.MAN_SPEEDTEST.getIntValue()).commit();
        ActivityController<ActiveTestsActivity> screen = open();
        screen.get().findViewById(R.id.scriptRun).performClick();
        assertTrue(stored(EventType.LATENCY_TEST).moveToFirst());
        // The screen is paused while the first test runs; the sleep and idle give background work
        // time to store the second test if it were started, so a count of 0 shows it was held.
        screen.pause();
        Host.idleUntilEnded(EventType.LATENCY_TEST, 5);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("held while away", 0, stored(EventType.MAN_SPEEDTEST).getCount());
        // Resuming releases the script; once the speed test completes, its row _id being larger
        // than the latency row's shows it was stored second.
        screen.resume();
        waitFor(SpeedTestTrigger.ACTION_SPEEDTEST_COMPLETE, 60);
        Cursor latency = stored(EventType.LATENCY_TEST), speed = stored(EventType.MAN_SPEEDTEST);
        latency.moveToFirst();
        speed.moveToFirst();
        assertTrue(latency.getLong(latency.getColumnIndexOrThrow("_id")) < speed.getLong(speed.getColumnIndexOrThrow("_id")));
    }

    @Test
    public void scriptRunsTheNextTestOfTheSameTrigger() throws Exception {
        // Speed first, then latency: after the speed test's completion broadcast the script must
        // still go on to the latency test and end with exactly one event of each type.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("KEY_TEST_SCRIPT",
                EventType.MAN_SPEEDTEST.getIntValue() + "," + EventType.LATENCY_TEST.getIntValue()).commit();
        open().get().findViewById(R.id.scriptRun).performClick();
        waitFor(SpeedTestTrigger.ACTION_SPEEDTEST_COMPLETE, 60);
        Host.idleUntil(() -> stored(EventType.LATENCY_TEST).getCount() == 1, 30);
        assertEquals(1, stored(EventType.MAN_SPEEDTEST).getCount());
        Host.idleUntilEnded(EventType.LATENCY_TEST, 10);
    }
}
