/*
 * Checks CXDateUtil's conversions: ISO strings stay in UTC whatever the default time zone is, a
 * non-date string fails to parse, and relative labels cover today, yesterday and several days ago.
 */
package com.taldevik.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.joda.time.LocalDateTime;
import org.junit.Test;

import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

public class CXDateUtilTest {

    @Test
    public void isoStringsAreFixedWidthUtcAndRoundTrip() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        // A zone with a non-zero offset makes any local-time formatting visible; the finally block
        // restores the previous default for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        try {
            // the database sorts these as text, so every field is zero-padded
            assertEquals("1970-01-01T00:00:00Z", CXDateUtil.dateToISO8601String(new Date(0)));
            Date date = CXDateUtil.parseISO8601Date("2009-03-04T05:06:07Z");
            // 2009-03-04 is 14307 days after the epoch, and 14307 × 86400 + 18367 seconds gives
            // 1236143167 seconds. That matches only if the string is read as UTC.
            assertEquals(1236143167000L, date.getTime());
            assertEquals("2009-03-04T05:06:07Z", CXDateUtil.dateToISO8601String(date));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test(expected = ParseException.class)
    public void badDateThrows() throws Exception {
        CXDateUtil.parseISO8601Date("yesterday");
    }

    @Test
    public void relativeTextForTodayYesterdayAndDaysAgo() {
        long now = System.currentTimeMillis();
        // The same wall-clock time one day earlier, so it falls on the previous local day.
        long yesterday = new LocalDateTime().minusDays(1).toDateTime().getMillis();
        // 51 hours back has a Period of 2 days, and adding 1 gives "3 days ago". A null context
        // works because getRelativeDateString never uses it.
        long twoDaysThreeHours = now - (2 * 24 + 3) * 3600 * 1000L;
        assertTrue(CXDateUtil.getRelativeDateString(null, now).startsWith("Today "));
        assertTrue(CXDateUtil.getRelativeDateString(null, yesterday).startsWith("Yesterday "));
        assertEquals("3 days ago", CXDateUtil.getRelativeDateString(null, twoDaysThreeHours));
    }
}
