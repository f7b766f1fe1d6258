/*
 * Tests SpUtils.toHttp's escaping of spaces, and nextDateAtTime, which gives the next moment at a
 * time of day, today or tomorrow.
 */
package com.dorvilix.webapp;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class SpUtilsTest {

    @Test
    public void toHttpEscapesEverySpace() {
        assertEquals("a%20b%20%20c", SpUtils.toHttp("a b  c"));
        assertEquals("%20x%20", SpUtils.toHttp(" x "));
        assertEquals("plain", SpUtils.toHttp("plain"));
    }

    /** Asserts the date is at that hour and minute, after now and within the minutes given. */
    static void assertNext(Date date, Calendar time, long lMinutesAtMost, long lMinutesAtLeast) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        assertEquals(time.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.HOUR_OF_DAY));
        assertEquals(time.get(Calendar.MINUTE), cal.get(Calendar.MINUTE));
        // Integer division truncates to whole minutes, e.g. 59 minutes 40 seconds ahead counts as
        // 59.
        long lMinutes = (date.getTime() - System.currentTimeMillis()) / 60000;
        assertTrue(date + " in " + lMinutes, lMinutes <= lMinutesAtMost && lMinutes >= lMinutesAtLeast);
    }

    @Test
    public void nextDateAtTimeIsTodayOrTomorrow() {
        Calendar later = Calendar.getInstance();
        later.add(Calendar.HOUR_OF_DAY, 1);
        Calendar earlier = Calendar.getInstance();
        earlier.add(Calendar.HOUR_OF_DAY, -1);
        // A time one hour ahead falls today, 58 to 60 minutes away. One an hour past falls
        // tomorrow, 1378 to 1380 minutes away; the slack covers truncation and time elapsed.
        assertNext(SpUtils.nextDateAtTime(later.get(Calendar.HOUR_OF_DAY),
                later.get(Calendar.MINUTE)), later, 60, 58);
        assertNext(SpUtils.nextDateAtTime(earlier.get(Calendar.HOUR_OF_DAY),
                earlier.get(Calendar.MINUTE)), earlier, 24 * 60 - 60, 24 * 60 - 62);

        // only the time of day of a date counts
        later.add(Calendar.YEAR, -3);
        earlier.add(Calendar.YEAR, 2);
        // Shifted three years back and two forward, the dates must still land at the same
        // distances as above.
        assertNext(SpUtils.nextDateAtTime(later.getTime()), later, 60, 58);
        assertNext(SpUtils.nextDateAtTime(earlier.getTime()), earlier, 24 * 60 - 60, 24 * 60 - 62);
    }
}
