/*
 * Runs speed, latency and SMS tests through a started MainService and checks what each one
 * broadcasts, stores in ReportManager and records on Host's server. Work starts from broadcasts
 * such as ACTION_START_SPEEDTEST or from startActiveTest. The tests then wait on completion
 * broadcasts, poll stored events or drive the main looper, where results are delivered. Outcomes
 * are read from the latency, cause and results columns of stored events. SMS replies are injected
 * as SMS_RECEIVED broadcasts carrying hand-built PDUs.
 */
package com.sydevan.com.mmcextension.EventTriggers;

import static com.sydevan.app.Host.results;
import static com.sydevan.app.Host.stored;
import static com.sydevan.app.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.sydevan.app.Host;
import com.sydevan.app.corelib.MainService;
import com.sydevan.app.corelib.MainServiceTest;
import com.sydevan.app.utillib.DataObjects.EventType;
import com.sydevan.app.utillib.Reporters.ReportManager;
import com.sydevan.app.utillib.Utils.PreferenceKeys;
import com.sydevan.com.mmcextension.VQ.VQManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Speed, latency and SMS tests (job 8), run through the main service against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ActiveTestsTest {

    private Application app;
    private MainService service;

    @Before
    public void setUp() throws Exception {
        // The application is registered first and the service started after it, as from the
        // screen; both are fresh for each test.
        app = Host.registered();
        service = MainServiceTest.startFromScreen();
    }

    /** Runs the main looper until a stored event of this type has a latency. */
    private Cursor waitForLatency(EventType type) throws InterruptedException {
        // Each round spends 100 ms of looper time and 50 ms of real sleep, so looper work and
        // other threads can both progress; 600 rounds is about 30 s of sleep. Only a non-zero
        // latency counts, so an event stored before its result is waited out, while failure codes
        // such as -5 are accepted.
        for (int i = 0; i < 600; i++) {
            Cursor events = ReportManager.getInstance(app).getEvents(type.getIntValue());
            if (events.moveToFirst() && latencyOf(events) != 0)
                return events;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type + " result");
    }

    private static int latencyOf(Cursor event) {
        return event.getInt(event.getColumnIndexOrThrow("latency"));
    }

    @Test
    public void speedTestFromBroadcastMeasuresAndReports() throws Exception {
        // With EXTRA_UPDATE_UI set, at least one broadcast must carry EXTRA_DOWNLOAD_SPEED, which
        // the loop below looks for.
        app.sendBroadcast(new Intent(SpeedTestTrigger.ACTION_START_SPEEDTEST).putExtra(SpeedTestTrigger.EXTRA_UPDATE_UI, true));
        Intent complete = waitFor(SpeedTestTrigger.ACTION_SPEEDTEST_COMPLETE, 60);
        boolean downloadShown = false;
        for (Intent result : shadowOf(app).getBroadcastIntents())
            downloadShown |= result.hasExtra(SpeedTestTrigger.EXTRA_DOWNLOAD_SPEED);
        assertTrue(downloadShown);
        Cursor event = stored(EventType.MAN_SPEEDTEST);
        // The completion broadcast names the stored event by its row _id.
        assertEquals(complete.getLongExtra(SpeedTestTrigger.EXTRA_EVENTID, 0), event.getLong(event.getColumnIndexOrThrow("_id")));
        JSONObject results = results(event);
        assertTrue(results.getInt("download") > 0);
        assertTrue(results.getInt("upload") > 0);
        // With no size setting the run uses 200 kB down and 100 kB up, and the server records the
        // upload as 100 * 1000, so a kB here is 1000 bytes.
        assertEquals(200, results.getInt("downloadKB"));
        assertEquals(100, results.getInt("uploadKB"));
        assertTrue(latencyOf(event) >= 0);
        // The server keys its records by the event's eventid column, not by _id.
        long eventId = event.getLong(event.getColumnIndexOrThrow("eventid"));
        assertTrue(Host.server().latencies.containsKey(eventId));
        assertEquals("the upload's announced size", Long.valueOf(100 * 1000), Host.server().uploads.get(eventId));
    }

    @Test
    public void speedSizesComeFromTheSettingWithinTheirCaps() throws Exception {
        // SPEED_SIZES_JSON sets sizes per network class: the 2G download of 50 kB is used as
        // given, while the 9000 kB upload is refused and the default 100 is used.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("SPEED_SIZES_JSON", "{\"2G_down_kB\":50,\"2G_up_kB\":9000}").commit();
        app.sendBroadcast(new Intent(SpeedTestTrigger.ACTION_START_SPEEDTEST));
        waitFor(SpeedTestTrigger.ACTION_SPEEDTEST_COMPLETE, 60);
        JSONObject results = results(stored(EventType.MAN_SPEEDTEST));
        assertEquals(50, results.getInt("downloadKB"));
        assertEquals("over the 5000 kB cap", 100, results.getInt("uploadKB"));
    }

    private int storedSpeedTests() {
        return ReportManager.getInstance(app).getEvents(EventType.MAN_SPEEDTEST.getIntValue()).getCount();
    }

    @Test
    public void stopBroadcastCancelsTheSpeedTestAndDropsItsEvent() throws Exception {
        app.sendBroadcast(new Intent(SpeedTestTrigger.ACTION_START_SPEEDTEST));
        // Stop follows start at once, so the test is cancelled before it stores a MAN_SPEEDTEST
        // row or stays marked as running.
        app.sendBroadcast(new Intent(SpeedTestTrigger.ACTION_STOP_SPEEDTEST));
        waitFor(SpeedTestTrigger.ACTION_SPEEDTEST_CANCELLED, 5);
        assertEquals(0, storedSpeedTests());
        assertFalse(service.getCallbacks().isEventRunning(EventType.MAN_SPEEDTEST));
        // the stopped test ends; the next one is a test of its own
        Host.idleUntil(() -> !Host.setting("KEY_SPEEDTEST_INPROGRESS"), 10);
        // A start sent after the in-progress flag clears must run in full and store exactly one
        // event.
        app.sendBroadcast(new Intent(SpeedTestTrigger.ACTION_START_SPEEDTEST));
        waitFor(SpeedTestTrigger.ACTION_SPEEDTEST_COMPLETE, 60);
        assertEquals(1, storedSpeedTests());
    }

    @Test
    public void speedTestErrors() throws Exception {
        // master server refuses a run without an API key: reported as a failed latency test
        PreferenceKeys.getSecurePreferences(app).edit().remove("KEY_SETTINGS_APIKEY").commit();
        app.sendBroadcast(new Intent(SpeedTestTrigger.ACTION_START_SPEEDTEST));
        Cursor failed = waitForLatency(EventType.LATENCY_TEST);
        assertEquals(-5, latencyOf(failed));
        assertTrue(failed.getString(failed.getColumnIndexOrThrow("cause")).startsWith("Master,,"));
    }

    @Test
    public void offlineSpeedTestAfterAFinishedOneEndsWithItsErrorAlone() throws Exception {
        app.sendBroadcast(new Intent(SpeedTestTrigger.ACTION_START_SPEEDTEST));
        waitFor(SpeedTestTrigger.ACTION_SPEEDTEST_COMPLETE, 60);
        // Broadcasts from the first run are cleared so the final loop sees only the second run's.
        shadowOf(app).clearBroadcastIntents();
        // With no active network the second run must fail with the unknown-host text and never
        // broadcast completion.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(SpeedTestTrigger.ACTION_START_SPEEDTEST));
        assertEquals(app.getString(com.sydevan.com.mmcextension.R.string.getstarted_register_unknownhost),
                waitFor(SpeedTestTrigger.ACTION_SPEEDTEST_ERROR, 10).getStringExtra("error"));
        // Waiting for the in-progress flag to clear gives any late completion broadcast time to
        // appear before the loop checks.
        Host.idleUntil(() -> !Host.setting("KEY_SPEEDTEST_INPROGRESS"), 10);
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            assertNotEquals(SpeedTestTrigger.ACTION_SPEEDTEST_COMPLETE, sent.getAction());
    }

    @Test
    public void latencyTestPingsThePingHost() throws Exception {
        service.startActiveTest(EventType.LATENCY_TEST);
        assertTrue(latencyOf(waitForLatency(EventType.LATENCY_TEST)) > 0);
    }

    @Test
    public void transferSpeedIsBitsPerSecond() {
        SpeedTestTrigger trigger = new SpeedTestTrigger(service.getCallbacks(), null);
        // Taking the arguments as start ms, end ms and bytes: 1,000,000 bytes is 8,000,000 bits,
        // over 2 s that is 4,000,000; equal start and end give -1.
        assertEquals(4000000, trigger.calculateTransferSpeed(1000, 3000, 1000000));
        assertEquals(-1, trigger.calculateTransferSpeed(1000, 1000, 10));
    }

    /** A GSM SMS-DELIVER PDU from this number with a UCS-2 body. */
    private static byte[] deliverPdu(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(from.length());
        pdu.write(0x91);
        // Digits are packed two per byte, the first in the low nibble and the second in the high;
        // an odd count pads the last high nibble with 0xF, so "155" becomes 0x51, 0xF5.
        for (int i = 0; i < from.length(); i += 2)
            pdu.write(((i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF) << 4) | (from.charAt(i) - '0'));
        pdu.write(0x00);
        pdu.write(0x08);
        // Each of the seven parts is written with its units digit in the high nibble and its tens
        // in the low, so 26 becomes 0x62.
        for (int part : new int[]{26, 12, 16, 14, 30, 0, 0})
            pdu.write(((part % 10) << 4) | (part / 10));
        // The body is UTF-16BE, two bytes per character here, and the single length byte counts
        // those bytes, so a longer body than 127 characters would not fit.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        return pdu.toByteArray();
    }

    /** Starts an SMS test and returns the id of the message it sent. */
    private int startSmsTest() throws InterruptedException {
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();    // the host keeps an earlier test's
        service.startActiveTest(EventType.SMS_TEST);
        // Polls up to 100 times at 50 ms, about 5 s, until the outgoing SMS is recorded.
        for (int i = 0; i < 100 && shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() == null; i++)
            Thread.sleep(50);
        Thread.sleep(200);      // the task then waits for the reply
        // The sent text carries the test's id as a quoted "smsID" field; the reply must echo that
        // number back.
        Matcher id = Pattern.compile("\"smsID\":\"(\\d+)\"")
                .matcher(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertTrue(id.find());
        return Integer.parseInt(id.group(1));
    }

    private void sms(String from, String body) {
        // The "format" extra and the "pdus" array are where an SMS_RECEIVED intent carries the
        // message, so the app's receiver parses the hand-built PDU.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("format", "3gpp")
                .putExtra("pdus", new Object[]{deliverPdu(from, body)}));
    }

    @Test
    public void smsTestReplyArrives() throws Exception {
        // the number for the SIM's country comes from the voice test config that the app fetched
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        // Waits up to 10 for VQ_CONFIG to be stored before starting, so the destination can be
        // looked up when the message is sent.
        Host.idleUntil(() -> PreferenceManager.getDefaultSharedPreferences(app).getString(VQManager.VQ_CONFIG, null) != null, 10);
        int smsId = startSmsTest();
        assertEquals("+15550177", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // The delivery report carries the same identifier taken from the sent message.
        app.sendBroadcast(new Intent(MainService.ACTION_SMS_DELIVERED).putExtra("identifier", smsId));
        sms("15550123", "See you at 5");    // another message meanwhile changes nothing
        shadowOf(Looper.getMainLooper()).idle();
        // A reply whose body is the id completes the test with smsStatus 1 and a duration in
        // smsDetails.
        sms("15550100", String.valueOf(smsId));
        waitFor(SpeedTestTrigger.ACTION_DONE_SMSTEST, 10);
        JSONObject results = results(stored(EventType.SMS_TEST));
        assertEquals(1, results.getInt("smsStatus"));
        assertTrue(results.getJSONObject("smsDetails").has("duration"));
        Host.idleUntilEnded(EventType.SMS_TEST, 10);
    }

    @Test
    public void smsTestTimesOut() throws Exception {
        startSmsTest();
        // 61 s of looper time pass with no reply, which ends the test with smsStatus 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitFor(SpeedTestTrigger.ACTION_DONE_SMSTEST, 1);
        assertEquals(0, results(stored(EventType.SMS_TEST)).getInt("smsStatus"));
        Host.idleUntilEnded(EventType.SMS_TEST, 10);
        // a speed test after it stages and names its own event
        app.sendBroadcast(new Intent(SpeedTestTrigger.ACTION_START_SPEEDTEST));
        Intent complete = waitFor(SpeedTestTrigger.ACTION_SPEEDTEST_COMPLETE, 60);
        Cursor speed = stored(EventType.MAN_SPEEDTEST);
        // The completion's event id must be the new speed-test row, not the SMS test that ran
        // before it.
        assertEquals(speed.getLong(speed.getColumnIndexOrThrow("_id")), complete.getLongExtra(SpeedTestTrigger.EXTRA_EVENTID, 0));
    }
}
