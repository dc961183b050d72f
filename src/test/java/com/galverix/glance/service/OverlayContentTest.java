/*
 * Robolectric tests of what the lock-screen overlay shows: an analog clock, the next alarm, a
 * memo, the next calendar event, a background picture and the content's brightness. Each test sets
 * preferences, prepares the data the overlay reads, starts OverlayService and sends screen-off. It
 * then builds the overlay activity the service started and checks its views. That data is an alarm
 * clock, events in CalendarProvider or a stored image. Calendar events are read on a background
 * thread, so those tests first wait for the event group to become visible. Two tests also check
 * that the cursor and the image file the overlay opened are closed again.
 */
package com.galverix.glance.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.galverix.glance.ActivityOverLockscreen;
import com.galverix.glance.R;
import com.galverix.glance.util.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class OverlayContentTest extends OverlayBaseTest {

    /** The device's calendar provider (content://com.android.calendar/events), over an SQLite table. */
    public static class CalendarProvider extends ContentProvider {
        private SQLiteDatabase db;
        /** The cursor of the last query. */
        static Cursor queried;

        @Override
        public boolean onCreate() {
            // create(null) opens an in-memory database, so each provider starts empty.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT,"
                    + " description TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT,"
                    + " eventLocation TEXT, allDay INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            queried = db.query("events", projection, selection, args, null, null, sortOrder);
            return queried;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the given URI with the new row id appended.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("events", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void analogClockAlarmMemoNextCalendarEventAndBackgroundShowOnTheOverlay() throws Exception {
        // With glance_when_off_screen on, the screen-off broadcast below is what shows the
        // overlay.
        prefs.putBoolean("glance_when_off_screen", true);
        prefs.putString("clock_main_style", "analog");
        prefs.putString("alarm_style", "detail");
        prefs.putBoolean("show_memo", true);
        prefs.putString("txtMemo", "Buy milk\nCall Ann");
        prefs.putBoolean("show_incoming", true);
        prefs.putBoolean("show_background", true);
        prefs.putString("background_scroll", "com_galverix_glance_background_background_ss1");
        // the clock app has set an alarm for tomorrow 06:45
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).setAlarmClock(
                new AlarmManager.AlarmClockInfo(tomorrowAt(6, 45), null),
                PendingIntent.getBroadcast(app, 0, new Intent("alarm"), PendingIntent.FLAG_IMMUTABLE));
        // the calendar holds a past event, the next one and a later one
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        Uri events = Uri.parse("content://com.android.calendar/events");
        // tomorrowAt(-30, 0) is 30 hours before tomorrow's midnight, which is yesterday at 18:00,
        // so Gym is past. Dentist at 10:00 tomorrow is before Lunch at 12:30 and must be picked as
        // next even though it is inserted last.
        app.getContentResolver().insert(events, event("Gym", tomorrowAt(-30, 0), "Club"));
        app.getContentResolver().insert(events, event("Lunch", tomorrowAt(12, 30), ""));
        app.getContentResolver().insert(events, event("Dentist", tomorrowAt(10, 0), "Main St 4"));
        startOverlayService();

        screenOff();
        ActivityOverLockscreen overlay = shownOverlay();
        assertNotNull(overlay);
        // ZoneInfoTask reads the calendar on a background thread
        waitUntil(() -> overlay.findViewById(R.id.zoneTimeGroup).getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, overlay.findViewById(R.id.analogClock).getVisibility());
        // The analog style hides the digital clock.
        assertEquals(View.GONE, overlay.findViewById(R.id.clock).getVisibility());
        TextView alarm = (TextView) overlay.findViewById(R.id.alarm_time_horizontal);
        assertEquals(View.VISIBLE, alarm.getVisibility());
        // Only "6:45" is checked, so the test holds with or without a leading zero or an AM/PM
        // suffix.
        assertTrue("alarm text: " + alarm.getText(), alarm.getText().toString().contains("6:45"));

        assertEquals(View.VISIBLE, overlay.findViewById(R.id.pnlText).getVisibility());
        assertEquals("Buy milk\nCall Ann", ((TextView) overlay.findViewById(R.id.txtMemo)).getText().toString());

        assertEquals(View.VISIBLE, overlay.findViewById(R.id.pnlIncoming).getVisibility());
        assertEquals("Dentist", ((TextView) overlay.findViewById(R.id.zone_name)).getText().toString());
        // The event runs from dtstart to the dtend that event() sets one hour later, hence 10:00
        // AM-11:00 AM.
        assertEquals("10:00 AM-11:00 AM", ((TextView) overlay.findViewById(R.id.zone_time)).getText().toString());
        assertEquals("Main St 4", ((TextView) overlay.findViewById(R.id.country)).getText().toString());

        View background = overlay.findViewById(R.id.background_imageview);
        assertEquals(View.VISIBLE, background.getVisibility());
        BitmapDrawable image = (BitmapDrawable) background.getBackground();
        // At w360dp in xxhdpi the display is 360 × 3 = 1080 pixels wide, and the picture is scaled
        // to that width.
        assertEquals("the picture fills the screen's width",
                app.getResources().getDisplayMetrics().widthPixels, image.getBitmap().getWidth());
    }

    @Test
    public void readingTheNextCalendarEventClosesItsCursor() throws Exception {
        prefs.putBoolean("glance_when_off_screen", true);
        prefs.putBoolean("show_incoming", true);
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        app.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"),
                event("Dentist", tomorrowAt(10, 0), "Main St 4"));
        startOverlayService();

        screenOff();
        ActivityOverLockscreen overlay = shownOverlay();
        assertNotNull(overlay);
        waitUntil(() -> overlay.findViewById(R.id.zoneTimeGroup).getVisibility() == View.VISIBLE);

        assertEquals("Dentist", ((TextView) overlay.findViewById(R.id.zone_name)).getText().toString());
        // The last query's cursor must already be closed once the event is shown.
        assertTrue(CalendarProvider.queried.isClosed());
    }

    @Test
    public void aStoredCustomBackgroundShowsAndItsFileIsClosedAgain() throws Exception {
        prefs.putBoolean("glance_when_off_screen", true);
        prefs.putBoolean("show_background", true);
        prefs.putString("background_scroll", AppConstants.GENERATED_VIEW_ID);
        // A 30 × 70 PNG is written as CUSTOM_IMAGE in the app's files, and GENERATED_VIEW_ID in
        // background_scroll selects it.
        try (OutputStream out = app.openFileOutput("CUSTOM_IMAGE", Context.MODE_PRIVATE)) {
            ImageIO.write(new BufferedImage(30, 70, BufferedImage.TYPE_INT_RGB), "png", out);
        }
        startOverlayService();

        screenOff();
        ActivityOverLockscreen overlay = shownOverlay();
        assertNotNull(overlay);

        View background = overlay.findViewById(R.id.background_imageview);
        assertEquals(View.VISIBLE, background.getVisibility());
        Bitmap shown = ((BitmapDrawable) background.getBackground()).getBitmap();
        // The shown bitmap can be a scaled copy, so the source width of 30 is read through the
        // shadow's getCreatedFromBitmap.
        assertEquals(30, shadowOf(shown).getCreatedFromBitmap().getWidth());
        // No descriptor of this process may still point at the image file after it was loaded.
        assertEquals(0, descriptorsOpenOn(app.getFileStreamPath("CUSTOM_IMAGE")));
    }

    /** How many of this process's file descriptors are open on the file. */
    private static int descriptorsOpenOn(File file) throws IOException {
        // Resolved with toRealPath, so it compares equal to the resolved targets the /proc/self/fd
        // links hold.
        Path path = file.toPath().toRealPath();
        int open = 0;
        // Each entry is a link to whatever an open descriptor refers to. An entry closed while the
        // listing is read throws and is skipped.
        for (File descriptor : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(descriptor.toPath()).equals(path)) {
                    open++;
                }
            } catch (IOException closedMeanwhile) {
            }
        }
        return open;
    }

    @Test
    public void theContentKeepsItsBrightnessWhenItMovesToItsNextPlace() {
        // by default the content moves to a random place each minute and the brightness, 60, shows it
        // at 70% opacity
        startOverlayService().showOverlay(app, 0);
        View content = shownOverlay().findViewById(R.id.container_content);

        // Two minutes of looper time cover at least one move to the next place.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);

        // After the move, the content must still show at 0.7 alpha rather than lose its
        // brightness.
        assertEquals(0.7f, content.getAlpha(), 0.01f);
    }

    private static long tomorrowAt(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);
        // Set to midnight first and the hours are added last, so hour may be negative or above 23:
        // tomorrowAt(-30, 0) gives yesterday at 18:00.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.HOUR_OF_DAY, hour);
        return calendar.getTimeInMillis();
    }

    private static ContentValues event(String title, long start, String location) {
        ContentValues values = new ContentValues();
        values.put("calendar_id", 1);
        values.put("title", title);
        values.put("description", "");
        values.put("dtstart", start);
        // dtend is one hour after dtstart, so an event at 10:00 ends at 11:00.
        values.put("dtend", start + 60 * 60 * 1000);
        values.put("eventTimezone", "UTC");
        values.put("eventLocation", location);
        values.put("allDay", 0);
        return values;
    }
}
