/*
 * Tests the radio log service, which follows a log file named by the MMC_RADIO_LOG environment
 * variable, turns matching lines into radio events and sends them as ListenerDispatcher broadcasts
 * that the main service records. Each test starts with an empty log file and fresh GSM, CDMA and
 * RILD string tables, and each ends by sending the stop command. Service commands are intents
 * whose "cmd" extra is handled synchronously. Other tests cover the hex helpers, how service mode
 * screens are named and parsed, which event kind matches a line, and how PhoneBroadcastReceiver
 * relays precise call and data states.
 */
package com.sydevan.com.mmcextension.rilreader.RadioLog;

import static com.sydevan.app.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sydevan.app.Host;
import com.sydevan.app.corelib.MainService;
import com.sydevan.app.corelib.MainServiceTest;
import com.sydevan.com.mmcextension.rilreader.ListenerDispatcher;
import com.sydevan.com.mmcextension.rilreader.PhoneBroadcastReceiver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The radio log service (job 21) reading the stand-in logcat, and the phone broadcast relay (job 22). */
@RunWith(RobolectricTestRunner.class)
public class RadioLogTest {

    /**
     * Service mode screen text, written to the log in hex form by one test and parsed as plain
     * text by another.
     */
    private static final String SCREEN = "LTE BAND: 4 EARFCN_DL: 2175 PCI: 123 RSRP: -95 RSRQ: -10 SNR: 12.5 RRC STATE: CONNECTED";
    private Application app;
    /**
     * new File(null) throws NullPointerException, so the variable must be set before the class is
     * built.
     */
    private final File radioLog = new File(System.getenv("MMC_RADIO_LOG"));

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        radioLog.getParentFile().mkdirs();
        // Opening without append truncates the file, so lines from an earlier test are not read
        // again.
        new FileWriter(radioLog).close();
        // Fills the string tables that event matching uses; QCRIL is left unfilled, which one test
        // depends on.
        RadioEventGSM.fillStrings();
        RadioEventCDMA.fillStrings();
        RadioEventRILD.fillStrings();
    }

    @After
    public void tearDown() {
        // Stops the reader so it does not keep following the file into the next test.
        command("stop");
    }

    private void command(String cmd) {
        Robolectric.buildIntentService(RadioLogService.class, new Intent(app, RadioLogService.class)
                .putExtra("cmd", cmd)).create().handleIntent();
    }

    /** The device writes these lines to its radio log. */
    private void radioLog(String... lines) throws IOException {
        // Opened in append mode, so the reader sees new lines added after what it has already
        // read.
        try (Writer out = new FileWriter(radioLog, true)) {
            for (String line : lines)
                out.write(line + "\n");
        }
    }

    private static String hex(String text) {
        StringBuilder hex = new StringBuilder();
        // Each ASCII byte becomes two upper-case hex digits, separated by single spaces: "HI"
        // gives "48 49".
        for (byte b : text.getBytes(StandardCharsets.US_ASCII))
            hex.append(hex.length() > 0 ? " " : "").append(String.format("%02X", b));
        return hex.toString();
    }

    @Test
    public void callAndServiceModeLinesBecomeBroadcasts() throws Exception {
        // GSM, so the GSM call-line strings apply.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        MainService service = MainServiceTest.startFromScreen();
        // The callback asks for the radio log service to start; the test runs that started intent
        // itself.
        service.getCallbacks().startRadioLog(false, null, 0);
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(RadioLogService.class, start).create().handleIntent();
        // An active call, a failure cause of 16, then a hex-encoded service screen.
        radioLog("D/RILJ    ( 1234): [3767]< GET_CURRENT_CALLS  [id=1,ACTIVE,toa=129,norm,mo,0,voc,noevp,,cli=1,,1]",
                "D/RILJ    ( 1234): [3770]< LAST_CALL_FAIL_CAUSE 16",
                "E/RILD    (  123): SVC_DISPLAY_SCREEN " + hex(SCREEN));
        assertEquals("ACTIVE", waitFor(ListenerDispatcher.ACTION_RADIOLOG_CONNECT, 10)
                .getStringExtra(ListenerDispatcher.EXTRA_RADIOLOG_CONN_STATE));
        Intent disconnect = waitFor(ListenerDispatcher.ACTION_RADIOLOG_DISCONNECT, 5);
        // Disconnect broadcasts are limited to the app's own package.
        assertEquals(app.getPackageName(), disconnect.getPackage());
        assertEquals("16", disconnect.getStringExtra(ListenerDispatcher.EXTRA_RADIOLOG_DISC_CAUSE));
        // The main service handles the broadcast on the looper and records the cause there.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("16", service.getPhoneState().lastDroppedCause);
        Intent screen = waitFor(ListenerDispatcher.ACTION_RADIOLOG_SERVICEMODE, 5);
        assertEquals("BASIC", screen.getStringExtra(ListenerDispatcher.EXTRA_RADIOLOG_SVC_NAME));
        JSONObject fields = new JSONObject(screen.getStringExtra(ListenerDispatcher.EXTRA_RADIOLOG_SVC_JSON));
        assertEquals("-95", fields.getString("rsrp"));
        assertEquals("123", fields.getString("pci"));

        command("stop");
        // Written after the stop: if the reader were still running, the recorded cause would
        // become 31.
        radioLog("D/RILJ    ( 1234): [3790]< LAST_CALL_FAIL_CAUSE 31");
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the reader stopped", "16", service.getPhoneState().lastDroppedCause);
    }

    @Test
    public void aRilTestWithoutLogcatStopsAtItsTimeout() throws Exception {
        // With needlogcat false and a test message, the service does not need logcat; the test
        // waits up to 6 for the stop to be logged.
        Robolectric.buildIntentService(RadioLogService.class, new Intent(app, RadioLogService.class).putExtra("cmd", "start")
                .putExtra("needlogcat", false).putExtra("testmsg", "01030007040001")).create().handleIntent();
        Host.idleUntil(() -> Host.logged(RadioLogService.TAG, "readRadioLog: Stopped") > 0, 6);
    }

    @Test
    public void getVersionAnswers() {
        // a sticky restart brings no intent: nothing to do
        Robolectric.buildIntentService(RadioLogService.class).create().get().onHandleIntent(null);
        command("getversion");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The version reply is the last broadcast sent.
        assertEquals("com.sydevan.app.MMC.intent.MMCSYS_VERSION", sent.get(sent.size() - 1).getAction());
        assertEquals("the manifest's version", 1, sent.get(sent.size() - 1).getIntExtra("mmcsys_version", 0));
    }

    @Test
    public void hexDumpsDecodeToText() {
        // The test asserts that the pair 00 01 comes out as one newline and that the other pairs
        // decode to their letters.
        assertEquals("HI\nJ", new String(RadioEventRILD.hexStringToByteArray("48 49 00 01 4A")));
        // A leading space is skipped.
        assertEquals("AB", new String(RadioEventRILD.hexStringToByteArray(" 41 42")));
        assertEquals("every pair kept", "ABC", new String(RadioEventRILD.hexStringToByteArray("41 42 43")));
        assertEquals("41", RadioEventRILD.charToHexPair('A'));
        // Characters above ASCII give lower-case hex.
        assertEquals("e9", RadioEventRILD.charToHexPair('\u00e9'));
    }

    @Test
    public void serviceScreensAreNamedAndRead() throws Exception {
        // Names come from the screen text: a menu title, NAS lines, neighbour rows or field sets.
        assertEquals("MAIN MENU", screen("MAIN MENU\n[1] DEBUG SCREEN").getString("name"));
        assertEquals("NAS MENU", screen("NAS INFORMATION\nMM INFORMATION").getString("name"));
        // Each ASET row becomes an entry in "neighbors"; its second number is the psc, so the
        // second row gives 44.
        JSONObject neighbours = screen("NEIGHBOUR CELLS\nASET: 1 123 -85 -7\nASET: 2 44 -90 -9");
        assertEquals("NEIGHBOURS", neighbours.getString("name"));
        assertEquals("44", neighbours.getJSONArray("neighbors").getJSONObject(1).getString("psc"));
        // T3212 with RRC STATE is named MM INFO, and the state is stored under "rrc".
        JSONObject mm = screen("T3212: 60 RRC STATE: IDLE");
        assertEquals("MM INFO", mm.getString("name"));
        assertEquals("IDLE", mm.getString("rrc"));
        JSONObject basic = screen(SCREEN);
        assertEquals("BASIC", basic.getString("name"));
        // EARFCN_DL is stored as "channel".
        assertEquals("2175", basic.getString("channel"));
    }

    /** The fields that a service mode screen of this text gives, with its name under "name". */
    private static JSONObject screen(String text) throws Exception {
        // The event is built with null and zeros only so pullKeyValues can run; servicemode is
        // replaced with an empty object, which the call fills and whose name it returns.
        RadioEventRILD event = new RadioEventRILD(null, 0, 0);
        event.servicemode = new JSONObject();
        JSONObject fields = event.servicemode;
        fields.put("name", event.pullKeyValues(text, fields));
        return fields;
    }

    @Test
    public void eachEventKindRecognisesItsLines() {
        RadioEvent gsm = RadioEvent.createRadioEvent("GsmConnection: onDisconnect: cause=NORMAL", TelephonyManager.PHONE_TYPE_GSM);
        assertEquals("NORMAL", gsm.disconnect);
        // Leading spaces do not stop a match.
        assertEquals("NORMAL", RadioEvent.createRadioEvent("  GsmConnection: onDisconnect: cause=NORMAL", TelephonyManager.PHONE_TYPE_GSM).disconnect);
        // A DIALING call is not treated as connected.
        assertNull(RadioEvent.createRadioEvent("[3767]< GET_CURRENT_CALLS [id=1,DIALING]", TelephonyManager.PHONE_TYPE_GSM).connect);
        RadioEvent cdma = RadioEvent.createRadioEvent("CdmaConnection: onConnectedInOrOut: connectTime=5", TelephonyManager.PHONE_TYPE_CDMA);
        assertEquals("ACTIVE", cdma.connect);
        // CDMA phones do not parse GET_CURRENT_CALLS lines, so no event is made.
        assertNull(RadioEvent.createRadioEvent("GET_CURRENT_CALLS [id=1,ACTIVE]", TelephonyManager.PHONE_TYPE_CDMA));
        RadioEvent end = RadioEvent.createRadioEvent("RILD: SVC_END 4F 4B", TelephonyManager.PHONE_TYPE_GSM);
        assertEquals("Service End", end.label);
        // The hex after SVC_END is decoded into values.
        assertEquals("OK", end.values);
        // No event until the QCRIL table is filled; the same line then gives -85.
        assertNull(RadioEvent.createRadioEvent("Signal strength: -85", TelephonyManager.PHONE_TYPE_GSM));
        RadioEventQCRIL.fillStrings();
        assertEquals("-85", RadioEvent.createRadioEvent("Signal strength: -85", TelephonyManager.PHONE_TYPE_GSM).values);
    }

    @Test
    public void preciseStatesAreRelayedWithTheirChosenExtras() {
        // on a device only the system sends these actions; this host would hand the relayed
        // copies back to the manifest's receiver
        for (org.robolectric.shadows.ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers())
            if (receiver.broadcastReceiver instanceof PhoneBroadcastReceiver)
                app.unregisterReceiver(receiver.broadcastReceiver);
        // With appname cleared, the relayed copies go to the package asserted below.
        ListenerDispatcher.appname = null;
        PhoneBroadcastReceiver relay = new PhoneBroadcastReceiver();
        // An intent with no extras produces no broadcast.
        relay.onReceive(app, new Intent("android.intent.action.PRECISE_CALL_STATE"));     // no extras: nothing to relay
        assertEquals(0, shadowOf(app).getBroadcastIntents().size());
        relay.onReceive(app, new Intent("android.intent.action.PRECISE_CALL_STATE").putExtra("foreground_state", 1)
                .putExtra("disconnect_cause", 16).putExtra("private", "x"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent call = sent.get(sent.size() - 1);
        assertEquals("com.sydevan.app.MMC_pro", call.getPackage());
        // The input had three extras; the copy carries five, with ringing_state filled in as -1
        // though it was not supplied.
        assertEquals(5, call.getExtras().size());
        assertEquals(16, call.getIntExtra("disconnect_cause", 0));
        assertEquals(-1, call.getIntExtra("ringing_state", 0));

        relay.onReceive(app, new Intent("android.intent.action.PRECISE_DATA_CONNECTION_STATE_CHANGED")
                .putExtra("apnType", "ims").putExtra("state", 2));
        // An IMS APN state is not relayed, so the count stays at one.
        assertEquals("only the default APN", 1, shadowOf(app).getBroadcastIntents().size());
        relay.onReceive(app, new Intent("android.intent.action.PRECISE_DATA_CONNECTION_STATE_CHANGED")
                .putExtra("apnType", "default").putExtra("state", 2).putExtra("apn", "internet"));
        // The default APN's state becomes the second broadcast, carrying linkProperties although
        // the input had none.
        Intent data = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals(2, data.getIntExtra("state", 0));
        assertEquals("internet", data.getStringExtra("apn"));
        assertTrue(data.hasExtra("linkProperties"));
    }
}
