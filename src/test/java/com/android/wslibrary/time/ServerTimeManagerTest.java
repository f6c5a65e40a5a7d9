/*
 * Checks the shared ServerTimeManager clock. A server time, once set, keeps advancing with elapsed
 * device time, and several text forms are accepted. Text that cannot be read returns false and
 * leaves the earlier time in place. Every check compares against one fixed server moment.
 */
package com.android.wslibrary.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerTimeManagerTest {

    private static final LocalDateTime SERVER_TIME = new LocalDateTime(2030, 1, 1, 10, 0, 0);

    /**
     * Signed whole seconds from the fixed server moment to the given time; the result is negative
     * when the time is earlier.
     */
    private static int secondsPast(LocalDateTime time) {
        return Seconds.secondsBetween(SERVER_TIME, time).getSeconds();
    }

    @Test
    public void keepsTheServerClockAndMovesOnWithTheDevice() throws Exception {
        ServerTimeManager clock = ServerTimeManager.getInstance();
        assertTrue(clock.setServerTime("2030-01-01T10:00:00Z"));
        LocalDateTime first = clock.getServerTime();
        assertTrue(secondsPast(first) >= 0 && secondsPast(first) < 5);
        Thread.sleep(1100);
        // After a sleep of 1.1 s the clock must be more than one second past the first reading, so
        // it follows elapsed time and does not return the stored value unchanged.
        assertTrue(clock.getServerTime().isAfter(first.plusSeconds(1)));
    }

    @Test
    public void readsTheFormsTheServerMaySend() {
        ServerTimeManager clock = ServerTimeManager.getInstance();
        assertTrue(clock.setServerTime("2030-01-01 10:00:00"));
        // Integer division by 5 maps any offset from -4 to 4 seconds to 0, so the check allows for
        // the small drift of the test's own run time.
        assertEquals(0, secondsPast(clock.getServerTime()) / 5);
        assertTrue(clock.setServerTime("1893492000000"));
        assertEquals(0, secondsPast(clock.getServerTime()) / 5);
    }

    @Test
    public void anUnreadableTimeKeepsTheClock() {
        ServerTimeManager clock = ServerTimeManager.getInstance();
        assertTrue(clock.setServerTime("2030-01-01T10:00:00.000Z"));
        assertFalse(clock.setServerTime("soon"));
        assertFalse(clock.setServerTime(""));
        assertEquals(0, secondsPast(clock.getServerTime()) / 5);
    }
}
