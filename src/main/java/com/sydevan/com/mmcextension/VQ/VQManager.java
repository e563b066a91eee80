/*
 * Runs voice quality tests over a real phone call, plus a shorter check of the recorder alone.
 * runTest starts a VoiceTestTask, which reads recorder settings from default shared preferences
 * and dials a number chosen from preferences and a downloaded JSON config. It then waits for the
 * connection, records while the phone is off hook, uploads the recording as a multipart POST and
 * polls the server for a score. Levels sampled during the call go into the static audioTimeSeries,
 * which analyzeTestLevels scans afterwards to set warnings, a recommended level and fields on the
 * connect event. The settings fields, handler, upload latch and event id are shared between the
 * outer class and its task classes, so each task's onPreExecute must fill the settings before
 * connectBluetooth hands them to the recorder.
 */
package com.sydevan.com.mmcextension.VQ;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.sydevan.app.utillib.DataObjects.Carrier;
import com.sydevan.app.utillib.DataObjects.EventObj;
import com.sydevan.app.utillib.DataObjects.EventType;
import com.sydevan.app.utillib.DataObjects.PhoneState;
import com.sydevan.app.utillib.ICallbacks;
import com.sydevan.app.utillib.Reporters.ReportManager;
import com.sydevan.app.utillib.Reporters.WebReporter.WebReporter;
import com.sydevan.app.utillib.Utils.Global;
import com.sydevan.app.utillib.Utils.LoggerUtil;
import com.sydevan.app.utillib.Utils.TimeDataPoint;
import com.sydevan.app.utillib.Utils.TimeSeries;
import com.sydevan.com.mmcextension.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the manager whose constructor ran last, for getInstance, and serves as the GPS listener
 * during EVT_TEST911 tests; its listener callbacks do nothing with the fixes.
 */
public class VQManager implements LocationListener {

    public static final String TAG = VQManager.class.getSimpleName();

    /**
     * The call test task, kept so killTest can cancel it and runTest can refuse a second one while
     * it is RUNNING.
     */
    protected VoiceTestTask mVoiceTestTask;
    /**
     * Device check task started by trigger 10; after execute nothing in this class reads it again.
     */
    protected VQDeviceTestTask mVQDeviceTestTask;
    protected OutputStream outputStream;
    /**
     * Both flags are refreshed from preferences in each task's onPreExecute; useBeast makes the
     * upload pick the newest file in a separate recorder folder, and it turns off level sampling
     * and level analysis.
     */
    protected boolean useBT;
    protected boolean useBeast;

    /**
     * deviceName comes from preferences; getDialString sets the language, voice, phone number and
     * audioFileSetting, and audioFileSetting becomes the remote file name in uploadCallRecording.
     */
    protected String deviceName, languageSetting, phoneNumberSetting, audioFileSetting, voiceSetting;

    /**
     * Supplies the context for every preference read and broadcast, plus the last location, the
     * connect wait and event storage.
     */
    private ICallbacks owner;
    private PhoneState mPhoneState;
    private Context mContext;
    /**
     * Created lazily by the getters, so later calls return the same recorder object.
     */
    private Recorder android_recorder;
    private BluetoothRecorder bluetooth_recorder;
    /**
     * Static and shared by every instance; each task's onPreExecute replaces it with a fresh
     * series, updateAudioLevel appends to it, and analyzeTestLevels rewrites its timestamps in
     * place.
     */
    public static TimeSeries<Integer> audioTimeSeries;

    /**
     * Non-null only while a GPS request is open; doInBackground sleeps 5 seconds when it is set
     * and clears it after removing the updates.
     */
    private LocationManager locManager;

    /**
     * Starts the background config download and publishes this object for getInstance, which
     * returns null until some manager has been constructed.
     */
    public VQManager(ICallbacks _owner, PhoneState state) {
        owner = _owner;
        mPhoneState = state;
        mContext = owner.getContext();
        getVQConfig(owner.getContext());
        mInstance = this;
    }

    /**
     * Reads the Bluetooth preference on every call, so a setting changed mid-test makes later
     * calls return the other recorder; the local flag shadows the field and leaves it unchanged.
     */
    public VoiceRecorder getRecorder() {
        boolean useBT = PreferenceManager.getDefaultSharedPreferences(owner.getContext())
                .getBoolean(KEY_SETTINGS_USE_BLUETOOTH_REC, false);
        if (useBT)
            return getBluetoothRecorder();
        return getAndroidRecorder();
    }

    /**
     * The Bluetooth recorder is built on first use with the owner's context and reused afterwards.
     */
    public BluetoothRecorder getBluetoothRecorder() {
        if (bluetooth_recorder == null)
            bluetooth_recorder = new BluetoothRecorder(owner.getContext());
        return bluetooth_recorder;
    }

    /**
     * The built-in recorder is built on first use with the owner's context and reused afterwards.
     */
    public Recorder getAndroidRecorder() {
        if (android_recorder == null)
            android_recorder = new Recorder(owner.getContext());
        return android_recorder;
    }

    /**
     * Recorder settings held as integer codes parsed from string preferences; connectBluetooth
     * passes them to the recorder unchanged.
     */
    protected int encodeSetting = 0;
    protected int sampleSetting = 0; // 0=44100, 1=16000, 2=8000
    protected int formatSetting = 0;
    protected int sourceSetting = 0;

    /**
     * Audio level as a percentage; analyzeTestLevels scales it to propose a new level.
     */
    protected int levelSetting = 0;

    /**
     * Called only from VoiceTestTask.onPreExecute, for EVT_TEST911 tests whose last fix is stale
     * or coarse. If the request throws, locManager may already be set, so doInBackground still
     * waits for it and later removes the updates.
     */
    private void startLocation() {
        try {
            locManager = (LocationManager) owner.getContext().getSystemService(Context.LOCATION_SERVICE);

            // Requests updates with no minimum time or distance. The listener methods below ignore
            // the fixes, and the request stays open until doInBackground removes it after the
            // call, or as the test ends without one.
            locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

        } catch (Exception ex) {
            LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "startLocation", "exception", ex);
        }
    }

    /**
     * Fixes arrive here but are ignored; only the open GPS request matters to the test.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Created with a count of one just before each upload; uploadRecordedFile counts it down on
     * both its success and failure paths. waitForUpload must be called only after it has been
     * created.
     */
    CountDownLatch uploadLatch;

    /**
     * Joins the local file name and the configured remote name with a space, the format
     * uploadRecordedFile splits apart; for example 'rec1.wav' and 'tone.wav' give 'rec1.wav
     * tone.wav', so the local name must not contain a space.
     */
    public void uploadCallRecording(String fileAndFormat, long eventId) {
        uploadRecordedFile(fileAndFormat + " " + audioFileSetting,
                eventId, getSampleRate());
    }

    /**
     * Maps the sample code as the field's comment lists; any other code gives 0, which is then
     * sent as the samplerate parameter.
     */
    private int getSampleRate() {
        switch (sampleSetting) {
            case 0:
                return 44100;
            case 1:
                return 16000;
            case 2:
                return 8000;
        }
        return 0;
    }

    /**
     * Waits up to 60 seconds; returns false on timeout or interruption and true once the latch is
     * released, whatever the upload's outcome.
     */
    public boolean waitForUpload() {
        try {
            return uploadLatch.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            return false;
        }
    }

    /**
     * Set by uploadRecordedFile and read by pollForScore, so the score is polled for the most
     * recently uploaded event.
     */
    protected long mEventId = 0;

    /**
     * Reset to 0 per call test and set once the call connects; analyzeTestLevels adds the connect
     * event's connect time to it to place time zero of its scan.
     */
    protected long timeCallDialed = 0;

    /**
     * Asks the API for one new event id. Returns -1 when the request throws, the reply reports no
     * success or the list is empty, and -2 when the reply is not valid JSON. Replacing 'VQ' in
     * VQ_URL gives the path '/api/events/ids'.
     */
    protected long getNextEventID() {
        long eventId = -1;
        try {
            String apiUrl = Global.getApiUrl(mContext);

            LinkedList<Pair> params = new LinkedList<Pair>();
            String apiKey = Global.getApiKey(mContext);
            params.add(new Pair("apiKey", apiKey));
            params.add(new Pair("count", "1"));
            String fullUrlString = apiUrl + VQManager.VQ_URL.replace("VQ", "ids") + "/?"
                    + WebReporter.URLEncodedFormat(params);

            String response = WebReporter.getHttpURLResponse(fullUrlString, true);

            try {
                JSONObject json = new JSONObject(response);
                if (json.getBoolean("success")) {
                    JSONArray idArray = json.getJSONArray("value");
                    if (idArray.length() > 0)
                        eventId = idArray.getLong(0);
                }
            } catch (JSONException e) {
                eventId = -2;
            }

        } catch (Exception ex) {
            LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "getNextEventID", "exception", ex);
        }
        return eventId;
    }

    /**
     * Sends one file as a single multipart part named datafile, framed by a fixed boundary. With
     * useBeast, file is a folder and its newest file is sent. A file last changed more than 30
     * seconds ago is not sent and a stale message goes to the handler instead. Errors are logged
     * rather than thrown, despite the throws clause.
     */
    public void executeMultipartPost(String urlstr, String file, String dstFileName)
            throws Exception {
        // Each read is capped at 1 MiB.
        int maxBufferSize = 1 * 1024 * 1024;

        try {
            int bytesread, bytesavailable, buffersize;
            File mfile;
            if (useBeast) {
                File audioFolder = new File(file);
                File[] listOfFiles = audioFolder.listFiles();
                // newest file first
                Arrays.sort(listOfFiles, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        if (f1.lastModified() > f2.lastModified()) {
                            return -1;
                        } else if (f1.lastModified() < f2.lastModified()) {
                            return 1;
                        }
                        return 0;
                    }
                });
                // Index 0 holds the newest file after the sort; an empty or unreadable folder
                // throws here, and the outer catch logs it.
                mfile = listOfFiles[0];
            } else
                mfile = new File(file);

            // With the clock at 100000 ms, a file stamped 69999 is rejected as stale and one
            // stamped 70000 is sent.
            if (mfile.lastModified() < System.currentTimeMillis() - 30000) {
                LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG,
                        "Voice recording file was old", file);
                String msg = mContext.getString(R.string.VQ_FileStale);
                // Message code 9999 with the text as obj is how this class sends user-facing
                // messages to the handler given to setHandler.
                handler.obtainMessage(9999, 0, -1, msg).sendToTarget();
                return;
            }

            // A path that is a directory or does not exist is only logged.
            if (mfile.isFile()) {
                try {
                    LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG,
                            "uploading voice recording file ", file);
                    FileInputStream fileInputStream = new FileInputStream(mfile);

                    HttpURLConnection connection = (HttpURLConnection) new URL(urlstr)
                            .openConnection();
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);

                    connection.setRequestMethod("POST");

                    connection.setRequestProperty("Connection", "Keep-Alive");
                    // The boundary declared here must match the '--*****' lines written into the
                    // body, or the server cannot split the parts.
                    connection.setRequestProperty("Content-Type",
                            "multipart/form-data;boundary=" + "*****");
                    connection.setRequestProperty("uploaded_file", dstFileName);

                    DataOutputStream outputStream = new DataOutputStream(
                            connection.getOutputStream());
                    outputStream.writeBytes("--"
                            + "*****" + "\r\n");
                    outputStream
                            .writeBytes("Content-Disposition: form-data; name=\"datafile\";filename=\""
                                    + dstFileName + "\"" + "\r\n");
                    outputStream.writeBytes("\r\n");

                    // available() sizes each chunk; the loop stops when a read returns 0 or -1,
                    // which happens once available() reports nothing left.
                    bytesavailable = fileInputStream.available();
                    buffersize = Math.min(bytesavailable, maxBufferSize);
                    byte[] buffer = new byte[buffersize];
                    bytesread = fileInputStream.read(buffer, 0, buffersize);

                    while (bytesread > 0) {
                        outputStream.write(buffer, 0, buffersize);
                        bytesavailable = fileInputStream.available();
                        buffersize = Math.min(bytesavailable, maxBufferSize);
                        bytesread = fileInputStream.read(buffer, 0, buffersize);
                    }

                    // Closes the part with a line break and the final boundary, which ends in
                    // '--'.
                    outputStream.writeBytes("\r\n");
                    outputStream.writeBytes("--" + "*****"
                            + "--" + "\r\n");

                    @SuppressWarnings("unused")
                    int serverResponseCode = connection.getResponseCode();
                    @SuppressWarnings("unused")
                    String serverResponseMessage = connection.getResponseMessage();

                    outputStream.flush();
                    outputStream.close();

                } catch (Exception ex) {
                    LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "executeMultipartPost ",
                            "upload exception", ex);
                }
            } else {
                LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG,
                        "voice recording File not exist ", file);
            }
        } catch (Exception e) {
            LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "executeMultipartPost", "exception", e);
        }
    }

    /**
     * fileInfo must be 'localName remoteName'. A string without a space throws, which is caught,
     * reported through updateEndUpload(2, ...) and returns false. The remote name goes in the
     * query and the local name becomes the multipart file name. Returns true even when
     * executeMultipartPost skipped or failed, because that method logs instead of throwing.
     */
    public boolean uploadRecordedFile(String fileInfo, long eventId, int sampleRate) {

        mEventId = eventId;
        LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "SpeedTestTask",
                "speed test upload test starting");

        try {
            String apiUrl = Global.getApiUrl(mContext);
            // Upload goes to vqServer when one is set, otherwise to the API base.
            String vqUrl = vqServer == null ? apiUrl : vqServer;

            LinkedList<Pair> params = new LinkedList<Pair>();
            String apiKey = Global.getApiKey(mContext);

            String[] fileInfoArray = fileInfo.split(" ");
            String uploadFileName = fileInfoArray[1];
            params.add(new Pair("apiKey", apiKey));
            params.add(new Pair("filename", uploadFileName));
            params.add(new Pair("samplerate", String.valueOf(sampleRate)));
            params.add(new Pair("eventid", String.valueOf(eventId)));
            String fullUrlString = vqUrl + VQManager.VQ_URL + "/?"
                    + WebReporter.URLEncodedFormat(params);

            String file = fileInfoArray[0];
            // Local recordings are read from the cache directory's mmc_audio folder; with useBeast
            // the path is a recorder folder instead and executeMultipartPost picks the newest file
            // in it.
            String srcfile = mContext.getApplicationContext().getCacheDir() + "/mmc_audio/" + file;
            if (useBeast)
                srcfile = mContext.getApplicationContext().getCacheDir()
                        + "/com.boldbeast.recorder/rec";

            // Announces progress 0; no later progress value is broadcast from here.
            updateVoiceUpload(0);
            executeMultipartPost(fullUrlString, srcfile, file);
            // Counted down whether or not the post went through, so waitForUpload ends as soon as
            // this method returns.
            uploadLatch.countDown();
        } catch (Exception ex) {
            LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "run", "voice test upload failed", ex);
            updateEndUpload(2, ex.toString());
            uploadLatch.countDown();
            return false;
        }
        return true;
    }

    /**
     * Broadcasts upload progress for the UI.
     */
    public void updateVoiceUpload(int progress) {
        Intent i = new Intent(ACTION_VQ_UPLOAD);
        i.putExtra(KEY_EXTRA_VQ_UPLOAD, progress);
        owner.getContext().sendBroadcast(i);
    }

    /**
     * Broadcasts the end of an upload with a status code and error text; the failure path in
     * uploadRecordedFile passes 2.
     */
    public void updateEndUpload(int uploaded, String error) {
        Intent i = new Intent(ACTION_VQ_ENDUPLOAD);
        i.putExtra(KEY_EXTRA_VQ_UPLOADED, uploaded);
        i.putExtra(KEY_EXTRA_VQ_UPLOAD_ERROR, error);
        owner.getContext().sendBroadcast(i);
    }

    /**
     * Broadcasts the level and appends it to audioTimeSeries at the current time. maxLevel rises
     * only when two samples in a row both exceed it, and then to the smaller of the two, so a
     * single spike is ignored. For example, with maxLevel 20, a previous level of 50 and a current
     * one of 35 give 35, while a previous 10 and a current 80 leave it at 20.
     */
    public void updateAudioLevel(int level) {
        Intent i = new Intent(ACTION_VQ_AUDIO_LEVEL);
        i.putExtra(KEY_EXTRA_VQ_LEVEL, level);
        owner.getContext().sendBroadcast(i);
        if (level > maxLevel && prevLevel > maxLevel)
            maxLevel = Math.min(level, prevLevel);
        prevLevel = level;
        audioTimeSeries.addDataPoint(new TimeDataPoint<Integer>(level, 0,
                System.currentTimeMillis()));
    }

    /**
     * Peak state for updateAudioLevel, reset to 0 by VoiceTestTask.onPreExecute.
     */
    int maxLevel = 0;
    int prevLevel = 0;

    /**
     * Scans the level series once, measuring each sample's time from the connect instant, to find
     * a tone, its end, the start of a spoken phrase, clipping and noise after the tone. From those
     * counts it picks one warning cause, where later checks overwrite earlier ones, and a
     * recommended level. Both go to the handler, and the cause, average tone level, phrase start
     * and a short series string are written onto the connect event. Skipped with useBeast, since
     * then no levels were sampled.
     */
    private void analyzeTestLevels(EventObj connectEvent) {

        if (useBeast)
            return;

        try {
            // Creates a handler when none was set, so the messages below have a target.
            if (handler == null) {
                handler = new Handler();
            }

            // Time zero of the scan is the dial timestamp plus the connect event's connect time;
            // dialed at 1000000 ms with a connect time of 2500, a sample stamped 1004000 gets time
            // 1500.
            long connectTime = timeCallDialed + connectEvent.getConnectTime();

            // The threshold is 4, or a third of maxLevel once maxLevel exceeds 12; maxLevel 45
            // gives 15, and maxLevel 12 keeps 4.
            int noiseThresh = 4;
            if (maxLevel > 12) {
                noiseThresh = maxLevel / 3;
            }

            // -99999 means no tone start has been found yet; the tone checks below compare against
            // it.
            long toneBegin = -99999;
            long toneEnd = 0, toneLevelSum = 0, averageToneLevel = 0;
            int numTones = 0;

            long phraseBegin = 0;
            int phraseSamples = 0;

            // numberHighSamples counts levels above otherHighLevel (90) and numberOtherHighSamples
            // counts levels at or above toneHighLevel (100), both only more than 5 seconds after
            // connect.
            int toneHighLevel = 100;
            int otherHighLevel = 90;
            int numberHighSamples = 0;
            int numberOtherHighSamples = 0;

            int numberNoiseSamples = 0;
            int noisesInThird = 0;

            int noisesInFourth = 0;
            long firstNoiseTime = 0;
            int maxNoise = 0;

            // Walks the series from its last index down to index 0. Each timestamp is overwritten
            // with its relative time divided by 10, so the series string stored on the event is in
            // tens of milliseconds from connect, and the scan must run only once per series.
            for (int i = audioTimeSeries.getDataPointCount() - 1; i >= 0; --i) {
                long time = audioTimeSeries.get(i).getTimestamp() - connectTime;
                int level = audioTimeSeries.get(i).getData();
                audioTimeSeries.get(i).setTimestamp(time / 10);

                // find noises just before beep
                if (level > noiseThresh && time > -5000 && toneBegin == -99999 && time < 3000)
                    toneBegin = time;

                // find first tone after beep
                if (level > noiseThresh && toneBegin > -10000 && time > toneBegin
                        && time < toneBegin + 2000) {
                    // Tone samples are those above the threshold within 2 seconds after toneBegin;
                    // their sum and count give the average tone level later.
                    toneLevelSum += level;
                    ++numTones;
                }

                // A tone start is dropped when a sample falls below half the threshold before 4
                // tone samples were counted, so short blips do not count as the tone; with
                // threshold 15, integer division gives 7, so a level of 6 resets the search and 7
                // does not.
                if (toneBegin > -99999 && level < noiseThresh / 2 && numTones < 4) {
                    toneBegin = -99999;
                    toneLevelSum = 0;
                    numTones = 0;
                }

                // find end of tone
                if (numTones > 4 && toneEnd == 0 && level < 10)
                    toneEnd = time;

                // The tone ends at the first sample below 10 after more than 4 tone samples. If
                // that never happens, toneEnd stays 0 and the phrase and noise checks below stay
                // off. Tone levels 40, 50, 60, 50, 50 give an average of 50. The average is fixed
                // at the first sample after the tone end.
                if (toneEnd > 0) {
                    // find average level of tone
                    if (averageToneLevel == 0 && numTones > 0)
                        averageToneLevel = toneLevelSum / numTones;

                    // find begin of phrase
                    if (phraseBegin == 0 && time > toneEnd + 2500 && level >= noiseThresh / 2) {
                        phraseBegin = time;
                        phraseSamples = 0;
                    }
                }

                // A phrase start needs 4 more non-zero samples. A zero level before that clears
                // phraseBegin and the search starts again. If phraseBegin is 0 at the end, no
                // phrase was found.
                if (phraseBegin > 0 && phraseSamples < 4) {
                    // we have a dropout, start over
                    if (level == 0)
                        phraseBegin = 0;
                    else
                        phraseSamples += 1;
                }

                if (level > otherHighLevel && time > 5000)
                    numberHighSamples++;

                if (level >= toneHighLevel && time > 5000)
                    numberOtherHighSamples++;

                // Samples above 5 count as noise, and firstNoiseTime keeps the first sample above
                // 10 from one second before connect on.
                if (level > 5) {
                    numberNoiseSamples++;

                    if (firstNoiseTime == 0 && level > 10 && time > -1000)
                        firstNoiseTime = time;
                }

                // Once the tone has ended, noisesInThird counts non-zero samples in the 2.5
                // seconds after toneEnd, noisesInFourth those between 1.5 and 2.5 seconds after
                // it, and maxNoise is the loudest non-zero sample before toneEnd plus 2.5 seconds.
                if (level > 0) {
                    if (time > toneEnd && toneEnd > 0 && time < toneEnd + 2500)
                        noisesInThird++;
                    if (time > toneEnd + 1500 && toneEnd > 0 && time < toneEnd + 2500)
                        noisesInFourth++;

                    if (level > maxNoise && toneEnd > 0 && time < toneEnd + 2500)
                        maxNoise = level;
                }
            }

            // Debug string of every counter; it only goes to the log.
            String regstring = " " + numberNoiseSamples + ">5, " + numberHighSamples + ">90, "
                    + numberOtherHighSamples + ">100, ";
            regstring += " noises in 3 sec: " + noisesInThird + ", noises in 4th sec: "
                    + noisesInFourth + " maxNoise: " + maxNoise + " maxLevel: " + this.maxLevel;
            regstring += ", avgTone: " + averageToneLevel;

            regstring += " toneBegin: " + toneBegin + " toneEnd: " + toneEnd + " numTones: "
                    + numTones + " avgTone: " + averageToneLevel + " phraseBegin: " + phraseBegin
                    + " levelThresh: " + noiseThresh + " connectTime: "
                    + connectEvent.getConnectTime() + " timeConnected: " + connectTime;

            LoggerUtil
                    .logToFile(LoggerUtil.Level.DEBUG, TAG, "VQ TEST reportNoise", regstring);

            String errMsg = "";
            String cause = null;
            // NOISE needs more than 2 noisy samples in the 2.5 second window and at least one in
            // its last second; the other cases that pass the outer test are SETTLED. Counts of 3
            // and 1 give NOISE, and 3 and 0 give SETTLED.
            if (noisesInThird > 2 || noisesInFourth > 1) {
                if (noisesInFourth > 0 && noisesInThird > 2) {
                    errMsg = "Warning: Recording was noisy";
                    cause = "NOISE " + maxNoise;
                } else {
                    errMsg = "Warning: began noisy but settled";
                    cause = "SETTLED " + maxNoise;
                }
            }

            // Clipping overrides the noise verdict. Recommended levels are worked out in tens with
            // rounding: levelSetting 80 with clipping gives (56 + 5) / 10 = 6, shown as 60, and
            // more than 4 full-scale samples halve it to (40 + 5) / 10 = 4, shown as 40. HI_LVL at
            // 80 gives (64 + 5) / 10 = 6.
            int recommendedLevel = 0;
            if (numberOtherHighSamples > 0) {
                // Fewer than 3 full-scale samples together with fewer than 4 near-full samples
                // count as light clipping.
                if (numberOtherHighSamples < 3 && numberHighSamples < 4) {
                    errMsg = "Warning: Audio level may be too high, reached 100% (clipping) ";
                    cause = "LO_CLIP " + numberOtherHighSamples;
                } else {
                    errMsg = "Warning: Audio level was too high, significant clipping detected";
                    cause = "HI_CLIP " + numberOtherHighSamples;
                }
                recommendedLevel = (this.levelSetting * 70 / 100 + 5) / 10;
                if (numberOtherHighSamples > 4) {
                    recommendedLevel = (this.levelSetting * 50 / 100 + 5) / 10;
                }
            } else if (numberHighSamples > 2) {
                errMsg = "Warning: Audio level may be too high, but did not reach 100%";
                cause = "HI_LVL " + numberHighSamples;
                recommendedLevel = (this.levelSetting * 80 / 100 + 5) / 10;
            }

            // No phrase found overrides all the verdicts above. A weak tone suggests a level that
            // would lift the tone to 60: levelSetting 20 with an average tone of 24 gives (20 * 60
            // / 24 + 5) / 10 = 5, shown as 50. A maxLevel from 3 to 9 suggests 10, which the clamp
            // below raises to 15.
            if (phraseBegin == 0) {
                errMsg = "Warning: Phone audio may not have recorded";
                cause = "TONE " + numTones;

                if (averageToneLevel < 30 && averageToneLevel > 0) {
                    recommendedLevel = (this.levelSetting * 60 / (int) averageToneLevel + 5) / 10;
                } else if (maxLevel < 10 && maxLevel > 2) {
                    recommendedLevel = 10;
                }
            } else if (averageToneLevel < 40) {
                if (this.levelSetting != 100 || averageToneLevel <= 30) {
                    if (averageToneLevel > 30) {
                        errMsg = "Warning: Audio level may be too low, increase slightly";
                        cause = "LO_LVL " + averageToneLevel;
                    } else if (averageToneLevel == 0) {
                        errMsg = "Warning: Audio may not have recorded";
                        cause = "NO_TONE";
                    } else {
                        errMsg = "Warning: Audio level was too low";
                        cause = "LOW_LVL " + averageToneLevel;
                    }
                }
                if (averageToneLevel > 0)
                    recommendedLevel = (this.levelSetting * 60 / (int) averageToneLevel + 5) / 10;
            }

            // Any warning set above has a length greater than 1; the empty default sends nothing.
            if (errMsg.length() > 1) {
                handler.obtainMessage(9999, 0, -1, errMsg).sendToTarget();
                LoggerUtil.logToFile(LoggerUtil.Level.WARNING, TAG, "VQ reportNoise", cause + " "
                        + errMsg);
            }

            // Scaled back to a percentage, clamped to 15..100 and sent only when it differs from
            // the current level; 4 becomes 40, and 1 becomes 10 and is raised to 15.
            if (recommendedLevel > 0) {
                recommendedLevel *= 10;
                if (recommendedLevel > 100)
                    recommendedLevel = 100;
                if (recommendedLevel < 15)
                    recommendedLevel = 15;
                if (recommendedLevel != this.levelSetting) {
                    errMsg = "Recommended: In setting menu, try setting Audio Level to "
                            + recommendedLevel + "%";
                    handler.obtainMessage(9999, 0, -1, errMsg).sendToTarget();
                    LoggerUtil.logToFile(LoggerUtil.Level.WARNING, TAG, "VQ reportNoise", cause
                            + " " + errMsg);
                }
            }

            // Built after the timestamps were rewritten, so it holds the relative times.
            String shortString = audioTimeSeries.toShortString();

            if (LoggerUtil.isDebuggable())
                LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "VQ reportNoise",
                        " audioTimeSeries = " + shortString);

            if (cause != null && connectEvent != null) {
                connectEvent.setCause(cause);
            }
            // The average tone level is stored in the latency field and the phrase start in
            // lookupid2, so readers of those event fields must interpret them this way.
            connectEvent.setLatency((int) averageToneLevel);
            connectEvent.setLookupid2((int) phraseBegin);
            connectEvent.setAppData(shortString);

        } catch (Exception ex) {
            LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "analyzeTestLevels ", "exception ",
                    ex);
        }

    }

    /**
     * Broadcasts the score together with the event's local id. Only a non-negative score is
     * written to the event's index and tier and to the stored event's tier field, so the -1 and -2
     * failure codes are broadcast but not saved.
     */
    public void updatePollScore(int score, EventObj eo) {
        Intent i = new Intent(ACTION_VQ_POLL_SCORE);
        i.putExtra(KEY_EXTRA_VQ_SCORE, score);

        if (eo != null)
            i.putExtra("eventId", eo.getLocalID());

        owner.getContext().sendBroadcast(i);
        if (score >= 0 && eo != null) {
            eo.setEventIndex(score);
            eo.setTier(score);

            ReportManager.getInstance(owner.getContext().getApplicationContext()).updateEventField(
                    eo.getLocalID(), "tier", String.valueOf(score));
        }
    }

    /**
     * Cancels only the call test; the device check task is not stopped here.
     */
    public void killTest() {
        if (mVoiceTestTask != null) {
            mVoiceTestTask.reset();
        }
    }

    /**
     * Result carrier for both tasks; onProgressUpdate reads only mUploadProgress.
     */
    class VoiceTestProgress {
        public int mUploadProgress;
        public int mVQScore;

        public VoiceTestProgress(int uploadProg, int vqScore) {
            mUploadProgress = uploadProg;
        }
    }

    /**
     * Receives user-facing messages under code 9999; it stays null until setHandler runs, and
     * connectBluetooth passes it on to the recorder.
     */
    private Handler handler = null;

    public void setHandler(Handler h) {
        handler = h;
    }

    /**
     * Checks the recorder without a call: it connects the recorder, records for a fixed 13 seconds
     * while broadcasting levels, waits for the recording's download and broadcasts completion.
     * There is no upload or scoring.
     */
    class VQDeviceTestTask extends AsyncTask<Void, VoiceTestProgress, VoiceTestProgress> {
        private static final String TAG = "VoiceTestThread";
        protected boolean mUpdateUI;
        protected VoiceTestProgress progress = null;

        protected long startTimeStamp;
        public int trigger;

        public VQDeviceTestTask(boolean updateUI, int trigger) {
            mUpdateUI = updateUI;
            this.trigger = trigger;
        }

        /**
         * Runs on the UI thread before doInBackground, so connectBluetooth sees these settings
         * there. The defaults differ from VoiceTestTask: encoder 3, source 6 and level 20.
         */
        protected void onPreExecute() {
            startTimeStamp = System.currentTimeMillis();
            Context context = owner.getContext();

            // shouldRecord is set on whichever recorder the Bluetooth preference selects at this
            // moment.
            getRecorder().shouldRecord = true;

            encodeSetting = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("KEY_SETTINGS_VQ_ENCODER", String.valueOf(3)));
            sampleSetting = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("KEY_SETTINGS_VQ_SAMPLE", String.valueOf(1)));
            formatSetting = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("KEY_SETTINGS_VQ_FORMAT", String.valueOf(2)));
            sourceSetting = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("KEY_SETTINGS_VQ_SOURCE", String.valueOf(6))); // 6=voice
            // recognition
            levelSetting = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("KEY_SETTINGS_VQ_LEVEL", String.valueOf(20)));

            useBT = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                    "KEY_SETTINGS_USE_BLUETOOTH_REC", false);
            useBeast = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(
                    "KEY_SETTINGS_VQ_BEAST", false);
            deviceName = PreferenceManager.getDefaultSharedPreferences(context).getString(
                    "KEY_SETTINGS_USE_BLUETOOTH_DEVICE", "");

            // Fresh series for this run; unlike the call test, this task leaves maxLevel and
            // prevLevel as they were.
            audioTimeSeries = new TimeSeries<Integer>("audio", 0, 100);

        }

        protected VoiceTestProgress doInBackground(Void... params) {

            // Read again in the background in case the preferences changed after onPreExecute.
            useBT = PreferenceManager.getDefaultSharedPreferences(owner.getContext()).getBoolean(
                    "KEY_SETTINGS_USE_BLUETOOTH_REC", false);
            useBeast = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(
                    "KEY_SETTINGS_VQ_BEAST", false);

            VoiceRecorder recorder = getRecorder();
            // Any result containing 'error' stops the check; other results, including
            // 'Disconnected' for a recorder that was already connected, let it continue.
            String errorMsg = connectBluetooth(recorder);
            if (errorMsg != null && errorMsg.indexOf("error") >= 0)
                return null;

            recorder.startRecording(3);
            recorder.runVQCheck();

            // Blocks about 13 seconds while levels are sampled.
            pollForRecordStatus();

            recorder.callEnded();

            recorder.waitForDownload(); // wait for download to complete
            // Cleared before the completion broadcast, so receivers already see the test as
            // finished.
            PreferenceManager.getDefaultSharedPreferences(owner.getContext()).edit()
                    .putBoolean(VOICETEST_INPROGRESS, false).commit();

            Intent i = new Intent(ACTION_TEST_COMPLETE);
            owner.getContext().sendBroadcast(i);

            return progress;
        }

        /** A test that ended early, without a recorder, ends here too. */
        protected void onPostExecute(VoiceTestProgress progress) {
            PreferenceManager.getDefaultSharedPreferences(owner.getContext()).edit()
                    .putBoolean(VOICETEST_INPROGRESS, false).commit();
        }

        /**
         * Samples the level every 200 ms for 13 seconds, about 65 samples; an interrupt ends it
         * early and it still returns true.
         */
        private boolean pollForRecordStatus() {
            long startTime = System.currentTimeMillis();
            try {
                while (startTime + 13000 > System.currentTimeMillis()) {
                    Thread.sleep(200);
                    int level = getRecorder().getAudioLevel();
                    updateAudioLevel(level);
                }
            } catch (InterruptedException e) {
                // Ignore wake up.
            }
            return true;
        }

        /**
         * Sends an error intent when there is no progress and otherwise the upload percent, and
         * only when the task was built with updateUI.
         */
        protected void onProgressUpdate(VoiceTestProgress... progress) {
            if (mUpdateUI) {
                Intent i;
                if ((progress == null) || (progress[0] == null)) {
                    i = new Intent("com.sydevan.app.MMC.intent.ACTION_SPEEDTEST_ERROR");
                } else {
                    VoiceTestProgress voiceProgress = progress[0];
                    i = new Intent(ACTION_VOICETEST_RESULT);
                    i.putExtra(EXTRA_VQ_UPLOAD_PROGRESS, voiceProgress.mUploadProgress);
                }

                owner.getContext().sendBroadcast(i);
            }
        }

        protected void reset() {
        }
    }

    /**
     * Runs one full call test in the background: dial, wait for connect, record until hang-up,
     * wait for the recording, upload, analyse levels and poll for a score. Each stop path returns
     * null, so onPostExecute broadcasts an error; progress is set only after the score poll.
     */
    class VoiceTestTask extends AsyncTask<Void, VoiceTestProgress, VoiceTestProgress> {
        private static final String TAG = "VoiceTestThread";
        protected boolean mUpdateUI;
        protected VoiceTestProgress progress = null;
        protected long startTimeStamp;
        /**
         * Connect event found after dialing; the GMLC thread and onProgressUpdate read it, and
         * onPostExecute saves it locally.
         */
        private EventObj connectEvent = null;
        public int trigger;
        protected EventType eventType;

        /**
         * Fixed at the start of doInBackground, while getRecorder() calls elsewhere read the
         * preference again.
         */
        VoiceRecorder mRecorder;

        /**
         * The event type is resolved from its int code once, here.
         */
        public VoiceTestTask(boolean updateUI, int trigger_, int _eventType) {
            eventType = EventType.get(_eventType);
            mUpdateUI = updateUI;
            trigger = trigger_;
        }

        /**
         * Call-test defaults are the AAC encoder, the voice-call source and level 80. The level
         * peak state and dial time are reset so each call's analysis starts from zero.
         */
        protected void onPreExecute() {
            startTimeStamp = System.currentTimeMillis();
            Context context = owner.getContext();

            getRecorder().shouldRecord = true;

            encodeSetting = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("KEY_SETTINGS_VQ_ENCODER", String.valueOf(MediaRecorder.AudioEncoder.AAC)));
            sampleSetting = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("KEY_SETTINGS_VQ_SAMPLE", String.valueOf(1)));
            formatSetting = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("KEY_SETTINGS_VQ_FORMAT", String.valueOf(2)));
            sourceSetting = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("KEY_SETTINGS_VQ_SOURCE", String.valueOf(MediaRecorder.AudioSource.VOICE_CALL)));
            levelSetting = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("KEY_SETTINGS_VQ_LEVEL", "80"));

            useBT = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                    "KEY_SETTINGS_USE_BLUETOOTH_REC", false);
            useBeast = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(
                    "KEY_SETTINGS_VQ_BEAST", false);
            deviceName = PreferenceManager.getDefaultSharedPreferences(context).getString(
                    KEY_SETTINGS_BLUETOOTH_DEVICE, "");

            VQManager.this.maxLevel = 0;
            VQManager.this.prevLevel = 0;
            timeCallDialed = 0;

            audioTimeSeries = new TimeSeries<Integer>("audio", 0, 100);

            // A fix that is missing, more than 5 seconds old or with accuracy above 70 m starts a
            // GPS request; a fix 3 seconds old with 50 m accuracy is reused.
            if (eventType == EventType.EVT_TEST911) {
                Location loc = owner.getLastLocation();
                if (loc == null || loc.getTime() + 5000 < System.currentTimeMillis() || loc.getAccuracy() > 70)
                    startLocation();
            }

        }

        /**
         * The finally block removes any open GPS request, whichever path ends the test.
         */
        protected VoiceTestProgress doInBackground(Void... params) {
            try {
                mRecorder = getRecorder();
                String errorMsg = connectBluetooth(mRecorder);
                if (errorMsg != null && errorMsg.indexOf("error") >= 0)
                    return null;

                // When offline, the recorder shows an unknown-host message and no call is placed.
                if (!owner.isOnline()) {
                    mRecorder
                            .updateStatus(mContext.getString(R.string.GenericText_UnknownHost));
                    return null;
                }

                // give location updates some time
                if (locManager != null) {
                    Thread.sleep(5000);
                }

                // The dial starts asynchronously through an activity, so the owner's connect wait
                // follows.
                callTwilio();

                boolean connected = owner.waitForConnect();
                // Both the owner's connect wait and the recorder's own connection must succeed.
                if (!connected || !getRecorder().isConnected()) {
                    LoggerUtil
                            .logToFile(LoggerUtil.Level.ERROR, TAG, "doInBackground ",
                                    "waitForConnect expired, isConnected="
                                            + getRecorder().isConnected());
                    return null;
                }
                // Taken once the connect is confirmed; analyzeTestLevels adds the connect event's
                // connect time to it.
                timeCallDialed = System.currentTimeMillis();

                mRecorder.startRecording(0);

                // The GMLC lookup runs on its own thread and waits 10 seconds before touching
                // connectEvent, which is assigned just below.
                if(eventType == EventType.EVT_TEST911)
                    requestGMLC();

                // May be -1 or -2 on failure; the value is still stored on the event and sent as
                // the upload's eventid.
                long eventId = getNextEventID();

                // Looks up the current call's connect event, then retypes it to the test's event
                // type and gives it the server id, both in memory and in the stored fields.
                connectEvent = owner.getStartEvent(EventType.EVT_CONNECT, EventType.EVT_DISCONNECT, true);

                if (connectEvent != null) {
                    connectEvent.setEventType(eventType);
                    connectEvent.setEventId(eventId);

                    ReportManager.getInstance(owner.getContext().getApplicationContext())
                            .updateEventField(connectEvent.getLocalID(), "eventid",
                                    String.valueOf(eventId));
                    ReportManager.getInstance(owner.getContext().getApplicationContext())
                            .updateEventField(connectEvent.getLocalID(), "type",
                                    String.valueOf(eventType.getIntValue()));

                    LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "VoiceTestTask ",
                            "connectEvent eventid = " + eventId);
                } else {
                    LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "VoiceTestTask ",
                            "eventCouple = null ");
                }

                // Records until the phone goes back on hook.
                pollForRecordStatus();

                mRecorder.callEnded();

                // GPS is released as soon as the call ends, so it is not held during upload and
                // scoring.
                if (locManager != null) {
                    locManager.removeUpdates(VQManager.this);
                    locManager = null;
                }

                boolean result = mRecorder.waitForDownload(); // wait for
                // download to
                // complete

                if (isCancelled())      // stopped: nothing is uploaded
                    return null;
                // A failed recording download ends the test with nothing uploaded.
                if (!result) {
                    LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "waitForDownload ",
                            "waitForDownload failed");
                    return null;
                }

                try {
                    // Pauses 4 seconds before the upload; an interrupt here is ignored.
                    Thread.sleep(4000);
                } catch (Exception e) {
                }

                // A new latch for each upload, so a count-down from an earlier upload cannot
                // release this wait.
                uploadLatch = new CountDownLatch(1);
                uploadCallRecording(mRecorder.getFileName(), eventId);

                // False only on timeout or interruption; a failed post still releases the latch.
                result = waitForUpload();
                if (!result) {
                    LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "waitForUpload ",
                            "waitForUpload failed");
                    return null;
                }
                // An interrupt during this 3 second pause goes to the catch below and leaves
                // progress null.
                Thread.sleep(3000);

                // Runs before the score poll so that the cause and level fields are on the event
                // when onPostExecute saves it.
                analyzeTestLevels(connectEvent);

                mRecorder.updateStatus(mContext.getString(R.string.VQ_WaitForScore));
                // A score of -1 or -2 still creates progress, so a failed score is not reported as
                // a test error.
                int score = pollForScore(connectEvent);
                progress = new VoiceTestProgress(100, score);

            } catch (Exception ex) {
                LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "doInBackground ", "exception ",
                        ex);
            } finally {
                if (locManager != null) {
                    locManager.removeUpdates(VQManager.this);
                    locManager = null;
                }
            }

            return progress;
        }

        /**
         * AsyncTask calls this for every ending except cancellation; a cancelled test goes through
         * reset, which does the same owner and flag work without saving the event.
         */
        protected void onPostExecute(VoiceTestProgress progress) {
            owner.setActiveTestComplete(eventType);
            // what the test found (cause, levels, GMLC result) is kept with the call's event
            if (connectEvent != null)
                owner.localReportEvent(connectEvent);

            if (progress == null) {
                Intent i = new Intent(ACTION_VOICETEST_ERROR);
                owner.getContext().sendBroadcast(i);
            }

            PreferenceManager.getDefaultSharedPreferences(owner.getContext()).edit()
                    .putBoolean(VOICETEST_INPROGRESS, false).commit();

        }

        /**
         * Picks the number to dial. For tests other than EVT_TEST911, or when KEY_USE_E911 is
         * empty or the default service name, the number comes from the stored config: the service
         * entry, then the country entry for the carrier's code ('us' when no carrier is known),
         * then languages[language][voice]. Otherwise the KEY_USE_E911 value itself is dialed.
         * Returns null when the config is missing or nothing matches.
         */
        private String getDialString() {

            languageSetting = PreferenceManager.getDefaultSharedPreferences(owner.getContext())
                    .getString(KEY_SETTINGS_VQ_LANG, "English");
            voiceSetting = PreferenceManager.getDefaultSharedPreferences(owner.getContext())
                    .getString(KEY_SETTINGS_VQ_VOICE, "female1");
            String vqConfig = PreferenceManager.getDefaultSharedPreferences(owner.getContext())
                    .getString(VQ_CONFIG, null);
            String service = PreferenceManager.getDefaultSharedPreferences((owner.getContext()))
                    .getString(VOICETEST_SERVICE, null);
            String use911 = PreferenceManager.getDefaultSharedPreferences(owner.getContext())
                    .getString("KEY_USE_E911", null);

            // A missing service falls back to the default service name, which is also the default
            // for KEY_USE_E911.
            if (service == null)
                service = "twilio";

            if (use911 == null || use911.isEmpty())
                use911 = "twilio";

            if (use911.equals("twilio") || eventType != EventType.EVT_TEST911) {
                phoneNumberSetting = null;

                if (vqConfig != null)
                    try {
                        JSONObject vqConfigJson = new JSONObject(vqConfig);
                        if (vqConfigJson.has(service)) {
                            JSONObject twilioJson = vqConfigJson.getJSONObject(service);
                            Carrier currentCarrier = ReportManager.getInstance(
                                    owner.getContext().getApplicationContext()).getCurrentCarrier();

                            String cCode = "us";
                            if (currentCarrier != null)
                                cCode = currentCarrier.CCode.toLowerCase();
                            JSONObject countryJson = null;
                            JSONArray countriesJson = twilioJson.getJSONArray("countries");
                            for (int i = 0; i < countriesJson.length(); i++) {
                                // Country lists are comma-separated codes: with code 'ca', 'ca,us'
                                // matches at index 0 and 'us,ca' through ',ca'. A later match
                                // replaces an earlier one, while 'others' is taken only if nothing
                                // has matched before it.
                                if (countriesJson.getJSONObject(i).getString("countries").toLowerCase()
                                        .indexOf(cCode) == 0
                                        || countriesJson.getJSONObject(i).getString("countries")
                                        .toLowerCase().indexOf("," + cCode) >= 0) {
                                    countryJson = countriesJson.getJSONObject(i);
                                } else if (countriesJson.getJSONObject(i).getString("countries")
                                        .equals("others") && countryJson == null)
                                    countryJson = countriesJson.getJSONObject(i);
                            }

                            // A missing language or voice key throws and is logged, which leaves
                            // phoneNumberSetting null.
                            if (countryJson != null) {
                                JSONObject currLanguage = countryJson.getJSONObject("languages")
                                        .getJSONObject(languageSetting).getJSONObject(voiceSetting);
                                phoneNumberSetting = currLanguage.getString("phone");
                                audioFileSetting = currLanguage.getString("file");
                                LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "getDialString",
                                        "lang=" + languageSetting);

                            }
                        }
                    } catch (Exception ex) {
                        LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "getDialString",
                                "JSON Config error", ex);
                    }
            } else {
                // we are using 911 as native
                return use911;
            }

            return phoneNumberSetting;
        }

        /**
         * ACTION_CALL places the call directly and needs the CALL_PHONE permission; the new-task
         * flag lets it start from a non-activity context.
         */
        private void callTwilio() {
            String dialString = getDialString();
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            callIntent.setData(Uri.parse("tel:" + dialString));
            LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "callTwilio",
                    "dialing VQ test with: " + dialString);

            owner.getContext().startActivity(callIntent);
        }

        /**
         * Loops every 200 ms while the phone is off hook. After 15 level samples, about 3 seconds,
         * it asks the recorder to play the uplink audio once. With useBeast no levels are sampled
         * and the uplink is never played.
         */
        private boolean pollForRecordStatus() {
            try {
                int waitCount = 0;
                while (mPhoneState.isOffHook()) {
                    Thread.sleep(200);

                    if (!useBeast) {
                        int level = getRecorder().getAudioLevel();

                        updateAudioLevel(level);
                        waitCount++;
                        if (waitCount == 15)
                            mRecorder.playVQUplink();
                    }
                }

            } catch (InterruptedException e) {
            }
            return true;
        }

        /**
         * Polls the score for mEventId up to 5 times, 3 seconds apart. Returns the first
         * non-negative score, -2 after 5 misses, on cancel or on interrupt, and -1 when building
         * the URL or a request throws. The finally block broadcasts the local score, which on the
         * -2 returns is the last polled value, or 0 when no poll ran.
         */
        private int pollForScore(EventObj eo) {

            int score = 0;

            try {
                String apiUrl = Global.getApiUrl(mContext);
                String vqUrl = vqServer == null ? apiUrl : vqServer;

                LinkedList<Pair> params = new LinkedList<Pair>();
                String apiKey = Global.getApiKey(mContext);
                params.add(new Pair("apiKey", apiKey));
                params.add(new Pair("eventid", String.valueOf(mEventId)));
                String fullUrlString = vqUrl + VQManager.VQ_URL + "/?"
                        + WebReporter.URLEncodedFormat(params);
                URL url = new URL(fullUrlString);

                LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "VoiceTestTask",
                        "poll for voice score");

                int count = 0;
                while (count < 5 && !isCancelled()) {
                    // give the server time to compute score
                    score = pollScore(url.toString());
                    if (score >= 0) {
                        return score;
                    }
                    Thread.sleep(3000);
                    ++count;
                }
                return -2;

            } catch (InterruptedException ex) {
                return -2;

            } catch (Exception ex) {
                score = -1;
                LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "run",
                        "poll for score failed, continuing", ex);
            } finally {
                updatePollScore(score, eo);
            }
            return score;

        }

        /**
         * Returns the score on success, -1 when the reply reports no success, and -2 when the
         * reply is not valid JSON or lacks the expected fields; network errors propagate to
         * pollForScore.
         */
        private int pollScore(String urlstr) throws Exception {

            try {
                String jsonStr = WebReporter.getHttpURLResponse(urlstr, true);
                JSONObject json = new JSONObject(jsonStr);
                boolean isSuccess = json.getBoolean("success");

                if (isSuccess) {
                    json = json.getJSONObject("value");
                    return json.getInt("score");
                }
            } catch (JSONException ex) {
                return -2;
            }
            return -1;
        }


        /**
         * On its own thread, waits 10 seconds, broadcasts a requested status, then asks the API's
         * mlp endpoint for a network position for the current carrier. On success it broadcasts
         * the GMLC location, the distance to the owner's last fix and that fix; otherwise it sends
         * an error status with the server's poserr text or the exception message.
         */
        private void requestGMLC() {
            final Context context = owner.getContext();
            Thread t = new Thread() {
                @Override
                public void run() {
                    Intent intent = new Intent("com.sydevan.app.MMC.UPDATE_GMLC_STATUS");
                    try {
                        Thread.sleep(10000);
                        intent.putExtra("GMLC_STATUS", owner.getContext().getString(R.string.GMLC_Requested));
                        context.sendBroadcast(intent);
                        // A new intent, so the final status does not carry extras from the first
                        // broadcast.
                        intent = new Intent("com.sydevan.app.MMC.UPDATE_GMLC_STATUS");

                        boolean success = false;

                        Context context = owner.getContext();

                        Carrier currentCarrier = ReportManager.getInstance(
                                context.getApplicationContext()).getCurrentCarrier();

                        // 0 is sent when no carrier is known.
                        int carrierid = 0;
                        if (currentCarrier != null)
                            carrierid = currentCarrier.ID;

                        String apiUrl = Global.getApiUrl(context);
                        String apiKey = Global.getApiKey(context);
                        String response = WebReporter.getHttpURLResponse(apiUrl + "/api/mlp?apiKey=" + apiKey + "&carrierid=" + carrierid, true);
                        LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "requestGMLC", "response: " + response);
                        JSONObject obj = new JSONObject(response);
                        String text = "";
                        if (obj.has("success") && obj.getBoolean("success")) {
                            if (obj.has("poserr")) {
                                text = obj.getString("poserr");
                                connectEvent.setGMLCError("poserr: " + text);
                            } else if (obj.has("latitude")) {
                                double lat = obj.getDouble("latitude");
                                double lng = obj.getDouble("longitude");
                                int acc = obj.getInt("acc");
                                long timestamp = obj.getLong("timestamp");
                                Location gloc = new Location("GMLC");
                                // The int cast truncates to 5 decimals rather than rounding:
                                // 12.3456789 becomes 12.34567, and negative values move toward
                                // zero.
                                gloc.setLatitude((double) ((int) (lat * 100000)) / 100000);
                                gloc.setLongitude((double) ((int) (lng * 100000)) / 100000);
                                gloc.setAccuracy(acc);
                                gloc.setTime(timestamp);

                                Location lastLocation = owner.getLastLocation();
                                if (lastLocation != null) {
                                    // The returned last location is truncated the same way, on
                                    // that same object.
                                    lastLocation.setLatitude((double) ((int) (lastLocation.getLatitude() * 100000)) / 100000);
                                    lastLocation.setLongitude((double) ((int) (lastLocation.getLongitude() * 100000)) / 100000);

                                    // Flat-earth distance in metres, using 2.0015e7 m per 180
                                    // degrees of latitude and scaling the longitude difference by
                                    // cos(latitude); a latitude difference of 0.001 degrees alone
                                    // gives about 111 m.
                                    double deltaLatDist = 2.001508679602057E7D * (gloc.getLatitude() - lastLocation.getLatitude()) / 180D;
                                    double deltaLngDist = ((2.001508679602057E7D * (gloc.getLongitude() - lastLocation.getLongitude()) * Math.cos(Math.PI * lastLocation.getLatitude() / 180.0D)) / 180D);
                                    double dist = Math.sqrt(deltaLatDist * deltaLatDist + deltaLngDist * deltaLngDist);
                                    LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "requestGMLC", "GMLC-GPS difference is " + dist
                                            + "m, GLMC lat=" + gloc.getLatitude() + ", lng=" + gloc.getLongitude() + ", acc=" + gloc.getAccuracy()
                                            + " GPS lat=" + lastLocation.getLatitude() + ", lng=" + lastLocation.getLongitude() + ", acc=" + lastLocation.getAccuracy());
                                    text = " dist = " + (int) dist + "m";
                                    int numsats = owner.getLastNumSatellites();
                                    connectEvent.setGMLCResult((int) dist, gloc, lastLocation, timestamp, numsats);
                                    intent.putExtra("distance", (int) dist);
                                    intent.putExtra("gpsLocation", lastLocation);
                                    // The distance is also saved in the stored event's download
                                    // field.
                                    ReportManager.getInstance(owner.getContext().getApplicationContext()).updateEventField(
                                            connectEvent.getLocalID(), "download", String.valueOf(dist));

                                } else {
                                    text = "dist unknown";
                                }
                                intent.putExtra("gmlcLocation", gloc);
                                success = true;
                            }
                        }
                        if (success)
                            intent.putExtra("GMLC_STATUS", owner.getContext().getString(R.string.GMLC_Success));
                        else
                            intent.putExtra("GMLC_STATUS", owner.getContext().getString(R.string.GMLC_Error));

                        intent.putExtra("GMLC_RESPONSE", text);
                        context.sendBroadcast(intent);
                    } catch (Exception ex) {
                        // Any failure, including a non-JSON reply or a missing field, ends with an
                        // error status and the exception message.
                        intent.putExtra("GMLC_STATUS", owner.getContext().getString(R.string.GMLC_Error));
                        intent.putExtra("GMLC_RESPONSE", ex.getMessage());
                        context.sendBroadcast(intent);
                        LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "requestGMLC", "Error: ", ex);
                    }
                }
            };

            t.start();
        }

        /**
         * Tags the intent with the connect event's local id, so connectEvent must be set before
         * progress is published.
         */
        protected void onProgressUpdate(VoiceTestProgress... progress) {
            if (mUpdateUI) {
                Intent i;
                if ((progress == null) || (progress[0] == null)) {
                    i = new Intent(ACTION_VOICETEST_ERROR);
                } else {
                    VoiceTestProgress voiceProgress = progress[0];
                    i = new Intent(ACTION_VOICETEST_RESULT);
                    i.putExtra(EXTRA_VQ_UPLOAD_PROGRESS, voiceProgress.mUploadProgress);
                }
                i.putExtra("eventId", connectEvent.getLocalID());
                owner.getContext().sendBroadcast(i);
            }
        }

        /**
         * Stops the test: the interrupted call wait or recording ends, nothing is uploaded, and the
         * test ends at once as one without a result does.
         */
        protected void reset() {
            if (!cancel(true))      // it has ended already
                return;
            PreferenceManager.getDefaultSharedPreferences(owner.getContext()).edit()
                    .putBoolean(VOICETEST_INPROGRESS, false).commit();
            owner.setActiveTestComplete(eventType);
            owner.getContext().sendBroadcast(new Intent(ACTION_VOICETEST_ERROR));
        }
    }

    /**
     * Works for both recorder kinds: it applies the current settings, selects the named device,
     * and connects it with the handler when it is not connected yet. A recorder that is already
     * connected is disconnected and 'Disconnected' is returned, which callers do not treat as an
     * error. Any exception becomes 'error ' plus its text.
     */
    private String connectBluetooth(VoiceRecorder recorder) {
        try {
            recorder.setSampleRate(sampleSetting);
            recorder.setAudioEncoder(encodeSetting);
            recorder.setAudioFormat(formatSetting);
            recorder.setAudioSource(sourceSetting);
            recorder.setAudioLevel(levelSetting);

            recorder.getDevice(deviceName);

            if (!recorder.isConnected()) {
                return recorder.connect(handler);
            } else {
                recorder.disconnect();
                return "Disconnected";
            }
        } catch (Exception ex) {
            return "error " + ex.toString();
        }
    }

    /**
     * Set by each constructor call, so the latest manager is the one returned.
     */
    private static VQManager mInstance;

    public static VQManager getInstance() {
        return mInstance;
    }

    /**
     * Trigger 10 starts the device check and sets the in-progress flag. For other triggers, a
     * running call test makes the new request end at once through setActiveTestComplete. Otherwise
     * a new VoiceTestTask starts, the flag is set only for triggers 0 and 2, and any positive
     * trigger opens the test screen for VQ call or EVT_TEST911 event types.
     */
    public void runTest(int trigger, int eventType) {
        if (trigger == 10) {
            // testing bluetooth headphone device
            mVQDeviceTestTask = new VQDeviceTestTask(true, trigger);
            mVQDeviceTestTask.execute();
            PreferenceManager.getDefaultSharedPreferences(owner.getContext()).edit()
                    .putBoolean(VOICETEST_INPROGRESS, true).commit();
            return;
        }

        // Only the RUNNING status blocks; a task that is still PENDING or already FINISHED is
        // replaced.
        if (mVoiceTestTask != null && mVoiceTestTask.getStatus() == AsyncTask.Status.RUNNING) {
            LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "runTest VQ",
                    "VQ test task was already running");
            EventType type = EventType.get(eventType);
            owner.setActiveTestComplete(type);
            return;
        }

        mVoiceTestTask = new VoiceTestTask(true, trigger, eventType);
        mVoiceTestTask.execute();

        if (trigger == 2 || trigger == 0)
            PreferenceManager.getDefaultSharedPreferences(owner.getContext()).edit()
                    .putBoolean(VOICETEST_INPROGRESS, true).commit();

        if (trigger > 0) {
            Intent activityIntent = new Intent();

            if (eventType == EventType.EVT_VQ_CALL.getIntValue()) {
                activityIntent.setComponent(new ComponentName(owner.getContext().getPackageName(),
                        "com.sydevan.app.uilib.Activities.VoiceQTest"));
            } else if (eventType == EventType.EVT_TEST911.getIntValue()) {
                activityIntent.setComponent(new ComponentName(owner.getContext().getPackageName(),
                        "com.sydevan.app.uilib.Activities.E911Test"));
            }

            activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The trigger is passed to the screen as KEY_EXTRA_TRIGGER.
            activityIntent.putExtra("KEY_EXTRA_TRIGGER", trigger);
            owner.getContext().startActivity(activityIntent);
        }
    }

    /**
     * Appended to the API base or to vqServer; getNextEventID derives its ids path from it.
     */
    public static final String VQ_URL = "/api/events/VQ";

    public static final String KEY_EXTRA_BLUETOOTH_TOTAL = "EXTRA_BLUETOOTH_TOTAL";
    public static final String KEY_EXTRA_BLUETOOTH_PACKET = "EXTRA_BLUETOOTH_PACKET";
    public static final String KEY_EXTRA_BT_FILENAME = "EXTRA_BT_FILENAME";
    public static final String KEY_EXTRA_BT_STATUS = "EXTRA_BT_STATUS";
    public static final String EXTRA_VQ_UPLOAD_PROGRESS = "EXTRA_VQ_UPLOAD_PROGRESS";
    public static final String EXTRA_VQ_SCORE = "EXTRA_VQ_SCORE";
    public static final String EXTRA_VQ_TRIGGER = "EXTRA_VQ_TRIGGER";
    public static final String KEY_EXTRA_VQ_LEVEL = "KEY_EXTRA_VQ_LEVEL";
    public static final String KEY_EXTRA_VQ_UPLOAD = "KEY_EXTRA_VQ_UPLOAD";
    public static final String KEY_EXTRA_VQ_UPLOADED = "KEY_EXTRA_VQ_UPLOADED";
    public static final String KEY_EXTRA_VQ_UPLOAD_ERROR = "KEY_EXTRA_VQ_UPLOAD_ERROR";
    public static final String KEY_EXTRA_VQ_SCORE = "KEY_EXTRA_VQ_SCORE";

    public static final String KEY_EXTRA_BT_DOWNLOAD_FILE = "EXTRA_BT_DOWNLOAD_FILE";
    public static final String KEY_EXTRA_BT_DOWNLOAD_ERROR = "EXTRA_BT_DOWNLOAD_ERROR";
    public static final String KEY_EXTRA_BT_DOWNLOADED = "EXTRA_BT_DOWNLOADED";
    public static final String KEY_EXTRA_VQ_CONNECT_ERROR = "KEY_EXTRA_VQ_CONNECT_ERROR";

    public static final String ACTION_START_RECORDING = "com.sydevan.app.MMC.Activities.Livestatus.ACTION_START_RECORDING";
    public static final String ACTION_BLUETOOTH_ENDDOWNLOAD = "com.sydevan.app.MMC.Activities.Livestatus.ACTION_BLUETOOTH_ENDDOWNLOAD";
    public static final String ACTION_BLUETOOTH_STARTDOWNLOAD = "com.sydevan.app.MMC.Activities.Livestatus.ACTION_BLUETOOTH_STARTDOWNLOAD";
    public static final String ACTION_BLUETOOTH_DOWNLOAD = "com.sydevan.app.MMC.Activities.Livestatus.BLUETOOTH_DOWNLOAD";
    public static final String ACTION_BLUETOOTH_STATUS = "com.sydevan.app.MMC.Activities.Livestatus.ACTION_BLUETOOTH_STATUS";
    public static final String ACTION_TEST_COMPLETE = "com.sydevan.app.MMC.Activities.Livestatus.ACTION_TEST_COMPLETE";

    public static final String ACTION_VQ_AUDIO_LEVEL = "com.sydevan.app.MMC.Services.Intents.MMCIntentHandler.ACTION_VQ_AUDIO_LEVEL";
    public static final String ACTION_VQ_UPLOAD = "com.sydevan.app.MMC.Services.Intents.MMCIntentHandler.VQ_UPLOAD";
    public static final String ACTION_VQ_ENDUPLOAD = "com.sydevan.app.MMC.Services.Intents.MMCIntentHandler.VQ_ENDUPLOAD";
    public static final String ACTION_VQ_POLL_SCORE = "com.sydevan.app.MMC.Services.Intents.MMCIntentHandler.VQ_POLL_SCORE";
    public static final String ACTION_VQ_CONNECT_ERROR = "com.sydevan.app.MMC.Services.Intents.MMCIntentHandler.ACTION_VQ_CONNECT_ERROR";

    public static final String ACTION_STOP_VOICETEST = "com.sydevan.app.MMC.Services.Intents.MMCIntentHandler.STOP_VOICETEST";
    public static final String ACTION_START_VOICETEST = "com.sydevan.app.MMC.Services.Intents.MMCIntentHandler.START_VOICETEST";
    public static final String ACTION_TEST_VQ_DEVICE = "com.sydevan.app.MMC.Services.Intents.MMCIntentHandler.TEST_VQ_DEVICE";

    public static final String ACTION_VOICETEST_RESULT = "com.sydevan.app.MMC.Services.Intents.MMCIntentHandler.VOICETEST_RESULT";
    public static final String ACTION_VOICETEST_ERROR = "com.sydevan.app.MMC.Services.Intents.MMCIntentHandler.VOICETEST_ERROR";

    public static final String VIDEOTEST_INPROGRESS = "KEY_VIDEOTEST_INPROGRESS";
    /**
     * Preference flag set while a test runs, and cleared by both tasks and by reset.
     */
    public static final String VOICETEST_INPROGRESS = "KEY_VOICETEST_INPROGRESS";
    public static final String VOICETEST_SERVICE = "KEY_VOICETEST_SERVICE";
    public static final String VQ_CONFIG = "KEY_VQ_CONFIG";
    public static final String VOICETEST_FILENAME = "KEY_VOICETEST_FILENAME";

    public static final String KEY_SETTINGS_USE_BLUETOOTH_REC = "KEY_SETTINGS_USE_BLUETOOTH_REC";
    /**
     * Its value differs from the constant's name; the device task reads the same key by a literal
     * string.
     */
    public static final String KEY_SETTINGS_BLUETOOTH_DEVICE = "KEY_SETTINGS_USE_BLUETOOTH_DEVICE";
    public static final String KEY_SETTINGS_VQ_LANG = "KEY_SETTINGS_VQ_LANG";
    public static final String KEY_SETTINGS_VQ_VOICE = "KEY_SETTINGS_VQ_VOICE";


    /**
     * When set, replaces the API base for upload and score polling; getNextEventID and requestGMLC
     * keep using the API base.
     */
    public String vqServer = null;




    /**
     * Downloads the voice test config on a new thread and stores the raw text under VQ_CONFIG for
     * getDialString. When no language has been chosen yet, it also stores the first voice and the
     * first language of the matching country entry as defaults. The reply is parsed before it is
     * stored, so invalid JSON leaves the old config in place.
     */
    public static void getVQConfig(final Context context) {
        Thread t = new Thread() {

            public void run() {
                try {
                    String voiceConfStr = "https://ivr.example/vq_config.json";
                    String result = WebReporter.getHttpURLResponse(voiceConfStr, true);
                    JSONObject voiceConfigJson = new JSONObject(result);
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString(VQ_CONFIG, result).commit();
                    Carrier currentCarrier = ReportManager.getInstance(
                            context.getApplicationContext()).getCurrentCarrier();

                    String cCode = "us";
                    if (currentCarrier != null)
                        cCode = currentCarrier.CCode.toLowerCase();

                    if (PreferenceManager.getDefaultSharedPreferences(context).getString(
                            KEY_SETTINGS_VQ_LANG, null) == null) {
                        JSONObject countryJson = null;
                        // Defaults are always taken from the default service entry, whatever
                        // VOICETEST_SERVICE holds.
                        JSONArray countriesJson = voiceConfigJson.getJSONObject("twilio")
                                .getJSONArray("countries");
                        for (int i = 0; i < countriesJson.length(); i++) {
                            // Here the code matches anywhere in the list string, unlike
                            // getDialString, which requires it at the start or after a comma.
                            if (countriesJson.getJSONObject(i).getString("countries").toLowerCase()
                                    .indexOf(cCode) >= 0) {
                                countryJson = countriesJson.getJSONObject(i);
                            } else if (countriesJson.getJSONObject(i).getString("countries")
                                    .equals("others") && countryJson == null)
                                countryJson = countriesJson.getJSONObject(i);
                        }
                        if (countryJson != null) {
                            JSONArray voicesJson = countryJson.getJSONArray("voices");
                            JSONObject languagesJson = countryJson.getJSONObject("languages");
                            String selectedVoice = voicesJson.getString(0);
                            // Takes the first key the object's iterator yields; an entry with no
                            // languages or voices throws here and is logged.
                            String selectedLanguage = languagesJson.keys().next();
                            PreferenceManager.getDefaultSharedPreferences(context).edit()
                                    .putString(KEY_SETTINGS_VQ_LANG, selectedLanguage).commit();
                            PreferenceManager.getDefaultSharedPreferences(context).edit()
                                    .putString(KEY_SETTINGS_VQ_VOICE, selectedVoice).commit();
                        }
                    }
                } catch (Exception ex) {
                    LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "VoiceTestTask ",
                            "getVQConfig ", ex);
                }
            }
        };

        t.start();
    }


}
