/*
 * Supplies the fixed timestamp given to every rewritten ZIP entry.
 */
package com.evsanor.dataprep;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

final class SteamZipTime {

    private SteamZipTime() {
    }

    static long fixed() {
        final Calendar calendar =
                new GregorianCalendar(
                        TimeZone.getDefault(),
                        Locale.ROOT);
        // Clearing zeroes milliseconds and other fields, so only the default time zone affects the
        // result.
        calendar.clear();
        calendar.set(1980, Calendar.JANUARY, 1, 1, 0, 0);
        return calendar.getTimeInMillis();
    }
}
