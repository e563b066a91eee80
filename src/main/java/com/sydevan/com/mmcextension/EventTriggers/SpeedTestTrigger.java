package com.sydevan.com.mmcextension.EventTriggers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.sydevan.app.utillib.DataObjects.DeviceInfo;
import com.sydevan.app.utillib.DataObjects.EventObj;
import com.sydevan.app.utillib.DataObjects.EventType;
import com.sydevan.app.utillib.DataObjects.PhoneState;
import com.sydevan.app.utillib.ICallbacks;
import com.sydevan.app.utillib.Reporters.ReportManager;
import com.sydevan.app.utillib.Reporters.WebReporter.WebReporter;
import com.sydevan.app.utillib.Utils.Global;
import com.sydevan.app.utillib.Utils.LoggerUtil;
import com.sydevan.app.utillib.Utils.SNTPClient;
import com.sydevan.app.utillib.Utils.TaskHelper;
import com.sydevan.com.mmcextension.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.sydevan.app.utillib.Utils.LoggerUtil.Level.DEBUG;
import static com.sydevan.app.utillib.Utils.LoggerUtil.Level.ERROR;

public class SpeedTestTrigger {
	
	public static final String TAG = "SpeedTestTrigger";
    /**
     * Actions that the task broadcasts for completion, progress, errors and cancellation;
     * ACTION_START_SPEEDTEST and ACTION_STOP_SPEEDTEST are the two that StartIntentListener
     * receives.
     */
    public static final String ACTION_SPEEDTEST_COMPLETE = "com.sydevan.app.MMC.intent.ACTION_SPEEDTEST_COMPLETE";
	public static final String ACTION_SPEEDTEST_RESULT = "com.sydevan.app.MMC.intent.ACTION_SPEEDTEST_RESULT";
	public static final String ACTION_SPEEDTEST_ERROR = "com.sydevan.app.MMC.intent.ACTION_SPEEDTEST_ERROR";
	public static final String ACTION_CONNECTION_UPDATE = "com.sydevan.app.MMC.Activities.Livestatus.UPDATE_CONNECTION";
	public static final String ACTION_SIGNAL_STRENGTH_UPDATE = "com.sydevan.app.MMC.Activities.Livestatus.SIGNAL_STRENGTH_UPDATE";
	public final static String ACTION_START_SPEEDTEST = "com.sydevan.app.MMC.intent.ACTION_START_SPEEDTEST";
	public static final String EXTRA_TEST_TYPE = "TEST_TYPE";
	public static final String ACTION_STOP_SPEEDTEST = "com.sydevan.app.MMC.intent.ACTION_STOP_SPEEDTEST";
	public static final String ACTION_SPEEDTEST_CANCELLED = "com.sydevan.app.MMC.intent.ACTION_SPEEDTEST_CANCELLED";


	/**
	 * Sent when the SMS test ends, by finishSMSTest when every reply has arrived and by
	 * cancelSMSTest when the timeout fires.
	 */
	public static final String ACTION_DONE_SMSTEST = "com.sydevan.app.MMC.Services.Intents.MMCIntentHandler.ACTION_SMSTEST_DONE";


	/**
	 * Extras read by StartIntentListener; the trigger defaults to 0, and trigger values 1 and 2
	 * each set a different flag on the event.
	 */
	public static final String EXTRA_SPEED_TRIGGER = "SPEED_TRIGGER";
	public static final String EXTRA_UPDATE_UI = "UPDATE_UI";
	protected EventObj speedTestEvent; // For Speed Test we need to capture it as a singleton so we dont save erroneously lots of events
	/**
	 * Created by the matching preExecute method through triggerSingletonEvent, and later filled in
	 * and reported by finishSMSTest, cancelSMSTest or finishLatencyTest.
	 */
	protected EventObj smsTestEvent;
	protected EventObj latencyTestEvent;

	//URLs to hit for tests
	public static final String PING_URL = "/speedtest/ping.txt";
	public static final String DOWNLOAD_URL = "/speedtest/random24mb.jpeg";
	public static final String UPLOAD_URL = "/speedtest/upload";
	public static final int UPLOAD_DATA_SIZE = 1000000;

	/**
	 * The first of these pings is left out of the average, so runLatencyTest divides the sum by
	 * NUM_TIMES_PING - 1.
	 */
	public static final int NUM_TIMES_PING = 6;

	/**
	 * Static, and recomputed at the start of each transfer as max(2, size / 10 / BUFFER_SIZE), so
	 * that progress is published about ten times per transfer whatever the size.
	 */
	private static int NUM_DOWNLOAD_UPDATES_TO_SKIP = 40;
	private static int NUM_UPLOAD_UPDATES_TO_SKIP = 20;
	/**
	 * The mean in finishSMSTest divides by this count, so with one message the mean is that
	 * message's round trip.
	 */
	private static final int NUM_SMS_TO_SEND = 1;
	/**
	 * Used as the handler delay that ends a running SMS test, and as the window after sending in
	 * which a server timestamp is accepted as the delivery time.
	 */
	private static final int SMS_TEST_TIMEOUT = 60000;
	private static final int UP_BUFFER_SIZE = 4096;

	public static final String EXTRA_EVENT_TYPE = "up";
	/**
	 * Keys of the ACTION_SPEEDTEST_RESULT extras; onProgressUpdate adds each speed and progress
	 * pair only when its value is not -1.
	 */
	public static final String EXTRA_DOWNLOAD_SPEED = "down";
	public static final String EXTRA_UPLOAD_SPEED = "up";
	public static final String EXTRA_LATENCY = "latency";
	public static final String EXTRA_LATENCY_PROGRESS = "latencyProgress";
	public static final String EXTRA_DOWNLOAD_PROGRESS = "downloadProgress";
	public static final String EXTRA_UPLOAD_PROGRESS = "uploadProgress";
	public static final String EXTRA_EVENTID = "eventId";
	public static final String EXTRA_EVENTTYPE = "eventType";


	/**
	 * Replaced by a new task on each runTest call unless the current one is still running, because
	 * an AsyncTask can only be executed once.
	 */
	protected SpeedTestTask mSpeedTestTask;

	protected ICallbacks owner;
	protected Context mContext;
	
	protected StartIntentListener mStartIntentListener;

	/**
	 * When carrierLatencyUrl is null, runLatencyTest and updateTestLatency fall back to a built-in
	 * ping URL, and uploadTest does the same with carrierUploadUrl.
	 */
	public String carrierDownloadUrl = null;
	public String carrierUploadUrl = null;
	public String carrierLatencyUrl = null;
	/**
	 * runSpeedTest resets this to 16 KiB, or 64 KiB for tier 5 and above. The same value sizes the
	 * download read buffer, the upload write chunk and the update-skip counts.
	 */
	private int BUFFER_SIZE = 16384;
	/**
	 * Sum in milliseconds of the round trips of the SMS replies received; preExecuteSMSTest zeroes
	 * it.
	 */
	private double smsTimeTotal = 0;
	protected boolean smsTestIsRunning = false;
	protected boolean latencyTestIsRunning = false;

	/**
	 * Tier read at the start of a speed or latency test; sendLatencyResult sends it, and
	 * runSpeedTest compares it with the event's tier at the end.
	 */
	private int tier = 0;
	/**
	 * Event id returned by the master server, or 0 when the server returns the text "null"; it is
	 * added to every transfer URL and to the latency report.
	 */
	private long spd_eventid = 0;
	/**
	 * Base URL of the chosen speed server, ending in "/"; buildSpeedUrl saves it to KEY_SPEED_URL,
	 * which doInBackground falls back to when the master server fails.
	 */
	private String mSpeedUrl = null;
	private String spd_token = "";
	/**
	 * NTP time minus local time in milliseconds, measured at the start of each SMS test and
	 * subtracted from server timestamps to put them on the local clock.
	 */
	private long ntpTimeDiff = 0;
	/**
	 * Created for each SMS sent and counted down by finishSMSTest or cancelSMSTest; it is null
	 * when no send is waiting.
	 */
	private CountDownLatch smsLatch = null;

	/**
	 * Byte counts of the current transfer. They are cut down to the bytes actually moved when the
	 * 20-second limit ends a transfer. SpeedTestProgress uses them to turn percentages into bytes,
	 * and onPostExecute divides them by 1000 to report kB.
	 */
	protected int downloadSize = 0;
	protected int uploadSize = 0;

	public SpeedTestTrigger(ICallbacks owner, Handler handler) {

		this.owner = owner;
		this.mContext = owner.getContext();
		// Clears both in-progress preference flags so that a flag left true from earlier does not
		// mark a test as running.
		PreferenceManager.getDefaultSharedPreferences(this.owner.getContext()).edit().putBoolean("KEY_SETTINGS_SMS_IN_PROGRESS", false).commit();
		PreferenceManager.getDefaultSharedPreferences(this.owner.getContext()).edit().putBoolean("KEY_SPEEDTEST_INPROGRESS", false).commit();
		mStartIntentListener = new StartIntentListener();
		IntentFilter intentFilter = new IntentFilter(ACTION_START_SPEEDTEST);
		intentFilter.addAction(ACTION_STOP_SPEEDTEST);
		// Registered on the owner's context; stop() must be called to unregister it.
		this.owner.getContext().registerReceiver(mStartIntentListener, intentFilter);
		sms_SentTable = new Hashtable<>();
		sms_DeliveredTable = new Hashtable<>();
		receivedSMSBuffer = new ArrayList<>();

	}

	public void setCarrierLatencyUrl(String url) {
		carrierLatencyUrl = url;
	}
	public void setCarrierDownloadUrl(String url) {
		carrierDownloadUrl = url;
	}
	public void setCarrierUploadUrl(String url) {
		carrierUploadUrl = url;
	}
	/**
	 * Assigned only in preExecuteSMSTest, not from the constructor argument, so finishSMSTest and
	 * runSMSTestBackground depend on an SMS test having gone through onPreExecute first.
	 */
	private Handler handler;

	public void stop() {
		owner.getContext().unregisterReceiver(mStartIntentListener);
	}

	/**
	 * Closes the streams, unstages the event and broadcasts the cancellation, but unlike the
	 * ACTION_STOP_SPEEDTEST path it does not call cancel() on the AsyncTask.
	 */
	public void killTest() {
		if(mSpeedTestTask != null) {
			mSpeedTestTask.reset();
		}
	}
	
	public void runTest(boolean updateUI, int trigger, EventType eventType) {				

		// A task that is still running blocks the new request, which is reported complete at once
		// through setActiveTestComplete; a finished task is simply replaced.
		if (mSpeedTestTask != null && (mSpeedTestTask.getStatus() == AsyncTask.Status.RUNNING)){
			LoggerUtil.logToFile(DEBUG, TAG, "runTest", "can't run, SpeedTestTask already running");
			owner.setActiveTestComplete(eventType);
			return;
		} 
		
		mSpeedTestTask = new SpeedTestTask(updateUI, trigger, eventType);
		TaskHelper.execute(mSpeedTestTask);

		if (eventType == EventType.MAN_SPEEDTEST) {
			PreferenceManager.getDefaultSharedPreferences(owner.getContext()).edit().putBoolean("KEY_SPEEDTEST_INPROGRESS", true).commit();

			// Trigger 1 counts against the usage limits in bytes: for example 800 kB down plus 500
			// kB up gives 1300 * 1000 = 1,300,000.
			if (trigger == 1) {
				int size = downloadSize() + uploadSize();
				Global.usageLimits.addSpeedTest(size * 1000);
			}
		}
	}

	/**
	 * Reports the result of a latency test
	 */
	private void finishLatencyTest(long latency, String info, int trigger) {

		// Any positive latency gives a result toast. Zero or the negative codes (-1, -4, -5) give
		// an error toast with the cause, and the code itself is stored on the event as its
		// latency.
		String toast;
		if(latency > 0) {
			toast = mContext.getString(R.string.speedtest_latency_results) + " " + latency +"ms";
		} else {
			toast = mContext.getString(R.string.eventtype_latencyTest) +" error: " + info;
		}
		// Tests with trigger 1 finish without a toast.
		if (trigger != 1) {
			Toast.makeText(owner.getContext(), toast , Toast.LENGTH_LONG).show();

		}
		latencyTestEvent.setLatency((int) latency);
		latencyTestEvent.setCause(info);
		latencyTestIsRunning = false;
		owner.localReportEvent(latencyTestEvent);

		// The event is reported locally in every case but staged only once its GPS fix has
		// finished.
		if (latencyTestEvent.isGPSFinished()) {
			Location coord = latencyTestEvent.getLastLocation();
			owner.temporarilyStageEvent(latencyTestEvent, null, coord);
		}


	}

	private void finishSMSTest(JSONObject finalBuffer) {
		// Removes the pending timeout first, so cancelSMSTest cannot run after a successful
		// finish.
		handler.removeCallbacks(smsCancelDelay);
		int deliveryTime = 0;
		try {
			// delivery_time is present only when handleSMSReply accepted a delivery time;
			// otherwise getInt throws, and the value stays 0.
			deliveryTime = finalBuffer.getInt("delivery_time");
		} catch (Exception e) {

		}

		double mean = smsTimeTotal / NUM_SMS_TO_SEND;

		DecimalFormat df = new DecimalFormat("#.##");
		// For example, a 3000 ms delivery and a 4200 ms mean give "3s / 4.2s" with the "#.##"
		// pattern.
		String toast = mContext.getString(R.string.speedtest_sms_results) + " " + df.format(deliveryTime / 1000.) + "s" + " / " + df.format(mean / 1000.) + "s";
		Toast.makeText(owner.getContext(), toast, Toast.LENGTH_LONG).show();
		LoggerUtil.logToFile(DEBUG, TAG, "finishSMSTest", toast);
		// Writes the per-message timings to history before the summary result goes on the event.
		writeSMSBuffer();
		smsTestEvent.setSMSResult((int) mean, deliveryTime, finalBuffer, 1);
		owner.localReportEvent(smsTestEvent);
		Intent intentUI = new Intent(ACTION_DONE_SMSTEST);
		owner.getContext().sendBroadcast(intentUI);

		smsTestIsRunning = false;
		// Releases the background thread waiting in runSMSTestBackground.
		if (smsLatch != null)
			smsLatch.countDown();

	}

	/**
	 * Received a successful delivery takes SMS ID and ID + delivery time
	 */

	private Hashtable<Integer, Long> sms_SentTable;
	/**
	 * Both tables are keyed by SMS id. The sent table holds the send time and the delivered table
	 * holds -1 until a delivery notification replaces it. handleSMSReply removes both entries, so
	 * an empty sent table means every reply has arrived.
	 */
	private Hashtable<Integer, Long> sms_DeliveredTable;

	public void handleSMSDeliveryNotification(Long deliveryTime, int smsId) {
		// A notification that arrives after the reply adds a new entry, which stays until the next
		// preExecuteSMSTest clears the table.
		sms_DeliveredTable.put(smsId, deliveryTime);
		LoggerUtil.logToFile(DEBUG, TAG, "handleSMSDeliveryNotification", "deliveryTime " + deliveryTime);

	}


	/**
	 * Each entry holds four times in milliseconds: sent, delivered, server time on the local
	 * clock, and received; writeSMSBuffer empties it.
	 */
	private ArrayList<List<Long>> receivedSMSBuffer;
	private Runnable smsCancelDelay;

	public void handleSMSReply(String body, String phoneNumber, String timestamp, String oid) {
		if(!smsTestIsRunning) return;

		// The reply body must be the numeric SMS id; any other text makes parseInt throw
		// NumberFormatException.
		Integer smsId = Integer.parseInt(body);
		Long sentTime = sms_SentTable.get(smsId);
		Long deliveryTime = sms_DeliveredTable.get(smsId);

		Long svTime = Long.parseLong(timestamp);

		// convert server time to the local clock by removing the clock difference
		Long svTimeActual = svTime - ntpTimeDiff;
		// Replies for ids not in the sent table, either unknown or already handled, are ignored.
		if (sentTime == null) {
			return;
		}
		Long receivedTime = System.currentTimeMillis();

		// Without a delivery notification, the server's receive time is used as the delivery time
		// if it falls after sending and before the 60-second timeout.
		if (deliveryTime <= 0 && svTimeActual > sentTime && svTimeActual < sentTime + SMS_TEST_TIMEOUT) {
			deliveryTime = svTimeActual;
		}
		// For example, sent 1000, server time 2500 and received 4000 give server_recv 1500,
		// server_send 1500 and duration 3000.
		smsTimeTotal += (receivedTime - sentTime);
		List<Long> times = new ArrayList<>();
		times.add(0, sentTime);
		times.add(1, deliveryTime);
		times.add(2, svTimeActual);
		times.add(3, receivedTime);
		receivedSMSBuffer.add(times);

		sms_SentTable.remove(smsId);
		sms_DeliveredTable.remove(smsId);
		System.out.println("got sms!!   " + sms_SentTable.size());
		String toast = "SMS received.  Round trip time:  " +
				((receivedTime - sentTime) / 1000.) + "s";
		Toast.makeText(owner.getContext(), toast, Toast.LENGTH_SHORT).show();
		LoggerUtil.logToFile(DEBUG, TAG, "handleSMSReply", toast);

		// The summary is built only when the last outstanding message has replied, from the times
		// of that last message.
		if (sms_SentTable.size() <= 0) {
			JSONObject finalBuffer = new JSONObject();
			try {
				// Leaves out the initial -1 and any delivery time within 100 ms of sending; for
				// example, sent 1,000,000 and delivered 1,000,800 give 800.
				if (deliveryTime > 10000 && deliveryTime - sentTime > 100) {
					finalBuffer.put("delivery_time", deliveryTime - sentTime);
				}
				finalBuffer.put("server_recv", svTimeActual - sentTime);
				finalBuffer.put("server_send", receivedTime - svTimeActual);
				finalBuffer.put("duration", receivedTime - sentTime);

			} catch (Exception e) {

			}
			finishSMSTest(finalBuffer);
		}


	}

	//	if a message doesn't come back in 60 seconds we no longer wait

	private void cancelSMSTest() {
		// Runs from the handler after SMS_TEST_TIMEOUT and does nothing if the test already
		// finished.
		if(!smsTestIsRunning) return;
		smsTestIsRunning = false;
		LoggerUtil.logToFile(DEBUG, TAG, "cancelSMSTest", "");

		// Ids still in the sent table never got a reply, so they count as failures and are written
		// to history with zero server and receive times.
		int nfail = sms_SentTable.size();
		Enumeration<Integer> smsIds = sms_SentTable.keys();
		Integer smsId;
		while (smsIds.hasMoreElements()) {
			smsId = smsIds.nextElement();

			Long sentTime = sms_SentTable.get(smsId);
			Long deliveryTime = sms_DeliveredTable.get(smsId);

			List<Long> times = new ArrayList<>();
			times.add(0, sentTime);
			times.add(1, deliveryTime);
			times.add(2, 0L);
			times.add(3, 0L);
			receivedSMSBuffer.add(times);

		}
		writeSMSBuffer();

		String toast = "Number of SMS that failed: "
				+ nfail + " out of "
				+ NUM_SMS_TO_SEND;
		Toast.makeText(owner.getContext(), toast, Toast.LENGTH_SHORT).show();
		int nsuccess = NUM_SMS_TO_SEND - nfail;
		// Clamped to at least 1 to avoid dividing by zero; with the single message failed,
		// smsTimeTotal is 0 and the mean is 0.
		if (nsuccess <= 0) nsuccess = 1;
		double mean = smsTimeTotal / (nsuccess);
		DecimalFormat df = new DecimalFormat("#.###");

		if (smsTimeTotal > 0) {
			toast = "Average for successful messages:  " +
					df.format(mean / 1000.) + "s";
			Toast.makeText(owner.getContext(), toast, Toast.LENGTH_LONG).show();
		}
		Intent intentUI = new Intent(ACTION_DONE_SMSTEST);
		owner.getContext().sendBroadcast(intentUI);

		// A timed-out test reports no delivery time and an empty buffer, and passes 0 where
		// finishSMSTest passes 1.
		smsTestEvent.setSMSResult((int) mean, 0, new JSONObject(), 0);
		owner.localReportEvent(smsTestEvent);

		// Clearing the tables makes a reply that arrives later find no sent time, so it is
		// ignored.
		sms_SentTable.clear();
		sms_DeliveredTable.clear();

		if (smsLatch != null)
			smsLatch.countDown();
	}

	/**
	 * Sorts by sent time, earliest first, and then writes each entry through the SMS constructor
	 * of SpeedTestProgress with updateNow true, so that no entry is dropped by its 150 ms
	 * throttle.
	 */
	private void writeSMSBuffer() {
		// sort by sent time
		Collections.sort(receivedSMSBuffer, new Comparator<List<Long>>() {
			@Override
			public int compare(List<Long> o1,
							   List<Long> o2) {
				return o1.get(0)
						.compareTo(o2.get(0));
			}
		});

		for (List<Long> times : receivedSMSBuffer) {
			new SpeedTestProgress(
					times.get(0), // sent
					times.get(1), // delivered
					times.get(2), // server time
					times.get(3), // received
					true, owner);

		}
		receivedSMSBuffer.clear();
	}

	/**
	 * Test latency to a url and return the time it took in milliseconds
	 */
	public long testLatency(String url) throws IOException, Exception {
		
		// The time measured is the full wall-clock time of one HTTP request, including connection
		// setup; any failure is thrown again as a plain Exception that carries only the message.
		long startTime = System.currentTimeMillis();
		
		try {
			WebReporter.getHttpURLResponse(url, false);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		
		return System.currentTimeMillis() - startTime;
	}

	protected byte[] generateRandomBytes(int size) {
		// An unseeded generator, so every call gives different bytes.
		Random rand = new Random();
		byte[] arr = new byte[size];
		rand.nextBytes(arr);
		return arr;
	}

	/**
	 * Returns the latency in milliseconds as text, or the exception text if the URL cannot be
	 * built; a failure inside testLatency is thrown to the caller.
	 */
	public String updateTestLatency() throws IOException, Exception {

		URL pingURL = null;
		try{
			if (carrierLatencyUrl == null) {
				pingURL = new URL("http://cdn.example" + SpeedTestTrigger.PING_URL);
			} else {
				pingURL = new URL(carrierLatencyUrl);
			}
		} catch(Exception e) {
			return e.toString();
		}
		return String.valueOf(testLatency(pingURL.toString()));

	}

	/**
	 * A fixed seed gives the same 1000-byte block, copied for each whole thousand bytes; for
	 * example, a length of 2500 gets copies at offsets 0 and 1000, and its last 500 bytes stay
	 * zero.
	 */
	private byte[] generateRandomData(int length) {
		byte[] data = new byte[length];
		int randomSize = 1000;
		byte[] random = new byte[randomSize];
		long seed = 15456236565536L;
		Random rand = new Random(seed);
		rand.nextBytes(random);

		for (int i = 0; i < data.length / randomSize; i++) {
			System.arraycopy(random, 0, data, i * randomSize, randomSize);
		}
		return data;
	}

	/**
	 * Returns the ActiveConnection value when it is not zero, and otherwise the network generation
	 * derived from the telephony network type.
	 */
	public static int getSpeedTier(ICallbacks owner) {
		TelephonyManager tm = (TelephonyManager)owner.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		int networkType = tm.getNetworkType();
		int activeConnection = PhoneState.ActiveConnection(owner.getContext());
		if (activeConnection == 0) {
			return PhoneState.getNetworkGeneration(networkType);
		} else {
			return activeConnection;
		}
	}

	/**
	 * Sizes in kB for each group of tiers: index 0 for tiers 0 to 2, 1 for tier 3, 2 for tier 4, 3
	 * for tier 5 and 4 for tiers 10 to 12. updateSpeedSizes overwrites them, and the overrides
	 * last as long as this object.
	 */
	private int[] downloadSizes = new int[]{200,  800,  1600,  12000, 8000};
	private int[] uploadSizes =   new int[]{100,  500,  1000,  2000,  2000};

	/***
	 * Overrides the download and upload sizes (kB) from the SPEED_SIZES_JSON preference
	 */

	private void updateSpeedSizes() {
		// Only a stored string longer than five characters is parsed.
		String slimits = PreferenceManager.getDefaultSharedPreferences(owner.getContext()).getString("SPEED_SIZES_JSON", null);
		if (slimits != null && slimits.length() > 5) {
			try {
				JSONObject jsizes = new JSONObject(slimits);
				if (jsizes.has("2G_down_kB")) {
					int tmp = jsizes.getInt("2G_down_kB");
					// Each override is accepted only below its cap; for example, "LTE_down_kB":
					// 150000 is ignored and index 3 keeps 12000.
					if (tmp < 5000) downloadSizes[0] = tmp;
				}
				if (jsizes.has("3G_down_kB")) {
					int tmp = jsizes.getInt("3G_down_kB");
					if (tmp < 20000) downloadSizes[1] = tmp;
				}
				if (jsizes.has("35G_down_kB")) {
					int tmp = jsizes.getInt("35G_down_kB");
					if (tmp < 50000) downloadSizes[2] = tmp;
				}
				if (jsizes.has("LTE_down_kB")) {
					int tmp = jsizes.getInt("LTE_down_kB");
					if (tmp < 100000) downloadSizes[3] = tmp;
				}
				if (jsizes.has("WIFI_down_kB")) {
					int tmp = jsizes.getInt("WIFI_down_kB");
					if (tmp < 100000) downloadSizes[4] = tmp;
				}
				if (jsizes.has("2G_up_kB")) {
					int tmp = jsizes.getInt("2G_up_kB");
					if (tmp < 5000) uploadSizes[0] = tmp;
				}
				if (jsizes.has("3G_up_kB")) {
					int tmp = jsizes.getInt("3G_up_kB");
					if (tmp < 20000) uploadSizes[1] = tmp;
				}
				if (jsizes.has("35G_up_kB")) {
					int tmp = jsizes.getInt("35G_up_kB");
					if (tmp < 50000) uploadSizes[2] = tmp;
				}
				if (jsizes.has("LTE_up_kB")) {
					int tmp = jsizes.getInt("LTE_up_kB");
					if (tmp < 100000) uploadSizes[3] = tmp;
				}
				if (jsizes.has("WIFI_up_kB")) {
					int tmp = jsizes.getInt("WIFI_up_kB");
					if (tmp < 100000) uploadSizes[4] = tmp;
				}

			} catch (Exception e) {
				// keep the sizes read so far
			}
		}
	}


	/**
	 * Reads the tier again on every call; tiers outside the listed cases, such as 6 to 9, get the
	 * default of 1000 kB, and tier 5 gets downloadSizes[3], which is 12000 kB unless overridden.
	 */
	private int downloadSize() {

		int dsize = 1000;
		switch(getSpeedTier(owner)) {
			case 0:
			case 1:
			case 2:
				dsize = downloadSizes[0]; break;
			case 3:
				dsize = downloadSizes[1]; break;
			case 4:
				dsize = downloadSizes[2]; break;
			case 5:
				dsize = downloadSizes[3]; break;
			case 10:
			case 11:
			case 12:
				dsize = downloadSizes[4]; break;
		}
		return dsize;

	}

	/**
	 * Same tier mapping as downloadSize(), with a default of 500 kB for unlisted tiers.
	 */
	private int uploadSize() {

		int usize = 500;

		switch(getSpeedTier(owner)) {
			case 0:
			case 1:
			case 2:
				usize = uploadSizes[0]; break;
			case 3:
				usize = uploadSizes[1]; break;
			case 4:
				usize = uploadSizes[2]; break;
			case 5:
				usize = uploadSizes[3]; break;
			case 10:
			case 11:
			case 12:
				usize = uploadSizes[4]; break;
		}
		return usize;
	}

	/**
	 * An inner class, so it reads the outer downloadSize and uploadSize. A speed or latency of -1
	 * marks a value not measured yet, and onProgressUpdate leaves it out of the broadcast.
	 */
	class SpeedTestProgress {

		public static final int UNKNOWN_SPEED = -1;
		public static final long UNKNOWN_LATENCY = -1;
		public long mLatency;
		public int mDownloadSpeed;
		public int mUploadSpeed;
		public int mLatencyProgress;
		public int mDownloadProgress;
		public int mUploadProgress;

		public boolean sendSocket = false;

		/**
		 * Sets sendSocket at most once every 2000 ms, and writes the connection history at most
		 * every 150 ms, unless updateNow forces both. The static timestamps apply across all
		 * instances.
		 */
		public SpeedTestProgress(long latency, int latencyProgress, int downloadSpeed, int downloadProgress, int uploadSpeed, int uploadProgress, int numBytes, boolean updateNow, ICallbacks owner) {
			mLatency = latency;
			mLatencyProgress = latencyProgress;
			mDownloadSpeed = downloadSpeed;
			mDownloadProgress = downloadProgress;
			mUploadSpeed = uploadSpeed;
			mUploadProgress = uploadProgress;

			if (prevSendSocket == 0 ||
					prevSendSocket + 2000 < System.currentTimeMillis() || updateNow) {
				prevSendSocket = System.currentTimeMillis();
				sendSocket = true;
			}


			if (System.currentTimeMillis() - 150 > progtimestamp || updateNow) {
				// Turns the percentage into bytes; for example, downloadSize 12,000,000 at 25%
				// gives 3,000,000.
				int ddown = downloadSize * downloadProgress / 100;
				int dup = uploadSize * uploadProgress / 100;
				ReportManager.getConnectionHistory().updateSpeedTestHistory(
						(int)latency, latencyProgress, downloadSpeed, ddown, uploadSpeed, dup, numBytes);
				progtimestamp = System.currentTimeMillis();

			}

		}


		/**
		 * Same effect as the constructor, but reuses the object; the download loop calls it on the
		 * task's shared progress object.
		 */
		public void update(long latency, int latencyProgress, int downloadSpeed, int downloadProgress, int uploadSpeed, int uploadProgress, int numBytes, boolean updateNow, ICallbacks owner) {
			mLatency = latency;
			mLatencyProgress = latencyProgress;
			mDownloadSpeed = downloadSpeed;
			mDownloadProgress = downloadProgress;
			mUploadSpeed = uploadSpeed;
			mUploadProgress = uploadProgress;

			if (prevSendSocket == 0 ||
					prevSendSocket + 2000 < System.currentTimeMillis() || updateNow) {
				prevSendSocket = System.currentTimeMillis();
				sendSocket = true;
			}

			if (System.currentTimeMillis() - 150 > progtimestamp || updateNow) {
				int downloaded = downloadSize * downloadProgress / 100;
				int uploaded = uploadSize * uploadProgress / 100;
				ReportManager.getConnectionHistory().updateSpeedTestHistory((int)latency,
						latencyProgress, downloadSpeed, downloaded, uploadSpeed, uploaded, numBytes);
				progtimestamp = System.currentTimeMillis();
			}
		}

		// constructor for SMS test history updates
		public SpeedTestProgress(long tSent, long tDelivered,
								 long tRecv, long tSend, boolean updateNow, ICallbacks owner) {


			// Fills no progress fields; it only writes the four SMS times to the history, and the
			// same 150 ms throttle applies unless updateNow is set.
			if (System.currentTimeMillis() - 150 > progtimestamp ||
					updateNow) {
				ReportManager.getConnectionHistory().updateSMSTestHistory(
						tSent, tDelivered, tRecv, tSend);
				progtimestamp = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Static, so every trigger and progress object shares them; prevSendSocket starts at 0, so the
	 * first progress always sets sendSocket.
	 */
	private static long prevSendSocket;
	private static long progtimestamp = 0;

	class StartIntentListener extends BroadcastReceiver {
		/**
		 * A start request always runs a MAN_SPEEDTEST. A stop request resets and then cancels the
		 * current task, and any exception, such as when no task exists yet, is caught and printed.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_START_SPEEDTEST)) {
				boolean updateUI = intent.getBooleanExtra(EXTRA_UPDATE_UI, false);
				int trigger = intent.getIntExtra(EXTRA_SPEED_TRIGGER, 0);
				EventType eventType = EventType.MAN_SPEEDTEST;

				runTest(updateUI, trigger, eventType);

			}
			if (intent.getAction().equals(ACTION_STOP_SPEEDTEST)){
				try {
					LoggerUtil.logToFile(DEBUG, TAG, "StartIntentListener", "speedtest cancelled");
					mSpeedTestTask.reset();
					mSpeedTestTask.cancel(true);
				}catch(Exception e) {
					e.printStackTrace();
				}
			}

		}	
	};

	/**
	 * One instance runs one test; the result is the last progress object, or null when a speed
	 * test could not start or for the SMS and latency paths.
	 */
	class SpeedTestTask extends AsyncTask<Void, SpeedTestProgress, SpeedTestProgress> {

		protected long startTimeStamp;
		private static final String TAG = "SpeedTestThread";
		public boolean mUpdateUI;
		public int trigger;
		
		protected int uploadSpeed = 0;
		protected int downloadSpeed = 0;
		protected long latency = 0;
		/**
		 * Holds the measured latency for a LATENCY_TEST, or a negative code: -5 if the master
		 * server failed, -4 or -1 if pinging failed, -2 if the download failed. onPostExecute
		 * checks it for a value below zero.
		 */
		protected long latencyTest = 0;
		protected String latencyError = null;
		/**
		 * Kept as fields so that reset() can close them while the background transfer is using
		 * them.
		 */
		protected InputStream inputStream = null;
		protected OutputStream outputStream = null;
		/**
		 * The latest progress, shared by the stages. runDownloadTest calls update() on it, so
		 * runLatencyTest must have assigned it first.
		 */
		protected SpeedTestProgress progress = null;

		private EventType testType;

		public SpeedTestTask(boolean updateUI, int trigger, EventType testType) {
			mUpdateUI = updateUI;
			this.trigger = trigger;
			this.testType = testType;

		}

		/**
		 * Runs on the thread that executed the task, before doInBackground. An SMS test that is
		 * already running, or a latency test that is already running, skips the setup here.
		 */
		@Override
		protected void onPreExecute() {
			if (testType == EventType.MAN_SPEEDTEST ) {
				preExecuteSpeedTest();
			} 
			else if (testType == EventType.SMS_TEST && !smsTestIsRunning) {
				preExecuteSMSTest();
			}
			else if (testType == EventType.LATENCY_TEST) {
				if(latencyTestIsRunning) {
					LoggerUtil.logToFile(DEBUG,TAG, "onPreExecute", "latencyTestIsRunning");
				} else {
					preExecuteLatencyTest();
				}
			}

		}

		private void preExecuteLatencyTest() {

			latencyTestIsRunning = true;
			latencyTestEvent = owner.triggerSingletonEvent(EventType.LATENCY_TEST);
			tier = getSpeedTier(owner);
			latencyTestEvent.setTier(tier);
			// Trigger 1 and trigger 2 set different flags; any other trigger sets none.
			if (trigger == 1) {
				latencyTestEvent.setFlag(4096, true);
			} else if (trigger == 2) {
				latencyTestEvent.setFlag(8192, true);
			}
		}

		private void preExecuteSMSTest() {

			smsTestIsRunning = true;
			smsTestEvent = owner.triggerSingletonEvent(EventType.SMS_TEST);

			// Resets the totals and tables so that entries from an earlier test do not count.
			smsTimeTotal = 0;
			sms_SentTable.clear();
			sms_DeliveredTable.clear();

			// Timeout
			handler = new Handler();
			handler.postDelayed(smsCancelDelay = new Runnable() {
				@Override
				public void run(){
					cancelSMSTest();
				}
			}, SMS_TEST_TIMEOUT);
		}

		private void preExecuteSpeedTest() {

			startTimeStamp = System.currentTimeMillis();
			// When offline, the error is broadcast and there is no event; doInBackground still
			// runs, and runSpeedTest checks the connection again.
			if(!owner.isOnline()) {
				Intent intent = new Intent(ACTION_SPEEDTEST_ERROR);
				
				intent.putExtra("error", owner.getContext().getString(R.string.getstarted_register_unknownhost));

				owner.getContext().sendBroadcast(intent);

				speedTestEvent = null;     // no event for this test, as reset() leaves it
				return;
			}

			speedTestEvent = owner.triggerSingletonEvent(EventType.MAN_SPEEDTEST);

			if (trigger == 1) {
				speedTestEvent.setFlag(4096, true);
			} else if (trigger == 2) {
				speedTestEvent.setFlag(8192, true);
			}
			tier = getSpeedTier(owner);
			speedTestEvent.setTier(tier);
			// Applied here so the size overrides are in place before the background transfer reads
			// the sizes.
			updateSpeedSizes();

		}


		@Override
		protected SpeedTestProgress doInBackground(Void... unused) {

			if (testType == EventType.MAN_SPEEDTEST) {
				mSpeedUrl = PreferenceManager.getDefaultSharedPreferences(owner.getContext())
						.getString("KEY_SPEED_URL", null);

				// ask the master server for a speed test server
				try {
					// Because testType is MAN_SPEEDTEST here, the master server is always asked;
					// the saved KEY_SPEED_URL matters only when that request fails.
					if (mSpeedUrl == null || (testType == EventType.MAN_SPEEDTEST)) {
						mSpeedUrl = getSpeedUrl();
					}
				} catch (Exception e) {
					LoggerUtil.logToFile(ERROR, TAG, "run", "speed master server exception", e);
					String cause = e.getMessage();
					if (e instanceof SocketTimeoutException) cause = "Socket Timeout";
					latencyTest = -5;
					latencyError = "Master,," + cause;

					// When the master server fails but a saved URL exists, the task carries on,
					// but runSpeedTest returns null at once because latencyTest is -5;
					// onPostExecute then reports the event as a failed latency test.
					if (mSpeedUrl == null) {
						return null;
					}
				}
			}

			if (testType == EventType.MAN_SPEEDTEST) {
				return runSpeedTest();
			} else if (testType == EventType.SMS_TEST) {
				return runSMSTestBackground();

			} else if (testType == EventType.LATENCY_TEST) {
				runLatencyTest();
			}

			return null;
		}

		/**
		 * Asks an SNTP server with a 5000 ms timeout, and uses the local clock when offline or
		 * when the request fails, which makes the measured difference about 0.
		 */
		private long getNTPTime() {

			if (owner.isOnline()) {
				SNTPClient client = new SNTPClient();

				if (client.requestTime("0.pool.ntp.org", 5000)) {
					return client.getNtpTime();
				}
			}
			return System.currentTimeMillis();
		}

		/***
		 * SMS Test Task - runs in background, cancelled by the timeout after 1 minute
		 */

		private SpeedTestProgress runSMSTestBackground() {


			try {

				// Random base id from 0 to 9999; each message uses base + i, which handleSMSReply
				// expects back as the reply body.
				int randId = (int) (Math.random() * 10000);
				long ntpTime1, sysTime;

				// Just make sure all the DNS and stuff is cached
				getNTPTime();
				// use the second reading
				ntpTime1 = getNTPTime();
				sysTime = System.currentTimeMillis();
				// For example, NTP 1,000,500 against local 1,000,000 gives 500, so a server
				// timestamp of 1,002,000 becomes 1,001,500 on the local clock.
				ntpTimeDiff = ntpTime1 - sysTime;
				LoggerUtil.logToFile(DEBUG,TAG, "getNTPTime", "clock difference: " + ntpTimeDiff);

				LoggerUtil.logToFile(DEBUG,TAG, "getNTPTime", "clock difference: " + ntpTimeDiff);

				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(owner.getContext(), "Starting SMS Test", Toast.LENGTH_SHORT).show();

						}
				});


				for (int i = 0; i < NUM_SMS_TO_SEND; i++) {

					Integer smsId = i + randId;
					// The send time is recorded before sending, and the delivered slot starts at
					// -1 until a notification arrives.
					Long sentTime = System.currentTimeMillis();
					sms_SentTable.put(smsId, sentTime);
					sms_DeliveredTable.put(smsId, -1L);

					String anon = Global.getApiKey(null);

					Intent smsSentIntent = new Intent(
							"com.sydevan.app.MMC.Services.Intents.MMCIntentHandler.SMS_DELIVERED");
					smsSentIntent.putExtra("identifier", smsId);

					// The SMS id is the request code, so each message gets its own PendingIntent.
					PendingIntent sentPendingIntent = PendingIntent
							.getBroadcast(owner.getContext(), smsId,
									smsSentIntent,
									PendingIntent.FLAG_ONE_SHOT);
					SmsManager sm = SmsManager
							.getDefault();

					String dest = Global.getString(mContext, "SMS_PhoneNumber");

					// The destination from the "SMS_PhoneNumber" string is replaced from
					// KEY_VQ_CONFIG only when the API URL does not contain "dev".
					if (Global.getApiUrl(mContext).indexOf("dev") == -1) {
						String vkey = PreferenceManager.getDefaultSharedPreferences(owner.getContext()).getString("KEY_VQ_CONFIG", null);
						if (vkey != null) {
							try {
								JSONObject jObject = new JSONObject(vkey);
								JSONObject jsms = null;
								if (jObject.has("sms")) {
									jsms = jObject.getJSONObject("sms");
									TelephonyManager tm =
											(TelephonyManager) owner.getContext().
													getSystemService(Context.TELEPHONY_SERVICE);

									String countryCodeValue = tm.getSimCountryIso();

									JSONArray jarr = jsms.getJSONArray("countries");
									JSONObject jnumber = null;
									// An entry whose lower-cased "countries" contains the SIM
									// country code wins, and a later match replaces an earlier
									// one. An "others" entry is taken only while no match has been
									// found.
									for (int ii = 0; ii < jarr.length(); ii++) {
										if (jarr.getJSONObject(ii).getString("countries").toLowerCase()
												.indexOf(countryCodeValue) >= 0) {
											jnumber = jarr.getJSONObject(ii);
										} else if (jarr.getJSONObject(ii).getString("countries").equals("others")
												&& jnumber == null) {
											jnumber = jarr.getJSONObject(ii);
										}
									}
									if (jnumber != null) {
										dest = jnumber.getString("number");
										LoggerUtil.logToFile(DEBUG,TAG, "get SMS Number", dest);
									}
								}
							} catch (Exception e) {
								LoggerUtil.logToFile(DEBUG,TAG, "getDialString","JSON Config error",e);
							}

						}
					}

					try {

						sm.sendTextMessage(dest, null, "(\"mmctype\":\"sms\", \"smsID\":\"" + smsId.toString() + "\", \"apiKey\":\"" + anon + "\")", null, sentPendingIntent);

						// wait until the reply or the timeout releases the latch
						smsLatch = new CountDownLatch(1);
						// The wait is 500 seconds per message; the 60-second timeout or a reply
						// normally ends it first.
						smsLatch.await(NUM_SMS_TO_SEND * 500, TimeUnit.SECONDS);
						smsLatch = null;

					} catch (Exception ex) {
						LoggerUtil.logToFile(ERROR,TAG, "runSMSTestBackground", "sendTextMessage exception", ex);
					}
				}
			} catch (Exception ex) {
				LoggerUtil.logToFile(ERROR,TAG, "runSMSTestBackground", "SMS test exception", ex);
			}
			return null;

		}

	/**
	 * Runs the latency, download and upload tests in turn and returns the last progress
	 */
	private SpeedTestProgress runSpeedTest() {

	// Resets the buffer for each run, so a faster tier from an earlier run does not carry over.
	BUFFER_SIZE = 16 * 1024;

	tier = getSpeedTier(owner);
		if (tier >= 5) {
		BUFFER_SIZE = 64* 1024;
	}

	byte byteBuffer[] = new byte[BUFFER_SIZE];

	try { // Check that we're online
		if(! owner.isOnline()) {
			Intent intent = new Intent(ACTION_SPEEDTEST_ERROR);

			intent.putExtra("error", owner.getContext().getString(R.string.getstarted_register_unknownhost));

			owner.getContext().sendBroadcast(intent);

			return null;
		}

		// A negative value here can only come from the master server failure in doInBackground.
		if (latencyTest < 0){
			return null;
		}

		speedTestEvent.setEventId(spd_eventid);

		publishProgress(new SpeedTestProgress(-1, 0, -1, 0, -1, 0, 0, true, owner));

		// Each stage publishes its own error progress and returns false on failure, so the run
		// stops with the last progress it reached.
		if (!runLatencyTest()) {
			return progress;
		}

		if (!runDownloadTest()) {
			return progress;
		}

		if (!uploadTest()) {
			return progress;
		}

		// The tier can change while the test runs, because runDownloadTest rereads it. A change
		// sets tier 9, except a change between 3 and 4: for example, 3 and 4 both give (t + 1) / 2
		// == 2, so they are kept, while 4 and 5 give 2 and 3, so 9 is set.
		if ( (tier != speedTestEvent.getTier()) &&
				!( ((tier+1)/2 == 2) && ((speedTestEvent.getTier()+1)/2 == 2) ) ){
			speedTestEvent.setTier(9);
		}

		// If this report throws, the catch below returns a fresh progress with every result zero
		// in place of the measured one.
		sendLatencyResult(progress.mLatency);

		return progress;

	} catch (Exception ex) {
		LoggerUtil.logToFile(ERROR, TAG, "run", "speed test failed", ex);
		SpeedTestProgress progress = new SpeedTestProgress(
				0, 100, 0, 100, 0, 100, -1, true, owner);

		publishProgress(progress);
		// The null progress makes onProgressUpdate broadcast ACTION_SPEEDTEST_ERROR after the zero
		// results.
		publishProgress((SpeedTestProgress) null);
		return progress;
	}
}

	@Override
	protected void onPostExecute(SpeedTestProgress progress) {
		
		owner.setActiveTestComplete(testType);

		Intent intent = null; 
		if (testType == EventType.MAN_SPEEDTEST) {
			PreferenceManager.getDefaultSharedPreferences(owner.getContext()).edit().putBoolean("KEY_SPEEDTEST_INPROGRESS", false).commit();

			intent = new Intent(ACTION_SPEEDTEST_COMPLETE);
			intent.putExtra(EXTRA_EVENTTYPE, testType.getIntValue());
			// Any failure code turns the speed test event into a latency test event, so
			// finishLatencyTest reports the code and cause, and no speed result is stored.
			if (latencyTest < 0) {
				latencyTestEvent = speedTestEvent;
				speedTestEvent = null;
				if(latencyTestEvent != null) {
					latencyTestEvent.setEventType(EventType.LATENCY_TEST);
					testType = EventType.LATENCY_TEST;
				}
			}
		}
		if (testType == EventType.LATENCY_TEST) {
			finishLatencyTest(latencyTest, latencyError, trigger);
			return;
		}

		// Reached with no event after a reset, or when the test began offline.
		if (speedTestEvent == null) {
			return;
		}

		if (progress != null) {


			speedTestEvent.setCause(mSpeedUrl);
			// Sizes are sent in kB; for example, a downloadSize of 12,000,000 bytes is sent as
			// 12000.
			speedTestEvent.setSpeedResult((int) progress.mLatency, progress.mDownloadSpeed, progress.mUploadSpeed, downloadSize / 1000, uploadSize / 1000);

			owner.localReportEvent(speedTestEvent);

		}

		// For an SMS test, the SMS event is the one staged from here on.
		if (testType == EventType.SMS_TEST && smsTestEvent != null) {
			speedTestEvent = smsTestEvent;
		}
		
		if (speedTestEvent.isGPSFinished()) {

			Location coord = speedTestEvent.getLastLocation();
			owner.temporarilyStageEvent(speedTestEvent, null, coord);
		}
		

		// Only a speed test creates this intent, and it names the event by its local id.
		if (intent != null) {
			intent.putExtra(EXTRA_EVENTID, speedTestEvent.getLocalID());
			owner.getContext().sendBroadcast(intent);
		}

	}

	@Override
	protected void onProgressUpdate(SpeedTestProgress... progress) {

		// reset() sets mUpdateUI back to true, so the cancellation path always broadcasts.
		if(!mUpdateUI) {
			return;
		}

		Intent intent;
		if (progress != null && progress[0] != null) {
			// After reset() clears the event, progress that still arrives is dropped.
			if (speedTestEvent == null) {
				return;
			}

			SpeedTestProgress p = progress[0];
			intent = new Intent(ACTION_SPEEDTEST_RESULT);
			if (p.mLatency != -1) {
				intent.putExtra(EXTRA_LATENCY, p.mLatency);
				intent.putExtra(EXTRA_LATENCY_PROGRESS, p.mLatencyProgress);
			}
			if (p.mDownloadSpeed != -1) {
				intent.putExtra(EXTRA_DOWNLOAD_SPEED, p.mDownloadSpeed);
				intent.putExtra(EXTRA_DOWNLOAD_PROGRESS, p.mDownloadProgress);
			}
			if (p.mUploadSpeed != -1) {
				intent.putExtra(EXTRA_UPLOAD_SPEED, p.mUploadSpeed);
				intent.putExtra(EXTRA_UPLOAD_PROGRESS, p.mUploadProgress);
			}
			intent.putExtra("EXTRA_SENDSOCKET", p.sendSocket);
			intent.putExtra(EXTRA_EVENTTYPE, testType);

		} else { // An error has occurred. Send broadcast with that information
			intent = new Intent(ACTION_SPEEDTEST_ERROR);
		}

		owner.getContext().sendBroadcast(intent);
		
	}

	/** A stopped test ends as a finished one does: no longer in progress, and reported complete. */
	@Override
	protected void onCancelled() {
		if (testType == EventType.MAN_SPEEDTEST)
			PreferenceManager.getDefaultSharedPreferences(owner.getContext()).edit().putBoolean("KEY_SPEEDTEST_INPROGRESS", false).commit();
		owner.setActiveTestComplete(testType);
	}
	
	/**
	 * May be called from outside the task's thread. Closing the streams ends a transfer that is
	 * using them, and clearing speedTestEvent makes later progress updates and onPostExecute skip
	 * the event.
	 */
	public void reset() { // Kill/close input stream and broadcast speedtest cancelled
		
		if (speedTestEvent != null) {
			owner.unstageEvent(speedTestEvent);
		}
		
		if (inputStream != null) {
			LoggerUtil.logToFile(ERROR, TAG, "onCancelled", "inputStream force close");
			try {inputStream.close();} catch (Exception e) {LoggerUtil.logToFile(ERROR, TAG, "onCancelled", "inputStream close exception");}
		}

		if (outputStream != null) {
			LoggerUtil.logToFile(ERROR, TAG, "onCancelled", "outputStream force close");
			try {outputStream.close();} catch (Exception e) {LoggerUtil.logToFile(ERROR, TAG, "onCancelled", "outputStream close exception");}
		}
		
		LoggerUtil.logToFile(ERROR, TAG, "onCancelled", "action speedtest cancelled");		
				
		Intent intent = new Intent(SpeedTestTrigger.ACTION_SPEEDTEST_CANCELLED);

		owner.getContext().sendBroadcast(intent);	
		
		speedTestEvent = null;
		mUpdateUI = true;

	}

	/**
	 * Run a latency test. Returns true if test succeeds. On failure
	 * an error progress is published and false is returned.
	 */
	protected boolean runLatencyTest() {

		// carrierUrl is used only for the retry in a standalone latency test; the timed pings go
		// to pingUrl.
		URL pingUrl = null;
		URL carrierUrl = null;
		long avgLatency = 0;

		try{
			if (carrierLatencyUrl == null) {
				carrierUrl = new URL("http://lb.example" + PING_URL) ;
			} else {
				carrierUrl = new URL(carrierLatencyUrl);
			}
			pingUrl = new URL("http://cdn.example" + PING_URL);
			publishProgress(new SpeedTestProgress(-1, 0, -1, 0, -1, 0, 0, true, owner));
			LoggerUtil.logToFile(DEBUG,TAG, "SpeedTestTask", "speed test latency test starting");

			// A standalone latency test times a single request and stores it in latencyTest.
			if (testType == EventType.LATENCY_TEST) {
				latencyTest = testLatency(pingUrl.toString());

				return true;
			}


			for (int i = 0; i < NUM_TIMES_PING && !isCancelled(); i++) {

				latency = testLatency(pingUrl.toString());
				if (i > 0) {
					// For example, 120, 40, 42, 38, 41 and 39 ms: the first is dropped, and 200 /
					// 5 gives 40 ms.
					avgLatency += latency;
				}

				if(i < NUM_TIMES_PING - 1) {
					// Publishes 16, 33, 50, 66 and 83 percent for the first five pings; the final
					// average is published at 100.
					publishProgress(new SpeedTestProgress(latency, (i+1) * 100 / NUM_TIMES_PING, -1, 0, -1, 0, i, true, owner));

				}
			}

		} catch(Exception ex) {
			LoggerUtil.logToFile(ERROR,TAG, "run", "speed test ping failed, continuing", ex);
			latency = -1;
			try {

				// In a speed test any ping failure goes straight to the inner catch and sets -4;
				// only a standalone latency test retries.
				if (testType != EventType.LATENCY_TEST) throw ex;

				String cause = ex.getMessage();
				if (ex instanceof SocketTimeoutException) cause =  "Socket Timeout";
				latencyError = "Ping," + pingUrl + "," + cause;

				// retry once against the carrier url
				try {
					latencyTest = testLatency(carrierUrl.toString());
					// After a successful retry latencyTest holds the carrier result, and the code
					// below sets latency to 0.
					avgLatency = 0;
				} catch (Exception ex2) {
					// The error message then names the carrier URL that failed.
					pingUrl = carrierUrl;
					throw ex2;
				}

			} catch (Exception ex1) {
				LoggerUtil.logToFile(ERROR,TAG, "run", "speed test re-ping failed, continuing", ex1);

				String cause = ex1.getMessage();
				if (ex1 instanceof SocketTimeoutException) cause =  "Socket Timeout";

				if(testType == EventType.MAN_SPEEDTEST) {
					latencyTest = -4;
				} else {
					latencyTest = -1;
				}

				latencyError = "Ping," + pingUrl + "," + cause;
				progress = new SpeedTestProgress(0, 100, 0, 100, 0, 100, -1, true, owner);

				publishProgress(progress);
				publishProgress((SpeedTestProgress) null);
				return false;

			}
		}

		// Dividing by NUM_TIMES_PING - 1 matches the five pings that were summed.
		latency = avgLatency / (NUM_TIMES_PING - 1);
		progress = new SpeedTestProgress(latency, 100, -1, 0, -1, 0, NUM_TIMES_PING, true, owner);

		publishProgress(progress);

		return true;
	}


	/**
	 * Run a download test. Returns true if test succeeds. On
	 * failure an error progress is published and false is returned.
	 */
	protected boolean runDownloadTest() {
		byte byteBuffer[] = new byte[BUFFER_SIZE];

		try {

			URL carrierDownloadURL = new URL(buildSpeedUrl(102, downloadSize() * 1000));
			LoggerUtil.logToFile(DEBUG,TAG, "SpeedTestTask", "speed test download test starting: " + carrierDownloadURL);
			HttpURLConnection connection = (HttpURLConnection) carrierDownloadURL.openConnection();

			connection.connect();
			LoggerUtil.logToFile(DEBUG,TAG, "SpeedTestTask", "speed test download connected");

			publishProgress(new SpeedTestProgress(latency, 100, 0, 0, -1, 0,0, true, owner));
			inputStream = connection.getInputStream();
			// Capped at 24,000,000 bytes, or at the tier size in bytes if that is smaller.
			downloadSize =  24000000;

			downloadSize = Math.min(downloadSize, downloadSize() * 1000);
			// For example, 12,000,000 bytes with a 65,536-byte buffer gives 1,200,000 / 65,536 =
			// 18 reads between publishes.
			NUM_DOWNLOAD_UPDATES_TO_SKIP = Math.max(2, (downloadSize / 10) / BUFFER_SIZE);

			// Once a quarter of the bytes have arrived, the time and exact byte count are
			// recorded, and the final speed is measured only from that point.
			int dlThreshold = downloadSize / 4;

			tier = getSpeedTier(owner);
			speedTestEvent.setTier(tier);

			LoggerUtil.logToFile(DEBUG,TAG, "SpeedTestTask", "speed test download downloading");

			long startTime = 0;
			long dlThresholdPointTime = 0;
			long endTime = 0;
			int bytesReadDown = 0;
			int dlmidByte = 0;
			boolean updateNow = false;
			int bytesAtLastPublish = 0;
			int count = 0;
			int len;

			while ((len = inputStream.read(byteBuffer)) != -1) {
				if (isCancelled()) {
					return false;
				}

				if (len == 0) {
					continue;
				}

				if (startTime == 0) {
					startTime = System.currentTimeMillis();  // Start time at first packet
				}
				bytesReadDown += len; // Bytes totaled, used for generating transfer speed

				if (bytesReadDown > dlThreshold && dlThresholdPointTime == 0) {
					dlThresholdPointTime = System.currentTimeMillis();
					dlThreshold = bytesReadDown;
					updateNow = true;
				}

				// endTime changes only in the publish block below; once it is more than 3 seconds
				// past the first packet, the byte count is kept for the 20-second cutoff.
				if (endTime - 3000 > startTime && dlmidByte == 0) {
					dlmidByte = bytesReadDown;
					updateNow = true;
				}

				// Only report progress once per interval
				if ( count % NUM_DOWNLOAD_UPDATES_TO_SKIP == (NUM_DOWNLOAD_UPDATES_TO_SKIP - 1) || updateNow) {

					endTime = System.currentTimeMillis();

					int speed;
					// Until four buffers past the quarter point have arrived, the speed is
					// measured from the first packet.
					if (bytesReadDown > BUFFER_SIZE * 4 + dlThreshold) {
						speed = calculateTransferSpeed( dlThresholdPointTime, endTime, bytesReadDown - dlThreshold);

					} else {
						speed = calculateTransferSpeed(startTime, endTime, bytesReadDown);
					}

					// The cast to long keeps bytes * 100 from overflowing int before the division.
					int progpercent = (int)((long) bytesReadDown * 100 / downloadSize);

					progress.update(latency, 100, speed, progpercent, -1, 0, bytesReadDown - bytesAtLastPublish, updateNow, owner);

					// Nothing is published during the first 200 ms.
					if (System.currentTimeMillis() - startTime > 200) {
						publishProgress(progress);
						bytesAtLastPublish = bytesReadDown;
					}

					// stop after 20 seconds and measure from the 3 second point
					if (endTime - startTime > 20000) {
						// The cutoff measures from the 3-second mark: bytes after dlmidByte over
						// the time since startTime + 3000.
						downloadSize = bytesReadDown;
						publishProgress(progress);
						dlThresholdPointTime = startTime + 3000;
						dlThreshold = dlmidByte;
						break;
					}

					updateNow = false;
				}

				// Reading stops after the expected size, so a server that sends more does not
				// lengthen the test.
				if (bytesReadDown > downloadSize) {
					break;
				}
				count++;
			}

			LoggerUtil.logToFile(DEBUG,TAG, "SpeedTestTask", "speed test download complete");

			endTime = System.currentTimeMillis();
			// For example, a quarter point at 3,010,000 bytes and 2000 ms, with 12,000,000 bytes
			// done at 6000 ms, gives 8 * 8,990,000 / 4 = 17,980,000 bits per second. If the
			// quarter point was never reached, the start time is 0 and the result rounds to 0.
			downloadSpeed = calculateTransferSpeed( dlThresholdPointTime, endTime,
					(downloadSize - dlThreshold));

			publishProgress(new SpeedTestProgress(latency, 100, downloadSpeed, 100, -1, 0, count, true, owner));

			connection.disconnect();
			inputStream.close();
			inputStream = null;

			// A zero speed counts as a failed download with code -2.
			if (downloadSpeed == 0) {
				latencyError = "Download," + carrierDownloadURL + ",Failed";
				latencyTest = -2;

				return false;
			}

			return true;

		} catch (Exception e) {

			downloadSpeed = 0;
			String cause = e.getMessage();
			if (e instanceof SocketTimeoutException) cause = "Socket Timeout";
			latencyError = "Download," + mSpeedUrl+ "," + cause;
			latencyTest = -2;

			progress = new SpeedTestProgress(0, 100, 0, 100, 0, 100, -1, true, owner);
			LoggerUtil.logToFile(ERROR,TAG, "run", "speed test download failed, exception: ", e);

			publishProgress(progress);
			publishProgress((SpeedTestProgress) null);
			return false;
		}
	}

	/**
	 * build the speed URL with token, event id, tier and transfer size
	 */
	protected String buildSpeedUrl(int type, int size) {

		// Type 101 gives the ping path; any other type gives a query with token, event id, tier
		// and size, for example base + "?token=T&id=42&tier=5&size=12000000".
		String url;
		if(type == 101) {
			url = mSpeedUrl + "ping";
		} else {
			url = mSpeedUrl + "?token=" + spd_token +
					"&id=" + spd_eventid +
					"&tier=" + getSpeedTier(owner) +
					"&size=" + size;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(owner.getContext());
		// Saved on every call so that doInBackground can fall back to this server if the master
		// server cannot be reached.
		prefs.edit().putString("KEY_SPEED_URL", mSpeedUrl).commit();

		return url;
	}

	public String getSpeedUrl()  throws  Exception, JSONException {

		String url = Global.getString(mContext, "MMC_URL_SPEED") +
				"/choose?apiKey=" + Global.getApiKey(mContext);


		// include the device IP address
		String masterUrl = url + "&ipv4=" + DeviceInfo.getIPAddress();
		// The API key is masked before the master URL is logged.
		LoggerUtil.logToFile(DEBUG,TAG , "getSpeedUrl", "master url: " + masterUrl.replaceFirst("apiKey=[^&]*", "apiKey=***"));

		String response = WebReporter.getHttpURLResponse(masterUrl, true);

		JSONObject results = new JSONObject(response);

		// The response must contain token, eventid and a server array whose first entry has an ip
		// and a speedtest.port; if any of these is missing, a JSONException is thrown to
		// doInBackground.
		String token = results.getString("token");
		String eventid = results.getString("eventid");
		JSONArray server = results.getJSONArray("server");
		JSONObject jip = server.getJSONObject(0);
		String strIP = jip.getString("ip");

		JSONObject jspeed = jip.getJSONObject("speedtest");
		int port = jspeed.getInt("port");

		spd_token = token;

		String speedUrl = "http://" + strIP + ":" + port + "/";
		if (!eventid.equals("null")) {
			spd_eventid = Long.valueOf(eventid);
		} else {
			spd_eventid = 0;
		}

		return speedUrl;

	}

	/**
	 * Sends the average latency and the starting tier to the master server, under the event id
	 * that it issued.
	 */
	protected void sendLatencyResult(long latency) throws Exception, IOException {

		String url = Global.getString(mContext, "MMC_URL_SPEED") +
				"/pingdata?id=" + spd_eventid +
				"&latency=" + latency;
		String link = url + "&tier=" + tier;
		WebReporter.getHttpURLResponse(link, false);

	}

	protected boolean uploadTest() {
		LoggerUtil.logToFile(DEBUG,TAG, "SpeedTestTask", "speed test upload test starting");

		try {

			URL carrierUploadURL = null;
			if (carrierUploadUrl == null) {

				carrierUploadURL = new URL("http://lb.example" + UPLOAD_URL);

			} else {
				carrierUploadURL = new URL(carrierUploadUrl);
			}


			// The tier size in kB becomes bytes here, so a default of 2000 kB uploads 2,000,000
			// bytes.
			uploadSize = uploadSize() * 1000;

			URL uploadURL = new URL(buildSpeedUrl(103, uploadSize));

            NUM_UPLOAD_UPDATES_TO_SKIP = Math.max(2, (uploadSize / 10) / BUFFER_SIZE);


			LoggerUtil.logToFile(DEBUG,TAG, "SpeedTestTask", "upload url " + uploadURL);
			byte[] randBuffer = generateRandomData(uploadSize);
			publishProgress(new SpeedTestProgress(latency, 100, downloadSpeed, 100, 0, 0, 0, true, owner));

			HttpURLConnection connection = (HttpURLConnection) uploadURL.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			// Chunked streaming lets the body be sent while it is being written instead of being
			// buffered to find its length.
			connection.setChunkedStreamingMode(0); // means use default chunk size
			connection.connect();

			outputStream = connection.getOutputStream();
			// As with the download, the speed is measured from the point where a quarter of the
			// data has been written.
			int upMidwayByte = uploadSize / 4;
			long startTime = 0;
			long upMidwayTime = 0;
			long finalUploadTimeStamp;
			int count = 0;
			int bytesReadUp = 0;
			int readUp = 0;
			int upMidwayByteCandidate = 0;
			boolean updateNow = false;

			for (;; ++count) {
				// After a full upload, the byte offset measured from is the actual quarter-point
				// count.
				if (bytesReadUp >= randBuffer.length) {
					upMidwayByteCandidate = upMidwayByte;
					break;
				}
				if (startTime == 0) {
					startTime = System.currentTimeMillis(); //start time at first write
				}
				finalUploadTimeStamp = System.currentTimeMillis();

				if (readUp > upMidwayByte && upMidwayTime == 0) {
					upMidwayTime = System.currentTimeMillis();
					upMidwayByte = readUp;
					updateNow = true;
				}

				// Once more than 2 seconds have passed, the bytes written are kept for the
				// 20-second cutoff.
				if (finalUploadTimeStamp - 2000 > startTime && upMidwayByteCandidate == 0) {
					upMidwayByteCandidate = readUp;
					updateNow = true;
				}


				// && binds tighter than ||, so updateNow alone forces a publish, while the
				// periodic case waits for more than eight chunks.
				if (count > 8 && count % NUM_UPLOAD_UPDATES_TO_SKIP == (NUM_UPLOAD_UPDATES_TO_SKIP - 1) || updateNow) {
					int speed = calculateTransferSpeed(startTime, finalUploadTimeStamp, readUp);

					// The speed switches to the quarter point once eight buffers have been written
					// past it and at least 400 ms have passed since it.
					if (readUp > BUFFER_SIZE * 8 + upMidwayByte && System.currentTimeMillis() > upMidwayTime+ 400) {
						speed = calculateTransferSpeed( upMidwayTime, System.currentTimeMillis(), readUp - upMidwayByte);
					}

					int progpercent = (int)((long) bytesReadUp * 100 / randBuffer.length);
					progress = new SpeedTestProgress(latency, 100, downloadSpeed, 100, speed, progpercent, count, updateNow, owner);

					if (startTime + 200 < System.currentTimeMillis()) {
						publishProgress(progress);
					}

					if (finalUploadTimeStamp - startTime > 200) {
						publishProgress(progress);
					}

					// stop after 20 seconds and measure from the 2 second point
					if (finalUploadTimeStamp - startTime > 20000) {
						outputStream.flush();
						uploadSize = bytesReadUp;
						publishProgress(progress);
						// After the cutoff the speed is measured from startTime + 2000, with bytes
						// counted from the candidate taken at the 2-second mark.
						upMidwayTime = startTime + 2000;
						break;
					}

					updateNow = false;

				}

				if (randBuffer.length - bytesReadUp >= BUFFER_SIZE) {
					outputStream.write(randBuffer, bytesReadUp,
							BUFFER_SIZE);
				} else {
					outputStream.write(randBuffer, bytesReadUp, randBuffer.length - bytesReadUp);
				}
				outputStream.flush();
				// readUp lags one chunk behind bytesReadUp, and bytesReadUp can pass the array
				// length on the last partial chunk, which ends the loop.
				readUp = bytesReadUp;
				bytesReadUp += BUFFER_SIZE;
			}

			// With fewer than five chunks, the whole transfer is measured from its start.
			if (count < 5) {
				upMidwayTime = startTime;
				upMidwayByteCandidate = 0;
			}
			outputStream.close();
			// Waits for the server's response, so the end time includes the server receiving the
			// full body.
			connection.getResponseCode();

			finalUploadTimeStamp = System.currentTimeMillis();

			LoggerUtil.logToFile(DEBUG,TAG, "SpeedTestTask", "speed test upload complete");

			// A quarter point within 300 ms of the end is too short to measure from, so the whole
			// transfer is used. For example, a quarter point at 524,288 bytes and 1000 ms, with
			// 2,000,000 bytes done at 5000 ms, gives 8 * 1,475,712 / 4 = 2,951,424 bits per
			// second.
			if (upMidwayTime + 300 > finalUploadTimeStamp) {
				upMidwayByteCandidate = 0;
			} else {
				startTime = upMidwayTime;
			}

			uploadSpeed = calculateTransferSpeed(startTime, finalUploadTimeStamp, uploadSize - upMidwayByteCandidate);

			progress = new SpeedTestProgress(latency, 100, downloadSpeed, 100, uploadSpeed, 100, count, true, owner);

			publishProgress(progress);
			outputStream = null;

			return true;

		} catch (Exception e) {

			// An exception after uploadSpeed was set, such as from a later step, still counts as a
			// successful upload.
			if (uploadSpeed > 0) {
				LoggerUtil.logToFile(ERROR,TAG, "run", "speed test upload completed, then exception", e);
				return true;
			}

			progress = new SpeedTestProgress(latency, 100, downloadSpeed, 100, 0, 100, -1, true, owner);
			LoggerUtil.logToFile(ERROR,TAG, "run", "speed test upload failed", e);

			publishProgress(progress);
			publishProgress((SpeedTestProgress) null);
			return false;
		}
	}

	}


	/**
	 * Converts bytes over a span of milliseconds to bits per second; for example, 1,000,000 bytes
	 * in 2000 ms gives 4,000,000. A zero-length span returns -1.
	 */
	protected int calculateTransferSpeed(long startTime,
									   long endTime,
									   int bytesTransferred) {
		
		float diff = endTime - startTime;
		float time = diff / 1000.0f;  // From milliseconds to seconds
		
		if (time == 0) {
			return -1; 
		}

		// From bytes to bits per second
		return (int) (8 * bytesTransferred / time);
	}
}
