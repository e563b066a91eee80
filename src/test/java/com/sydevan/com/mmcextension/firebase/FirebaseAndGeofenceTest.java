/*
 * Tests how push messages reach the main service and how geofence events start travel detection.
 * Each push builds a RemoteMessage whose msg JSON names the latency test event type, with an
 * optional send-time stamp; a fresh messaging service delivers it, and the helper polls until the
 * message is handed over, either as an ACTION_GCM_MESSAGE broadcast or as a started service.
 * Whether the latency test ran is read from the report store. reportRunning makes the activity
 * manager list the main service as running. Geofence tests call the controller directly, or hand a
 * transition intent to the intent service.
 */
package com.sydevan.com.mmcextension.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.google.firebase.messaging.RemoteMessage;
import com.sydevan.app.Host;
import com.sydevan.app.corelib.MainService;
import com.sydevan.app.corelib.MainServiceTest;
import com.sydevan.app.utillib.DataObjects.EventType;
import com.sydevan.app.utillib.Reporters.ReportManager;
import com.sydevan.app.utillib.Utils.PreferenceKeys;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebaseAndGeofenceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers a push message naming the latency test, sent ageMs ago; waits for its hand-over. */
    private void push(long ageMs) throws InterruptedException {
        // The timestamp is milliseconds since the epoch minus the age, sent as text.
        push(String.valueOf(System.currentTimeMillis() - ageMs));
    }

    /** The same with this timestamp, or none. */
    private void push(String timestamp) throws InterruptedException {
        Bundle data = new Bundle();
        // msg holds {"eventtype": n} with the latency test's integer value.
        data.putString("msg", "{\"eventtype\":" + EventType.LATENCY_TEST.getIntValue() + "}");
        if (timestamp != null)
            data.putString("timestamp", timestamp);
        // A new service instance handles each message.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
        // Up to 50 rounds of 100 ms sleep plus looper idle (about five seconds); it stops early
        // once a hand-over is seen, so a dropped message always waits the full time.
        for (int i = 0; i < 50 && handedOver() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent handedOver() {
        // Broadcasts are checked first; otherwise the next started service is peeked, not
        // consumed, so a test can still take it. Returns null if neither exists.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (MainService.ACTION_GCM_MESSAGE.equals(intent.getAction()))
                return intent;
        return shadowOf(app).peekNextStartedService();
    }

    /** Whether a latency test event was started (and stored). */
    private boolean latencyTestStarted() {
        return ReportManager.getInstance(app).getEvents(EventType.LATENCY_TEST.getIntValue()).getCount() > 0;
    }

    private static void reportRunning(Class<?> service) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(RuntimeEnvironment.getApplication(), service);
        // setServices replaces the list, so only this service is reported as running.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
    }

    @Test
    public void pushMessageReachesTheRunningServiceAtItsStartTime() throws InterruptedException {
        MainServiceTest.startFromScreen();
        reportRunning(MainService.class);
        push(0);
        assertEquals(MainService.ACTION_GCM_MESSAGE, handedOver().getAction());
        // Handed over but not yet run: the test waits for the looper to reach its start time.
        assertFalse(latencyTestStarted());
        // Eleven seconds of looper time is enough for the start time to be reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(latencyTestStarted());
        // Lets the started test finish, within the limit of 30, before the method ends.
        Host.idleUntilEnded(EventType.LATENCY_TEST, 30);
    }

    @Test
    public void pushMessageStartsTheStoppedServiceOnlyWhenAuthorized() throws InterruptedException {
        // No service is running and no API key is stored, so nothing is handed over.
        push(0);
        assertNull("not registered", handedOver());

        // Once an API key is stored, the push starts the main service itself.
        PreferenceKeys.getSecurePreferences(app).edit().putString("KEY_SETTINGS_APIKEY", "test-key").commit();
        push(0);
        Intent start = shadowOf(app).getNextStartedService();
        // Creates the service from the started intent and runs its start command (flags 0, start
        // id 1).
        Robolectric.buildService(MainService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(latencyTestStarted());
        Host.idleUntilEnded(EventType.LATENCY_TEST, 30);
    }

    @Test
    public void expiredPushMessageIsDroppedOneWithoutATimestampIsNot() throws InterruptedException {
        MainServiceTest.startFromScreen();
        reportRunning(MainService.class);
        // Sent 61 seconds ago, the message is old enough to be dropped.
        push(61000);
        assertNull(handedOver());
        push((String) null);        // no timestamp: sent as it arrived
        assertEquals(MainService.ACTION_GCM_MESSAGE, handedOver().getAction());
    }

    @Test
    public void aGeofenceThatCouldNotBeAddedIsTriedAgain() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.5);
        here.setLongitude(-73.5);
        GeofenceController geofences = GeofenceController.getInstance(app);
        // The first call fails to add the fence.
        geofences.enableGeofences(1, here);     // Play services refuse it: not connected
        geofences.enableGeofences(1, here);
        // The second call logs its attempt too, so a failed fence is not marked as added.
        assertEquals("tries", 2, Host.logged(GeofenceController.TAG, "enableGeofences TRUE"));
    }

    @Test
    public void leavingTheGeofenceStartsTravelling() {
        MainService service = MainServiceTest.startFromScreen();
        ArrayList<byte[]> fences = new ArrayList<byte[]>();
        // One exit fence, id "mmctravel", 200 m around the point, with no expiry, serialized as
        // Play services stores it.
        fences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) new Geofence.Builder()
                .setRequestId("mmctravel").setCircularRegion(45.5, -73.5, 200)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).build()));
        // The transition type and geofence byte list go under the extra keys from which the Play
        // services geofencing event is read.
        Intent event = new Intent(app, MyGeofenceTransitionIntentService.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_EXIT)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences);
        // handleIntent runs synchronously, so travelling can be checked right after.
        Robolectric.buildIntentService(MyGeofenceTransitionIntentService.class, event).create().handleIntent();
        assertTrue(service.getTravelDetector().isTravelling());
    }
}
