/*
 * Robolectric tests that drive the data monitor through the started main service and check what it
 * stores. The traffic helper raises the shadow byte counters once per second, in both real time
 * and main-looper time, after a data-activity callback; passive speed events are then read back
 * from the report store. SMS rows added to a content provider, each followed by a change
 * notification, drive the SMS observer's static counters. Per-uid receive files in a temporary
 * folder feed the app statistics. Statistics buckets, which another thread stores, are polled from
 * the database reader. The scan alarm is found among the shadow alarm manager's scheduled alarms.
 */
package com.sydevan.com.mmcextension.datamonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.sydevan.app.Host;
import com.sydevan.app.corelib.MainService;
import com.sydevan.app.corelib.MainServiceTest;
import com.sydevan.app.utillib.DataObjects.EventType;
import com.sydevan.app.utillib.Reporters.ReportManager;
import com.sydevan.com.mmcextension.EventTriggers.SpeedTestTrigger;
import com.sydevan.com.mmcextension.datamonitor.database.DataMonitorDBReader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTrafficStats;

/** The data monitor: throughput, app data, SMS counters and device statistics (jobs 15-18). */
@RunWith(RobolectricTestRunner.class)
public class DataMonitorTest {

    /**
     * Replaced before each test by setUp; every helper reads services and preferences through it.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears byte totals that an earlier test set, so a new burst is measured from this test's
        // own counters.
        ShadowTrafficStats.restoreDefaults();
    }

    /** Reports the app's own process as in the foreground (importance 100) or background (400). */
    private void appImportance(int importance) {
        // The package name serves as the process name, which is how the app's own process is
        // looked up.
        processImportance(app.getPackageName(), importance);
    }

    private void processImportance(String name, int importance) {
        // setProcesses replaces the whole list, so each call leaves exactly one reported process
        // and undoes the previous one.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = name;
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /** Data flows: seconds of ticks of bytesPerSecond received (real and looper time), then quiet. */
    private void traffic(int seconds, int bytesPerSecond, int quietSeconds) throws InterruptedException {
        // Starting totals: 1,000,000 bytes received and a tenth of that, 100,000, sent; a burst
        // adds to these.
        int rx = 1000000;
        ShadowTrafficStats.setTotalRxBytes(rx);
        ShadowTrafficStats.setTotalTxBytes(rx / 10);
        // the phone reports data activity to its listener
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getListener()
                .onDataActivity(TelephonyManager.DATA_ACTIVITY_IN);
        // For traffic(10, 1500000, 14) this runs 24 times: the first 10 raise rx by 1.5 MB each
        // (to 16,000,000), and the last 14 leave the counters still so the burst is seen to end.
        for (int i = 0; i < seconds + quietSeconds; i++) {
            if (i < seconds) {
                rx += bytesPerSecond;
                ShadowTrafficStats.setTotalRxBytes(rx);
                ShadowTrafficStats.setTotalTxBytes(rx / 10);
            }
            // A real second and a looper second both pass, so code timed by the clock and code
            // posted with delays see the same pace.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private Cursor monitoringEvents() {
        return ReportManager.getInstance(app).getEvents(EventType.APP_MONITORING.getIntValue());
    }

    @Test
    public void trafficSpikeGivesAPassiveSpeedEventWithTheAppsData() throws Exception {
        // With the app's process in the background, unlike the last test below where the
        // foreground stops the monitor.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("KEY_PASSIVE_SPEEDTEST_SERVER", 1).commit();
        appImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
        MainServiceTest.startFromScreen();
        // Ten seconds at 1.5 MB/s, then fourteen quiet seconds to close the burst.
        traffic(10, 1500000, 14);
        Cursor event = monitoringEvents();
        assertTrue(event.moveToFirst());
        JSONObject results = new JSONObject(event.getString(event.getColumnIndexOrThrow("results")));
        assertTrue(results.getInt("download") > 0);
        // 1,500,000 bytes per second counts as 1500 KB (1000-byte units); over 10 seconds that
        // gives 15,000.
        assertEquals(10 * 1500, results.getInt("downloadKB"));
        // the apps' CSV: without /proc/uid_stat every app reads one byte, so none gained any
        String appData = event.getString(event.getColumnIndexOrThrow("appdata"));
        assertTrue(appData, appData.startsWith("3,app_name,run_time,bytes,"));
        // 1000000 + 10 * 1500000 = 16,000,000, the received total at the end of the burst.
        assertTrue(appData, appData.contains(",Rx,0," + (1000000 + 10 * 1500000)));
    }

    @Test
    public void afterAStoppedSpeedTestEachReportedBurstIsAnEventOfItsOwn() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("KEY_PASSIVE_SPEEDTEST_SERVER", 1)
                .putInt("KEY_SETTINGS_USAGE_PROFILE", 3).commit();     // no pause between events
        appImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
        MainService service = MainServiceTest.startFromScreen();
        // A speed test is started and then stopped right away, so the monitor runs once the test
        // is over.
        app.sendBroadcast(new Intent(SpeedTestTrigger.ACTION_START_SPEEDTEST));
        app.sendBroadcast(new Intent(SpeedTestTrigger.ACTION_STOP_SPEEDTEST));
        // Delivers both broadcasts before waiting for the in-progress setting to clear; while a
        // test runs, no event is made.
        shadowOf(Looper.getMainLooper()).idle();
        Host.idleUntil(() -> !Host.setting("KEY_SPEEDTEST_INPROGRESS"), 10);
        // Two full bursts, each with its quiet tail, give two separate events.
        traffic(10, 1500000, 14);
        traffic(10, 1500000, 14);
        assertEquals(2, monitoringEvents().getCount());
        // Three seconds of traffic is too short to count, so the count stays at two.
        traffic(3, 1500000, 8);     // too short: dropped
        assertEquals(2, monitoringEvents().getCount());
        // After the quiet tail, no monitoring event is left open.
        assertFalse(service.getCallbacks().isEventRunning(EventType.APP_MONITORING));
    }

    @Test
    public void aRunningTestOrTheAppInFrontStopsTheMonitor() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("KEY_PASSIVE_SPEEDTEST_SERVER", 1)
                .putBoolean("KEY_VIDEOTEST_INPROGRESS", true).commit();
        appImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
        MainService service = MainServiceTest.startFromScreen();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("KEY_VIDEOTEST_INPROGRESS", true).commit();
        // Two seconds of traffic with no quiet tail: enough to start an event if the monitor were
        // allowed to.
        traffic(2, 1500000, 0);
        assertEquals("test in progress", 0, monitoringEvents().getCount());
        // The test flag is cleared as the app comes to the front, so the second burst checks the
        // foreground case alone.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("KEY_VIDEOTEST_INPROGRESS", false).commit();
        appImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        traffic(2, 1500000, 0);
        assertEquals("app in front", 0, monitoringEvents().getCount());
        assertFalse(service.getCallbacks().isEventRunning(EventType.APP_MONITORING));
    }

    /** A stand-in for the phone's SMS store (content://sms), newest message first. */
    public static class SmsStore extends ContentProvider {
        /**
         * Static, so it is shared by every provider instance and by later tests; the SMS test
         * clears it before use.
         */
        static final List<Object[]> rows = new ArrayList<Object[]>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "type", "date"});
            // Walks the list backwards so the last added row comes first; a selection starting
            // with "_id" keeps only the row whose id text equals args[0], and any other selection
            // keeps all rows.
            for (int i = rows.size() - 1; i >= 0; i--)
                if (selection == null || !selection.startsWith("_id") || rows.get(i)[0].toString().equals(args[0]))
                    cursor.addRow(rows.get(i));
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // None of the write methods change anything; rows change only through the static list.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void sms(int id, int type, long date) {
        SmsStore.rows.add(new Object[]{id, type, date});
        app.getContentResolver().notifyChange(Uri.parse("content://sms/"), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void smsOfEachTypeCountOnceAndQueuedOnesAreRechecked() {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_SMS);
        Robolectric.setupContentProvider(SmsStore.class, "sms");
        SmsStore.rows.clear();
        MainServiceTest.startFromScreen();
        long now = System.currentTimeMillis();
        // Message types follow the Android SMS store: 1 inbox, 2 sent, 5 failed, 6 queued.
        sms(1, 1, now - 3600000);   // older than the observer
        sms(2, 1, now + 1);
        app.getContentResolver().notifyChange(Uri.parse("content://sms/"), null);   // same message again
        sms(3, 2, now + 2);
        sms(4, 5, now + 3);
        sms(5, 6, now + 4);          // queued
        // Trace: id 1 is older and ignored; id 2 is received once despite the repeated
        // notification; id 3 is sent; id 4 failed; id 5 is queued and counted in none of them.
        assertEquals(1, SMSObserver.mSMSReceivedCount);
        assertEquals(1, SMSObserver.mSMSSentCount);
        assertEquals(1, SMSObserver.mSMSFailedCount);
        // Index 4 holds id 5; it is replaced with type 2 at the same date.
        SmsStore.rows.set(4, new Object[]{5, 2, now + 4});   // the queued one went out
        // More than 20 seconds of looper time lets a recheck find id 5 sent, raising the sent
        // count to 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(2, SMSObserver.mSMSSentCount);
        sms(6, 6, now + 5);         // still queued at the first recheck, out by the next
        // Id 6 is still type 6 at this recheck, so it is not counted yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        SmsStore.rows.set(5, new Object[]{6, 2, now + 5});
        // The next recheck finds id 6 sent; the count reaches 3, so a queued message is checked
        // more than once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(3, SMSObserver.mSMSSentCount);
    }

    /** The kernel's count of the bytes that this uid received, in its per-uid folder. */
    private static void received(File uidStat, int uid, long bytes) throws IOException {
        // Layout is <folder>/<uid>/tcp_rcv, holding the count as ASCII decimal text; the uid
        // folder is created if needed.
        File counter = new File(uidStat, uid + "/tcp_rcv");
        counter.getParentFile().mkdirs();
        Files.write(counter.toPath(), String.valueOf(bytes).getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void theAppThatReceivedMostSinceTheWindowStartedIsChosen() throws Exception {
        // An installed package with uid 10123, reported as a running background process.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.example.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        maps.applicationInfo.uid = 10123;
        shadowOf(app.getPackageManager()).installPackage(maps);
        processImportance(maps.packageName, ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
        File uidStat = Files.createTempDirectory("uid_stat").toFile();
        // Count before the window starts: 1000 bytes.
        received(uidStat, 10123, 1000);
        AppDataStatistics stats = new AppDataStatistics(app);
        // Sets the private filePath field by reflection to the temporary folder, with a trailing
        // slash added.
        Field counters = AppDataStatistics.class.getDeclaredField("filePath");    // this host has no /proc/uid_stat
        counters.setAccessible(true);
        counters.set(stats, uidStat.getPath() + "/");
        stats.findInstalledApps();  // the window starts, as the throughput monitor starts one
        // From 1000 to 501,000 bytes: 500,000 received since the window started.
        received(uidStat, 10123, 501000);
        assertEquals(maps.packageName, stats.simpleDownloadSetApp());
    }

    /** Waits for the statistics bucket (0 the first) that the bucket thread stores. */
    private JSONObject storedBucket(int index) throws Exception {
        // Up to 100 polls 50 ms apart, about five seconds of real time, because the bucket is
        // stored off the main looper.
        for (int i = 0; i < 100; i++) {
            String stats = new DataMonitorDBReader().getStatsString(app);
            // Returns only once the array has more than index entries; a null string means nothing
            // is stored yet.
            if (stats != null && new JSONArray(stats).length() > index)
                return new JSONArray(stats).getJSONObject(index);
            Thread.sleep(50);
        }
        // Fails the test if no bucket appears within the polling time.
        throw new AssertionError("no bucket stored");
    }

    @Test
    public void bucketHoldsStateDurationsAndCounters() throws Exception {
        MainServiceTest.startFromScreen();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is on for 2.1 real seconds, which the bucket below reports as 2.
        Thread.sleep(2100);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The repeated 4402 is not a move; only the change to 4403 counts, giving hdoffs 1.
        for (int cid : new int[]{4402, 4402, 4403}) {    // one move to another cell
            android.telephony.gsm.GsmCellLocation cell = new android.telephony.gsm.GsmCellLocation();
            cell.setLacAndCid(310, cid);
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
        }
        // Fifteen minutes of looper time ends the bucket so it is stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        JSONObject bucket = storedBucket(0);
        assertEquals(2, bucket.getInt("screen"));
        assertEquals(1, bucket.getInt("hdoffs"));
        assertTrue(bucket.getLong("time") > 0);
    }

    @Test
    public void closeOutCountsTheStateUpToTheBucketsEnd() throws Exception {
        // Built directly on a main-looper handler, with no service running.
        StatsManager stats = new StatsManager(app, new Handler(Looper.getMainLooper()));
        stats.setScreenState(StatsManager.ScreenState.ON, false);
        stats.incrementHandOffsCount();
        assertEquals("one entry is not sent", "", stats.statsToString());
        // About 1.1 seconds of screen-on passes before monitoring starts; the stored bucket then
        // reports 1.
        Thread.sleep(1100);
        stats.startMonitoring();
        JSONObject bucket = storedBucket(0);
        assertEquals(1, bucket.getInt("screen"));
        // the screen stays on into the next bucket, counted from that bucket's start
        Thread.sleep(1100);
        stats.setScreenState(StatsManager.ScreenState.OFF, false);
        stats.incrementHandOffsCount();
        JSONObject next = new JSONObject(stats.statsToString());
        assertEquals(1, next.getInt("screen"));
        // Wi-Fi state was never set, so the key is absent rather than zero.
        assertNull(next.opt("wifiOn"));
    }

    @Test
    public void roamingCountsInEveryBucketWhileThePhoneRoams() throws Exception {
        MainServiceTest.startFromScreen();
        ServiceState roaming = new ServiceState();
        roaming.setRoaming(true);
        // Roaming is reported once, at the start.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(roaming);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertTrue(storedBucket(0).has("roam"));
        // Real time for the bucket thread to open the next bucket before more looper time passes.
        Thread.sleep(500);      // the bucket thread starts the next bucket
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        // The second bucket has roam as well, although no new roaming state was reported.
        assertTrue(storedBucket(1).has("roam"));
    }

    @Test
    public void appScanAlarmIsSetAgainWhenItFires() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("KEY_SETTINGS_MANAGE_DATAMONITOR", 60).commit();
        MainServiceTest.startFromScreen();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Fires the scan alarm found among the scheduled ones; the check below shows one is
        // scheduled again after it is handled.
        alarms.fireAlarm(scanAlarm(alarms));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("set again", scanAlarm(alarms));
    }

    private static ShadowAlarmManager.ScheduledAlarm scanAlarm(ShadowAlarmManager alarms) {
        // Matches on the action of the intent saved in each alarm's pending intent; returns the
        // first match, or null if there is none.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (MainService.ACTION_ALARM_SCANAPPS.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                return alarm;
        return null;
    }
}
