package com.sydevan.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sydevan.app.corelib.MainService;
import com.sydevan.app.utillib.DataObjects.EventType;
import com.sydevan.app.utillib.Reporters.ReportManager;
import com.sydevan.app.utillib.Utils.PreferenceKeys;
import com.sydevan.stubs.StandInServer;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's side of the tests: the stand-in server that the app's resource strings name
 * (started once for all tests), a registered app, and waiting for what the app sends and stores.
 */
public final class Host {
    private static StandInServer server;

    private Host() {
    }

    public static synchronized StandInServer server() throws IOException {
        if (server == null) {
            server = new StandInServer(StandInServer.DEFAULT_PORT);
            // the fixed ping hosts reach it as a proxy
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", String.valueOf(StandInServer.DEFAULT_PORT));
        }
        return server;
    }

    /** The app, registered (its API key saved, as registration does), with the stand-in running. */
    public static Application registered() throws IOException {
        server();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceKeys.getSecurePreferences(app).edit().putString("KEY_SETTINGS_APIKEY", "test-key").commit();
        return app;
    }

    /** Runs the main looper until the app has broadcast this action; returns that broadcast. */
    public static Intent waitFor(String action, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20; i++) {
            // a copy: the app's threads may be broadcasting meanwhile
            for (Object intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().toArray())
                if (action.equals(((Intent) intent).getAction()))
                    return (Intent) intent;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        throw new AssertionError("no " + action);
    }

    /** Runs the main looper until the app has reached this state. */
    public static void idleUntil(BooleanSupplier reached, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20 && !reached.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(reached.getAsBoolean());
    }

    /** Runs the main looper until the running service's active test of this type has ended. */
    public static void idleUntilEnded(EventType test, int seconds) throws InterruptedException {
        idleUntil(() -> !MainService.getInstance().getCallbacks().isEventRunning(test), seconds);
    }

    /** How many of the app's log lines under this tag begin with this text. */
    public static int logged(String tag, String start) {
        int lines = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.startsWith(start))
                lines++;
        return lines;
    }

    /** Whether this setting of the app is on. */
    public static boolean setting(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean(key, false);
    }

    /** The newest stored event of this type. */
    public static Cursor stored(EventType type) {
        Cursor events = ReportManager.getInstance(RuntimeEnvironment.getApplication()).getEvents(type.getIntValue());
        assertTrue(events.moveToFirst());
        return events;
    }

    public static JSONObject results(Cursor event) throws Exception {
        return new JSONObject(event.getString(event.getColumnIndexOrThrow("results")));
    }
}
