/*
 * Checks E911Test's panels under Robolectric. Simulated GNSS status and GPS locations drive the
 * satellite count and fix text, and UPDATE_GMLC_STATUS broadcasts drive the GMLC text and both
 * panel backgrounds. A last test follows the history button's popup to EventHistory. setUp grants
 * fine location, sets the activity up and then creates MainService from the intent the activity
 * started, so the service runs before any simulated input. Panel colours are read as ColorDrawable
 * colours, which works only while those backgrounds are plain colour drawables.
 */
package com.sydevan.app.uilib.Activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sydevan.app.uilib.R;
import com.sydevan.app.utillib.DataObjects.EventObj;
import com.sydevan.app.utillib.DataObjects.EventType;
import com.sydevan.app.utillib.Reporters.ReportManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The E911 test screen (job 6): panels fed by the main service's live status broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class E911ScreenTest {

    private Application app;
    private E911Test screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        screen = Robolectric.buildActivity(E911Test.class).setup().get();
        Robolectric.buildService(com.sydevan.app.corelib.MainService.class,
                shadowOf(app).getNextStartedService()).create();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The cast means a layout with any other kind of background fails with ClassCastException
     * rather than a colour mismatch.
     */
    private int background(int id) {
        return ((ColorDrawable) screen.findViewById(id).getBackground()).getColor();
    }

    /**
     * Sends a success status, a response text, both locations and the distance as an int extra;
     * only distance and GPS accuracy vary, and these two set the panel colours.
     */
    private void gmlcResult(int distance, float gpsAccuracy) {
        Location gmlc = new Location("GMLC");
        Location gps = new Location("gps");
        gps.setAccuracy(gpsAccuracy);
        app.sendBroadcast(new Intent("com.sydevan.app.MMC.UPDATE_GMLC_STATUS")
                .putExtra("GMLC_STATUS", app.getString(R.string.GMLC_Success)).putExtra("GMLC_RESPONSE", " dist = " + distance + "m")
                .putExtra("gmlcLocation", gmlc).putExtra("gpsLocation", gps).putExtra("distance", distance));
        // Broadcast receivers run on the main looper, so it is idled before the panels are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void panelsFollowSatellitesFixAndGmlc() {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        GnssStatus.Builder status = new GnssStatus.Builder();
        // Eight GPS satellites numbered 1 to 8, with the used-in-fix flag true only for i <= 5,
        // which the screen shows as 5 / 8.
        for (int i = 1; i <= 8; i++)
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 10, 10, false, false, i <= 5, false, 0, false, 0);
        shadowOf(locations).simulateGnssStatus(status.build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5 / 8 satellites", text(R.id.satelliteCount));
        // Satellites in use but no location yet give the partial-fix status.
        assertEquals(app.getString(R.string.LiveStatus_GPSPartialFix), text(R.id.satelliteStatus));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setAccuracy(12);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // A GPS fix replaces it with the fix text, a line break and the fix's accuracy in metres.
        assertEquals(app.getString(R.string.LiveStatus_GPSFix) + "\n+/- 12m", text(R.id.satelliteStatus));

        gmlcResult(80, 50);
        assertEquals(app.getString(R.string.GMLC_Success) + "\n dist = 80m", text(R.id.gmlcStatus));
        assertEquals(0xffFFFF88, background(R.id.gmlclayout));
        assertEquals(0xff88FF88, background(R.id.satellitelayout));
    }

    @Test
    public void panelColoursByDistanceAndAccuracy() {
        // A distance of 70 gives the GMLC panel 0xff88FF88 where 80 gave 0xffFFFF88. An accuracy
        // of 70 gives the satellite panel 0xffFFFF88 where 50 gave 0xff88FF88. At 101 both panels
        // take 0xffFF8888.
        gmlcResult(70, 70);
        assertEquals(0xff88FF88, background(R.id.gmlclayout));
        assertEquals(0xffFFFF88, background(R.id.satellitelayout));
        gmlcResult(101, 101);
        assertEquals(0xffFF8888, background(R.id.gmlclayout));
        assertEquals(0xffFF8888, background(R.id.satellitelayout));
        // Starting a voice test, here with a null view, resets the GMLC panel background to
        // 0x7ECCCCCC, whose alpha byte is not full.
        screen.beginVoiceTest(null);
        assertEquals(0x7ECCCCCC, background(R.id.gmlclayout));
    }

    @Test
    public void historyButtonOpensThe911Events() {
        // One 911 event and one voice-call event are stored, so a list count of 1 shows the
        // history holds only the 911 type.
        ReportManager.getInstance(app).storeEvent(new EventObj(EventType.EVT_TEST911));
        ReportManager.getInstance(app).storeEvent(new EventObj(EventType.EVT_VQ_CALL));
        screen.findViewById(R.id.logButton).performClick();
        // The button shows a popup; clicking its content view must dismiss it and start
        // EventHistory, and that intent is then used to build the history activity.
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        menu.getContentView().performClick();
        assertEquals(false, menu.isShowing());
        Intent history = shadowOf(app).getNextStartedActivity();
        assertEquals(EventHistory.class.getName(), history.getComponent().getClassName());
        EventHistory list = Robolectric.buildActivity(EventHistory.class, history).setup().get();
        assertEquals(1, ((ListView) list.findViewById(R.id.eventhistoryContainer)).getAdapter().getCount());
    }
}
