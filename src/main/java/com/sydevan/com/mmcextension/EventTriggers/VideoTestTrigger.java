/*
 * Measures video or audio streaming, web page loading and YouTube playback, one run at a time, and
 * reports the results on an event plus broadcast intents. runTest starts a VideoTestTask only when
 * the device is online and no task is running. onPreExecute creates the test event and, for
 * triggered runs, either an overlay dialog or a separate activity. doInBackground resolves the URL
 * and blocks on a CountDownLatch while MediaPlayer listeners, timer tasks and JavaScript callbacks
 * update the task's counters and publish VideoTestProgress snapshots. onProgressUpdate turns each
 * snapshot into a broadcast, and onPostExecute records the result, releases the player and
 * WebView, and broadcasts completion.
 */
package com.sydevan.com.mmcextension.EventTriggers;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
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
import com.sydevan.app.utillib.Utils.TaskHelper;
import com.sydevan.com.mmcextension.R;

import java.io.File;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Does the video/audio/webpage/youtube test
 */

public class VideoTestTrigger {
    public static final String TAG = "VideoTestTrigger";

    /**
     * Shared player for video and audio runs, also reachable from outside through getMediaPlayer
     * and setMediaPlayer. preExecuteVideoTest and preExecuteAudioTest create it, preExecuteWebTest
     * sets it to null, and onPostExecute releases it and sets it to null.
     */
    private static MediaPlayer mediaPlayer = null;
    protected boolean testIsRunning = false;
    /**
     * Time of the last connection-history write made by a VideoTestProgress constructor. It spaces
     * those writes at least 400 ms apart.
     */
    static private long progtimestamp = 0;
    /**
     * Time of the last non-stalled snapshot that was flagged sendSocket. It limits that flag to
     * one snapshot per 2000 ms.
     */
    static private long prevSendSocket = 0;
    /**
     * Largest stall time seen by any snapshot so far. A snapshot only counts as a new stall when
     * its stall time exceeds this value.
     */
    static private long prevStallTime = 0;
    /**
     * Shared WebView for web and YouTube runs. makeWebView or an outside caller of setWebView
     * supplies it, runWebpageTest polls until it appears, and onPostExecute clears it so the next
     * run must supply a fresh one.
     */
    static private WebView webView = null;

    protected Context mContext;
    protected EventObj testEvent;
    protected String mHost;
    /**
     * Connection tier from getSpeedTier. It is captured in onPreExecute and read again in
     * runVideoTest to detect a network change during the test.
     */
    private int tier = 0;
    /**
     * Created in preExecuteWebTest, which runs on the thread that starts the task. Runnables
     * posted to it by runWebpageTest and the web timer tasks therefore run on that thread rather
     * than the background or Timer thread.
     */
    private Handler handler;
    /**
     * Base time for access delay, play delay and download time. onPreExecute zeroes it.
     * onProgressUpdate reports a download time of 0 while it is still 0, and the YouTube
     * onPageFinished handler uses a non-zero value to start its timer only once.
     */
    protected long startTimeStamp = 0;
    /**
     * Event id taken from the speed server's reply in getSpeedUrl. runVideoTest copies it onto the
     * test event, and buildSpeedUrl adds it to the query string.
     */
    private long video_eventid = 0;
    private String mTestUrl = null;
    private String vid_token = "";
    /**
     * Name reported with the result: the last path segment of the test URL, or the YouTube video
     * id string once onYoutubeAPIReady has run.
     */
    private String mVideoFile = "";
    /**
     * Broadcast actions. runTest and onProgressUpdate send the error action, onProgressUpdate
     * sends the result action, onPostExecute sends the complete action and reset sends the
     * cancelled action.
     */
    public final static String ACTION_WEBTEST_COMPLETE = "com.sydevan.app.MMC.intent.ACTION_AUDIOTEST_COMPLETE";
    public final static String ACTION_WEBTEST_ERROR = "com.sydevan.app.MMC.intent.ACTION_AUDIOTEST_ERROR";
    public final static String ACTION_WEBTEST_CANCELLED = "com.sydevan.app.MMC.intent.ACTION_AUDIOTEST_CANCELLED";
    public final static String ACTION_WEBTEST_RESULT = "com.sydevan.app.MMC.intent.ACTION_AUDIOTEST_RESULT";
    public final static String ACTION_STOP_VIDEOTEST = "com.sydevan.app.MMC.Services.Intents.MMCIntentHandler.ACTION_STOP_VIDEOTEST";

    /**
     * Extra keys carried on the result and complete broadcasts. Result intents carry the event
     * type as an int, while completion intents carry the EventType value itself.
     */
    public final static String EXTRA_EVENTTYPE = "eventType";
    public final static String EXTRA_UPDATE_UI = "UPDATE_UI";
    public final static String EXTRA_VID_TRIGGER = "VID_TRIGGER";
    public final static String EXTRA_PLAY_PROGRESS = "playprogress";
    public final static String EXTRA_BUFFER_PROGRESS = "buffprogress";
    public final static String EXTRA_RXBYTES = "rxbytes";
    public final static String EXTRA_STALLS = "stalls";
    public final static String EXTRA_STALL_TIME = "stallTime";
    public final static String EXTRA_ACCESS_DELAY = "accessDelay";
    public final static String EXTRA_PLAY_DELAY = "playDelay";
    public final static String EXTRA_VIDEO_RES = "res";
    public final static String EXTRA_DURATION = "duration";
    public final static String EXTRA_DOWNLOAD_TIME = "downloadTime";
    public final static String EXTRA_SENDSOCKET = "SEND_SOCKET";
    public final static String EXTRA_EVENTID = "eventId";


    /**
     * Supplies the context, the online state, event creation and the reporting and staging of
     * events.
     */
    protected ICallbacks owner;

    /**
     * The latest task. runTest replaces it only when it is absent or not in RUNNING status, so a
     * pending or finished task may be replaced.
     */
    protected VideoTestTask mVideoTestTask;

    /**
     * Cancels the current run through reset, which unstages the event, broadcasts cancellation,
     * stops the timer and releases the latch. Releasing the latch lets doInBackground return
     * early, after which onPostExecute still runs its cleanup.
     */
    public void killTest(int eventType) {
        if(mVideoTestTask != null)
            mVideoTestTask.reset();
    }


    public void stop()
    {

    }

    /**
     * Clears the in-progress flag when the trigger is constructed. The flag is then true only
     * between a successful runTest start and the task's onPostExecute. commit writes
     * synchronously, so the value is stored before the constructor returns.
     */
    public VideoTestTrigger(ICallbacks cb, Handler handler)
    {
        owner = cb;
        mContext = owner.getContext();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(owner.getContext());
        prefs.edit().putBoolean("KEY_VIDEOTEST_INPROGRESS",false).commit();
    }

    /**
     * When a run cannot start, the owner is still told the test is complete and an error broadcast
     * is sent. An explanatory message is added only when the device is offline; the
     * already-running case sends the error intent without one.
     */
    public void runTest(boolean showDialog, int trigger, EventType type)
    {
        if(owner.isOnline() && (mVideoTestTask==null || mVideoTestTask.getStatus() != AsyncTask.Status.RUNNING)) {
            mVideoTestTask = new VideoTestTask(showDialog,trigger, type, mVideoFile);
            TaskHelper.execute(mVideoTestTask);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(owner.getContext());
            prefs.edit().putBoolean("KEY_VIDEOTEST_INPROGRESS",true).commit();
            // Only video runs started with trigger 1 are counted against the usage limits.
            if(trigger == 1 && type == EventType.VIDEO_TEST)
                Global.usageLimits.addVideoTest();
        }
        else {
            LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "runTest " + type, "videotest task was already running");
            owner.setActiveTestComplete(type);
            Intent intent = new Intent(ACTION_WEBTEST_ERROR);
            if(!owner.isOnline())
                intent.putExtra("error", owner.getContext().getString(R.string.getstarted_register_unknownhost));
            owner.getContext().sendBroadcast(intent);

        }

    }


    /* static method to call from outside eventtriggers */
    public static MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public static  void setMediaPlayer(MediaPlayer mp) {
        mediaPlayer = mp;
    }

    /**
     * Besides storing the view, this paints its background. A caller must pass a non-null view
     * because the method dereferences it at once.
     */
    public static  void setWebView(WebView wv) {
        webView = wv;
        webView.setBackgroundColor(Color.parseColor("#484848"));
    }

    /**
     * Uses the active connection type when PhoneState reports one. When it returns 0, the method
     * falls back to the network generation derived from the telephony network type. doInBackground
     * compares the result with 5 to pick the file variant.
     */
    public static int getSpeedTier(ICallbacks cb) {
        TelephonyManager telephony = (TelephonyManager)
                cb.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        int techType = telephony.getNetworkType();
        int connectionType = PhoneState.ActiveConnection(cb.getContext());
        if(connectionType == 0)
            connectionType = PhoneState.getNetworkGeneration(techType);
        return connectionType;
    }


    /**
     * clears the cache for file and dir.  returns the number of files deleted
     */
    static int clearCacheFolder(final File dir, final int numDays) {
        int deletedFiles = 0;
        if (dir!= null && dir.isDirectory())
        {
            try {
                for (File child:dir.listFiles())
                {
                    //first delete subdirectories recursively
                    if (child.isDirectory())
                    {
                        // Subfolders are emptied before their own date check below, because
                        // File.delete fails on a non-empty directory.
                        deletedFiles += clearCacheFolder(child, numDays);
                    }

                    // The cutoff is now minus numDays × 86,400,000 ms; the long literal keeps the
                    // final multiplication in long arithmetic. With numDays 0, as passed by
                    // onPostExecute, the cutoff is the current time, so nearly every entry
                    // qualifies.
                    long oldDate = new Date().getTime() - (numDays * 24 * 60 * 60 * 1000L);

                    //then delete the files and subdirectories in this dir
                    //only empty directories can be deleted, so subdirs have been done first
                    if (child.lastModified() < oldDate)
                    {
                        // The count grows only when the delete succeeds; entries that cannot be
                        // removed are skipped silently.
                        if (child.delete())
                        {
                            deletedFiles++;
                        }
                    }
                }
            }
            catch(Exception e) {
            }
        }
        return deletedFiles;
    }

    public static void clearCache(final Context context, final int numDays) {
        clearCacheFolder(context.getCacheDir(), numDays);
    }

    /**
     * Looks up the layout by name at run time. An unknown name gives id 0, and the method then
     * returns null instead of inflating.
     */
    public View inflateView(String name)
    {
        View view = null;
        int id = mContext.getResources().getIdentifier(name, "layout", mContext.getPackageName());
        if(id>0)
        {
            view = View.inflate(mContext, id, null);
        }
        return view;
    }

    /**
     * Resolves a view id by name and searches the dialog for it. It returns null when the name is
     * unknown or the dialog lacks that view.
     */
    public View findView(Dialog parent, String name)
    {
        View view = null;
        int id = mContext.getResources().getIdentifier(name, "id", mContext.getPackageName());
        if(id>0)
        {
            view = parent.findViewById(id);
        }
        return view;
    }


    /**
     * Immutable-looking snapshot whose constructor also has side effects. It updates the static
     * throttling timestamps and may write the progress to the connection history, so creating one
     * is not free of effects.
     */
    class VideoTestProgress {
        /**
         * onProgressUpdate sends a result intent with no extras when the buffer progress equals
         * this marker.
         */
        public static final int UNKNOWN_PROGRESS = -1;

        public int mBufferProgress;
        public int mPlayProgress;
        public int mStalls;
        public int mStallTime;
        public int mRxBytes;
        public boolean sendSocket = false;
        public int mHeight;

        /**
         * Progress and duration are in the same unit, milliseconds for media or a 0–100 scale for
         * web pages. isStall is 1 when stalled and 0 otherwise, and bFinished forces a history
         * write past the 400 ms throttle.
         */
        public VideoTestProgress(int bufProg, int playProg, int duration, int rxBytes, int stalls, int sTime, int isStall, boolean bFinished, int videoHeight, ICallbacks cb)
        {
            mBufferProgress = bufProg;
            mPlayProgress = playProg;

            // Snapshots are flagged at most once per 2000 ms. Stalled snapshots are always flagged
            // but do not move the timestamp. Example: with a last flag at 10,000 ms, a normal
            // snapshot at 11,500 is not flagged and one at 12,100 is.
            if((prevSendSocket == 0) || (prevSendSocket + 2000) < System.currentTimeMillis() || isStall > 0) {
                if(isStall == 0)
                    prevSendSocket = System.currentTimeMillis();
                sendSocket = true;
            }

            int bufferPermille = 0;
            int playPermille = 0;
            // Converts to per-mille of duration. Example: duration 60,000, buffer 15,000 and play
            // 6,000 give 250 and 100. A zero duration leaves both at 0 instead of dividing by
            // zero.
            if(duration > 0) {
                bufferPermille = bufProg*1000/duration;
                playPermille = playProg*1000/duration;
            }

            mStalls = stalls;
            mStallTime = sTime;
            mRxBytes = rxBytes;
            mHeight = videoHeight;

            // A stall time that grew while less than 10% is buffered is reported as a stall even
            // when the caller passed 0. The growth is remembered in the shared static value.
            if(mStallTime > prevStallTime && bufferPermille < 100) {
                prevStallTime = mStallTime;
                isStall = 1;
            }

            // The history field doubles as a height: it carries 1 for a stall and the video height
            // otherwise.
            if(isStall == 0)
                isStall = videoHeight;

            // History gets at most one write per 400 ms unless the snapshot is final. Bytes are
            // sent in thousands, for example 2,500,000 bytes become 2500.
            if ((System.currentTimeMillis() - 400 > progtimestamp) || bFinished) {
                ReportManager.getConnectionHistory().updateVideoTestHistory(bufferPermille, playPermille, isStall, mRxBytes/1000);
                progtimestamp = System.currentTimeMillis();
            }
        }

    }

    /**
     * Returns bits per second. Example: 500,000 bytes over 2000 ms is 2.0 s, giving 4,000,000 / 2
     * = 2,000,000. Equal start and end times return -1 instead of dividing by zero.
     */
    protected int calculateTransferSpeed(long start, long end, int bytes)
    {

        float secs = (float)(end - start)/1000;

        if(secs == 0)
            return -1;
        // bits per second
        return (int)(bytes * 8 / secs);
    }



    /**
     * Also acts as the SurfaceHolder callback, so the overlay surface can be attached to the
     * player once it exists. Fields here are written from the UI thread, the Timer thread and
     * JavaScript callback threads.
     */
    class VideoTestTask extends AsyncTask<Void, VideoTestProgress, VideoTestProgress> implements SurfaceHolder.Callback {
        protected int videoSize = 0;
        protected int downloadSpeed = 0;
        protected String videoError = null;
        protected VideoTestProgress progress = null;
        private final static String TAG = "VideoTestThread";
        /**
         * Device-wide received-byte count taken as the baseline. Byte totals reported during the
         * run are the current count minus this value.
         */
        private long rxBytes0 = 0;
        private long rxBytes = 0;
        /**
         * Released by completion, errors, page load, the YouTube ended state, buffering completion
         * or reset. The background thread waits on it, so every finishing path must count it down
         * or the wait runs to its timeout.
         */
        CountDownLatch mediaLatch = null;
        private AlertDialog videoDialog;
        private int videoTest = 0;
        private int mPlayPosition;
        private int mPlayDuration = 0;
        private int mBuffPosition;
        private int mStallCount = 0;
        private int mStallDuration = 0;
        private int mAccessDelay = 0;
        private int mPlayDelay = 0;
        private int mLastPlayPos;
        private int mVideoHeight = 0;
        private int mPrevVideoHeight = 0;
        /**
         * Start of the current stall in milliseconds, or 0 when playback is not stalled.
         */
        private long mStallTime = 0;
        /**
         * Buffer position at which the current resolution took effect, or -1 before the first
         * resolution report.
         */
        private long resTime = -1;
        /**
         * Maps a video height, as a string, to the buffered milliseconds spent at that height. It
         * is created only for YouTube runs.
         */
        private JSONObject mResolutions;
        private int isStalled = 0;
        private int lastBuff = -1;
        public int trigger;
        /**
         * Code reported as the result when bError is set. Values come from the media player's
         * extra code, the YouTube page, 98 for a WebView load error or 99 on a latch timeout.
         */
        private int nError = 0;
        private boolean bError = false;
        private boolean bTestComplete = false;
        private Timer playbackTimer;
        /**
         * Time buffering or page loading finished, or 0 until then. It feeds download time and the
         * extra playback wait.
         */
        protected long dtBufferComplete = 0;
        private int mBufferPercent;
        SurfaceHolder surfaceHolder = null;
        private ProgressBar mBufferProgress;
        private ProgressBar mPlayProgress;
        /**
         * Progress broadcasts are sent only when this is true. reset sets it so the cancel-related
         * error path still broadcasts.
         */
        public boolean mUpdateUI = false;
        private EventType testType;


        /**
         * Samples the player every 400 ms on the Timer thread until position reaches duration or
         * an error occurs. It derives play delay, stall count and stall duration from whether the
         * position moved since the last tick.
         */
        class PlaybackTimerTask extends TimerTask {
            @Override
            public void run() {
                if( mPlayPosition != mPlayDuration && !bError)
                {
                    mPlayPosition = mediaPlayer.getCurrentPosition();

                    //when play begins set play to 1 second from now
                    if(mLastPlayPos == 0 && mPlayDelay == 0 && mPlayPosition > 1000) {
                        // Example: with the start at t and a first tick past one second at
                        // t+3,500, the play delay is 2,500 ms.
                        mPlayDelay = (int)(System.currentTimeMillis() - startTimeStamp - 1000);
                    }
                    else if(mPlayPosition == mLastPlayPos  && mPlayPosition > 1000) {
                        if(mStallTime == 0)
                            mStallCount++;
                        else
                            mStallDuration += (System.currentTimeMillis() - mStallTime);

                        mStallTime = System.currentTimeMillis();
                        isStalled = 1;
                    } else if(mPlayPosition > 1000) {
                        mLastPlayPos = mPlayPosition;
                        mStallTime = 0;
                        isStalled = 0;
                    }


                    rxBytes = TrafficStats.getTotalRxBytes();
                    progress = new VideoTestProgress(mBuffPosition, mPlayPosition,mPlayDuration, (int) (rxBytes - rxBytes0), mStallCount, mStallDuration, isStalled, false, mVideoHeight, owner);
                    publishProgress(progress);

                    // After buffering completes, playback continues for 10 more seconds before the
                    // latch is released. The test therefore ends without waiting for the whole
                    // clip; extra countDown calls on a released latch have no effect.
                    if (dtBufferComplete > 0) {
                        if(System.currentTimeMillis() - dtBufferComplete > 10000)
                            mediaLatch.countDown();
                    }
                    return;
                }



           }
        }


        /**
         * Stores only the options; the event, player and views are built later in onPreExecute.
         */
        public VideoTestTask(boolean showDialog, int inTrigger, EventType inType, String videoFile) {
            mUpdateUI = showDialog;
            trigger = inTrigger;
            testType = inType;
        }



        @Override
        protected void onPreExecute() {

            lastBuff = -1;
            tier = getSpeedTier(owner);
            testIsRunning = true;
            surfaceHolder=null;
            mPlayProgress = null;
            mBufferProgress = null;
            startTimeStamp = 0;
            if(testType == EventType.VIDEO_TEST) {
                preExecuteVideoTest();
            } else if(testType == EventType.AUDIO_TEST) {
                preExecuteAudioTest();
            } else if(testType == EventType.WEBPAGE_TEST  || testType == EventType.YOUTUBE_TEST) {
                preExecuteWebTest();
            }
            testEvent.setTier(tier);
            // Trigger 1 and trigger 2 each set their own event flag; any other trigger sets
            // neither.
            if(trigger == 1)
                testEvent.setFlag(4096, true);
            else if(trigger == 2)
                testEvent.setFlag(8192, true);

            playbackTimer = new Timer();

        }

        /**
         * For triggered runs with overlay permission, it shows a dialog whose surface is attached
         * in surfaceCreated. Without the permission it starts the VideoTest activity instead,
         * passing the trigger. Untriggered runs play at half volume and triggered runs are muted.
         */
        private void preExecuteVideoTest() {

            mediaPlayer = new MediaPlayer();
            if (trigger > 0) {
                if (owner.getContext().getPackageManager().checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, owner.getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                    SurfaceView videoView = makeSurfaceView();
                    if (videoView != null) {
                        surfaceHolder = videoView.getHolder();
                        surfaceHolder.setFormat(PixelFormat.OPAQUE);

                        // Registering here means surfaceCreated attaches the player's display once
                        // the surface exists.
                        surfaceHolder.addCallback(this);
                    }
                } else {
                    Intent dialogIntent = new Intent();

                    dialogIntent.setComponent(new ComponentName(owner.getContext().getPackageName(), "com.sydevan.app.uilib.Activities.VideoTest"));
                    dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    dialogIntent.putExtra("KEY_EXTRA_VIDEO_TRIGGER", trigger);
                    owner.getContext().startActivity(dialogIntent);
                }

            }

            //create the new video test event


            testEvent = owner.triggerSingletonEvent(EventType.VIDEO_TEST);

            tier = getSpeedTier(owner);
            testEvent.setTier(tier);

            if(trigger == 1)
                testEvent.setFlag(4096, true);
            else if(trigger == 2)
                testEvent.setFlag(8192, true);

            if(trigger == 0)
                mediaPlayer.setVolume(0.5f,0.5f);
            else
                mediaPlayer.setVolume(0.0f,0.0f);
        }

        /**
         * Audio runs need no view. Untriggered runs play at 0.5 volume and triggered runs at 0.3.
         */
        private void preExecuteAudioTest() {
            testEvent = owner.triggerSingletonEvent(EventType.AUDIO_TEST);
            mediaPlayer = new MediaPlayer();
            if(trigger == 0)
                mediaPlayer.setVolume(0.5f,0.5f);
            else
                mediaPlayer.setVolume(0.3f,0.3f);
        }

        /**
         * The handler is created here so posted WebView work runs on this thread. An overlay
         * WebView is built only for webpage tests with overlay permission; YouTube runs or runs
         * without the permission start an activity instead. Untriggered runs build no view, so
         * runWebpageTest waits for one set through setWebView.
         */
        private void preExecuteWebTest() {
            mediaPlayer = null;
            handler = new Handler();
            if (trigger > 0) {
                if (owner.getContext().getPackageManager().checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, owner.getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED && (testType == EventType.WEBPAGE_TEST)) {
                    webView = makeWebView();


                    if (webView != null)
                        setWebView(webView);
                } else {
                    Intent dialogIntent = new Intent();
                if(testType == EventType.WEBPAGE_TEST)
                    dialogIntent.setComponent(new ComponentName(owner.getContext().getPackageName(), "com.sydevan.app.uilib.Activities.WebPageTest"));
                else
                    dialogIntent.setComponent(new ComponentName(owner.getContext().getPackageName(), "com.sydevan.app.uilib.Activities.YouTubeTest"));
                dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    dialogIntent.putExtra("KEY_EXTRA_VIDEO_TRIGGER", trigger);
                    owner.getContext().startActivity(dialogIntent);
                }
            }

            testEvent = owner.triggerSingletonEvent(testType);

        }

        @Override
        // This is run in a background thread
        protected VideoTestProgress doInBackground(Void... params) {
            LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "doInBackground", "testType: " + testType);

            if(testType == EventType.VIDEO_TEST) {
                SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(owner.getContext());
                mTestUrl = setting.getString("KEY_VIDEO_URL",null);
            } else if(testType == EventType.AUDIO_TEST) {
                SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(owner.getContext());
                mTestUrl = setting.getString("KEY_AUDIO_URL",null);
            } else if(testType == EventType.WEBPAGE_TEST) {
                SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(owner.getContext());
                mTestUrl = setting.getString("KEY_WEB_URL",null);

            } else if(testType == EventType.YOUTUBE_TEST) {
                mTestUrl = "file:///android_asset/mystats/VideoTest.html";

            }

            if(mTestUrl == null || mTestUrl.length() == 0)
                return null;
            // Example: tier 5 turns "…/clip1080.mp4" into "…/clip4G.mp4", cutting at the last
            // "1080" or else at ".mp4". When neither marker appears, or it sits at index 0, the
            // URL is left unchanged.
            if(testType == EventType.VIDEO_TEST) {
                //build the tester url - video id and video server
                int fileId = mTestUrl.lastIndexOf("1080");
                if(fileId == -1)
                    fileId = mTestUrl.lastIndexOf(".mp4");

                if(fileId > 0) {
                    String sNew = mTestUrl.substring(0,fileId);
                    if(tier >= 5)
                        sNew += "4G.mp4";
                    else
                        sNew += "3G.mp4";
                    mTestUrl = sNew;
                }
            }
            // Keeps the text after the last slash as the reported file name, for example
            // "clip4G.mp4".
            int i = mTestUrl.lastIndexOf("/");

            if(i > 0)
                mVideoFile = mTestUrl.substring(i+1);

            if(testType == EventType.VIDEO_TEST) {
                return runVideoTest(true);
            }
            else if(testType == EventType.AUDIO_TEST) {
                return runVideoTest(false);
            }
            else if(testType == EventType.WEBPAGE_TEST || testType == EventType.YOUTUBE_TEST) {
                return runWebpageTest();
            }

            return null;
        }

        /**
         * Waits up to five seconds for a WebView. It then posts the setup to the handler's thread
         * and blocks up to 180 s on the latch. It returns the last snapshot, which is null if none
         * was published.
         */
        private VideoTestProgress runWebpageTest() {
            LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "runWebpageTest", "");

            if (!owner.isOnline()) {
                return null;
            }

            mediaLatch = new CountDownLatch(1);

            int i = 0;
            try{
                while(webView == null && i < 5) {
                    Thread.sleep(1000);
                    i++;
                }
            }catch(Exception e) {

            }
            if(webView == null)
                return null;

            // A duration of 100 makes the web progress values read as percentages in
            // onProgressUpdate.
            mPlayDuration = 100;
            LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "runWebpageTest", "webView.post ");

            handler.post(new Runnable() {
                public void run() {
                    try{
                        LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "runWebpageTest", "run ");

                        // YouTube runs load the bundled page and expose WebViewJavaScriptInterface
                        // as "app" for its callbacks. Autoplay without a user gesture is allowed
                        // on API 17 and above.
                        if(testType == EventType.YOUTUBE_TEST) {
                            mResolutions = new JSONObject();
                            webView.setWebChromeClient(new WebChromeClient() {
                            });


                            // Enable Javascript
                            webView.getSettings().setJavaScriptEnabled(true);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                            }
                            webView.getSettings().setLoadWithOverviewMode(true);
                            webView.getSettings().setUseWideViewPort(true);

                            webView.addJavascriptInterface(new WebViewJavaScriptInterface(owner.getContext()), "app");
                            LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "runWebpageTest", "run " + mTestUrl);

                            webView.loadUrl(mTestUrl);

                        } else {
                            LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "runWebpageTest", "webView.setWebChromeClient ");

                            // The page-load clock starts right before loadUrl. WebTimerTask
                            // republishes received bytes every second until the timer is
                            // cancelled.
                            webView.setWebChromeClient(new WebChromeClient() {
                                public void onProgressChanged(WebView view, int newProgress) {

                                    if(bError)
                                        return;
                                }
                            });

                            LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "runWebpageTest", "webView.loadUrl " + mTestUrl);
                            startTimeStamp = System.currentTimeMillis();
                            webView.getSettings().setJavaScriptEnabled(true);
                            webView.addJavascriptInterface(new WebTestJavaScriptInterface(owner.getContext()), "app");
                            webView.loadUrl(mTestUrl);
                            WebTimerTask timerTask = new WebTimerTask();
                            playbackTimer.scheduleAtFixedRate(timerTask, 1000, 1000);
                            LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "runWebpageTest", "playbackTimerTask ");
                        }


                        webView.setWebViewClient(new WebViewClient(){
                            @Override
                            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "runWebpageTest", "onError " + errorCode + " " + description);
                                bError = true;
                                nError = 98;
                                publishProgress((VideoTestProgress)null);
                                mediaLatch.countDown();
                            }



                            public void onPageFinished(WebView view, String url) {
                                LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "runWebpageTest", "onPageFinished ");
                                if(bError)
                                    return;
                                if(testType == EventType.YOUTUBE_TEST) {
                                    // onPageFinished can fire more than once. The non-zero start
                                    // time lets only the first call set the byte baseline and
                                    // schedule the polling timer.
                                    if (startTimeStamp > 0) {
                                        return;
                                    }

                                    startTimeStamp = System.currentTimeMillis();
                                    rxBytes0 = TrafficStats.getTotalRxBytes();
                                    YoutubeTimerTask timerTask = new YoutubeTimerTask();
                                    playbackTimer.scheduleAtFixedRate(timerTask, 1000, 1000);

                                } else {

                                    // For web pages, the page-finished time is both the play delay
                                    // and the completion time, and it ends the test at once.
                                    mPlayDelay = (int)(System.currentTimeMillis() - startTimeStamp);

                                    dtBufferComplete = System.currentTimeMillis();
                                    rxBytes = TrafficStats.getTotalRxBytes();
                                    progress = new VideoTestProgress(mBuffPosition, mPlayPosition,100, (int) (rxBytes - rxBytes0), 0, 0, 0, false, 0, owner);
                                    publishProgress(progress);
                                    mediaLatch.countDown();
                                }

                            }

                            // Publishes a zero-byte snapshot so listeners see the load begin.
                            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "runWebpageTest", "onPageStarted ");
                                progress = new VideoTestProgress(mBuffPosition, mPlayPosition,100, 0, 0, 0, 0, false, 0, owner);
                                publishProgress(progress);
                            }
                        });
                    }catch(Exception e){
                        LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "runWebpageTest", "webView Exception", e);
                        mediaLatch.countDown();
                    }
                }
            });

            try {

                LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "runWebpageTest", "Waiting ");
                // On timeout the code 99 is recorded and the last snapshot is still returned.
                boolean finished = mediaLatch.await(180000, TimeUnit.MILLISECONDS);
                if (!finished) {
                    LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "runWebpageTest", "timeout");
                    nError = 99;
                }

            } catch (InterruptedException ex) {
                LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "runWebpageTest", "mediaLatch InterruptedException", ex);
            }
            return progress;
        }



        /**
         * Runs each second on the Timer thread and posts to the handler, so publishing happens on
         * the handler's thread.
         */
        class WebTimerTask extends TimerTask {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {

                        rxBytes = TrafficStats.getTotalRxBytes();
                        progress = new VideoTestProgress(mBuffPosition, mPlayPosition,100, (int) (rxBytes - rxBytes0), 0, 0, 0, false, 0, owner);
                        publishProgress(progress);

                    }
                });
            }
        }


        /**
         * Each second it asks the page for its play position; any answer comes back through the
         * JavaScript interface.
         */
        class YoutubeTimerTask extends TimerTask {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {

                        if(webView != null) {
                            callJavascript("javascript:getPlayPosition()");
                        }
                    }
                });
            }
        }

        /**
         * Runs script in the page by loading a javascript: URL on the WebView's thread. The null
         * check covers the view being cleared by onPostExecute before the runnable runs.
         */
        private void callJavascript(final String myfunctionname) {
            webView.post(new Runnable() {

                public void run() {
                    if(webView != null)
                        webView.loadUrl(myfunctionname);
                }
            });
        }

        /**
         * Adds the buffered span at the previous height to its total. Example: with resTime 0 and
         * a switch at buffer 30,000, "720" gains 30,000; a later return to 720 adds to it. The
         * first call only sets the baseline, and JSON errors are ignored.
         */
        private void addResolution() {

            String s = Integer.toString(mPrevVideoHeight);

            if(resTime > -1) {
                try {

                    int diff = (int)(mBuffPosition - resTime);
                    if(mResolutions.has(s)) {
                        diff += mResolutions.getInt(s);
                    }
                    mResolutions.put(s,diff);
                } catch (Exception e) {

                }
            }

            resTime = mBuffPosition;
            mPrevVideoHeight = mVideoHeight;
        }


        /**
         * Receives calls from the YouTube page's JavaScript on a WebView binder thread, not the UI
         * thread. It updates the same task fields as the timer and listeners.
         */
        public class WebViewJavaScriptInterface {

            private Context context;

            public WebViewJavaScriptInterface(Context context){
                this.context = context;
            }

            /**
             * Indexed by state + 1, so player states -1 to 5 map here; for example "1" maps to
             * states[2], "playing". Other values keep the numeric string.
             */
            private String[] states = {"unstarted", "ended", "playing", "paused", "buffering", "unknown", "queued"};
            private int prevPercent = -1;
            private String prevState = "";
            @JavascriptInterface
            public void onYoutubeAPIReady(){
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(owner.getContext());
                String video = prefs.getString("KEY_YOUTUBE_VIDEOID", null);

                if(video != null && video.length() > 0) {
                    mVideoFile = video;
                    String[] parts = video.split("/");

                    video = "'" + parts[0] + "'";

                    if(parts.length > 1)
                        video += ",'" + parts[1] + "'";

                    callJavascript("javascript:startYoutubePlayer ("+video+")");
                }


            }

            @JavascriptInterface
            public void onPlaybackQualityChange(String quality){
                if (quality.equals("highres")) {
                    mVideoHeight = 2000;
                } else if (quality.equals("hd1080")) {
                    mVideoHeight = 1080;
                } else if (quality.equals("hd720")) {
                    mVideoHeight = 720;
                } else if (quality.equals("large")) {
                    mVideoHeight = 480;
                } else if (quality.equals("medium")) {
                    mVideoHeight = 360;
                } else if (quality.equals("small")) {
                    mVideoHeight = 240;
                } else if (quality.equals("tiny")) {
                    mVideoHeight = 144;
                }
                addResolution();
                Toast.makeText(context, "Playback Quality " + quality, Toast.LENGTH_SHORT).show();
            }


            @JavascriptInterface
            public void onError(String code)  {
                LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "doInBackground", "onError " + code + " ");
                bError = true;
                nError = Integer.valueOf(code);
                publishProgress((VideoTestProgress)null);
                mediaLatch.countDown();
            }


            @JavascriptInterface
            public void onPlayerStateChange(String state){
                int i = Integer.valueOf(state);
                if(i >= -1 && i <= 5)
                    state = states[i + 1];
                Toast.makeText(context, "Player State " + state, Toast.LENGTH_SHORT).show();

                if(prevState.equals("playing") && state.equals("buffering") && mPlayPosition > 1000) {
                    mStallCount++;
                    isStalled = 1;
                    mStallTime = System.currentTimeMillis();
                } else if(isStalled == 1 && state.equals("playing")) {
                    isStalled = 0;
                    mStallDuration += (System.currentTimeMillis() - mStallTime);
                }

                prevState = state;

                // YT.PlayerState.ENDED
                if(state.equals("ended")) {
                    mediaLatch.countDown();
                }
            }


            @JavascriptInterface
            public void onPlayProgress(String buffer, String position, String duration)  {
                if(bTestComplete)
                    return;
                int dur = 120;

                try {
                    dur = Integer.valueOf(duration);
                } catch (Exception e)
                {
                    LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "doInBackground", "onPlayProgress exception parsing duration " + duration);
                }
                int buff = 0;

                try {
                    buff = Integer.valueOf(buffer);
                } catch (Exception e) {
                    LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "doInBackground", "onPlayProgress exception buffer " + buffer);
                }
                mPlayPosition = Integer.valueOf(position);
                mPlayDuration = dur * 1000;
                if (mPlayPosition < mPlayDuration && !bError) {

                    // While stalled, each report adds elapsed time and restarts the clock, so
                    // stall duration grows between reports.
                    if(isStalled == 1) {
                        mStallDuration += (System.currentTimeMillis() - mStallTime);
                        mStallTime = System.currentTimeMillis();
                    }

                    // Buffer position only moves forward. A jump straight to 100 from below 10 is
                    // held at the previous value. prevPercent still follows each report, even a
                    // lower one.
                    if(buff > prevPercent) {
                        if(buff == 100 && prevPercent < 10) {
                            buff = prevPercent;
                        }
                        mBuffPosition = mPlayDuration * buff / 100;
                        mBufferPercent = buff;
                    }
                    prevPercent = buff;

                    rxBytes = TrafficStats.getTotalRxBytes();
                    if(buff > 0 && mAccessDelay == 0) {
                        mAccessDelay = (int)(System.currentTimeMillis() - startTimeStamp);
                    }

                    // Buffering counts as complete at 99% or after 20,000,000 received bytes.
                    // Completion time and video size are recorded only once.
                    if (buff >= 99 || (rxBytes - rxBytes0) > 20000000) {
                        mBuffPosition = mPlayDuration;
                        if(dtBufferComplete == 0) {
                            dtBufferComplete = System.currentTimeMillis();
                            progress = new VideoTestProgress(mBuffPosition, mPlayPosition,mPlayDuration, (int) (rxBytes - rxBytes0), mStallCount, mStallDuration, isStalled, false, mVideoHeight, owner);
                            publishProgress(progress);
                            videoSize = (int) (rxBytes - rxBytes0);
                        }
                    }

                    if(mLastPlayPos == 0 && mPlayDelay == 0 && mPlayPosition > 1000) {
                        mPlayDelay = (int)(System.currentTimeMillis() - startTimeStamp - 1000);
                    }

                    progress = new VideoTestProgress(mBuffPosition, mPlayPosition,mPlayDuration, (int) (rxBytes - rxBytes0), mStallCount, mStallDuration, isStalled, false, mVideoHeight, owner);
                    publishProgress(progress);

                    // Once buffering is complete, the next progress report ends the test, so a
                    // YouTube run does not wait for playback to finish.
                    if (dtBufferComplete > 0)
                        mediaLatch.countDown();

                    return;
                }

            }
        }

        /**
         * Receives cumulative counts of loaded images, iframes, data requests and jQuery loads
         * from the page under test, and turns them into progress.
         */
        public class WebTestJavaScriptInterface {


            private int prevPercent = -1;

            private Context context;
            private int imgCount = 0;

            public WebTestJavaScriptInterface(Context context){
                this.context = context;
            }
            private int iframeCount = 0;

            private int dataCount = 0;
            private int jqueryCount = 0;


            @JavascriptInterface
            public void loadedImage(int count) {
                imgCount = count;
                updateProgress();

            }

            @JavascriptInterface
            public void loadedIFrame(int count){
                iframeCount = count;
                updateProgress();

            }

            @JavascriptInterface
            public void loadedData(int count){
                dataCount = count;
                updateProgress();

            }

            @JavascriptInterface
            public void loadedJQuery(int count){

                jqueryCount = count;
                updateProgress();

            }


            private void updateProgress() {

                // Weighted load score. Example: 4 images, 1 iframe, 2 data and 1 jQuery give 1 +
                // 12 + 40 + 5 = 58. The score can pass 100. Access delay is fixed when it first
                // exceeds 4.
                int totalCount = iframeCount + imgCount*3 + dataCount*20 + jqueryCount*5;
                if(mAccessDelay == 0 && totalCount > 4) {
                    mAccessDelay = (int)(System.currentTimeMillis() - startTimeStamp);
                }

                mBuffPosition = totalCount;
                mPlayPosition = totalCount;
                mBufferPercent = totalCount;

                rxBytes = TrafficStats.getTotalRxBytes();
                progress = new VideoTestProgress(mBuffPosition, mPlayPosition,100, (int) (rxBytes - rxBytes0), 0, 0,0, false, 0, owner);
                publishProgress(progress);

            }


        }



        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mediaPlayer.setDisplay(surfaceHolder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }

        /**
         * when the background task is done
         */
        @Override
        protected void onPostExecute(VideoTestProgress progress) {
            bTestComplete = true;



            int downloadTime = (int) (dtBufferComplete - startTimeStamp - mAccessDelay);

            // Clears WebView caches, their databases and every file in the app cache folder before
            // dropping the shared view.
            if(webView != null) {
                webView.clearCache(true);


                owner.getContext().deleteDatabase("webview.db");
                owner.getContext().deleteDatabase("webviewCache.db");
                clearCache(owner.getContext(), 0);

                // Stops the player in the page and closes the last resolution span so its time is
                // counted.
                if(testType == EventType.YOUTUBE_TEST) {
                    webView.loadUrl("javascript:stopVideo()");
                    addResolution();
                }


                webView = null;

            }

            owner.setActiveTestComplete(testType);


            if (videoDialog != null) {

                // Releases the overlay surface before dismissing the dialog that holds it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    if(surfaceHolder != null)
                        surfaceHolder.getSurface().release();
                }
                videoDialog.dismiss();
                videoDialog = null;
            }

            Intent intent = new Intent(ACTION_WEBTEST_COMPLETE);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(owner.getContext());
            prefs.edit().putBoolean("KEY_VIDEOTEST_INPROGRESS",false).commit();
            if(progress != null)
            {
                intent.putExtra(EXTRA_RXBYTES, progress.mRxBytes);
                intent.putExtra(EXTRA_STALLS, progress.mStalls);
                intent.putExtra(EXTRA_STALL_TIME, progress.mStallTime);
            }
            intent.putExtra(EXTRA_ACCESS_DELAY, mAccessDelay);
            intent.putExtra(EXTRA_PLAY_DELAY, mPlayDelay);
            intent.putExtra(EXTRA_DURATION, mPlayDuration);
            // The broadcast's download time includes access delay, unlike the value stored on the
            // event.
            intent.putExtra(EXTRA_DOWNLOAD_TIME, (int) (dtBufferComplete - startTimeStamp));
            intent.putExtra(EXTRA_EVENTTYPE, testType);

            // The event gets results only when a snapshot exists. The error code is used only when
            // bError is set. The event is staged only after its GPS fix has finished.
            if(testEvent != null) {
                int resultCode = 0;
                if(bError)
                    resultCode = nError;
                if(progress != null) {
                    testEvent.setVideoResult(mPlayDelay, mAccessDelay, videoSize / 1000, progress.mStalls, progress.mStallTime, mVideoFile, mVideoHeight, downloadTime, mBufferPercent, resultCode, mResolutions);
                    owner.localReportEvent(testEvent);
                }


                if (testEvent.isGPSFinished()) {
                    Location lastLoc = testEvent.getLastLocation();
                    owner.temporarilyStageEvent(testEvent, null, lastLoc);
                }
                intent.putExtra(EXTRA_EVENTID, testEvent.getLocalID());

            }

            // Stops the repeating sampling tasks so they no longer touch the released player or
            // view.
            if(playbackTimer!=null) {
                playbackTimer.cancel();
            }


            // Stops, resets and releases the shared player, then clears it so the next run creates
            // a new one.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying())
                    mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }



            owner.getContext().sendBroadcast(intent);

       }

        /**
         * while the background task is running, sending update
         */
        @Override
        protected void onProgressUpdate(VideoTestProgress... progress) {
            if(mUpdateUI) {

                Intent intent = null;

                if (progress == null  || progress[0] == null) {
                    intent = new Intent(ACTION_WEBTEST_ERROR);
                    if(!owner.isOnline())
                        intent.putExtra("error", owner.getContext().getString(R.string.getstarted_register_unknownhost));
                } else {
                    if(testEvent == null)
                        return;

                    VideoTestProgress prog = progress[0];
                    intent = new Intent(ACTION_WEBTEST_RESULT);
                    if(prog.mBufferProgress!=VideoTestProgress.UNKNOWN_PROGRESS) {
                        intent.putExtra(EXTRA_BUFFER_PROGRESS, prog.mBufferProgress);
                        intent.putExtra(EXTRA_PLAY_PROGRESS, prog.mPlayProgress);
                        intent.putExtra(EXTRA_RXBYTES, prog.mRxBytes);
                        intent.putExtra(EXTRA_STALLS, prog.mStalls);
                        intent.putExtra(EXTRA_STALL_TIME, prog.mStallTime);
                        intent.putExtra(EXTRA_ACCESS_DELAY, mAccessDelay);
                        intent.putExtra(EXTRA_PLAY_DELAY, mPlayDelay);
                        intent.putExtra(EXTRA_VIDEO_RES, prog.mHeight);
                        intent.putExtra(EXTRA_DURATION, mPlayDuration);
                        if(startTimeStamp <= 0)
                            intent.putExtra(EXTRA_DOWNLOAD_TIME, 0);
                        else if (dtBufferComplete > 0)
                            intent.putExtra(EXTRA_DOWNLOAD_TIME, (int) (dtBufferComplete - startTimeStamp));
                        else
                            intent.putExtra(EXTRA_DOWNLOAD_TIME, (int)(System.currentTimeMillis() - startTimeStamp));
                        intent.putExtra(EXTRA_SENDSOCKET, prog.sendSocket);
                        intent.putExtra(EXTRA_EVENTTYPE, testType.getIntValue());

                        // Example: buffer 48,000 and play 30,000 of 120,000 give 40% and 25% for
                        // the overlay bars.
                        if (mPlayDuration > 0) {
                            int percentComplete = prog.mBufferProgress*100/mPlayDuration;
                            int percentPlayed = prog.mPlayProgress*100/mPlayDuration;

                            setProgress(percentComplete, percentPlayed);
                        }



                    }
                }

                owner.getContext().sendBroadcast(intent);
            }
        }



        @Override
        protected void onCancelled() {

        }


        /**
         * Clearing testEvent makes later progress updates return early and keeps onPostExecute
         * from reporting the event.
         */
        public void reset() {

            //unstage the test event
            if(testEvent != null) {
                owner.unstageEvent(testEvent);
            }

            LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "onCancelled", "action video test cancelled");
            Intent intent = new Intent(ACTION_WEBTEST_CANCELLED);
            owner.getContext().sendBroadcast(intent);

            testEvent = null;
            mUpdateUI = true;
            playbackTimer.cancel();
            // the latch is only created once the background test has started
            if(mediaLatch != null)
                mediaLatch.countDown();
        }


        /**
         * Builds the test URL with the token, event id, current tier and interval as size.
         */
        protected String buildSpeedUrl(int kbps, int interval)  {

            return mTestUrl + "?token=" + vid_token + "&id=" + video_eventid + "&tier=" + getSpeedTier(owner) + "&size=" + interval;
        }

        /**
         * Performs a blocking HTTP request, so it must run off the main thread. It uses the first
         * server in the reply and stores the token and event id for buildSpeedUrl. An "eventid" of
         * "null" becomes 0. Missing fields throw JSONException.
         */
        public String getSpeedUrl() throws Exception, JSONException {
            //configure the uri
            String url = Global.getString(mContext, "MMC_URL_SPEED");

            url += "/choose?";
            url += "apiKey=" + Global.getApiKey(mContext);
            url += "&ipv4=" + DeviceInfo.getIPAddress();

            LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "getSpeedUrl", "master url: " + url);

            String sReturn = WebReporter.getHttpURLResponse(url, true);
            JSONObject info = new JSONObject(sReturn);
            String token = info.getString("token");
            String eventId = info.getString("eventid");

            JSONArray servers = info.getJSONArray("server");
            JSONObject server = servers.getJSONObject(0);
            String server_ipv4 = server.getString("ip");

            JSONObject stest = server.getJSONObject("speedtest");
            int txport = stest.getInt("port");

            vid_token = token;
            String newUrl = "http://" + server_ipv4 + ":" + txport + "/";

            if(eventId.equals("null")) {
                video_eventid = 0;
            }
            else
                video_eventid = Long.valueOf(eventId);

            return newUrl;

        }



        /**
         * Shows the video layout as a system-alert dialog, which needs the overlay permission
         * checked by the caller. Both the close text and the logo cancel the run.
         */
        private SurfaceView makeSurfaceView() {
            //create custom dialog from the view layout
            View view = inflateView("video_box");
            AlertDialog.Builder builder = new AlertDialog.Builder(owner.getContext());
            builder.setView(view);

            //create and show the dialog
            videoDialog = builder.create();
            videoDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            videoDialog.show();

            //get the progress bar
            mBufferProgress = (ProgressBar) findView(videoDialog, "buffer_progress");
            mPlayProgress = (ProgressBar) findView(videoDialog, "play_progress");
            //get the surfaceview
            SurfaceView sView = (SurfaceView) findView(videoDialog, "surfaceView1");

            TextView closeVideo = (TextView) findView(videoDialog, "textClose");
            closeVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    killTest(testType.getIntValue());
                }
            });

            ImageView actionLogo = (ImageView) findView(videoDialog, "actionBarLogo");
            actionLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    killTest(testType.getIntValue());
                }
            });

            return sView;
        }

        /**
         * Updates the overlay bars only when a dialog with a buffer bar exists; other runs skip
         * this.
         */
        private void setProgress(int percentComplete, int percentPlayed) {
            if (videoDialog != null && mBufferProgress != null) {

                if(mBufferProgress!=null)
                    mBufferProgress.setProgress(percentComplete);
                if(mPlayProgress!=null)
                    mPlayProgress.setProgress(percentPlayed);
            }
        }

        /**
         * Builds the web or YouTube overlay dialog. Its close text and logo cancel the run, and it
         * returns the layout's WebView, which may be null.
         */
        private WebView makeWebView() {
            LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "makeWebView", "");
           WebView webView = null;
            View view = null;

            //create custom dialog from the view layout
           if(testType == EventType.WEBPAGE_TEST)
                view = inflateView("webtest_box");
            else if(testType == EventType.YOUTUBE_TEST)
                view = inflateView("youtube_box");

            AlertDialog.Builder builder = new AlertDialog.Builder(owner.getContext());
            builder.setView(view);

            //create and show the dialog
            videoDialog = builder.create();
            videoDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            videoDialog.show();

            //get the progress bar
            mBufferProgress = (ProgressBar) findView(videoDialog, "buffer_progress");
            mPlayProgress = (ProgressBar) findView(videoDialog, "play_progress");

            TextView closeVideo = (TextView) findView(videoDialog, "textClose");
            closeVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    killTest(testType.getIntValue());
                }
            });

            ImageView actionLogo = (ImageView) findView(videoDialog, "actionBarLogo");
            actionLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    killTest(testType.getIntValue());
                }
            });

            //get the webview
            webView = (WebView) findView(videoDialog, "webView1");



            return webView;
        }


        /**
         * Prepares the player asynchronously, samples it on a timer and blocks up to 500 s on the
         * latch. Offline returns null. Any exception publishes a failure snapshot and then an
         * error.
         */
        private VideoTestProgress runVideoTest(boolean bVideo) {
            try {
                if (!owner.isOnline()) {
                    return null;
                }

                if(videoTest < 0) {
                    return null;

                }


                Thread.sleep(1000);

                testEvent.setEventId(video_eventid);
                // The final flag forces this first UNKNOWN_PROGRESS snapshot into the history past
                // the 400 ms throttle.
                progress = new VideoTestProgress(VideoTestProgress.UNKNOWN_PROGRESS, 0,0, 0, 0, 0, 0, true, 0, owner);
                publishProgress(progress);

                tier = getSpeedTier(owner);

                if (tier != testEvent.getTier()) {

                    // (tier + 1) / 2 groups tiers in pairs, so 3 and 4 both give 2 and a change
                    // between them keeps the tier. Any other change, such as 4 to 5, sets the
                    // event tier to 9.
                    if ((tier + 1) / 2 != 2 || (testEvent.getTier() + 1) / 2 != 2) {
                        testEvent.setTier(9);
                    }
                }

                // Created before any listener is registered, because every listener counts it
                // down.
                mediaLatch = new CountDownLatch(1);
                if(!bVideo) {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }

                mediaPlayer.setDataSource(mTestUrl);

                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "doInBackground", "onError " + what + " " + extra);
                        bError = true;
                        nError = extra;
                        publishProgress((VideoTestProgress)null);
                        mediaLatch.countDown();
                        return false;
                    }
                });

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer player) {
                        // This local value is only logged; the field set after prepareAsync
                        // remains the byte baseline.
                        long rxBytes0 = TrafficStats.getTotalRxBytes();
                        LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "doInBackground", "onPrepared " + (rxBytes0));
                        mPlayDuration = mediaPlayer.getDuration();
                        mVideoHeight = mediaPlayer.getVideoHeight();
                        // Before preparation the duration is 100, so buffer positions were
                        // percents. This rescales them, for example 30 becomes 30 × 60,000 / 100 =
                        // 18,000 ms.
                        mBuffPosition = mBuffPosition * mPlayDuration / 100;
                        mediaPlayer.start();
                    }
                });

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {

                        LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "doInBackground", "onCompletion ");
                        if(bError)
                            return;
                        mPlayPosition = mPlayDuration;

                        progress = new VideoTestProgress(mBuffPosition, mPlayPosition,mPlayDuration, (int) (rxBytes - rxBytes0), mStallCount, mStallDuration, isStalled, false, mVideoHeight, owner);
                        publishProgress(progress);
                        mediaLatch.countDown();


                    }
                });

                mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {

                        // Updates are ignored once the video size is known. An early 100% report
                        // while the last value was under 50 and nothing had played is skipped.
                        rxBytes = TrafficStats.getTotalRxBytes();

                        if(videoSize > 0)
                            return;

                        if(mp != null) {
                            if(percent >= 100 && lastBuff < 50 && mPlayPosition == 0) {
                                return;
                            }

                            lastBuff = percent;
                            mPlayPosition = mp.getCurrentPosition();
                            mBuffPosition = mPlayDuration * percent / 100;
                            mBufferPercent = percent;

                            if(mAccessDelay == 0) {
                                mAccessDelay = (int)(System.currentTimeMillis() - startTimeStamp);
                            }


                            if (percent >= 100  && dtBufferComplete == 0) {
                                    dtBufferComplete = System.currentTimeMillis();
                                progress = new VideoTestProgress(mBuffPosition, mPlayPosition, mPlayDuration, (int) (rxBytes - rxBytes0), mStallCount, mStallDuration, isStalled, false, mVideoHeight, owner);
                                publishProgress(progress);
                                videoSize = (int) (rxBytes - rxBytes0);

                            }



                        }
                    }
                });



                // Until onPrepared, a duration of 100 makes buffer positions percents.
                startTimeStamp = System.currentTimeMillis();
                mPlayDuration = 100;
                try {
                    mediaPlayer.prepareAsync();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }


                // The baseline is taken after prepareAsync starts, so bytes fetched by preparation
                // are counted in the test.
                rxBytes0 = TrafficStats.getTotalRxBytes();
                LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "doInBackground", "runVideoTest " + rxBytes0);



                PlaybackTimerTask timerTask = new PlaybackTimerTask();
                // Sampling starts after one second and repeats every 400 ms, the same spacing as
                // the history throttle.
                playbackTimer.scheduleAtFixedRate(timerTask,1000 ,400);


                try {
                    boolean finished = mediaLatch.await(500000, TimeUnit.MILLISECONDS);
                    if (!finished) {
                        LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "runVideoTest", "timeout out");
                        nError = 99;
                    }

                } catch (InterruptedException ex) {
                    LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "runVideoTest", "mediaLatch InterruptedException", ex);
                }




            } catch (Exception ex) {

                LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "run", "video test failed", ex);
                VideoTestProgress progress = new VideoTestProgress(1000, 0,0, 0, 0, 0, 0, true, 0, owner);
                publishProgress(progress);
                publishProgress((VideoTestProgress)null);
                return progress;

            }

            return progress;

        }

    }

}
