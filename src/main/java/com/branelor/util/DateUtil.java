/*
 * Compares two instants by calendar day, using the default time zone and calendar.
 */
package com.branelor.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    /**
     * Whether both dates fall on the same calendar day in the device's time zone.
     */
    public static boolean isSameDay(Date first, Date second) {
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        // Matching DAY_OF_YEAR alone is not enough, since the same day number recurs every year,
        // so YEAR must match as well.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
