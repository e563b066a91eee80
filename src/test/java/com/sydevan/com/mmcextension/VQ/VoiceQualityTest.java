/*
 * Runs the voice quality test through the VoiceQTest screen, the service and VQManager. setUp
 * waits until the app has fetched its config and chosen a voice. begin presses the screen's button
 * and polls for the dial intent, and call plays the phone side: off hook, a recording written
 * where the app takes it from, three seconds, then idle. The tests check the score broadcast and
 * the stored EVT_VQ_CALL row against StandInServer.score of the same bytes, along with the stop,
 * unregistered, offline and device paths. They reach the private getDialString and
 * analyzeTestLevels by reflection.
 */
package com.sydevan.com.mmcextension.VQ;

import static com.sydevan.app.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sydevan.app.Host;
import com.sydevan.app.corelib.MainService;
import com.sydevan.app.corelib.MainServiceTest;
import com.sydevan.app.uilib.Activities.VoiceQTest;
import com.sydevan.app.utillib.DataObjects.EventObj;
import com.sydevan.app.utillib.DataObjects.EventType;
import com.sydevan.app.utillib.Reporters.ReportManager;
import com.sydevan.app.utillib.Utils.PreferenceKeys;
import com.sydevan.app.utillib.Utils.TimeDataPoint;
import com.sydevan.app.utillib.Utils.TimeSeries;
import com.sydevan.stubs.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The voice quality test (job 5) through its screen and the main service, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VoiceQualityTest {

    /** A config of the dial string test's own; the others run from the one the app fetched. */
    private static final String CONFIG = "{\"twilio\":{\"countries\":["
            + "{\"countries\":\"others\",\"languages\":{\"English\":{\"female1\":{\"phone\":\"+15550111\",\"file\":\"other.wav\"}}}},"
            + "{\"countries\":\"ca,us\",\"languages\":{\"English\":{\"female1\":{\"phone\":\"+15550199\",\"file\":\"phrase1.wav\"}}}}]}}";

    private Application app;
    private MainService service;

    @Before
    public void setUp() throws Exception {
        app = Host.registered();
        service = MainServiceTest.startFromScreen();
        // the app fetches the voice test config at its start, then picks its language and voice
        Host.idleUntil(() -> PreferenceManager.getDefaultSharedPreferences(app).getString(VQManager.KEY_SETTINGS_VQ_VOICE, null) != null, 10);
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** The screen's begin button; returns the call that the phone is asked to dial. */
    private Intent begin(VoiceQTest screen) throws InterruptedException {
        // The button handler is called with no view; the loop then polls up to 100 times, 50 ms
        // apart, idling the main looper so posted work runs, and returns null if no dial intent
        // appears within those five seconds.
        screen.beginVoiceTest(null);
        Intent call = null;
        for (int i = 0; i < 100 && call == null; i++) {
            Thread.sleep(50);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            call = shadowOf(app).getNextStartedActivity();
        }
        return call;
    }

    /** The dialled call connects, the recorder records a tone for three seconds, the call ends. */
    private byte[] call() throws Exception {
        shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        byte[] recording = new byte[8000];
        // The bytes form two-byte samples: every even byte stays 0, and the odd byte is 0x10 for
        // ten samples out of each twenty, a square wave over 4000 samples.
        for (int i = 0; i < recording.length; i += 2)
            recording[i + 1] = (byte) (i % 40 < 20 ? 0x10 : 0);
        // The file is written where the app takes the recording from, since the expected score is
        // computed from these same bytes.
        File file = new File(app.getCacheDir(), "mmc_audio/audio.m4a");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(recording);
        }
        Thread.sleep(3000);
        shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_IDLE);
        return recording;
    }

    @Test
    public void voiceTestUploadsTheRecordingAndStoresItsScore() throws Exception {
        VoiceQTest screen = Robolectric.buildActivity(VoiceQTest.class).setup().get();

        // the phone dials the number of the fetched config, the call connects, the recorder records
        assertEquals("tel:+15550199", begin(screen).getDataString());
        byte[] recording = call();

        Intent score = waitFor(VQManager.ACTION_VQ_POLL_SCORE, 40);
        // Idling the main looper lets the screen show the score before its text is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        int expected = StandInServer.score(recording);
        assertEquals(expected, score.getIntExtra(VQManager.KEY_EXTRA_VQ_SCORE, -1));
        assertEquals("Score: " + expected, ((TextView) screen.findViewById(com.sydevan.app.uilib.R.id.console_text)).getText().toString());
        // the host's recorder gives no levels: the user is warned, and the event keeps what was found
        assertEquals("Warning: Phone audio may not have recorded", ShadowToast.getTextOfLatestToast());
        // The appdata column can still be null when the row is first read, so it is polled until
        // set.
        Host.idleUntil(() -> {
            Cursor stored = Host.stored(EventType.EVT_VQ_CALL);
            return !stored.isNull(stored.getColumnIndexOrThrow("appdata"));
        }, 5);
        Cursor event = Host.stored(EventType.EVT_VQ_CALL);
        assertEquals(expected, event.getInt(event.getColumnIndexOrThrow("tier")));
        // TONE 0 is the cause the level analysis gives for all-zero levels, as
        // levelAnalysisWarnings shows.
        assertEquals("TONE 0", event.getString(event.getColumnIndexOrThrow("cause")));
        assertTrue(event.getString(event.getColumnIndexOrThrow("appdata")).contains(","));
    }

    @Test
    public void stoppedVoiceTestEndsAtOnceAndUploadsNothing() throws Exception {
        // The upload count before the test, compared at the end to show the stopped test added
        // none.
        int uploads = Host.server().recordings.size();
        VoiceQTest screen = Robolectric.buildActivity(VoiceQTest.class).setup().get();
        begin(screen);
        shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // The stop is sent only once recording has started, so it reaches a running test.
        waitFor(VQManager.ACTION_START_RECORDING, 10);
        app.sendBroadcast(new Intent(VQManager.ACTION_STOP_VOICETEST));
        waitFor(VQManager.ACTION_VOICETEST_ERROR, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("The test failed", ((TextView) screen.findViewById(com.sydevan.app.uilib.R.id.console_text)).getText().toString());
        assertFalse(Host.setting(VQManager.VOICETEST_INPROGRESS));
        Thread.sleep(6000);     // a test that went on would have uploaded by now
        assertEquals(uploads, Host.server().recordings.size());
    }

    @Test
    public void unregisteredAppsRecordingIsNotScored() throws Exception {
        PreferenceKeys.getSecurePreferences(app).edit().remove("KEY_SETTINGS_APIKEY").commit();
        begin(Robolectric.buildActivity(VoiceQTest.class).setup().get());
        call();
        // Without the API key the score comes back negative and the stored tier is 0.
        assertTrue(waitFor(VQManager.ACTION_VQ_POLL_SCORE, 60).getIntExtra(VQManager.KEY_EXTRA_VQ_SCORE, 0) < 0);
        Cursor event = Host.stored(EventType.EVT_VQ_CALL);
        assertEquals(0, event.getInt(event.getColumnIndexOrThrow("tier")));
        // The check waits for the in-progress flag to clear before reading the microphone state.
        Host.idleUntil(() -> !Host.setting(VQManager.VOICETEST_INPROGRESS), 10);
        assertFalse("the microphone is on after a short call",
                ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute());
    }

    @Test
    public void offlineVoiceTestEndsWithTheErrorBroadcast() throws Exception {
        // With no active network, the call test fails with the error broadcast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        service.startActiveTest(EventType.EVT_VQ_CALL);
        waitFor(VQManager.ACTION_VOICETEST_ERROR, 10);
        // a 911 test turns GPS on for a fresh fix, and off again as it ends
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Cleared so the next waitFor sees the 911 test's error, not the first one.
        shadowOf(app).clearBroadcastIntents();
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        int requests = shadowOf(location).getLocationRequests(LocationManager.GPS_PROVIDER).size();
        service.startActiveTest(EventType.EVT_TEST911);
        waitFor(VQManager.ACTION_VOICETEST_ERROR, 10);
        // An equal count means the GPS request the 911 test made was removed again by its end.
        assertEquals(requests, shadowOf(location).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void deviceTestRecordsAndCompletes() throws Exception {
        // without its paired Bluetooth recorder the test ends at once
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(VQManager.KEY_SETTINGS_USE_BLUETOOTH_REC, true).commit();
        app.sendBroadcast(new Intent(VQManager.ACTION_TEST_VQ_DEVICE));
        waitFor(VQManager.ACTION_VQ_CONNECT_ERROR, 5);
        Host.idleUntil(() -> !Host.setting(VQManager.VOICETEST_INPROGRESS), 5);

        // Without the Bluetooth recorder, the device test records and must complete within 20.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(VQManager.KEY_SETTINGS_USE_BLUETOOTH_REC, false).commit();
        app.sendBroadcast(new Intent(VQManager.ACTION_TEST_VQ_DEVICE));
        waitFor(VQManager.ACTION_START_RECORDING, 5);
        waitFor(VQManager.ACTION_TEST_COMPLETE, 20);
        assertFalse("the microphone is on again",
                ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute());
    }

    /**
     * Looks only at methods declared on type, so private ones are found; the first with the name
     * is invoked, and no match raises NoSuchMethodException.
     */
    private static Object invoke(Class<?> type, Object target, String name, Object... args) throws Exception {
        for (Method method : type.getDeclaredMethods())
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        throw new NoSuchMethodException(name);
    }

    private String dialString(EventType type) throws Exception {
        // The task is an inner class, so it is built on the VQManager singleton, with the event
        // type's int value as its last argument.
        VQManager.VoiceTestTask task = VQManager.getInstance().new VoiceTestTask(true, 0, type.getIntValue());
        return (String) invoke(VQManager.VoiceTestTask.class, task, "getDialString");
    }

    @Test
    public void dialStringComesFromTheConfigByCountry() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(VQManager.VQ_CONFIG, CONFIG).commit();
        assertEquals("+15550199", dialString(EventType.EVT_VQ_CALL));     // "ca,us" holds "us"
        // With fr in place of ca,us no entry names the country, so the others entry is used.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(VQManager.VQ_CONFIG,
                CONFIG.replace("ca,us", "fr")).commit();
        assertEquals("others", "+15550111", dialString(EventType.EVT_VQ_CALL));
        // The E911 number is used for the 911 test only; the call test still dials from the
        // config.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("KEY_USE_E911", "933").commit();
        assertEquals("933", dialString(EventType.EVT_TEST911));
        assertEquals("+15550111", dialString(EventType.EVT_VQ_CALL));
        // A language missing from the config gives no dial string.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(VQManager.KEY_SETTINGS_VQ_LANG, "Klingon").commit();
        assertNull(dialString(EventType.EVT_VQ_CALL));
    }

    /**
     * The cause that the level analysis stores on the connect event for levels sampled every
     * 200 ms from 1 s before connect: a tone (levels 50) from connect for 1 s, then silence, then
     * a phrase from 4 s to 6 s; each change is (from ms, to ms, level).
     */
    private String analyze(int[]... changes) throws Exception {
        // The dial time, level setting and maximum are set on each run and the series is replaced,
        // so earlier runs leave nothing behind.
        VQManager manager = VQManager.getInstance();
        manager.timeCallDialed = 100000;
        manager.levelSetting = 80;
        manager.maxLevel = 0;
        VQManager.audioTimeSeries = new TimeSeries<Integer>("audio", 0, 100);
        for (int t = -1000; t <= 12000; t += 200) {
            // Samples run from 1 s before to 12 s after the dial time; a matching change overrides
            // the default, e.g. {5200, 6000, 100} turns the phrase's 30 into 100 at five samples,
            // 5200 to 6000.
            int level = t >= 0 && t <= 1000 ? 50 : t >= 4000 && t <= 6000 ? 30 : 0;
            for (int[] change : changes)
                if (t >= change[0] && t <= change[1])
                    level = change[2];
            VQManager.audioTimeSeries.addDataPoint(new TimeDataPoint<Integer>(level, 0, manager.timeCallDialed + t));
        }
        EventObj connect = new EventObj(EventType.EVT_CONNECT);
        // analyzeTestLevels is private and writes its finding as the cause of the event passed in.
        invoke(VQManager.class, manager, "analyzeTestLevels", connect);
        return connect.getCause();
    }

    @Test
    public void levelAnalysisWarnings() throws Exception {
        // The plain tone and phrase give no cause, while silence throughout, a clipped phrase end,
        // noise between tone and phrase, and a weak tone each give their own.
        assertNull(analyze());
        assertEquals("TONE 0", analyze(new int[]{-1000, 12000, 0}));
        assertEquals("HI_CLIP 5", analyze(new int[]{5200, 6000, 100}));
        assertEquals("NOISE 20", analyze(new int[]{1400, 3600, 20}));
        assertEquals("LOW_LVL 20", analyze(new int[]{0, 1000, 20}));
    }
}
