/*
 * Stand-in for JACOB's com.jacob.com.DateUtilities: OLE dates are days since
 * 1899-12-30 in local time.
 */
package com.jacob.com;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public final class DateUtilities {

    private static final LocalDateTime OLE_START = LocalDateTime.of(1899, 12, 30, 0, 0);
    private static final double MILLIS_PER_DAY = 86400000.0;

    private DateUtilities() {
    }

    public static Date convertWindowsTimeToDate(double comTime) {
        LocalDateTime time = OLE_START.plus(Math.round(comTime * MILLIS_PER_DAY), ChronoUnit.MILLIS);
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }

    public static double convertDateToWindowsTime(Date date) {
        LocalDateTime time = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        return ChronoUnit.MILLIS.between(OLE_START, time) / MILLIS_PER_DAY;
    }
}
