/*
 * Checks Comm's helpers on fixed inputs: getInt turns "v2048b7" into "2048", removeRepeatParam
 * drops a bare trailing "?", and getUTCTimeStamp returns epoch seconds whatever the default time
 * zone is.
 */
package com.lornevio.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The string and time helpers of Comm. */
@RunWith(RobolectricTestRunner.class)
public class CommTest {

    @Test
    public void helpersKeepWholeNumbersBareQueriesAndTheTimeInAnyZone() {
        assertEquals("2048", Comm.getInt("v2048b7"));
        assertEquals("http://a.example/x", Comm.removeRepeatParam("http://a.example/x?"));

        // The default zone is shared by the whole JVM, so it is saved here and restored in
        // finally, which keeps later tests unaffected.
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
            long stamp = Comm.getUTCTimeStamp();
            // A zone-dependent stamp would be off by eight hours in this UTC+8 zone; the five
            // seconds of slack only cover the time between the two clock reads.
            assertTrue(stamp + " s", Math.abs(System.currentTimeMillis() / 1000 - stamp) < 5);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
