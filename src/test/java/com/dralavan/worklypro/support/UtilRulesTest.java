/*
 * Tests helpers in Util and PrefMgr: bidding JSON round trips, money and distance formatting,
 * repost time, password hashing, the ocean check and empty preference lists. Robolectric supplies
 * working Android framework classes, org.json among them, off a device.
 */
package com.dralavan.worklypro.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test
    public void biddingJsonBothWays() {
        ArrayList<POJOBidding> al = new ArrayList<>();
        al.add(new POJOBidding(1250, "plumber", 3));
        al.add(new POJOBidding(75, "roof", -1));

        // With keepPos true each stored pos survives the round trip, including the -1 of the
        // second bid.
        ArrayList<POJOBidding> kept = Util.biddingJSONToAL(Util.biddingALToJSON(al, true));
        assertEquals(2, kept.size());
        assertEquals(1250, kept.get(0).amt);
        assertEquals("roof", kept.get(1).word);
        assertEquals(-1, kept.get(1).pos);
        // Without keepPos the list order becomes the positions
        assertEquals(1, Util.biddingJSONToAL(Util.biddingALToJSON(al, false)).get(1).pos);

        // A null, an empty bids array and text that is not JSON all give an empty list rather than
        // an exception.
        assertEquals(0, Util.biddingJSONToAL(null).size());
        assertEquals(0, Util.biddingJSONToAL("{'bids':[]}").size());
        assertEquals(0, Util.biddingJSONToAL("not json").size());
    }

    @Test
    public void formatsAndUnits() {
        assertEquals("$12.50", Util.formatCurrency(1250));
        assertEquals("$0.05", Util.formatCurrency(5));

        PrefMgr.putMeasure(PrefMgr.KEY_KILOMETERS);
        // The progress value 5000 reads as metres: 5.0 km, or 5000 / 1609.34 ≈ 3.1 mi, with one
        // decimal.
        assertEquals("Radius: 5.0 km", Util.distanceFromProgress("Radius:", 5000));
        PrefMgr.putMeasure(PrefMgr.KEY_MILES);
        assertEquals("Radius: 3.1 mi", Util.distanceFromProgress("Radius:", 5000));

        // The argument is minutes: 260 = 4 × 60 + 20, and minutes are padded to two digits, so 5
        // gives 0h 05m.
        assertEquals("4h 20m", Util.hoursMinToRepost(260));
        assertEquals("0h 05m", Util.hoursMinToRepost(5));

        assertEquals("30c952fab122c3f9759f02a6d95c3758b246b4fee239957b2d4fee46e26170c4", Util.hashPwd("pw"));

        assertTrue(Util.gpsInOcean(0, 0));
        assertFalse(Util.gpsInOcean(37.77, -122.43));
    }

    @Test
    public void aPrefListNeverStoredIsEmpty() {
        assertTrue(PrefMgr.getListFromPrefKey("never_stored").isEmpty());
    }
}
