/*
 * Drives the video, audio, web page and YouTube active tests end to end under Robolectric. Each
 * test writes its addresses into the default preferences and starts the test through the service.
 * It then plays the part of the media player or of the page's scripts, and waits in complete for
 * the completion broadcast before checking the JSON result stored for that event type. openScreen
 * takes the screen the service launched and waits for its WebViewClient, and call invokes the
 * page's JavaScript interface by name, so callbacks arrive in the order a real page would send
 * them.
 */
package com.sydevan.com.mmcextension.EventTriggers;

import static com.sydevan.app.Host.results;
import static com.sydevan.app.Host.stored;
import static com.sydevan.app.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.sydevan.app.Host;
import com.sydevan.app.corelib.MainService;
import com.sydevan.app.corelib.MainServiceTest;
import com.sydevan.app.uilib.Activities.WebPageTest;
import com.sydevan.app.uilib.Activities.YouTubeTest;
import com.sydevan.app.utillib.DataObjects.EventType;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/** Video, audio, web page and YouTube tests (job 9), started through the main service. */
@RunWith(RobolectricTestRunner.class)
public class VideoTestsTest {

    /**
     * Set anew in setUp for each test; prefs is the application's default preference store, which
     * holds the addresses the media tests read.
     */
    private Application app;
    private MainService service;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = Host.registered();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        service = MainServiceTest.startFromScreen();
    }

    /** Runs the test to its complete broadcast and returns the stored event's video result. */
    private JSONObject complete(EventType type) throws Exception {
        // The event type extra is checked so that a broadcast for another test type fails here
        // instead of being taken as this one's end.
        Intent done = waitFor(VideoTestTrigger.ACTION_WEBTEST_COMPLETE, 30);
        assertEquals(type, done.getSerializableExtra(VideoTestTrigger.EXTRA_EVENTTYPE));
        // The assertions read the result from the stored event row, so they check what was saved
        // rather than what was broadcast.
        return results(stored(type));
    }

    @Test
    public void videoAndAudioPlayToTheEnd() throws Exception {
        // the media the host can play: the video (named for a 3G tier) and the audio clip
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://media.example/clip3G.mp4"),
                new ShadowMediaPlayer.MediaInfo(3000, 200));
        // MediaInfo takes a duration and a preparation delay in milliseconds: the video lasts 3000
        // and is ready after 200, the audio lasts 2000 and is ready after 100.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://media.example/tone.mp3"),
                new ShadowMediaPlayer.MediaInfo(2000, 100));
        // The preference names a 1080 clip, yet the stored file is expected to be clip3G.mp4, the
        // registered one, so the video test chooses its file from this address rather than playing
        // the address as given.
        prefs.edit().putString("KEY_VIDEO_URL", "http://media.example/clip1080.mp4")
                .putString("KEY_AUDIO_URL", "http://media.example/tone.mp3").commit();

        service.startActiveTest(EventType.VIDEO_TEST);
        JSONObject video = complete(EventType.VIDEO_TEST);
        assertEquals("clip3G.mp4", video.getString("file"));
        assertEquals(0, video.getInt("resultCode"));
        assertEquals(0, video.getInt("stalls"));

        // Clearing the broadcasts keeps complete from picking up the video run's completion while
        // it waits for the audio one.
        shadowOf(app).clearBroadcastIntents();
        service.startActiveTest(EventType.AUDIO_TEST);
        assertEquals("tone.mp3", complete(EventType.AUDIO_TEST).getString("file"));
    }

    @Test
    public void videoTestWithoutAnAddressEnds() throws Exception {
        // No address is set, yet the test must still send its completion and leave the event not
        // running.
        service.startActiveTest(EventType.VIDEO_TEST);
        complete(EventType.VIDEO_TEST);
        assertFalse(service.getCallbacks().isEventRunning(EventType.VIDEO_TEST));
    }

    /** Opens the screen the test asked for, as the host does, and returns its web view. */
    private WebView openScreen(Class<? extends Activity> screen) throws InterruptedException {
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), start.getComponent().getClassName());
        // The activity is built from the launch intent itself, so the extras the service put in
        // reach the screen.
        Activity activity = Robolectric.buildActivity(screen, start).setup().get();
        WebView webView = activity.findViewById(com.sydevan.app.uilib.R.id.webView1);
        // The tests call onPageFinished on this client, so they wait up to 5 for the screen to
        // install it.
        Host.idleUntil(() -> shadowOf(webView).getWebViewClient() != null, 5);
        return webView;
    }

    /**
     * Invokes every public method of that name with the given arguments, found by reflection on
     * the object's runtime class; with no such method nothing is called and nothing is thrown.
     */
    private static void call(Object app, String method, Object... args) throws Exception {
        for (java.lang.reflect.Method m : app.getClass().getMethods())
            if (m.getName().equals(method))
                m.invoke(app, args);
    }

    @Test
    public void webPageLoads() throws Exception {
        prefs.edit().putString("KEY_WEB_URL", "http://localhost:8787/webtest.html").commit();
        service.startActiveTest(EventType.WEBPAGE_TEST);
        WebView webView = openScreen(WebPageTest.class);
        ShadowWebView browser = shadowOf(webView);
        assertEquals("http://localhost:8787/webtest.html", browser.getLastLoadedUrl());
        // the page's scripts report what loaded, then the page finishes
        Object app = browser.getJavascriptInterface("app");
        call(app, "loadedJQuery", 1);
        call(app, "loadedImage", 1);
        call(app, "loadedIFrame", 1);
        call(app, "loadedData", 1);
        browser.getWebViewClient().onPageFinished(webView, browser.getLastLoadedUrl());
        JSONObject web = complete(EventType.WEBPAGE_TEST);
        assertEquals(29, web.getInt("bufferPercent"));
        assertEquals("webtest.html", web.getString("file"));
    }

    @Test
    public void youTubeVideoBuffers() throws Exception {
        // The id holds two parts separated by a slash, which become the two arguments of the start
        // call checked below.
        prefs.edit().putString("KEY_YOUTUBE_VIDEOID", "abc123/def456").commit();
        service.startActiveTest(EventType.YOUTUBE_TEST);
        WebView webView = openScreen(YouTubeTest.class);
        ShadowWebView browser = shadowOf(webView);
        assertEquals("file:///android_asset/mystats/VideoTest.html", browser.getLastLoadedUrl());
        Object app = browser.getJavascriptInterface("app");
        // Idling the main looper lets the screen's answer to the ready call run, and that answer
        // loads the start script.
        call(app, "onYoutubeAPIReady");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("javascript:startYoutubePlayer ('abc123','def456')", browser.getLastLoadedUrl());
        browser.getWebViewClient().onPageFinished(webView, "file:///android_asset/mystats/VideoTest.html");
        // After the quality change and two progress reports the test completes; the second
        // report's first value, 100, is what the stored bufferPercent shows, and height 720
        // matches hd720.
        call(app, "onPlaybackQualityChange", "hd720");
        call(app, "onPlayProgress", "40", "1500", "60");
        call(app, "onPlayProgress", "100", "2500", "60");
        JSONObject youtube = complete(EventType.YOUTUBE_TEST);
        assertEquals(720, youtube.getInt("height"));
        assertEquals(100, youtube.getInt("bufferPercent"));
        assertTrue(youtube.getJSONObject("resolutions").has("720"));
    }
}
