/*
 * Static helpers that change a Calendar in place. getCalendar gives one for the current time in
 * the default time zone and locale, clearTime moves it to midnight, and the month helpers set its
 * day to the first or last of the same month.
 */
package com.galverix.glance.util;

import java.util.Calendar;

/**
 * Calendar helpers for the monthly date view: the current time, and the first or last day of its
 * month.
 */
public class CalendarHelper {

    public static Calendar getCalendar() {
        return Calendar.getInstance();
    }

    public static void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public static void setFirstDayOfMonth(Calendar calendar) {
        calendar.set(Calendar.DAY_OF_MONTH, 1);
    }

    public static void setLastDayOfMonth(Calendar calendar) {
        // getActualMaximum follows the calendar's own month and year, for example 29 for February
        // in a leap year.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    }
}
