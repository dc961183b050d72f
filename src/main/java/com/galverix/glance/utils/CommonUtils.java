/*
 * Static helpers for a clock display: they build date and time formats from stored preferences,
 * dim views through a hardware-layer colour filter, convert, resize and save bitmaps, query
 * installed packages and running services, test time windows, and check device features and the
 * storage permission. Preferences come from a fresh SharedPrefWrapper on the shared preference
 * file at each call, so a changed setting shows on the next call. setTimeFormat joins
 * get12ModeFormat and get24ModeFormat. The String overloads of the window checks split "HH:mm"
 * text and hand the parts to the array versions.
 */
package com.galverix.glance.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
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
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;

import com.galverix.glance.R;
import com.galverix.glance.installedapps.PInfo;
import com.galverix.glance.rate.RateMeMaybe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds no instance state; every method is static and reads what it needs from its arguments, the
 * system or preferences.
 */
public class CommonUtils {

    /**
     * Request code passed to requestPermissions by checkPermission; the activity's permission
     * result callback gets the same code back.
     */
    public static final int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 34;

    /**
     * API 18 is the level where DateFormat.getBestDateTimePattern appears, which is why updateDate
     * picks its formatter on this check.
     */
    public static boolean isJBMR2OrLater() {
        return Build.VERSION.SDK_INT >= 18;
    }

    /**
     * Only the clock view and preferences drive the result: "show_calendar" off hides both date
     * views, a "monthly" date style with a clock style starting "digital" shows the month grid,
     * and any other case shows a text date.
     */
    public static void updateDate(String dateFormat, String dateFormatForAccessibility, View clock) {

        SharedPrefWrapper sharedPref = new SharedPrefWrapper(clock.getContext(), Constants.SHARED_PREFERENCE_NAME);
        String dateStyle = sharedPref.getString("date_style", "daily");
        String style = sharedPref.getString("clock_style", Constants.LAYOUT_CLOCK_DEFAULT);
        boolean isEnable = sharedPref.getBoolean("show_calendar", false);

        TextView dateDisplay = (TextView) clock.findViewById(R.id.date);
        final CalendarView calendar = (CalendarView) clock.findViewById(R.id.date_monthly);
        if (!isEnable) {
            dateDisplay.setVisibility(View.GONE);
            calendar.setVisibility(View.GONE);
        } else if (dateStyle.equals("monthly") && style.startsWith("digital")) {
            dateDisplay.setVisibility(View.GONE);
            calendar.setVisibility(View.VISIBLE);
            // Limits the grid to the current month: the minimum is the first day at the start of
            // the day, and the maximum is the last day of the month.
            Calendar nowCal = CalendarUtils.getCalendarForNow();
            CalendarUtils.setTimeToBeginningOfDay(nowCal);
            CalendarUtils.setDateToBeginingOfMonth(nowCal);
            calendar.setMinDate(nowCal.getTimeInMillis());
            CalendarUtils.setDateToEndOfMonth(nowCal);
            calendar.setMaxDate(nowCal.getTimeInMillis());

            Calendar today = Calendar.getInstance(TimeZone.getDefault());
            Date now = today.getTime();
            calendar.setDate(now.getTime());
            // The grid is for display only, so it gets no clicks, focus or enabled state.
            calendar.setClickable(false);
            calendar.setEnabled(false);
            calendar.setFocusable(false);

            // In month view the third status bar is hidden and the first two are shown.
            View contentBattery3 = clock.findViewById(R.id.statusBar3);
            View contentBattery1 = clock.findViewById(R.id.statusBar1);
            View contentBattery2 = clock.findViewById(R.id.statusBar2);

            contentBattery3.setVisibility(View.GONE);
            contentBattery1.setVisibility(View.VISIBLE);
            contentBattery2.setVisibility(View.VISIBLE);

            // Keep the calendar pinned to today whenever a day gets selected
            calendar.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                @Override
                public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                    Calendar today = Calendar.getInstance(TimeZone.getDefault());
                    Date now = today.getTime();
                    view.setDate(now.getTime());
                }
            });
        } else {
            // dateDisplay is null-checked only here, so the month branch needs the layout to hold
            // both views.
            Date now = new Date();
            if (dateDisplay != null) {
                Locale l = Locale.getDefault();
                String format = sharedPref.getString("date_format", Constants.DATE_FORMAT_DEFAULT);
                // The stored skeleton is turned into the best pattern for the locale, so the field
                // order follows the locale and not the stored text.
                String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), format);
                dateDisplay.setText(isJBMR2OrLater() ?
                        new SimpleDateFormat(pattern, l).format(now) :
                        SimpleDateFormat.getDateInstance().format(now));
                dateDisplay.setVisibility(View.VISIBLE);
                // The spoken description matches the shown text on API 18+, and falls back to the
                // FULL date style below that.
                dateDisplay.setContentDescription(isJBMR2OrLater() ?
                        new SimpleDateFormat(pattern, l).format(now) :
                        SimpleDateFormat.getDateInstance(SimpleDateFormat.FULL).format(now));

                dateDisplay.setVisibility(View.VISIBLE);

                calendar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null clock is ignored. The 12-hour or 24-hour text may be null, and TextClock then uses
     * its own locale default for that mode.
     */
    public static void setTimeFormat(Context context, TextClock clock, int amPmFontSize) {
        if (clock != null) {
            clock.setFormat12Hour(get12ModeFormat(context, amPmFontSize));
            clock.setFormat24Hour(get24ModeFormat(context));
        }
    }

    /**
     * Returns null when the localized pattern is 24-hour (it contains 'H'). Otherwise it returns
     * the 12-hour pattern with the am/pm letter styled apart from the rest.
     */
    public static CharSequence get12ModeFormat(Context context, int amPmFontSize) {
        SharedPrefWrapper sharedPref = new SharedPrefWrapper(context, Constants.SHARED_PREFERENCE_NAME);
        String format = sharedPref.getString("clock_format", Constants.CLOCK_FORMAT_DEFAULT);
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), format);
        CharSequence sequence = null;
        // The 'H' test runs on the localized pattern, so a locale can turn a 12-hour skeleton into
        // a 24-hour one and make this method return null.
        if (!pattern.contains("H")) {
            // An 'a' that the locale added but the stored format lacks is removed, which drops the
            // am/pm marker.
            if (!format.contains("a")) pattern = pattern.replaceAll("a", "").trim();
            // Spaces become hair spaces (U+200A), which tightens the gap between fields.
            pattern = pattern.replaceAll(" ", "\u200A");

            // Only the first 'a' is styled, and the span covers that one pattern letter. TextClock
            // replaces it with the am/pm text, so the size and typeface spans apply to the marker.
            int amPmPos = pattern.indexOf('a');
            if (amPmPos == -1) {
                sequence = pattern;
            } else {
                SpannableString sp = new SpannableString(pattern);
                StyleSpan styleSpan = new StyleSpan(Typeface.NORMAL);
                sp.setSpan(styleSpan, amPmPos, amPmPos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(new AbsoluteSizeSpan(amPmFontSize), amPmPos, amPmPos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(ScreensaverMoveSaverRunnable.typeFace, amPmPos, amPmPos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sequence = sp;
            }
        }

        return sequence;
    }

    /**
     * Returns the localized pattern only when the stored format itself contains 'H'. Otherwise it
     * returns null, which leaves TextClock's 24-hour mode on its default.
     */
    public static CharSequence get24ModeFormat(Context context) {
        SharedPrefWrapper sharedPref = new SharedPrefWrapper(context, Constants.SHARED_PREFERENCE_NAME);
        String format = sharedPref.getString("clock_format", Constants.CLOCK_FORMAT_DEFAULT);
        CharSequence sequence = null;
        if (!format.contains("H")) {
            sequence = null;
        } else {
            sequence = DateFormat.getBestDateTimePattern(Locale.getDefault(), format);
        }

        return sequence;
    }

    /**
     * MULTIPLY by white at alpha 0x40 or 0xC0 scales every rendered pixel to about 25% (dim) or
     * 75% of its value. The hardware layer applies the paint's filter to the whole view.
     */
    public static void dimClockView(boolean dim, View clockView) {
        Paint paint = new Paint();
        paint.setColor(0xFFFFFFFF);
        paint.setColorFilter(new PorterDuffColorFilter(dim ? 0x40FFFFFF : 0xC0FFFFFF, PorterDuff.Mode.MULTIPLY));
        clockView.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
    }

    /**
     * Value is a percent mapped to the 0..1 window brightness, so 50 gives 0.5f. A value of 1
     * leaves 0.0f. The button backlight is always set to 0.
     */
    public static void setBrightness(WindowManager.LayoutParams mLayoutParams, int value) {
        mLayoutParams.buttonBrightness = 0.0f;
        Float val = 0.0f;
        LogUtils.d("brightness: " + val);
        if (value == 1) {
            val /= 100.0f;
        } else {
            val = value / 100.0f;
        }
        mLayoutParams.screenBrightness = val;
    }

    /**
     * Goes straight to the positive branch of the rating prompt, with no dialog from this method.
     */
    public static void rateMyApp(FragmentActivity act) {
        RateMeMaybe rmm = new RateMeMaybe(act);
        rmm._handlePositiveChoice();
    }

    /**
     * The divider copies the main clock's current width at a height of 5 pixels. Before layout
     * getWidth returns 0, so this must run after the clock has been measured.
     */
    public static void drawDivider(View mViewContent, View divider) {
        View mainClock = mViewContent.findViewById(R.id.main_clock);
        int width = mainClock.getWidth();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, 5);
        divider.setLayoutParams(lp);
    }

    public static Drawable scaleImage(Context ctx, Drawable image, float scaleFactor) {
        return image;
    }

    /**
     * Scales by newWidth/width and newHeight/height. With keepscale both axes use the smaller
     * factor: 200x100 to 100x100 gives 0.5 and 1.0, both become 0.5, and the result is 100x50.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight, boolean keepscale) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // KEEP THE ASPECT RATIO BY USING THE SMALLER FACTOR FOR BOTH AXES
        if (keepscale) {
            if (scaleWidth > scaleHeight) {
                scaleWidth = scaleHeight;
            } else {
                scaleHeight = scaleWidth;
            }
        }

        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }

    /**
     * Returns the system brightness mode, or -1 when the setting can't be read.
     */
    public static int getBrightMode(ContentResolver contentresolver) {
        int i = -1;
        try {
            i = Settings.System.getInt(contentresolver, "screen_brightness_mode");
        } catch (Exception e) {
            LogUtils.d("tag", e.toString());
        }
        return i;
    }

    /**
     * Brightness is a percent turned into alpha for a MULTIPLY filter tinted with the colour: 50
     * gives 50*255/100 = 127. The value 10 is special-cased to 0x10 instead of 25, which makes the
     * lowest step darker.
     */
    public static void dimClockView(int color, int brightness, View mView) {
        SharedPrefWrapper sharedPref = new SharedPrefWrapper(mView.getContext(), Constants.SHARED_PREFERENCE_NAME);
        boolean autoBrightness = sharedPref.getBoolean("auto_brightness", false);
        int colorAlpha = brightness * 255 / 100;
        if (brightness == 10) {
            colorAlpha = 0x10;
        }

        int currentBrightnessMode = getBrightMode(mView.getContext().getContentResolver());
        // Both branches apply the same filter. With "auto_brightness" on, the system brightness
        // mode is first switched to automatic if it isn't already, which needs write-settings
        // access.
        if (!autoBrightness) {
            Paint paint = new Paint();
            paint.setColor(color);
            int colorARGB = Color.argb(colorAlpha, Color.red(color), Color.green(color), Color.blue(color));
            paint.setColorFilter(new PorterDuffColorFilter(colorARGB, PorterDuff.Mode.MULTIPLY));
            mView.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
        } else {
            if (currentBrightnessMode != Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                Settings.System.putInt(mView.getContext().getContentResolver(),
                        "screen_brightness_mode",
                        Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            }

            Paint paint = new Paint();
            paint.setColor(color);
            int colorARGB = Color.argb(colorAlpha, Color.red(color), Color.green(color), Color.blue(color));
            paint.setColorFilter(new PorterDuffColorFilter(colorARGB, PorterDuff.Mode.MULTIPLY));
            mView.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
        }
    }

    /**
     * Rounds to a whole degree. Only "metric" gives Celsius, and any other unit gives Fahrenheit,
     * so 21.5 and "metric" give "22°C".
     */
    public static String format(double temperature, String unit) {
        return unit.equals("metric") ? Math.round(temperature) + "\u00B0C" : Math.round(temperature) + "\u00B0F";
    }

    /**
     * The drawable must be a BitmapDrawable, or the cast throws ClassCastException.
     */
    public static Bitmap drawableToBitmap(Drawable pd) {
        return ((BitmapDrawable) pd).getBitmap();
    }

    /**
     * Writes dir/fileName, replacing any existing file. Returns true once the stream has closed,
     * and false on an IOException after trying to close the stream.
     */
    public static boolean saveBitmapToFile(File dir, String fileName, Bitmap bm,
                                           Bitmap.CompressFormat format, int quality) {
        File imageFile = new File(dir, fileName);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imageFile);

            bm.compress(format, quality, fos);

            fos.close();

            return true;
        } catch (IOException e) {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return false;
    }


    /**
     * Returns null for an empty array or data that won't decode. A null array throws inside the
     * try and also gives null.
     */
    static public Bitmap Bytes2Bimap(byte[] b) {
        Bitmap bitmap = null;
        try {
            if (b.length != 0) {
                bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
            }
        } catch (Exception ex) {
            LogUtils.e(ex.getMessage());
        }
        return bitmap;
    }

    static public Drawable BimapToDrawable(Context ctx, Bitmap bm) {
        return new BitmapDrawable(ctx.getResources(), bm);
    }

    /**
     * Loads the label and icon of each package, skipping packages with the system flag unless
     * getSysPackages is true. The order is the package manager's.
     */
    public static ArrayList<PInfo> getInstalledApps(Context ctx, boolean getSysPackages) {
        ArrayList<PInfo> res = new ArrayList<PInfo>();
        List<PackageInfo> packs = ctx.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            if (!getSysPackages && isSystemPackage(p)) {
                continue;
            }
            PInfo newInfo = new PInfo();
            newInfo.appname = p.applicationInfo.loadLabel(ctx.getPackageManager()).toString();
            newInfo.pname = p.packageName;
            newInfo.versionName = p.versionName;
            newInfo.versionCode = p.versionCode;
            newInfo.icon = p.applicationInfo.loadIcon(ctx.getPackageManager());
            res.add(newInfo);
        }
        return res;
    }

    public static boolean isSystemPackage(PackageInfo pkgInfo) {
        return ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    public static boolean isSystemApp(ApplicationInfo appInfo) {
        return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Fires the notification's content intent as if it were tapped. Returns false when there is
     * none or sending throws, for example on a cancelled intent.
     */
    public static boolean openApp(Context ctx, StatusBarNotification sbn) {
        boolean res = false;
        try {
            PendingIntent i = sbn.getNotification().contentIntent;
            if (i != null) {
                i.send(ctx, 0, null);
                res = true;
            }
        } catch (Exception ex) {
            LogUtils.e(ex.getMessage());
        }
        return res;
    }

    /**
     * Compares full class names against the running services returned by the activity manager,
     * asking for as many as it will give.
     */
    public static boolean isServiceRunning(Context ctx, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty string when the package isn't found or the label can't be read.
     */
    public static String getApplicationName(Context ctx, String packageName) {
        String appName = "";
        try {
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            if (ai != null) {
                appName = (String) pm.getApplicationLabel(ai);
            }
        } catch (Exception ex) {
            LogUtils.e(ex.getMessage());
        }
        return appName;
    }

    /**
     * True only when now is after the start and now plus padding minutes is still before the end.
     * With 22:00–06:00 at 03:00 the start moves back to yesterday 22:00, so the result is true
     * unless padding passes 06:00.
     */
    public static boolean checkIfInActive(String[] strFrom, String[] strTo, float padding) {
        boolean res = true;
        long currTime = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currTime);
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(strFrom[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(strFrom[1]));
        // Reset seconds
        calendar.set(Calendar.SECOND, 0);
        long from = calendar.getTimeInMillis();
        // The clock is reset to now before the end time is set, so both times land on today's
        // date.
        calendar.setTimeInMillis(currTime);
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(strTo[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(strTo[1]));
        // Reset seconds
        calendar.set(Calendar.SECOND, 0);

        long to = calendar.getTimeInMillis();

        //prev day
        if (to < from) {
            if (currTime < from) {
                from = from - (24 * 60 * 60 * 1000);
            } else {
                to = to + (24 * 60 * 60 * 1000);
            }
        }

        if (currTime <= from) res = false;
        else if (((int) (padding * 60 * 1000)) + currTime >= to) res = false;

        return res;
    }

    /**
     * Times are "HH:mm" text. A missing colon or a non-number throws, as Integer.parseInt or
     * indexing fails.
     */
    public static boolean checkIfInActive(String strFrom, String strTo, float padding) {
        String[] from = strFrom.split(":");
        String[] to = strTo.split(":");
        return checkIfInActive(from, to, padding);
    }

    /**
     * Returns true when now plus padding minutes is still before the start, or now is past the
     * end. Both times are set on today's date; for a window crossing midnight the start moves back
     * a day until the end has passed, and after that the end moves on a day.
     */
    public static boolean checkIfNotInActive(String[] strFrom, String[] strTo, float padding) {
        boolean res = true;
        long currTime = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currTime);
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(strFrom[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(strFrom[1]));
        // Reset seconds
        calendar.set(Calendar.SECOND, 0);
        long from = calendar.getTimeInMillis();
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(strTo[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(strTo[1]));
        // Reset seconds
        calendar.set(Calendar.SECOND, 0);

        long to = calendar.getTimeInMillis();

        //prev day
        if (to < from) {
            if (currTime <= to) {
                from = from - (24 * 60 * 60 * 1000);
            } else {
                to = to + (24 * 60 * 60 * 1000);
            }
        }
        // Padding is in minutes: 1.5 gives 90000 ms, so at 21:59 with a 22:00 start, 21:59 plus
        // 90000 ms falls after the start and the first test fails.
        if ((int) (60.0f * padding * 1000.0f) + currTime < from) res = true;
        else if (currTime > to) res = true;
        else res = false;

        return res;
    }

    /**
     * Splits "HH:mm" text and uses the array version, with the same parsing rules as
     * checkIfInActive.
     */
    public static boolean checkIfNotInActive(String strFrom, String strTo, float padding) {
        String[] from = strFrom.split(":");
        String[] to = strTo.split(":");
        return checkIfNotInActive(from, to, padding);
    }

    /**
     * Gives the same instant as new Date(milliseconds), read through the default calendar.
     */
    public static Date milisecondsToDate(long milliseconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(milliseconds);
        return cal.getTime();
    }

    /**
     * Maps the two flags to one of the four Typeface styles on the given face.
     */
    public static void changeFontFace(TextView vContent, Typeface typeFace, boolean bold, boolean italic) {
        if (bold) {
            if (italic) {
                vContent.setTypeface(typeFace, Typeface.BOLD_ITALIC);
            } else {
                vContent.setTypeface(typeFace, Typeface.BOLD);
            }
        } else {
            if (italic) {
                vContent.setTypeface(typeFace, Typeface.ITALIC);
            } else {
                vContent.setTypeface(typeFace, Typeface.NORMAL);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean checkHasFingerprintSensor(Context ctx) {
        boolean res = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            FingerprintManager fingerprintManager = (FingerprintManager) ctx.getSystemService(Context.FINGERPRINT_SERVICE);
            if (fingerprintManager != null && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()) {
                res = true;
            }
        }

        return res;
    }

    /**
     * From API 17 the real screen size is compared with the app's usable size. A gap, as in 1920
     * real against 1794 usable, means on-screen keys take space. Older devices count as having
     * soft keys when they have neither a menu key nor a back key.
     */
    public static boolean hasSoftKeys(Context ctx) {
        boolean hasSoftwareKeys;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            Display d = windowManager.getDefaultDisplay();

            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            d.getRealMetrics(realDisplayMetrics);

            int realHeight = realDisplayMetrics.heightPixels;
            int realWidth = realDisplayMetrics.widthPixels;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            d.getMetrics(displayMetrics);

            int displayHeight = displayMetrics.heightPixels;
            int displayWidth = displayMetrics.widthPixels;

            hasSoftwareKeys = (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
        } else {
            boolean hasMenuKey = ViewConfiguration.get(ctx).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            hasSoftwareKeys = !hasMenuKey && !hasBackKey;
        }
        return hasSoftwareKeys;
    }

    /**
     * Returns true below API 23 or when storage read is granted. Otherwise it asks for the
     * permission and returns false, and the answer arrives later with request code 34. The context
     * must be an Activity for the casts to work.
     */
    public static boolean checkPermission(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // If the system wants a rationale, a dialog explains first and asks only when the
                // positive button is pressed. Cancelling the dialog asks nothing.
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                    alertBuilder.setCancelable(true);
                    alertBuilder.setTitle(R.string.permission_necessary);
                    alertBuilder.setMessage(R.string.permission_storage);
                    alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions((Activity) context,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_READ_EXTERNAL_STORAGE);
                        }
                    });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                } else {
                    ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_READ_EXTERNAL_STORAGE);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Bounds come from getLeft/getTop and so are in the parent's coordinates, widened by slop.
     * Left and top are inclusive, right and bottom exclusive.
     */
    public static boolean pointInView(@NonNull View view, float localX, float localY, float slop) {
        return localX >= view.getLeft() - slop && localX < view.getRight() + slop &&
                localY >= view.getTop() - slop && localY < view.getBottom() + slop;
    }

    /**
     * Each corner is a square with a side of a third of the view's width, for both axes, checked
     * top-left first. For a 300x600 view, bottom-left is x<=100 and y>=500. Returns the stored
     * action number, or -1 outside any corner or when unset.
     */
    public static int getCornerAction(@NonNull View view, float localX, float localY) {
        float slop = view.getWidth() / 3;
        int res = -1;
        SharedPrefWrapper sharedPref = new SharedPrefWrapper(view.getContext(), Constants.SHARED_PREFERENCE_NAME);

        if (localX <= slop && localY <= slop) {
            res = Integer.parseInt(sharedPref.getString("corner_top_left", "-1"));
        } else if (localX <= slop && localY >= view.getHeight() - slop) {
            res = Integer.parseInt(sharedPref.getString("corner_bottom_left", "-1"));
        } else if (localX >= view.getWidth() - slop && localY <= slop) {
            res = Integer.parseInt(sharedPref.getString("corner_top_right", "-1"));
        } else if (localX >= view.getWidth() - slop && localY >= view.getHeight() - slop) {
            res = Integer.parseInt(sharedPref.getString("corner_bottom_right", "-1"));
        }

        return res;
    }
}
