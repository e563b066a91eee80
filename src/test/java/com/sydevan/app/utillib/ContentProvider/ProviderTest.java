/*
 * Exercises Provider directly, without a ContentResolver. It covers insert, query, delete and
 * getType on content URIs under one authority, the handling of an unknown table, and
 * getDistanceTravelled over stored locations. Each test builds a new Provider on the Robolectric
 * application. Location rows go in through addLocation with timestamp, latitude, longitude and
 * accuracy.
 */
package com.sydevan.app.utillib.ContentProvider;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    /**
     * Table names are appended to this authority; an unknown name must make insert throw
     * IllegalArgumentException and delete return -1.
     */
    private static final String BASE = "content://com.sydevan.app.mmcutility.ContentProvider.Tables/";
    private static final Uri LOCATIONS = Uri.parse(BASE + "locations");
    private Provider provider;

    @Before
    public void setUp() {
        provider = new Provider(RuntimeEnvironment.getApplication());
    }

    private void addLocation(long timestamp, double lat, double lng, float accuracy) {
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        values.put("latitude", lat);
        values.put("longitude", lng);
        values.put("accuracy", accuracy);
        provider.insert(LOCATIONS, values);
    }

    private int count(Uri uri) {
        // Queries with no projection, selection or order and returns the row count;
        // try-with-resources closes the cursor on return.
        try (Cursor c = provider.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void rowsRoundTripAndDelete() {
        ContentValues signal = new ContentValues();
        signal.put("timestamp", 1000L);
        signal.put("signal", -85);
        provider.insert(Uri.parse(BASE + "signal_strengths"), signal);
        try (Cursor c = provider.query(Uri.parse(BASE + "signal_strengths"), new String[]{"signal"}, null, null, null)) {
            c.moveToFirst();
            assertEquals(-85, c.getInt(0));
        }
        // A URI ending in an id maps to the single-item MIME type, a bare table URI to the
        // directory type.
        assertEquals(TablesEnum.LOCATIONS.ContentItemType, provider.getType(Uri.parse(BASE + "locations/3")));
        assertEquals(TablesEnum.BASE_STATIONS.ContentType, provider.getType(Uri.parse(BASE + "base_stations")));
        // delete returns the rows removed: 1 for the matching signal row, -1 for a table the
        // provider does not know.
        assertEquals(1, provider.delete(Uri.parse(BASE + "signal_strengths"), "signal = ?", new String[]{"-85"}));
        assertEquals(-1, provider.delete(Uri.parse(BASE + "unknown"), null, null));
    }

    @Test(expected = IllegalArgumentException.class)
    public void insertIntoUnknownUriThrows() {
        provider.insert(Uri.parse(BASE + "unknown"), new ContentValues());
    }

    @Test
    public void distanceIsBetweenFirstAndLastAccurateFix() {
        long now = System.currentTimeMillis();
        addLocation(now - 50000, 60.0, 10.0, 10);
        addLocation(now - 40000, 61.0, 10.0, 500);   // inaccurate: left out
        addLocation(now - 30000, 60.001, 10.001, 20);
        addLocation(now - 900000, 50.0, 10.0, 5);    // outside the window
        // Expected distance: 20015086.79602057 / 180 is about 111195 m per degree, so 0.001
        // degrees of latitude is about 111.2 m. The same longitude step scaled by cos 60° is about
        // 55.6 m, for about 124.3 m in all.
        double lat = 0.001 * 20015086.79602057 / 180;
        double lng = lat * Math.cos(Math.PI * 60 / 180);
        // A window of 60 takes in the fixes 50 s and 30 s old but not the one 900 s old; a window
        // of 1 leaves no pair, so the distance is 0.
        assertEquals(Math.sqrt(lat * lat + lng * lng), provider.getDistanceTravelled(60), 0.01);
        assertEquals(0, provider.getDistanceTravelled(1), 0);
    }
}
