/*
 * Reads the rest of today's calendar events from the calendar content provider and turns each row
 * into an IncomingEventInfo. displayEvent separately starts an IncomingEventTask bound to a view.
 * getCalendars returns an empty list when no rows match, and null only when an AssertionError or
 * ParseException is caught.
 */
package com.galverix.glance.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;

import com.galverix.glance.incomingevent.IncomingEventInfo;
import com.galverix.glance.incomingevent.IncomingEventTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class IncomingEventUtils {

    public static final String[] FIELDS = new String[]{"name", "calendar_displayName", "calendar_color", CalendarContract.Calendars.VISIBLE, CalendarContract.Events.TITLE, CalendarContract.Events.DESCRIPTION, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND};

    public static final Uri CALENDAR_URI = Uri.parse("content://com.android.calendar/calendars");

    public static ArrayList<IncomingEventInfo> getCalendars(Context ctx) {
        try {
            ContentResolver contentResolver = ctx.getContentResolver();
            ArrayList<IncomingEventInfo> list = new ArrayList<IncomingEventInfo>();
            Calendar calendar = Calendar.getInstance();
            // The date-only string is used to build the end-of-day timestamp below.
            SimpleDateFormat startFormatter = new SimpleDateFormat("MM/dd/yy");
            String dateString = startFormatter.format(calendar.getTime());
            long after = calendar.getTimeInMillis();

            SimpleDateFormat endOfDayFormatter = new SimpleDateFormat("hh:mm:ss MM/dd/yy");
            Calendar endOfDay = Calendar.getInstance();
            // Appends 23:59:59 to today's date and parses the result, which gives the last second
            // of today in the default time zone.
            endOfDay.setTime(endOfDayFormatter.parse("23:59:59 " + dateString));

            // Selects events that start after now and end before the end of today, sorted by start
            // time. For example, at 14:00 an event from 15:00 to 16:00 is kept, one from 13:30 to
            // 15:00 is dropped because it has already started, and one from 22:00 to 01:00 is
            // dropped because it ends tomorrow.
            Cursor cursor = contentResolver
                    .query(Uri.parse("content://com.android.calendar/events"),
                            new String[]{"calendar_id", "title", "description", "dtstart", "dtend", "eventTimezone", "eventLocation", "allDay"}, "(" + "dtstart" + ">"
                                    + after + " and " + "dtend" + "<" + endOfDay.getTimeInMillis() + ")", null, "dtstart ASC");

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    IncomingEventInfo cal = new IncomingEventInfo();

                    // Indexes follow the projection order: setName receives calendar_id (0) and
                    // setDisplayName receives description (2).
                    cal.setName(cursor.getString(0));
                    cal.setDisplayName(cursor.getString(2));
                    // A null dtstart or dtend makes Long.valueOf throw NumberFormatException,
                    // which neither catch clause handles, so it reaches the caller.
                    cal.setDtStart(milisecondsToDatetime(Long.valueOf(cursor.getString(3))));
                    cal.setDtEnd(milisecondsToDatetime(Long.valueOf(cursor.getString(4))));
                    cal.setTitle(cursor.getString(1));
                    // "allDay" is the last column of the projection
                    cal.setAllDay(cursor.getString(7));
                    list.add(cal);
                }
                cursor.close();
                return list;
            } else {
                cursor.close();
                return list;
            }

        } catch (AssertionError e) {
            LogUtils.e(e.getMessage());
        } catch (ParseException e) {
            LogUtils.e(e.getMessage());
        }
        return null;
    }

    /**
     * Wraps epoch milliseconds in a Date by way of Calendar.
     */
    private static Date milisecondsToDatetime(long mili) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mili);
        return cal.getTime();
    }

    /**
     * Returns at once; the task does its work asynchronously.
     */
    public static void displayEvent(View mContentView) {
        IncomingEventTask task = new IncomingEventTask(mContentView);
        task.execute();
    }

}
