/*
 * Drives the overlay with notifications posted from another app and checks what it shows. When the
 * screen goes off it shows the icon row with a count badge, and an overlay already on screen adds
 * the icon at once. The list style shows a full-width row that a right swipe dismisses, and a list
 * row shows the small-icon badge. The test also checks the broadcast that names the posting
 * package. Each test starts the overlay service and posts through postFromChat, which returns the
 * NotificationListener holding the active notifications; post() builds the common notification,
 * and swipeRight() fakes the gesture with raw touch events and then runs the main looper.
 */
package com.galverix.glance.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galverix.glance.ActivityOverLockscreen;
import com.galverix.glance.NotificationListener18;
import com.galverix.glance.R;
import com.galverix.glance.notification.NotificationLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OverlayNotificationTest extends OverlayBaseTest {

    @Test
    public void aNotificationFromAnotherAppShowsTheOverlayWithItsIconAndCount() {
        startOverlayService();
        screenOff();
        // No overlay is up before the post, so the one found afterwards was started by the
        // notification.
        assertNull(shownOverlay());

        // A number of 3 is what the count badge must show, as the text "3".
        post("Ann", "Lunch at noon?", 3);
        ActivityOverLockscreen overlay = shownOverlay();

        assertNotNull("the notification wakes the overlay", overlay);
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.container).getVisibility());
        NotificationLayout icons = (NotificationLayout) overlay.findViewById(R.id.notificationLayout);
        assertEquals(View.VISIBLE, icons.getVisibility());
        assertEquals(1, icons.getNotificationCount());
        View icon = icons.getChildAt(0);
        // The app's icon is set as the image view's background, not its drawable, so the
        // background is what is checked.
        assertNotNull("the app's icon", icon.findViewById(R.id.imageNotification).getBackground());
        TextView count = (TextView) icon.findViewById(R.id.textNotificationCount);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("3", count.getText().toString());
    }

    @Test
    public void aNotificationArrivingWhileTheOverlayShowsAppearsAtOnce() {
        // Shows the overlay directly, without screen off, so the notification lands in an overlay
        // that is already on screen and has no icons yet.
        startOverlayService().showOverlay(app, 0);
        ActivityOverLockscreen overlay = shownOverlay();
        NotificationLayout icons = (NotificationLayout) overlay.findViewById(R.id.notificationLayout);
        assertEquals(0, icons.getNotificationCount());

        post("Ann", "Lunch at noon?", 0);

        assertEquals(1, icons.getNotificationCount());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.container).getVisibility());
    }

    /** The list style, with the device showing notification contents on the lock screen. */
    private void listStyleWithContentsShown() {
        prefs.putString("notify_detail_style", "list");
        // Both secure settings, notifications on the lock screen and their private contents, are
        // turned on before the service starts, so the list may show titles and bodies.
        Settings.Secure.putInt(app.getContentResolver(), "lock_screen_show_notifications", 1);
        Settings.Secure.putInt(app.getContentResolver(), "lock_screen_allow_private_notifications", 1);
        startOverlayService();
        screenOff();
    }

    @Test
    public void listStyleShowsTheNotificationInTheListWhereASwipeDismissesIt() {
        listStyleWithContentsShown();

        NotificationListener listener = post("Ann", "Lunch at noon?", 0);
        ActivityOverLockscreen overlay = shownOverlay();

        assertNotNull(overlay);
        // In list style the icon row stays hidden and the list panel shows instead.
        assertEquals(View.GONE, overlay.findViewById(R.id.notificationLayout).getVisibility());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.pnlNotifyList).getVisibility());
        ListView list = (ListView) overlay.findViewById(R.id.notifyListView);
        assertEquals(1, list.getAdapter().getCount());
        View screen = overlay.findViewById(R.id.container_content).getRootView();
        // Full width means wider than nine tenths of the root view; on a 1080 px screen the list
        // must be wider than 972 px, using integer division.
        assertTrue("the list is as wide as the screen", list.getWidth() > screen.getWidth() * 9 / 10);
        View row = list.getChildAt(0);
        assertNotNull("the list shows the notification as a row", row);
        assertEquals("Ann", ((TextView) row.findViewById(R.id.txtTitleLv)).getText().toString());
        assertEquals("Lunch at noon?", ((TextView) row.findViewById(R.id.txtBody)).getText().toString());

        swipeRight(list, row);

        // The dismissal must reach the listener: no active notification remains, the adapter is
        // empty and, with nothing left, the whole container is hidden.
        assertEquals("the swipe dismissed it", 0, listener.getActiveNotifications().length);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.GONE, overlay.findViewById(R.id.container).getVisibility());
    }

    @Test
    public void theNameOfTheNotifyingAppIsBroadcastOnlyToThisApp() {
        // The post through the test's listener already broadcasts once; delivering the same
        // StatusBarNotification to NotificationListener18 as well adds the second broadcast that
        // the count below expects.
        StatusBarNotification posted = post("Ann", "Lunch at noon?", 0).getActiveNotifications()[0];
        Robolectric.buildService(NotificationListener18.class).create().get().onNotificationPosted(posted);

        int sent = 0;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            // Only broadcasts whose notification_event extra names the posting package count, and
            // each must be addressed to this app's package so that no other app receives it.
            if (CHAT.equals(broadcast.getStringExtra("notification_event"))) {
                assertEquals("both listeners' broadcasts", app.getPackageName(), broadcast.getPackage());
                sent++;
            }
        }
        assertEquals(2, sent);
    }

    @Test
    public void aListRowWithALargeIconShowsTheAppsSmallIconAsItsBadgeEvenWhenThatIsAVector() {
        listStyleWithContentsShown();

        Notification notification = new Notification.Builder(app, "chat")
                .setSmallIcon(android.R.drawable.stat_notify_call_mute) // a vector drawable
                .setContentTitle("Ann")
                .setContentText("Lunch at noon?")
                .build();
        // as an app built for Android 5 posts its large icon
        notification.largeIcon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        // The large icon is set on the field after build(), so the list row takes the large-icon
        // path and must still draw the vector small icon as its badge.
        postFromChat(notification);
        ListView list = (ListView) shownOverlay().findViewById(R.id.notifyListView);

        // imageView5 is the badge in the first row; it must be visible and hold a drawable made
        // from the vector small icon.
        ImageView badge = (ImageView) list.getChildAt(0).findViewById(R.id.imageView5);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertNotNull(badge.getDrawable());
    }

    /**
     * Builds a notification on the chat channel with the default app icon and returns the
     * listener, so callers can read or dismiss its active notifications.
     */
    private NotificationListener post(String title, String text, int number) {
        return postFromChat(new Notification.Builder(app, "chat")
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setNumber(number)
                .build());
    }

    /**
     * Fakes a right swipe across the middle of the row with no real gesture input: a down 5 px
     * from the left, four moves 20 ms apart, each a quarter of the list's width further, and an up
     * one full width from the start, 100 ms after the down. On a 1000 px list the moves reach x
     * 255, 505, 755 and 1005, and the up lands at 1005. The looper then runs for a second so that
     * what the gesture posted to the main thread finishes before the assertions.
     */
    private static void swipeRight(ListView list, View row) {
        long now = SystemClock.uptimeMillis();
        // row.getTop() is relative to the list, so y is the row's vertical centre in the
        // coordinates the list's touch events use.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = 5;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 4; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, MotionEvent.ACTION_MOVE,
                    x + step * list.getWidth() / 4f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP,
                x + list.getWidth(), y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
