/*
 * Looks up upcoming calendar events through the Android calendar content provider and turns the
 * earliest one into a ZoneInfo; refreshCalendarView hands a view to a ZoneInfoTask instead.
 * getUpcomingEvents builds a time window from now to the end of the day two days ahead. It queries
 * the events inside that window, sorted by start time, and returns a list with at most one entry,
 * or an empty list when nothing falls in the window. A ParseException or AssertionError is logged
 * and yields null, so callers must handle both null and empty results.
 */
package com.galverix.glance.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;

import com.galverix.glance.zone.ZoneInfo;
import com.galverix.glance.zone.ZoneInfoTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class CalendarReader {
	public static final String[] CALENDAR_COLUMNS = new String[]{"name", CalendarContract.CalendarEntity.CALENDAR_DISPLAY_NAME, CalendarContract.CalendarEntity.CALENDAR_COLOR, CalendarContract.CalendarEntity.VISIBLE, CalendarContract.EventsEntity.TITLE, CalendarContract.EventsEntity.DESCRIPTION, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END};
	public static final Uri CALENDARS_URI = Uri.parse("content://com.android.calendar/calendars");

	public static ArrayList<ZoneInfo> getUpcomingEvents(Context context) {

		try {
			ContentResolver cr = context.getContentResolver();
			ArrayList<ZoneInfo> zoneInfoList = new ArrayList<ZoneInfo>();

			Calendar currTime = Calendar.getInstance();
			String today = new SimpleDateFormat("MM/dd/yy").format (currTime.getTime());
			long currTimeMillis = currTime.getTimeInMillis();
			SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss MM/dd/yy");
			Calendar frameEnd = Calendar.getInstance();
			frameEnd.setTime(formatter.parse("23:59:59 " + today));
			// window ends two days after the end of today
			frameEnd.add(Calendar.DATE, 2);

			// Only events wholly inside the window match: for a query at 10:00, an event that
			// started at 09:00 today is left out, and so is one that starts inside the window but
			// ends after it.
			Cursor c = cr.query(Uri.parse("content://com.android.calendar/events"),
					new String[]{CalendarContract.Events.CALENDAR_ID, CalendarContract.Events.TITLE, CalendarContract.Events.DESCRIPTION, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND, CalendarContract.Events.EVENT_TIMEZONE, CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.ALL_DAY},
					"(" + CalendarContract.Events.DTSTART + ">" + currTimeMillis + " and " + CalendarContract.Events.DTEND + "<" + frameEnd.getTimeInMillis() + ")", null,
					CalendarContract.Events.DTSTART + " ASC");
			if (c.getCount() > 0) {
				while (c.moveToNext()) {
					ZoneInfo zoneInfo = new ZoneInfo();
					// Columns map as follows: 0 calendar id to calendarId, 1 title to title, 2
					// description to description, 3/4 start/end to startDate/endDate, 6 location to
					// location, 7 all-day flag to allDay. Column 5 is not read.
					zoneInfo.setCalendarId(c.getString(0));
					zoneInfo.setDescription(c.getString(2));
					// Start and end are epoch milliseconds read back as text; a missing or
					// non-numeric value makes Long.valueOf throw NumberFormatException, which is
					// not caught here.
					zoneInfo.setStartDate(toDate(Long.valueOf(c.getString(3))));
					zoneInfo.setEndDate(toDate(Long.valueOf(c.getString(4))));
					zoneInfo.setTitle(c.getString(1));
					zoneInfo.setAllDay(c.getString(7));
					zoneInfo.setLocation(c.getString(6));
					zoneInfoList.add(zoneInfo);
					break;//only the first event is taken
				}
			}
			c.close();

			return zoneInfoList;
		} catch(AssertionError ex) {
			Logger.error(ex.getMessage());
		} catch (ParseException e) {
			Logger.error(e.getMessage());
		}

		return null;
	}

	private static Date toDate(long timeMillis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeMillis);
		return c.getTime();
	}

	/**
	 * Any exception while creating or starting the task is logged, not rethrown.
	 */
	public static void refreshCalendarView(View parent) {
		try {
			new ZoneInfoTask(parent).execute();
		} catch (Exception ex){
			Logger.error(ex.getMessage());
		}

	}
}
