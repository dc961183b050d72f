/*
 * Static Android helpers for the glance overlay: they fill in the date and clock views, decide
 * whether the glance should show, tint and dim the overlay, act on status-bar notifications, and
 * probe device features, settings and permissions. Most methods read user choices through
 * GlanceApp.getSharedPrefWrapper, so results follow whatever the preference store holds at call
 * time. Some helpers build on each other: applyClockFormats feeds a TextClock from the two pattern
 * builders, tintView reads getBrightnessMode, shouldShowGlance calls isInTimeRange, and resetCache
 * runs only when isServiceRunning finds OverlayService. The class keeps no mutable state of its
 * own; resetCache clears PrefsManager.valueCache, which other code shares.
 */
package com.galverix.glance.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.CalendarView;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import com.galverix.glance.GlanceApp;
import com.galverix.glance.R;
import com.galverix.glance.service.OverlayService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * Holds only static methods and two constant keys; nothing is created or kept per instance.
 */
@SuppressWarnings("deprecation")
public class GlanceUtils {

    /**
     * Used in resetCache as the action string of the clear_cached broadcast, not as a package
     * filter.
     */
    private static final String GLANCE_PACKAGE = "com.galverix.glance";
    /**
     * Preference key of the user's opt-in switch, read by isDoNotDisturbActive before it looks at
     * the system zen mode.
     */
    private static final String KEY_DND = "KEY_DO_NOT_DISTURB";

    /**
     * Returns the system SCREEN_BRIGHTNESS_MODE value, or -1 when the read throws (for example
     * when the setting is missing). tintView compares the result with the automatic mode, so -1
     * counts as not automatic.
     */
    public static int getBrightnessMode(ContentResolver contentResolver) {
        int brightnessMode = -1;
        try {
            brightnessMode = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Exception ex) {
            Logger.debugWithTag("tag", ex.toString());
        }
        return brightnessMode;
    }

    /**
     * Maps the two flags onto the four Typeface style constants; with both false the typeface is
     * applied with NORMAL, so any earlier bold or italic style is cleared.
     */
    public static void applyTypefaceStyle(TextView textView, Typeface typeface, boolean isBold, boolean isItalics) {
        if (isBold && isItalics) {
            textView.setTypeface(typeface, Typeface.BOLD_ITALIC);
        } else if (isBold) {
            textView.setTypeface(typeface, Typeface.BOLD);
        } else if (isItalics) {
            textView.setTypeface(typeface, Typeface.ITALIC);
        } else {
            textView.setTypeface(typeface, Typeface.NORMAL);
        }
    }

    /**
     * Shows exactly one date presentation inside view according to date_style, clock_main_style
     * and show_calendar. The method looks up every view by id and calls methods on them without
     * null checks, so the layout must contain the calendar, day, month and note-7 date views.
     */
    public static void updateDateViews(String dateStr,
                                       String timeStr,
                                       View view) {

        PrefsManager sharedPref = GlanceApp.getSharedPrefWrapper(view.getContext());

        String dateFormat = sharedPref.getString("date_style", "daily");
        String clockViewStyle = sharedPref.getString("clock_main_style", AppConstants.CLOCK_DIGITAL);
        boolean showCalendar = sharedPref.getBoolean("show_calendar", true);

        TextView dateView = (TextView) view.findViewById(R.id.date);
        CalendarView calendarView = (CalendarView) view.findViewById(R.id.precise_seek_bar_calendar_view);
        TextView dayView = (TextView) view.findViewById(R.id.sony_day_view);
        TextView monthView = (TextView) view.findViewById(R.id.sony_month_view);
        TextView samsungNote7DateTextView = (TextView) view.findViewById(R.id.samsung_date_view_note_7);

        // Hides the calendar first so that only the monthly branch below has to turn it on; every
        // other path leaves it gone.
        calendarView.setVisibility(View.GONE);

        // With show_calendar off every date view is hidden, but the samsungs7 block further down
        // still runs and makes the day and month views visible again for that style.
        if (!showCalendar) {
            dateView.setVisibility(View.GONE);
            calendarView.setVisibility(View.GONE);
            dayView.setVisibility(View.GONE);
            monthView.setVisibility(View.GONE);
            samsungNote7DateTextView.setVisibility(View.GONE);
        } else if (dateFormat.equals("monthly") &&
                (clockViewStyle.startsWith("digital") || clockViewStyle.startsWith("sony") ||
                        clockViewStyle.startsWith("samsungs7") || clockViewStyle.startsWith("samsungnote7"))) {
            dateView.setVisibility(View.GONE);
            calendarView.setVisibility(View.VISIBLE);
            // Limits the calendar to the current month: the time is cleared, min date is set to
            // the first day and max date to the last, so the grid cannot scroll to other months.
            final Calendar calendar = CalendarHelper.getCalendar();
            CalendarHelper.clearTime(calendar);
            CalendarHelper.setFirstDayOfMonth(calendar);
            calendarView.setMinDate(calendar.getTimeInMillis());
            CalendarHelper.setLastDayOfMonth(calendar);
            calendarView.setMaxDate(calendar.getTimeInMillis());
            // Selects today; the view is then made non-clickable, disabled and non-focusable so it
            // works as a display only.
            calendarView.setDate(Calendar.getInstance(TimeZone.getDefault()).getTime().getTime());
            calendarView.setClickable(false);
            calendarView.setEnabled(false);
            calendarView.setFocusable(false);

            View shortLineView = view.findViewById(R.id.seekbar_short_line);
            View scrubbingCircleView = view.findViewById(R.id.scrubbing_circle);
            View labelView = view.findViewById(R.id.label);

            shortLineView.setVisibility(View.GONE);
            scrubbingCircleView.setVisibility(View.VISIBLE);
            labelView.setVisibility(View.VISIBLE);
            dayView.setVisibility(View.GONE);
            monthView.setVisibility(View.GONE);


            // If a day is picked anyway, the listener resets the selection to the current moment,
            // so the highlighted day never moves away from today.
            calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                @Override
                public void onSelectedDayChange(CalendarView changedView, int year, int month, int dayOfMonth) {
                    changedView.setDate((Calendar.getInstance(TimeZone.getDefault()).getTime().getTime()));
                }
            });
        } else if (clockViewStyle.equals("samsungs7") || clockViewStyle.equals("samsungnote7")) {

            //logic in the next IF statement
        } else {
            Date date = new Date();

            //date
            if (dateView != null) {

                Locale locale = Locale.getDefault();

                String pattern = sharedPref.getString("date_format", AppConstants.DATE_PATTERN);
                // Adapts the stored date_format skeleton to the device locale, so field order and
                // separators follow the locale rather than the literal preference text.
                String localizedPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(),
                        pattern);

                // From API 18 the localized pattern is used; older devices fall back to the
                // default medium date format for the text and the FULL style for the content
                // description read by accessibility services.
                dateView.setText(GlanceUtils.isJellyBeanMr2OrLater()
                        ? new SimpleDateFormat(localizedPattern, locale).format(date)
                        : SimpleDateFormat.getDateInstance().format(date));

                dateView.setVisibility(View.VISIBLE);
                dateView.setContentDescription(GlanceUtils.isJellyBeanMr2OrLater()
                        ? new SimpleDateFormat(localizedPattern, locale).format(date)
                        : SimpleDateFormat.getDateInstance(SimpleDateFormat.FULL).format(date));
                dateView.setVisibility(View.VISIBLE);
                calendarView.setVisibility(View.GONE);
                dayView.setVisibility(View.GONE);
                monthView.setVisibility(View.GONE);
            }
        }


        // Runs after and independently of the chain above, so for these two styles it has the last
        // word on the day, month and note-7 views.
        if (clockViewStyle.equals("samsungs7")) {
            Date date = new Date();
            Locale locale = Locale.getDefault();

            String pattern = sharedPref.getString("date_format", AppConstants.DATE_PATTERN);
            String localizedPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(),
                    pattern);

            String dateString = new SimpleDateFormat(localizedPattern, locale).format(date);

            if (dateString != null) {
                // The localized date is split on commas: the text before the first comma goes to
                // monthView and the text after it to dayView, both trimmed. Without a comma
                // neither view is changed, and any parts after the second are dropped.
                String[] values = dateString.split(",");
                if (values.length > 1) {
                    dayView.setText(values[1].trim());
                    monthView.setText(values[0].trim());
                }
            }


            dayView.setVisibility(View.VISIBLE);
            monthView.setVisibility(View.VISIBLE);
        } else if (clockViewStyle.equals("samsungnote7")) {
            Date date = new Date();

            //date
            if (samsungNote7DateTextView != null) {

                Locale locale = Locale.getDefault();

                String pattern = sharedPref.getString("date_format", AppConstants.DATE_PATTERN);
                String localizedPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(),
                        pattern);

                samsungNote7DateTextView.setText(GlanceUtils.isJellyBeanMr2OrLater()
                        ? new SimpleDateFormat(localizedPattern, locale).format(date)
                        : SimpleDateFormat.getDateInstance().format(date));

                samsungNote7DateTextView.setVisibility(View.VISIBLE);
                samsungNote7DateTextView.setContentDescription(GlanceUtils.isJellyBeanMr2OrLater()
                        ? new SimpleDateFormat(localizedPattern, locale).format(date)
                        : SimpleDateFormat.getDateInstance(SimpleDateFormat.FULL).format(date));
                samsungNote7DateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            // For every other style the day and month views end hidden, undoing any earlier
            // VISIBLE.
            dayView.setVisibility(View.GONE);
            monthView.setVisibility(View.GONE);
        }


    }

    /**
     * API 18 is the level that added DateFormat.getBestDateTimePattern, which the date code uses
     * on this branch.
     */
    public static boolean isJellyBeanMr2OrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * Fires the notification's content intent as if the user had tapped it. Returns true only when
     * an intent existed and send did not throw; a null contentIntent or any exception gives false,
     * with the exception message logged.
     */
    public static boolean sendNotificationIntent(Context context,
                                                 StatusBarNotification statusBarNotification) {
        boolean notificationSent = false;
        try {
            PendingIntent notificationIntent = statusBarNotification.getNotification().contentIntent;
            if (notificationIntent != null) {
                notificationIntent.send(context, 0, null);
                notificationSent = true;
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return notificationSent;
    }

    /**
     * Compares cls's fully qualified name with the class name of each running service reported by
     * ActivityManager and returns on the first match; the process that owns the service is not
     * checked.
     */
    public static boolean isServiceRunning(Context context, Class<?> cls) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (cls.getName().equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scales by independent x and y factors; with keepAspectRatio both take the smaller factor so
     * the result fits inside the target. Example: 200x100 to 100x100 gives scaleX 0.5 and scaleY
     * 1.0, both become 0.5, and the result is 100x50.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int targetWidth, int targetHeight, boolean keepAspectRatio) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleX = ((float) targetWidth) / width;
        float scaleY = ((float) targetHeight) / height;
        if (keepAspectRatio) {
            if (scaleX > scaleY) {
                scaleX = scaleY;
            } else {
                scaleY = scaleX;
            }
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
    }

    /**
     * Returns null when the raw clock_format preference has no 'H', which tells TextClock there is
     * no 24-hour pattern; otherwise returns the locale's best pattern for that skeleton.
     */
    public static CharSequence getTwentyFourHourPattern(Context context) {
        String clockFormat = GlanceApp.getSharedPrefWrapper(context).getString("clock_format", AppConstants.CLOCK_FORMAT_HM);
        if (!clockFormat.contains("H")) {
            return null;
        }
        return DateFormat.getBestDateTimePattern(Locale.getDefault(), clockFormat);
    }


    /**
     * TextClock chooses between the two formats from the system 24-hour setting, so both are set
     * each time and the builders decide which one is null.
     */
    public static void applyClockFormats(Context context, TextClock timeView, int amPmFontSize) {
        if (timeView != null) {
            timeView.setFormat12Hour(buildTwelveHourPattern(context, amPmFontSize));
            timeView.setFormat24Hour(getTwentyFourHourPattern(context));
        }
    }

    /**
     * This is the counterpart of getTwentyFourHourPattern. It returns null when the localized pattern
     * is 24-hour (contains 'H'), so only one of the two TextClock formats is non-null.
     */
    public static CharSequence buildTwelveHourPattern(Context context, int amPmFontSize) {
        String clockFormat = GlanceApp.getSharedPrefWrapper(context).getString("clock_format", AppConstants.CLOCK_FORMAT_HM);
        String localizedClockFormat = DateFormat.getBestDateTimePattern(Locale.getDefault(), clockFormat);
        if (localizedClockFormat.contains("H")) {
            return null;
        }
        // When the user's skeleton asked for no AM/PM marker, any 'a' the locale added is stripped
        // and the ends trimmed.
        if (!clockFormat.contains("a")) {
            localizedClockFormat = localizedClockFormat.replaceAll("a", "").trim();
        }
        // Each normal space becomes a hair space (U+200A), so the gap between the time and the
        // marker is narrower. Example: "h:mm a" becomes "h:mm" + hair space + "a", and amPmPos is
        // 5.
        String spacedFormat = localizedClockFormat.replaceAll(" ", "\u200A");
        int amPmPos = spacedFormat.indexOf('a');
        // No marker left means plain text is enough, so no spans are built.
        if (amPmPos == -1) {
            return spacedFormat;
        }
        // All three spans cover only the single pattern character 'a'; TextClock carries them over
        // to the AM/PM text it renders, giving it normal style, amPmFontSize and the
        // ContentController.currentTypeface span.
        SpannableString sb = new SpannableString(spacedFormat);
        sb.setSpan(new StyleSpan(Typeface.NORMAL), amPmPos, amPmPos + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new AbsoluteSizeSpan(amPmFontSize), amPmPos, amPmPos + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(ContentController.currentTypeface, amPmPos, amPmPos + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /**
     * Rounds half up with Math.round before adding the unit: 21.5 with "metric" gives "22°C". Any
     * units value other than "metric" yields Fahrenheit. A null units throws.
     */
    public static String formatTemperature(double degrees, String units) {
        String temperatureUnit = units.equals("metric") ? "°C" : "°F";
        return String.valueOf(Math.round(degrees)) + temperatureUnit;
    }

    /**
     * Returns the installed app's label, or an empty string when the package is not found or the
     * lookup throws. The label is cast from CharSequence to String, so a styled label would throw
     * and also end in the empty string.
     */
    public static String getApplicationName(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            if (applicationInfo != null) {
                return (String) packageManager.getApplicationLabel(applicationInfo);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return "";
    }

    /**
     * Splits the view into corner squares whose side is one third of the view width, also used for
     * the vertical bound. Example: a 1080 px wide, 1920 px tall view gives 360, so the bottom-left
     * corner is x at most 360 and y at least 1560. A touch outside every corner returns -1, as
     * does an unset preference; each stored value must be an integer string or parseInt throws.
     */
    public static int getCornerShortcut(View view, float x, float y) {
        float segmentWidth = view.getWidth() / 3;
        PrefsManager sharedPref = GlanceApp.getSharedPrefWrapper(view.getContext());
        if (x <= segmentWidth && y <= segmentWidth) {
            return Integer.parseInt(sharedPref.getString("corner_top_left", "-1"));
        } else if (x <= segmentWidth && y >= view.getHeight() - segmentWidth) {
            return Integer.parseInt(sharedPref.getString("corner_bottom_left", "-1"));
        } else if (x >= view.getWidth() - segmentWidth && y <= segmentWidth) {
            return Integer.parseInt(sharedPref.getString("corner_top_right", "-1"));
        } else if (x >= view.getWidth() - segmentWidth && y >= view.getHeight() - segmentWidth) {
            return Integer.parseInt(sharedPref.getString("corner_bottom_right", "-1"));
        }
        return -1;
    }

    /**
     * Takes times as "HH:mm" strings; each must split on ':' into at least two numeric parts.
     */
    @SuppressWarnings("deprecation")
    public static boolean isInTimeRange(String beginHour, String endHour, float earlyStartMinutes) {
        return isInTimeRangeParts(
                beginHour.split(":"), endHour.split(":"), earlyStartMinutes);
    }

    /**
     * Builds begin and end on today's date with seconds set to zero. When end is earlier than
     * begin the range crosses midnight: before begin, begin moves back one day, otherwise end
     * moves forward one day. Example, 23:00 to 08:00 at 02:00: begin becomes yesterday 23:00 and
     * end stays today 08:00, so the result is true.
     */
    public static boolean isInTimeRangeParts(String[] beginHourParts, String[] endHourParts,
                                             float earlyStartMinutes) {
        Calendar calendar = Calendar.getInstance();
        long currentTime = System.currentTimeMillis();
        calendar.setTimeInMillis(currentTime);
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(beginHourParts[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(beginHourParts[1]));
        calendar.set(Calendar.SECOND, 0);
        long beginTime = calendar.getTimeInMillis();
        calendar.setTimeInMillis(currentTime);
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endHourParts[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(endHourParts[1]));
        calendar.set(Calendar.SECOND, 0);
        long endTime = calendar.getTimeInMillis();
        if (endTime < beginTime) {
            if (currentTime < beginTime) {
                beginTime -= DateUtils.DAY_IN_MILLIS;
            } else {
                endTime += DateUtils.DAY_IN_MILLIS;
            }
        }

        // earlyStartMinutes is truncated to whole minutes before the check, so the 0.1 passed by
        // shouldShowGlance adds nothing. Both bounds are exclusive.
        return currentTime > beginTime && currentTime + (((int) earlyStartMinutes) * 60 * 1000) < endTime;
    }

    /**
     * Goes through a Calendar in the default time zone; the resulting Date carries the same
     * millisecond value.
     */
    public static Date toDate(long timeMillis) {
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(timeMillis);
        return instance.getTime();
    }

    /**
     * Index -1 picks one of 0 to 4 at random with a new Random on every call. Indexes 3, 4 and any
     * other value outside 0 to 2 fall to the default case, which returns the same three colors as
     * case 2.
     */
    public static int[] getColorPalette(int backgroundColorIndex) {
        int paletteIndex = 0;
        int[] colors;
        Random random = new Random();
        if (backgroundColorIndex == -1) {
            paletteIndex = random.nextInt(5);
        } else {
            paletteIndex = backgroundColorIndex;
        }

        switch (paletteIndex) {
            case 0:
                colors = new int[]{
                        Color.parseColor("#8DDFAB"), //green
                        Color.parseColor("#FED67A"), //yellow
                        Color.parseColor("#FFA7AB"), //red
                };
                break;
            case 1:
                colors = new int[]{
                        Color.parseColor("#FFCDBD"),
                        Color.parseColor("#CADDE4"),
                        Color.parseColor("#ABE0F7")
                };
                break;
            case 2:
                colors = new int[]{
                        Color.parseColor("#90C5EC"),
                        Color.parseColor("#FDB2C9"),
                        Color.parseColor("#BBECDC")
                };
                break;
            default:
                colors = new int[]{
                        Color.parseColor("#90C5EC"),
                        Color.parseColor("#FDB2C9"),
                        Color.parseColor("#BBECDC")
                };
                break;
        }
        return colors;
    }


    /**
     * From Lollipop the compat call resolves the drawable against the context's theme; older
     * releases use the theme-less Resources call.
     */
    public static final Drawable getDrawableCompat(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return ContextCompat.getDrawable(context, id);
        } else {
            return context.getResources().getDrawable(id);
        }
    }


    /**
     * getIdentifier returns 0 when no such resource exists; -1 is returned only when the lookup
     * throws, so callers must treat both values as not found.
     */
    @SuppressWarnings("deprecation")
    public static int getResourceId(Context context, String variableName, String resourceType, String packageName) {
        int resourceId = -1;
        try {
            Resources res = context.getResources();
            resourceId = res.getIdentifier(variableName, resourceType, packageName);
        } catch (Exception e) {
        }
        return resourceId;
    }


    /**
     * Turns transparency, a percentage, into an alpha with integer division: 50 gives 127 and 100
     * gives 255. A value of 10 would give 25 but is set to 16.
     */
    public static void tintView(int backgroundColor, int transparency, View view) {
        boolean useAutoBrightness = GlanceApp.getSharedPrefWrapper(view.getContext()).getBoolean("auto_brightness", false);
        int alpha = (transparency * 255) / 100;
        int currentBrightnessMode = getBrightnessMode(view.getContext().getContentResolver());

        if (transparency == 10) {
            alpha = 16;
        }

        // With auto_brightness on, the system brightness mode is first switched to automatic if it
        // is not already; a -1 from getBrightnessMode also triggers the write. The layer paint
        // that follows is the same on both branches.
        if (useAutoBrightness) {
            if (currentBrightnessMode != Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                Settings.System.putInt(view.getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            }
            Paint paint = new Paint();
            paint.setColor(backgroundColor);
            // The view is drawn into a hardware layer whose paint multiplies every pixel by the
            // background color at the computed alpha.
            paint.setColorFilter(new PorterDuffColorFilter(Color.argb(alpha, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor)),
                    PorterDuff.Mode.MULTIPLY));
            view.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
        } else {
            Paint paint = new Paint();
            paint.setColor(backgroundColor);
            paint.setColorFilter(new PorterDuffColorFilter(Color.argb(alpha, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor)),
                    PorterDuff.Mode.MULTIPLY));
            view.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
        }

    }

    /**
     * The market: URI opens this app's own store page; when no activity can handle it a short
     * toast is shown instead of crashing.
     */
    public static void openPlayStore(android.support.v4.app.FragmentActivity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(activity, "Could not launch Play Store!", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * The hardware button backlight is forced off for this window. A brightnessPercent of 1 maps
     * to 0.0; otherwise the percent is divided by 100, so 40 gives 0.4.
     */
    public static void setWindowBrightness(WindowManager.LayoutParams params, int brightnessPercent) {
        params.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
        Logger.debug("brightness: " + params.buttonBrightness);
        params.screenBrightness = brightnessPercent == 1 ? Float.valueOf(0) / 100
                : Float.valueOf(brightnessPercent) / 100;
    }



    /**
     * Unlike openPlayStore, any failure is only logged and nothing is shown to the user.
     */
    public static void openMarketLink(Context context, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    // Shares the app's store link as plain text through a chooser.
    public static void shareApp(Activity activity) {
        String link = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The store link is passed as the format argument of the share_text string resource.
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text, link));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_chooser_title)));
    }


    /**
     * Returns false below API 23 or when no fingerprint service or hardware is present.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasFingerprintSensor(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Before Lollipop the method returns true without reading any setting.
     */
    @SuppressLint("NewApi")
    public static boolean isNotificationVisibleOnLockScreen(Context context, StatusBarNotification statusBarNotification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Check to see if notifications on lock screens are enabled.
            if (Settings.Secure.getInt(context.getContentResolver(), "lock_screen_show_notifications", -1) <= 0) {
                return false;
            }

            // Check to see if private notifications on lock screen are enabled.
            int privateNotifications = Settings.Secure.getInt(context.getContentResolver(), "lock_screen_allow_private_notifications", -1);
            // Only when private content is hidden does the notification's own visibility matter;
            // public ones still pass.
            if (privateNotifications <= 0) {
                // Notifications on the lockscreen are enabled but private notifications aren't. Check the visibility.
                int visibility = statusBarNotification.getNotification().visibility;
                //visibility can be either VISIBILITY_PUBLIC or VISIBILITY_SECRET or VISIBILITY_PRIVATE
                if (visibility == Notification.VISIBILITY_PRIVATE || visibility == Notification.VISIBILITY_SECRET) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks whether the flattened component name of pClass appears in the system's
     * enabled_notification_listeners string; the match is a substring test, and a null setting
     * yields false.
     */
    public static boolean isNotificationListenerEnabled(Context pContext, Class pClass) {
        String enabledNotificationListeners = Settings.Secure.getString(pContext.getContentResolver(), "enabled_notification_listeners");
        ComponentName pCName = new ComponentName(pContext, pClass);
        return enabledNotificationListeners != null
                && enabledNotificationListeners.contains(pCName.flattenToString());
    }


    /**
     * From API 17 a navigation bar is assumed when the real display is larger than the area apps
     * get in either dimension. Older releases infer one only when the device has neither a
     * permanent menu key nor a hardware back key.
     */
    public static boolean hasNavigationBar(Context context) {
        boolean hasMenuKey = true;
        boolean hasBackKey;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            display.getRealMetrics(realDisplayMetrics);

            int realWidth = realDisplayMetrics.widthPixels;
            int realHeight = realDisplayMetrics.heightPixels;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);

            int displayWidth = displayMetrics.widthPixels;
            int displayHeight = displayMetrics.heightPixels;

            return (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
        } else {
            hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
            hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            return !hasMenuKey && !hasBackKey;
        }
    }


    /**
     * Returns true right away when the permission is granted or the device is below API 23.
     * Otherwise it either shows a rationale dialog whose Yes button requests the permission or
     * requests it directly, and returns false; the outcome arrives later in the activity's
     * permission callback with request code 34. context must be an Activity, or the casts throw.
     */
    public static boolean checkStoragePermission(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int readStoragePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (readStoragePermission != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                    builder.setCancelable(true);
                    builder.setTitle(R.string.title_location_permission);
                    builder.setMessage(R.string.text_location_permission);
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions((Activity) context,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 34);
                        }
                    });
                    builder.create().show();
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 34);
                }
                return false;
            }
        }
        return true;
    }


    /**
     * Failures such as a missing notification service are caught and logged, so callers never see
     * an exception.
     */
    public static void cancelGlanceNotifications(Context context) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Only the notification posted with the id AppConstants.WAKE_NOTIFICATION_ID is cancelled.
            notificationManager.cancel(AppConstants.WAKE_NOTIFICATION_ID);
        } catch (Exception e) {
            Logger.error("dismiss all glance notifications" + e.getMessage());
        }
    }


    /** Registers a receiver that only the system and this app's own broadcasts reach. */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the receiver is registered as not exported. Earlier releases instead require
        // senders to hold the permission named packageName plus
        // ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }


    /**
     * An implicit broadcast with only an action set; it reaches any receiver registered for
     * AppConstants.ACTION_VIEW_GONE.
     */
    public static void sendRefreshBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction(AppConstants.ACTION_VIEW_GONE);
        context.sendBroadcast(intent);
    }


    /**
     * Same as sendRefreshBroadcast but with the ACTION_VIEW_GONE_OREO action.
     */
    public static void sendUpdateBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction(AppConstants.ACTION_VIEW_GONE_OREO);
        context.sendBroadcast(intent);
    }


    /**
     * Reports true only when the user enabled the KEY_DND preference and the global zen_mode is 1,
     * 2 or 3. Below Lollipop, or when the setting is missing, zenMode stays 0 and the result is
     * false.
     */
    public static boolean isDoNotDisturbActive(Context context) {

        boolean isActive = false;
        if (GlanceApp.getSharedPrefWrapper(context).getBoolean(KEY_DND, false)) {
            int zenMode = 0;
            try {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    zenMode = Settings.Global.getInt(context.getContentResolver(), "zen_mode");
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            isActive = (zenMode == 1) || (zenMode == 2) || (zenMode == 3);

        }

        return isActive;

    }


    /**
     * The SDK check comes first, so isPowerSaveMode is never called on releases that lack it.
     */
    public static boolean isPowerSaveActive(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && pm.isPowerSaveMode();
    }

    /**
     * Any exception while looking up the sensor is logged and reported as no sensor.
     */
    public static boolean hasProximitySensor(Context context) {
        boolean hasSensor;
        try {
            SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            hasSensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null;
        } catch (Exception ex) {
            hasSensor = false;
            Logger.error(ex.getMessage());
        }
        return hasSensor;
    }


    /**
     * Does nothing unless OverlayService is running. The shared preference cache is cleared before
     * the clear_cached broadcast and the stop and restart, and the overlay is restarted with an
     * empty extras map.
     */
    public static void resetCache(Context context) {
        if (GlanceUtils.isServiceRunning(context, OverlayService.class)) {
            // Clear settings cache
            PrefsManager.valueCache.clear();
            Intent intent = new Intent(GLANCE_PACKAGE);
            intent.putExtra("action", "clear_cached");
            context.sendBroadcast(intent);
            GlanceApp.stopOverlayService(context);
            GlanceApp.startOverlay(context, new HashMap<>());
        }
    }


    /**
     * A glance_type containing DURATION_FOREVER always shows. Otherwise inactive hours, when
     * enabled and current, hide it; outside them it shows only while charging through a source
     * whose trigger is listed in always_on_new. That list is checked by substring, and not
     * charging or an unlisted source returns false.
     */
    public static boolean shouldShowGlance(Context context) {
        PrefsManager sharedPref = GlanceApp.getSharedPrefWrapper(context);
        String onPreferences = sharedPref.getString("always_on_new", "[]");
        if (!sharedPref.getString("glance_type", AppConstants.DEFAULT_GLANCE_MODE).contains(AppConstants.DURATION_FOREVER)) {
            if (sharedPref.getBoolean("inactive_hours", false)
                    &&
                    isInTimeRange(sharedPref.getString("inactive_hours_from", "23:00"),
                            sharedPref.getString("inactive_hours_to", "08:00"),
                            0.1F)) {
                return false;
            } else {
                // 1 = AC, 2 = USB, 4 = wireless
                int ctype = BatteryHelper.getChargingType(context);

                if (
                        (ctype == BatteryManager.BATTERY_PLUGGED_AC && onPreferences.contains(AppConstants.TRIGGER_ON_AC)) ||
                                (ctype == BatteryManager.BATTERY_PLUGGED_USB && onPreferences.contains(AppConstants.TRIGGER_ON_USB)) ||
                                (ctype == BatteryManager.BATTERY_PLUGGED_WIRELESS && onPreferences.contains(AppConstants.TRIGGER_ON_WIRELESS))
                        ) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return true;
        }
    }

}
