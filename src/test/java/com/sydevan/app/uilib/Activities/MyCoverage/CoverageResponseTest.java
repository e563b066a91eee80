/*
 * Checks that CoverageResponse survives a Parcel round trip, both as a full response with bounds,
 * PNG size and operator id and as an error response built from one int. A full response reads -1
 * as its error resource. An error response comes back with zero bounds and size and a null
 * operator.
 */
package com.sydevan.app.uilib.Activities.MyCoverage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoverageResponseTest {

    private static CoverageResponse roundTrip(CoverageResponse response) {
        Parcel parcel = Parcel.obtain();
        response.writeToParcel(parcel, 0);
        // The parcel must be rewound before reading, or createFromParcel would start after the
        // written data.
        parcel.setDataPosition(0);
        return CoverageResponse.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void boundsAndOperatorRoundTrip() {
        CoverageResponse back = roundTrip(new CoverageResponse(12, 45.1, 45.2, -73.6, -73.5, "310260"));
        // A delta of 0 requires the doubles to come back exactly equal.
        assertEquals(45.1, back.lat0, 0);
        assertEquals(45.2, back.lat1, 0);
        assertEquals(-73.6, back.lng0, 0);
        assertEquals(-73.5, back.lng1, 0);
        assertEquals(12, back.getPngsize());
        assertEquals("310260", back.getOperatorId());
        assertEquals(-1, back.getErrorMessageResource());
    }

    @Test
    public void errorResponseParcelsEmpty() {
        CoverageResponse back = roundTrip(new CoverageResponse(7));
        assertEquals(0, back.lat1, 0);
        assertEquals(0, back.getPngsize());
        assertNull(back.getOperatorId());
        assertEquals(7, back.getErrorMessageResource());
    }
}
