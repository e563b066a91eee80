/*
 * Tests the service's travel detection and its coverage fill-in check. Fixes are fed through the
 * shadow LocationManager, and an event's completion makes the service judge whether the device is
 * travelling and broadcast ACTION_TRAVEL_DETECT. While travelling, a check reads sample counts for
 * the current tile from the CSV file named by the standin.coverage property and starts an
 * EVT_FILLIN event where samples are few. fillinTriggered joins the static check thread before
 * reading the event state, so each helper's answer reflects a finished check.
 */
package com.sydevan.com.mmcextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.sydevan.app.Host;
import com.sydevan.app.corelib.MainService;
import com.sydevan.app.corelib.MainServiceTest;
import com.sydevan.app.utillib.DataObjects.EventType;
import com.sydevan.app.utillib.ICallbacks;
import com.sydevan.app.utillib.Utils.DeviceInfoOld;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TravelTest {

    private static final double LAT = 45.5011, LNG = -73.5611;
    private Application app;
    private MainService service;
    private ICallbacks owner;
    private File coverage;

    @Before
    public void setUp() throws Exception {
        Host.server();
        app = RuntimeEnvironment.getApplication();
        // Fine location is granted so the service can take the simulated fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        coverage = File.createTempFile("coverage", ".csv");
        // The property is set before the service starts; the tests rewrite this file to change
        // what later coverage checks read.
        System.setProperty("standin.coverage", coverage.getPath());
        service = MainServiceTest.startFromScreen();
        owner = service.getCallbacks();
    }

    @After
    public void tearDown() {
        System.clearProperty("standin.coverage");
        // The battery level is a static field that eventCompletedSkipReasons changes, so it is
        // reset for the next test.
        DeviceInfoOld.battery = 0;
    }

    /** A fix secondsAgo, metresNorth of the test place. */
    private void fix(int secondsAgo, double metresNorth) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // About 111195 metres per degree of latitude: 400 m north adds about 0.0036 degrees.
        location.setLatitude(LAT + metresNorth / 111195.0);
        location.setLongitude(LNG);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis() - secondsAgo * 1000L);
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle(1);    // the service asks for a fix a second at most
    }

    private void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private List<Intent> travelBroadcasts() {
        List<Intent> found = new java.util.ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ("com.sydevan.app.MMC.ACTION_TRAVEL_DETECT".equals(intent.getAction()))
                found.add(intent);
        return found;
    }

    /**
     * Locations far apart over the last ten minutes, the last at the test place, then an event
     * completes; returns whether a coverage fill-in was triggered there.
     */
    private boolean travel() throws InterruptedException {
        // About 400 m covered between 590 and 300 seconds ago, inside the last ten minutes.
        fix(590, -400);
        fix(300, 0);
        // Triggering and then completing the manual speed test gives the service an event
        // completion, on which it judges travel.
        owner.triggerSingletonEvent(EventType.MAN_SPEEDTEST);
        owner.setActiveTestComplete(EventType.MAN_SPEEDTEST);
        return fillinTriggered();
    }

    private boolean fillinTriggered() throws InterruptedException {
        // The thread field is static and null until a check starts; the join waits at most ten
        // seconds.
        if (CoverageFillinOld.coverageFillinThread != null)
            CoverageFillinOld.coverageFillinThread.join(10000);
        return owner.isEventRunning(EventType.EVT_FILLIN);
    }

    /** The fill-in event ends, then a travel check completes; returns whether a fill-in followed. */
    private boolean checkAgain() throws InterruptedException {
        owner.setActiveTestComplete(EventType.EVT_FILLIN);
        fillinTriggered();      // the fill-in's own completion may check the coverage first
        // A completed travel check makes the detector look at the coverage again.
        owner.triggerSingletonEvent(EventType.TRAVEL_CHECK);
        owner.setActiveTestComplete(EventType.TRAVEL_CHECK);
        return fillinTriggered();
    }

    /** The coverage fill-in check of the service's travel detector. */
    private CoverageFillinOld coverageFillin() throws Exception {
        // The field is private, so it is read by reflection from the service's detector.
        java.lang.reflect.Field fillin = TravelDetector.class.getDeclaredField("coverageFillin");
        fillin.setAccessible(true);
        return (CoverageFillinOld) fillin.get(service.getTravelDetector());
    }

    /** Sample counts at the test place in the stand-in's coverage data. */
    private void samplesHere(int count) throws Exception {
        // One line per sample; a count of 0 leaves the file empty.
        Files.write(coverage.toPath(), Collections.nCopies(count, LAT + "," + LNG));
    }

    @Test
    public void farLocationsStartTravellingAndNearOnesEndIt() throws InterruptedException {
        travel();
        Intent started = travelBroadcasts().get(0);
        assertTrue(started.getBooleanExtra("EXTRA_TRAVELLING", false));
        assertTrue(owner.isEventRunning(EventType.TRAVEL_CHECK));

        // After a sampling interval the minute alarm must start a new travel check while
        // travelling; idle(0) runs the work the broadcast posted.
        idle(MainService.SAMPLING_EVENT_MS / 1000);
        app.sendBroadcast(new Intent(MainService.ACTION_ALARM_MINUTE));
        idle(0);
        assertTrue("the alarm's travel check", owner.isEventRunning(EventType.TRAVEL_CHECK));

        // Three fixes within about 50 m over the last 200 seconds: the last travel broadcast must
        // say travelling has ended.
        fix(200, 400);
        fix(100, 420);
        fix(10, 450);
        owner.triggerSingletonEvent(EventType.MAN_SPEEDTEST);
        owner.setActiveTestComplete(EventType.MAN_SPEEDTEST);
        List<Intent> broadcasts = travelBroadcasts();
        assertFalse(broadcasts.get(broadcasts.size() - 1).getBooleanExtra("EXTRA_TRAVELLING", true));
    }

    @Test
    public void sparseTileTriggersFillin() throws Exception {
        // One sample at the place counts as sparse, while nine in the next test count as dense.
        samplesHere(1);
        assertTrue(travel());
    }

    @Test
    public void denseTileDoesNotTriggerFillin() throws Exception {
        samplesHere(9);
        assertFalse(travel());
    }

    @Test
    public void tileIsCachedUntilItExpiresOrTheOriginMoves() throws Exception {
        // Sparse data, then dense data behind a cached sparse tile: the cached answer holds until
        // the expiry times are zeroed, after which the dense data is read and is itself cached.
        samplesHere(0);
        assertTrue(travel());
        samplesHere(9);
        assertTrue("cached tile", checkAgain());
        // Zero expiry times make every cached tile count as expired.
        java.util.Arrays.fill(coverageFillin()._covexpire, 0);
        assertFalse("expired tile fetched anew", checkAgain());
        samplesHere(0);
        assertFalse("cached tile", checkAgain());
        fix(1, 111195);     // a degree away: the cached tiles are dropped
        // The answer here is not checked; this check only moves the origin away before the fix
        // brings it back.
        checkAgain();
        fix(1, 0);
        assertTrue("fetched anew", checkAgain());
    }

    @Test
    public void aCheckThatComesWhileOneRunsIsDropped() throws Exception {
        // A FIFO blocks its reader until data is written, so the first check's thread stays busy
        // while the next two calls come in; mkfifo must exist on the machine running the test.
        File pending = new File(coverage.getPath() + ".fifo");
        new ProcessBuilder("mkfifo", pending.getPath()).start().waitFor();
        System.setProperty("standin.coverage", pending.getPath());     // the tile waits for its data
        CoverageFillinOld fillin = coverageFillin();
        fillin.check(LAT, LNG, null);
        Thread first = CoverageFillinOld.coverageFillinThread;
        fillin.check(LAT, LNG, null);
        fillin.check(LAT, LNG, null);
        assertSame("one check at a time", first, CoverageFillinOld.coverageFillinThread);
        // Writing one sample line releases the blocked read, and the sparse tile then triggers the
        // fill-in.
        Files.write(pending.toPath(), Collections.singletonList(LAT + "," + LNG));
        assertTrue(fillinTriggered());
        pending.delete();
    }

    @Test
    public void eventCompletedSkipReasons() throws Exception {
        // With no samples every travelling check would fill in, so each false below comes from its
        // skip reason; the low-battery travel() also leaves the device travelling for the later
        // checks.
        samplesHere(0);
        fix(10, 0);
        assertFalse("not travelling", checkAgain());
        DeviceInfoOld.battery = 5;
        assertFalse("low battery", travel());
        DeviceInfoOld.battery = 0;
        owner.triggerDriveTest("manual", true);
        assertFalse("in tracking", checkAgain());
        owner.stopTracking();
        assertTrue(checkAgain());
    }
}
