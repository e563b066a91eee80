/*
 * Checks three things: UsageLimits against stored preferences, EventType lookup by integer code,
 * and WebReporter's form encoding. UsageLimits is built on the callbacks of a service started
 * through MainServiceTest.startFromScreen and reads the default shared preferences. The usage
 * profile is read on each call, while the travel setting is read again only by
 * updateTravelPreference.
 */
package com.sydevan.app.utillib.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.sydevan.app.corelib.MainServiceTest;
import com.sydevan.app.utillib.DataObjects.EventType;
import com.sydevan.app.utillib.Reporters.WebReporter.WebReporter;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void usageLimitsFollowProfileAndTravelPreference() {
        UsageLimits limits = new UsageLimits(MainServiceTest.startFromScreen().getCallbacks());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals(10, limits.getTravelPeriod());
        assertTrue(limits.getTravelEnabled());

        // A stored profile of 9 reads back as 3, and with it the travel period drops from 10 to 5.
        prefs.edit().putInt("KEY_SETTINGS_USAGE_PROFILE", 9).putString("KEY_SETTINGS_TRAVEL_DETECT", "0").commit();
        assertEquals(3, limits.getUsageProfile());
        assertEquals(5, limits.getTravelPeriod());
        assertEquals(1, limits.getTravelDetectionLevel());   // not re-read yet
        // Only after this call does the "0" travel-detect value turn travel off.
        limits.updateTravelPreference();
        assertFalse(limits.getTravelEnabled());

        // Under profile 0 the fourth call, the third one passing true, is refused for EVT_FILLIN,
        // while a TRAVEL_CHECK request right after is not.
        prefs.edit().putInt("KEY_SETTINGS_USAGE_PROFILE", 0).commit();
        assertFalse(limits.exceededGps(EventType.EVT_FILLIN, true));
        assertFalse(limits.exceededGps(EventType.EVT_FILLIN, false));
        assertFalse(limits.exceededGps(EventType.EVT_FILLIN, true));
        assertTrue(limits.exceededGps(EventType.EVT_FILLIN, true));
        assertFalse(limits.exceededGps(EventType.TRAVEL_CHECK, false));
    }

    @Test
    public void eventTypeByCode() {
        assertEquals(EventType.YOUTUBE_TEST, EventType.get(EventType.YOUTUBE_TEST.getIntValue()));
        // A code with no type gives null rather than an exception.
        assertNull(EventType.get(-5));
    }

    @Test
    public void urlEncodedFormatJoinsEncodedPairs() {
        List<Pair> params = Arrays.asList(new Pair("apiKey", "a b&c"), new Pair("count", 2));
        // Values are URL-encoded with a space as '+' and '&' as %26, the non-string 2 is written
        // as its text, and pairs are joined with '&'.
        assertEquals("apiKey=a+b%26c&count=2", WebReporter.URLEncodedFormat(params));
    }
}
