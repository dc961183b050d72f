/*
 * Robolectric tests that drive each topic settings screen with the helpers inherited from
 * SettingsBaseTest. Each test pauses the screen before checking the settings store and the overlay
 * views that showOverlay brings up. The weather test points the app at a local WeatherServer
 * through the glance.weather.url system property, which tearDown clears again. The background test
 * installs billing so a purchase can first be refused and then marked bought.
 */
package com.galverix.glance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.vending.billing.IInAppBillingService;
import com.galverix.glance.activity.SettingsBaseTest;
import com.galverix.glance.activity.SettingsContentActivity;
import com.galverix.glance.activity.SettingsFeatureActivity;
import com.galverix.glance.activity.SettingsGestureActivity;
import com.galverix.glance.data.SettingsStore;
import com.galverix.glance.service.OverlayBaseTest;
import com.galverix.glance.util.AppConstants;
import com.galverix.weatherstub.WeatherServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * The topic settings screens, each opened from its parent screen as a user would: a change made
 * there reaches the settings store and the overlay (OverlayService starting ActivityOverLockscreen,
 * whose ContentController fills the OverlayView) shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class PickScreensTest extends SettingsBaseTest {
    /**
     * Set only by the weather test; tearDown uses a non-null value to know that the server and the
     * property must be undone.
     */
    private WeatherServer weatherServer;

    @Before
    public void setUp() {
        // the system's battery state, which the overlay reads
        OverlayBaseTest.battery(42, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
    }

    @After
    public void tearDown() {
        if (weatherServer != null) {
            weatherServer.stop();
            System.clearProperty("glance.weather.url");
        }
    }

    @Test
    public void weatherCityShowsItsWeatherLineOnTheOverlay() throws Exception {
        // The server runs and its URL is set before the overlay is shown, since the overlay
        // fetches the weather from that property.
        weatherServer = new WeatherServer(0);
        System.setProperty("glance.weather.url", weatherServer.url());
        ActivityController<WeatherSettingActivity> screen =
                open(SettingsContentActivity.class, "screen_weather", WeatherSettingActivity.class);
        ListView rows = list(fragment(screen.get()));

        tap(rows, "show_weather");
        tap(rows, "ck_static_location");
        enter(rows, "txt_static_location", "Rome");
        screen.pause();

        assertEquals("Rome", stored("txt_static_location"));
        assertEquals("true", stored("show_weather"));
        TextView weatherLine = showOverlay().findViewById(R.id.textView1);
        // The weather arrives asynchronously, so the loop polls up to 200 times at 20 ms, about
        // four seconds, idling the main looper each time so posted results are applied.
        for (int i = 0; i < 200 && weatherLine.getText().length() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        // The expected text is how the overlay renders WeatherServer's reply.
        assertEquals("22°C clear sky", weatherLine.getText().toString());
        assertEquals(View.VISIBLE, weatherLine.getVisibility());
    }

    @Test
    public void batteryAtTheTopShowsTheLevelOnTheOverlay() {
        ActivityController<BatterySettingActivity> screen =
                open(SettingsContentActivity.class, "battery_main_setting", BatterySettingActivity.class);
        ListView rows = list(fragment(screen.get()));

        tap(rows, "show_battery");
        choose(rows, "battery_position", "top");
        screen.pause();

        assertEquals("true", stored("show_battery"));
        assertEquals("top", stored("battery_position"));
        View overlay = showOverlay();
        // With position top only the first marker shows, and its label carries the level 42 given
        // in setUp.
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.battery_marker_0).getVisibility());
        assertEquals(View.GONE, overlay.findViewById(R.id.battery_marker_1).getVisibility());
        assertEquals("42%", ((TextView) overlay.findViewById(R.id.battery_label0)).getText().toString());
    }

    @Test
    public void clockStyleAndFontShowOnTheOverlay() {
        ActivityController<ClockSettingActivity> screen =
                open(SettingsContentActivity.class, "clock_main_setting", ClockSettingActivity.class);
        ListView rows = list(fragment(screen.get()));
        tap(rows, "clock_style_setting");
        Activity styles = openStarted(ClockStyleScrollView.class).get();

        // the fifth thumbnail is the sony style (arrays clock_styles)
        ViewGroup thumbnails = styles.findViewById(R.id.scroll_container);
        ((ViewGroup) thumbnails.getChildAt(4)).getChildAt(1).performClick();
        styles.findViewById(R.id.txtApplyAdvanced).performClick();
        assertTrue(told("change_clock"));
        choose(rows, "clock_font_family", "BlackJack");
        screen.pause();

        assertEquals("sony", stored("clock_main_style"));
        assertEquals("BlackJack", stored("clock_font_family"));
        View overlay = showOverlay();
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.pnlSonyClock).getVisibility());
        assertEquals(View.GONE, overlay.findViewById(R.id.pnlDigital).getVisibility());
        TextView sonyClock = overlay.findViewById(R.id.txtSonyClock);
        // The typeface shadow records the asset path the font was loaded from.
        assertEquals("fonts/BlackJack.ttf", shadowOf(sonyClock.getTypeface()).getFontDescription().getFamilyName());
        // the line spacing of this font (AppConstants.FONT_SCALES)
        assertEquals(0.5f, sonyClock.getLineSpacingMultiplier(), 0.001f);
    }

    @Test
    public void monthlyCalendarShowsOnTheOverlay() {
        ActivityController<CalendarSettingActivity> screen =
                open(SettingsContentActivity.class, "calendar_main_setting", CalendarSettingActivity.class);

        choose(list(fragment(screen.get())), "date_style", "monthly");
        screen.pause();

        assertEquals("monthly", stored("date_style"));
        View overlay = showOverlay();
        // The monthly style swaps the plain date view for the calendar view.
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.precise_seek_bar_calendar_view).getVisibility());
        assertEquals(View.GONE, overlay.findViewById(R.id.date).getVisibility());
    }

    @Test
    public void monthlyCalendarIsRefusedBesideAnAnalogClock() {
        // Written straight to the store, without the clock screen, to set up the conflicting
        // state.
        SettingsStore.setSetting(app, "clock_main_style", "analog");
        ActivityController<CalendarSettingActivity> screen =
                open(SettingsContentActivity.class, "calendar_main_setting", CalendarSettingActivity.class);

        choose(list(fragment(screen.get())), "date_style", "monthly");
        screen.pause();

        assertEquals(app.getString(R.string.date_style_prompt), ShadowToast.getTextOfLatestToast());
        // The refusal shows a toast and keeps the daily style.
        assertEquals("daily", stored("date_style"));
    }

    @Test
    public void nightColourShowsOnTheOverlayInsideTheNightHours() {
        ActivityController<NightModeSettingActivity> screen =
                open(SettingsFeatureActivity.class, "night_mode", NightModeSettingActivity.class);
        ListView rows = list(fragment(screen.get()));

        tap(rows, "enable_night_mode");
        tap(rows, "night_mode_hours");
        Dialog hours = ShadowDialog.getLatestDialog();
        Calendar now = Calendar.getInstance();
        TimePicker from = hours.findViewById(R.id.datePicker1);
        // The night window runs from an hour before now to an hour after, wrapping at midnight
        // with % 24, so now always lies inside it. Example at 00:30: from 23:30 to 01:30.
        from.setHour((now.get(Calendar.HOUR_OF_DAY) + 23) % 24);
        from.setMinute(now.get(Calendar.MINUTE));
        TimePicker to = hours.findViewById(R.id.datePicker2);
        to.setHour((now.get(Calendar.HOUR_OF_DAY) + 1) % 24);
        to.setMinute(now.get(Calendar.MINUTE));
        pressInLatestDialog(DialogInterface.BUTTON_POSITIVE);
        choose(rows, "color_style_night", "#FF0000");
        screen.pause();

        assertEquals("true", stored("enable_night_mode"));
        assertEquals("#FF0000", stored("color_style_night"));
        View clockPanel = showOverlay().findViewById(R.id.pnlDigital);
        // GlanceUtils.tintView draws the panel through a layer paint of the colour
        Paint tint = ReflectionHelpers.getField(clockPanel, "mLayerPaint");
        // The night colour, pure red, must be the colour of that layer paint.
        assertEquals(Color.RED, tint.getColor());
    }

    @Test
    public void cornerShortcutPerformsItsActionFromTheOverlay() {
        ActivityController<CornerSettingActivity> screen =
                open(SettingsGestureActivity.class, "corner_action", CornerSettingActivity.class);

        choose(list(fragment(screen.get())), "corner_bottom_right", "3");
        screen.pause();

        assertEquals("3", stored("corner_bottom_right"));
        View overlay = showOverlay();
        // A point 5 pixels inside the bottom-right corner of the overlay.
        float x = overlay.getWidth() - 5, y = overlay.getHeight() - 5;
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a tap.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling a second lets delayed work posted by the overlay run before the started activity
        // is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        Intent dial = shadowOf(app).getNextStartedActivity();
        assertNotNull(dial);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
    }

    @Test
    public void pickedBackgroundsShowOnTheOverlayAndAPaidOneOnlyOnceBought() throws Exception {
        // Billing is installed before any screen opens, so the picker can ask for a purchase later
        // in the test.
        installBilling();
        ActivityController<BackgroundSettingActivitySettings> screen = open(SettingsContentActivity.class,
                "background_main_setting", BackgroundSettingActivitySettings.class);
        ListView rows = list(fragment(screen.get()));
        tap(rows, "show_background");
        tap(rows, "background_picker");
        Activity picker = openStarted(BackgroundScrollView.class).get();

        // the built-in backgrounds, the default among them, are free
        ViewGroup thumbnails = picker.findViewById(R.id.scroll_container);
        // Index 1 and then 0, so index 0 ends up stored last; each click picks a thumbnail and
        // Apply stores its id.
        for (int i : new int[]{1, 0}) {
            ((ViewGroup) thumbnails.getChildAt(i)).getChildAt(1).performClick();
            picker.findViewById(R.id.txtApplyAdvanced).performClick();
            assertEquals(AppConstants.BACKGROUND_IDS[i], stored("background_scroll"));
        }
        // Picking free pictures starts no buy flow.
        assertNull(lastBuyFlow());
        assertEquals(R.drawable.com_galverix_glance_background_background_lg_02,
                shadowOf(shownBackground(showOverlay())).getCreatedFromResId());

        // a picture from the gallery: paid, so refused (a purchase is asked for) until it is bought
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        picker.findViewById(R.id.btnAddBackground).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Item 1 of the add-background dialog started an activity for a result, which the test
        // answers below.
        ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(25, request.requestCode);
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // The content resolver serves a 30 by 70 PNG for the picture's URI, so the app decodes
        // real image bytes.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picture, () -> png(30, 70));
        // Delivers the pick as if the user had chosen the picture; idle lets the app load it.
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picture));
        idle();
        picker.findViewById(R.id.txtApplyAdvanced).performClick();
        idle();
        // Apply without a purchase leaves the stored background as it was and starts a buy flow
        // for the custom background.
        assertEquals(AppConstants.BACKGROUND_IDS[0], stored("background_scroll"));
        assertEquals(AppConstants.CUSTOM_BACKGROUND_ID, lastBuyFlow());

        // Billing now reports the item as bought, so the same Apply goes through and stores the
        // generated view's id.
        IInAppBillingService.Stub.markBoughtForTest(AppConstants.CUSTOM_BACKGROUND_ID);
        picker.findViewById(R.id.txtApplyAdvanced).performClick();
        assertEquals(AppConstants.GENERATED_VIEW_ID, stored("background_scroll"));
        Bitmap shown = shownBackground(showOverlay());
        // The source bitmap keeps the picture's 30 by 70 size, whatever scaling was applied for
        // the screen.
        assertEquals(30, shown.getWidth());
        assertEquals(70, shown.getHeight());
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land")
    public void theBackgroundPreviewKeepsThePicturesShapeInLandscape() {
        // the default background is a portrait picture, 90x160
        Activity picker = Robolectric.buildActivity(BackgroundScrollView.class).setup().get();
        ViewGroup thumbnails = picker.findViewById(R.id.scroll_container);
        ((ViewGroup) thumbnails.getChildAt(0)).getChildAt(1).performClick();

        ImageView preview = picker.findViewById(R.id.backgroundView);
        assertTrue(preview.getMinimumHeight() > 0);
        // The width is the height scaled by 90/160, within 1 for integer rounding. Example: a
        // minimum height of 320 needs a width of 180.
        assertEquals(preview.getMinimumHeight() * 90 / 160, preview.getMinimumWidth(), 1);
    }

    @Test
    public void backgroundPositionDialogStoresTheChosenPlace() {
        ActivityController<BackgroundSettingActivitySettings> screen = open(SettingsContentActivity.class,
                "background_main_setting", BackgroundSettingActivitySettings.class);
        ListView rows = list(fragment(screen.get()));
        tap(rows, "show_background");
        tap(rows, "background_position");

        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner vertical = dialog.findViewById(R.id.spinnerVertical);
        Spinner horizontal = dialog.findViewById(R.id.spinnerHorizontal);
        // In this dialog only the two place spinners show; the animation spinner stays hidden.
        assertTrue(vertical.isShown() && horizontal.isShown());
        assertFalse(dialog.findViewById(R.id.spinnerAnimation).isShown());
        vertical.setSelection(2);
        horizontal.setSelection(0);
        // Idle lets the spinners' selection callbacks run before the positive button reads them.
        idle();
        pressInLatestDialog(DialogInterface.BUTTON_POSITIVE);

        assertEquals("2", stored("KEY_BG_POSITION_VERTICAL"));
        assertEquals("0", stored("KEY_BG_POSITION_HORIZONTAL"));
    }

    /** The bitmap the overlay's background image view shows, before it was scaled to the screen. */
    private static Bitmap shownBackground(View overlay) {
        ImageView background = overlay.findViewById(R.id.background_imageview);
        assertEquals(View.VISIBLE, background.getVisibility());
        // The view's background is a scaled BitmapDrawable; its shadow gives the bitmap it was
        // made from, so callers see the picture's own size.
        Bitmap scaled = ((BitmapDrawable) background.getBackground()).getBitmap();
        return shadowOf(scaled).getCreatedFromBitmap();
    }

    /**
     * Encodes an all-black RGB image of the given size as PNG in memory; an encoding failure fails
     * the test.
     */
    private static InputStream png(int width, int height) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
            return new ByteArrayInputStream(out.toByteArray());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the parent screen, taps its entry and runs the screen that the tap starts. */
    private <T extends Activity> ActivityController<T> open(Class<? extends Activity> parent, String entry,
                                                            Class<T> screen) {
        // A fresh parent activity is built and set up for each call, and the tap goes to the row
        // with the entry key.
        tap(list(fragment(Robolectric.buildActivity(parent).setup().get())), entry);
        return openStarted(screen);
    }

    /**
     * Starts OverlayService as GlanceApp.startOverlay does and lets it show the glance: on this SDK it
     * starts ActivityOverLockscreen, whose OverlayView is returned.
     */
    private View showOverlay() {
        OverlayBaseTest.startOverlayService().showOverlay(app, 0);
        ActivityOverLockscreen overlay = OverlayBaseTest.shownOverlay();
        assertNotNull(overlay);
        // The content frame's first child is the activity's root view, which must be the
        // OverlayView.
        View root = ((ViewGroup) overlay.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(root instanceof OverlayView);
        return root;
    }
}
