package com.galverix.glance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.vending.billing.IInAppBillingService;
import com.galverix.glance.activity.SettingsBaseActivity;
import com.galverix.glance.activity.SettingsContentActivity;
import com.galverix.glance.activity.SettingsFeatureActivity;
import com.galverix.glance.activity.SettingsGestureActivity;
import com.galverix.glance.data.SettingsStore;
import com.galverix.glance.service.OverlayService;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.ContentController;
import com.galverix.glance.util.PrefsManager;
import com.galverix.weatherstub.WeatherServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
 * The settings screens of issue 6, each opened from its parent screen as a user would: a change made
 * there reaches the settings store and the overlay (OverlayService starting ActivityOverLockscreen,
 * whose ContentController fills the OverlayView) shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class PickScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WeatherServer weatherServer;

    @Before
    public void setUp() {
        // the system's battery state, which the overlay reads
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
        clearStatics();
    }

    @After
    public void tearDown() {
        clearStatics();
        if (weatherServer != null) {
            weatherServer.stop();
            System.clearProperty("glance.weather.url");
        }
    }

    /** State the app keeps in static fields, which outlives a test. */
    private static void clearStatics() {
        PrefsManager.valueCache.clear();
        SettingsBaseActivity.billingService = null;
        ContentController.weatherInfo = null;
        ContentController.lastWeatherUpdate = 0;
        BackgroundScrollView.customBitmap = null;
        IInAppBillingService.Stub.clearBoughtForTest();
    }

    @Test
    public void weatherCityShowsItsWeatherLineOnTheOverlay() throws Exception {
        weatherServer = new WeatherServer(0);
        System.setProperty("glance.weather.url", weatherServer.url());
        ActivityController<WeatherSettingActivity> screen =
                open(SettingsContentActivity.class, "screen_weather", WeatherSettingActivity.class);

        click(screen.get(), "show_weather");
        click(screen.get(), "ck_static_location");
        click(screen.get(), "txt_static_location");
        EditTextPreference city = (EditTextPreference) fragment(screen.get()).findPreference("txt_static_location");
        city.getEditText().setText("Rome");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        screen.pause();

        assertEquals("Rome", SettingsStore.getSetting(app, "txt_static_location", ""));
        assertEquals("true", SettingsStore.getSetting(app, "show_weather", ""));
        TextView weatherLine = showOverlay().findViewById(R.id.textView1);
        for (int i = 0; i < 200 && weatherLine.getText().length() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("22°C clear sky", weatherLine.getText().toString());
        assertEquals(View.VISIBLE, weatherLine.getVisibility());
    }

    @Test
    public void batteryAtTheTopShowsTheLevelOnTheOverlay() {
        ActivityController<BatterySettingActivity> screen =
                open(SettingsContentActivity.class, "battery_main_setting", BatterySettingActivity.class);

        click(screen.get(), "show_battery");
        choose(screen.get(), "battery_position", "top");
        screen.pause();

        assertEquals("true", SettingsStore.getSetting(app, "show_battery", ""));
        assertEquals("top", SettingsStore.getSetting(app, "battery_position", ""));
        View overlay = showOverlay();
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.battery_marker_0).getVisibility());
        assertEquals(View.GONE, overlay.findViewById(R.id.battery_marker_1).getVisibility());
        assertEquals("42%", ((TextView) overlay.findViewById(R.id.battery_label0)).getText().toString());
    }

    @Test
    public void clockStyleAndFontShowOnTheOverlay() {
        ActivityController<ClockSettingActivity> screen =
                open(SettingsContentActivity.class, "clock_main_setting", ClockSettingActivity.class);
        click(screen.get(), "clock_style_setting");
        Intent started = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(ClockStyleScrollView.class.getName(), started.getComponent().getClassName());
        Activity styles = Robolectric.buildActivity(ClockStyleScrollView.class, started).setup().visible().get();
        idle();

        // the fifth thumbnail is the sony style (arrays clock_styles)
        ViewGroup thumbnails = styles.findViewById(R.id.scroll_container);
        ((ViewGroup) thumbnails.getChildAt(4)).getChildAt(1).performClick();
        styles.findViewById(R.id.txtApplyAdvanced).performClick();
        choose(screen.get(), "clock_font_family", "BlackJack");
        screen.pause();

        assertEquals("sony", SettingsStore.getSetting(app, "clock_main_style", ""));
        assertEquals("BlackJack", SettingsStore.getSetting(app, "clock_font_family", ""));
        View overlay = showOverlay();
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.pnlSonyClock).getVisibility());
        assertEquals(View.GONE, overlay.findViewById(R.id.pnlDigital).getVisibility());
        TextView sonyClock = overlay.findViewById(R.id.txtSonyClock);
        assertEquals("fonts/BlackJack.ttf", shadowOf(sonyClock.getTypeface()).getFontDescription().getFamilyName());
        // the line spacing of this font (AppConstants.FONT_SCALES)
        assertEquals(0.5f, sonyClock.getLineSpacingMultiplier(), 0.001f);
    }

    @Test
    public void monthlyCalendarShowsOnTheOverlay() {
        ActivityController<CalendarSettingActivity> screen =
                open(SettingsContentActivity.class, "calendar_main_setting", CalendarSettingActivity.class);

        choose(screen.get(), "date_style", "monthly");
        screen.pause();

        assertEquals("monthly", SettingsStore.getSetting(app, "date_style", ""));
        View overlay = showOverlay();
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.precise_seek_bar_calendar_view).getVisibility());
        assertEquals(View.GONE, overlay.findViewById(R.id.date).getVisibility());
    }

    @Test
    public void monthlyCalendarIsRefusedBesideAnAnalogClock() {
        SettingsStore.setSetting(app, "clock_main_style", "analog");
        ActivityController<CalendarSettingActivity> screen =
                open(SettingsContentActivity.class, "calendar_main_setting", CalendarSettingActivity.class);

        choose(screen.get(), "date_style", "monthly");
        screen.pause();

        assertEquals(app.getString(R.string.date_style_prompt), ShadowToast.getTextOfLatestToast());
        assertEquals("daily", SettingsStore.getSetting(app, "date_style", ""));
    }

    @Test
    public void nightColourShowsOnTheOverlayInsideTheNightHours() {
        ActivityController<NightModeSettingActivity> screen =
                open(SettingsFeatureActivity.class, "night_mode", NightModeSettingActivity.class);

        click(screen.get(), "enable_night_mode");
        click(screen.get(), "night_mode_hours");
        Dialog hours = ShadowDialog.getLatestDialog();
        Calendar now = Calendar.getInstance();
        TimePicker from = hours.findViewById(R.id.datePicker1);
        from.setHour((now.get(Calendar.HOUR_OF_DAY) + 23) % 24);
        from.setMinute(now.get(Calendar.MINUTE));
        TimePicker to = hours.findViewById(R.id.datePicker2);
        to.setHour((now.get(Calendar.HOUR_OF_DAY) + 1) % 24);
        to.setMinute(now.get(Calendar.MINUTE));
        ((android.support.v7.app.AlertDialog) hours).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        choose(screen.get(), "color_style_night", "#FF0000");
        screen.pause();

        assertEquals("true", SettingsStore.getSetting(app, "enable_night_mode", ""));
        assertEquals("#FF0000", SettingsStore.getSetting(app, "color_style_night", ""));
        View clockPanel = showOverlay().findViewById(R.id.pnlDigital);
        // GlanceUtils.tintView draws the panel through a layer paint of the colour
        Paint tint = ReflectionHelpers.getField(clockPanel, "mLayerPaint");
        assertEquals(Color.RED, tint.getColor());
    }

    @Test
    public void cornerShortcutPerformsItsActionFromTheOverlay() {
        ActivityController<CornerSettingActivity> screen =
                open(SettingsGestureActivity.class, "corner_action", CornerSettingActivity.class);

        choose(screen.get(), "corner_bottom_right", "3");
        screen.pause();

        assertEquals("3", SettingsStore.getSetting(app, "corner_bottom_right", ""));
        View overlay = showOverlay();
        float x = overlay.getWidth() - 5, y = overlay.getHeight() - 5;
        long t = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        Intent dial = shadowOf(app).getNextStartedActivity();
        assertNotNull(dial);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
    }

    @Test
    public void pickedBackgroundsShowOnTheOverlayAndAPaidOneOnlyOnceBought() throws Exception {
        bindBillingStandIn();
        ActivityController<BackgroundSettingActivitySettings> screen = open(SettingsContentActivity.class,
                "background_main_setting", BackgroundSettingActivitySettings.class);
        click(screen.get(), "show_background");
        click(screen.get(), "background_picker");
        Intent started = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(BackgroundScrollView.class.getName(), started.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(BackgroundScrollView.class, started).setup().visible().get();
        idle();

        // a built-in background, free
        ViewGroup thumbnails = picker.findViewById(R.id.scroll_container);
        ((ViewGroup) thumbnails.getChildAt(1)).getChildAt(1).performClick();
        picker.findViewById(R.id.txtApplyAdvanced).performClick();
        assertEquals(AppConstants.BACKGROUND_IDS[1], SettingsStore.getSetting(app, "background_scroll", ""));
        assertEquals(R.drawable.com_galverix_glance_background_background_ss1,
                shadowOf(shownBackground(showOverlay())).getCreatedFromResId());

        // a picture from the gallery: paid, so refused (a purchase is asked for) until it is bought
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        picker.findViewById(R.id.btnAddBackground).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(25, request.requestCode);
        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picture, () -> png(30, 70));
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picture));
        idle();
        picker.findViewById(R.id.txtApplyAdvanced).performClick();
        idle();
        assertEquals(AppConstants.BACKGROUND_IDS[1], SettingsStore.getSetting(app, "background_scroll", ""));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent ->
                IInAppBillingService.Stub.ACTION_BUY.equals(sent.getAction())
                        && AppConstants.CUSTOM_BACKGROUND_ID.equals(sent.getStringExtra("sku"))));

        IInAppBillingService.Stub.markBoughtForTest(AppConstants.CUSTOM_BACKGROUND_ID);
        picker.findViewById(R.id.txtApplyAdvanced).performClick();
        assertEquals(AppConstants.GENERATED_VIEW_ID, SettingsStore.getSetting(app, "background_scroll", ""));
        Bitmap shown = shownBackground(showOverlay());
        assertEquals(30, shown.getWidth());
        assertEquals(70, shown.getHeight());
    }

    /** The bitmap the overlay's background image view shows, before it was scaled to the screen. */
    private static Bitmap shownBackground(View overlay) {
        ImageView background = overlay.findViewById(R.id.background_imageview);
        assertEquals(View.VISIBLE, background.getVisibility());
        Bitmap scaled = ((BitmapDrawable) background.getBackground()).getBitmap();
        return shadowOf(scaled).getCreatedFromBitmap();
    }

    private static InputStream png(int width, int height) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
            return new ByteArrayInputStream(out.toByteArray());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Serves the billing stand-in where SettingsBaseActivity binds Play's billing service. */
    private void bindBillingStandIn() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), new IInAppBillingService.Stub(app));
    }

    /** Opens the parent screen, taps its entry and builds the screen that the tap starts. */
    private <T extends Activity> ActivityController<T> open(Class<? extends Activity> parent, String entry,
                                                            Class<T> screen) {
        Activity parentScreen = Robolectric.buildActivity(parent).setup().visible().get();
        click(parentScreen, entry);
        Intent started = shadowOf(parentScreen).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().visible();
    }

    private static PreferenceFragment fragment(Activity screen) {
        for (android.app.Fragment f : screen.getFragmentManager().getFragments()) {
            if (f instanceof PreferenceFragment) {
                return (PreferenceFragment) f;
            }
        }
        throw new AssertionError("no preferences in " + screen);
    }

    /** Taps the row of the preference in the screen's list. */
    private static void click(Activity screen, String key) {
        PreferenceFragment fragment = fragment(screen);
        Preference preference = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Taps the row of a list preference and picks the entry of the value in its dialog. */
    private static void choose(Activity screen, String key, String value) {
        click(screen, key);
        int index = ((ListPreference) fragment(screen).findPreference(key)).findIndexOfValue(value);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, index, index);
        idle();
    }

    /**
     * Starts OverlayService as GlanceApp.startOverlay does and lets it show the glance: on this SDK it
     * starts ActivityOverLockscreen, whose OverlayView is returned.
     */
    private View showOverlay() {
        GlanceApp.startOverlay(app, null);
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        assertNotNull(serviceIntent);
        OverlayService service = Robolectric.buildService(OverlayService.class, serviceIntent)
                .create().startCommand(0, 1).get();
        service.showOverlay(app, 0);
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null
                && !ActivityOverLockscreen.class.getName().equals(started.getComponent().getClassName())) {
        }
        assertNotNull(started);
        Activity overlay = Robolectric.buildActivity(ActivityOverLockscreen.class, started).setup().visible().get();
        idle();
        View root = ((ViewGroup) overlay.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(root instanceof OverlayView);
        return root;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
