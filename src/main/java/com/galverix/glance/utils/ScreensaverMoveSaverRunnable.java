/*
 * Drives a moving screensaver overlay. A Runnable reposts itself on a Handler, about once a
 * minute. On each visible tick it refreshes the clock, alarm, battery, date, weather,
 * notifications, media row and colors from shared preferences. It then places the saver view
 * either at a preferred anchor with a little jitter or at a random spot. registerViews must be
 * called first; until then, or while the content view is hidden, run only reschedules itself. An
 * inner drag listener lets notification items be dropped on dismiss or open targets and sends
 * always-on broadcasts; static fields hold the last weather result and a typeface cache.
 */
package com.galverix.glance.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galverix.glance.NotificationListener;
import com.galverix.glance.OverlayService;
import com.galverix.glance.R;
import com.galverix.glance.control.AnalogClock;
import com.galverix.glance.notification.NotificationInfo;
import com.galverix.glance.notification.NotificationLayout;
import com.galverix.glance.weather.JSONWeatherTask;
import com.galverix.glance.weather.models.Weather;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Covers the SimpleDateFormat patterns in displayNotifySummary, which are built without an
 * explicit locale.
 */
@SuppressLint("SimpleDateFormat")
public class ScreensaverMoveSaverRunnable implements Runnable {
    /**
     * Clock-style identifiers. setClockStyle only tests whether the stored style starts with
     * CLOCK_TYPE_DIGITAL, so every other value, including the sony and analog ones, selects the
     * analog layout.
     */
    public static final String CLOCK_TYPE_SONY = "sony";
    public static final String CLOCK_TYPE_DIGITAL = "digital";
    public static final String CLOCK_TYPE_ANALOG = "analog";

    // 1 minute between moves
    static final long MOVE_DELAY = 1000 * 60;
    // 10 seconds
    static final long SLIDE_TIME = 1000 * 10;
    /**
     * Not final and zero here, so every fade and the deferred refresh in run take effect at once.
     * A non-zero value lengthens the fades and shifts the minute alignment of the next run by the
     * same amount.
     */
    static long FADE_TIME = 0;
    static final boolean SLIDE = false;

    /**
     * Schedules both this runnable and the one-off deferred refresh posted from run, so all of
     * them run on the thread that owns this Handler.
     */
    private final Handler mHandler;
    /**
     * mContentView is the full overlay whose size bounds the random move; mSaverView is the block
     * that is repositioned and faded inside it.
     */
    private View mContentView, mSaverView;
    private ImageView mAppIcon;
    private View mDigitalClock;
    private TextView mCalendar;
    private TextView mNotifySummary;
    private TextView mNotifyAppName;
    private TextView mNotifyTitle;
    private AnalogClock mAnalogClock;
    private TextView mDate;
    private TextView mBattery;
    private TextView mBattery1;
    private TextView mBattery2;
    private TextView mBattery3;
    /**
     * Shared by all instances. displayWeather shows lastTemp without a new request while it is
     * younger than the refresh interval; nothing in this class assigns either field.
     */
    public static long lastTimeUpdateWeather = 0;
    public static Weather lastTemp = null;
    private NotificationLayout mNotifLayout;
    /**
     * Both patterns are read from string resources in registerViews and are passed unchanged to
     * CommonUtils.updateDate on every refresh.
     */
    private String mDateFormat;
    private String mDateFormatForAccessibility;
    private TextView mWeather;
    private LinearLayout playMusicLayout;
    private TextView mNextAlarm;
    private TextView mNextAlarm1;
    private View mDivider;
    private LinearLayout mNotifyLayout;
    private LinearLayout mMainLayout;
    private LinearLayout mOpen;
    private LinearLayout mDismiss;
    private TextView mTextDismiss;
    private TextView mTextOpen;
    private ViewFlipper viewFlipper;
    private LinearLayout mIncomingLayout;


    /**
     * Static and rebuilt by each constructor, so the last instance created wins.
     */
    private static TimeInterpolator mSlowStartWithBrakes;

    /**
     * Keyed by the asset path such as fonts/xyz.ttf, so each font file is loaded from assets at
     * most once per process; typeFace holds the face last chosen by setClockStyle.
     */
    public static HashMap<String, Typeface> fontsDigital = new HashMap<>();
    public static Typeface typeFace;

    /**
     * Only stores the Handler and builds the interpolator; nothing is scheduled here, and the
     * caller is expected to post the runnable.
     */
    public ScreensaverMoveSaverRunnable(Handler handler) {
        mHandler = handler;
        try {
            // The curve maps 0 to 0 and 1 to 1 and starts very flat: at x = 0.5, x cubed is 0.125
            // and cos(1.125π)/2 + 0.5 gives about 0.04.
            mSlowStartWithBrakes = new TimeInterpolator() {
                @Override
                public float getInterpolation(float x) {
                    return (float) (Math.cos((Math.pow(x, 3) + 1) * Math.PI) / 2.0f) + 0.5f;
                }
            };
        } catch (Exception ex) {
            LogUtils.e(ex.getMessage());
        }
    }

    /**
     * Resolves every child view once by id and caches it in the fields. It must run before run or
     * updateData, because both dereference these fields and the battery lookups read mContentView,
     * which is set on the first line.
     */
    public void registerViews(View contentView, View saverView) {
        mContentView = contentView;
        mSaverView = saverView;
        mWeather = (TextView) contentView.findViewById(R.id.temp);
        mDigitalClock = contentView.findViewById(R.id.digital_clock);
        mAnalogClock = (AnalogClock) contentView.findViewById(R.id.analog_clock);
        mDateFormat = contentView.getContext().getString(R.string.abbrev_wday_month_day_no_year);
        mDateFormatForAccessibility = contentView.getContext().getString(R.string.full_wday_month_day_no_year);
        mNotifLayout = (NotificationLayout) contentView.findViewById(R.id.notifLayout);
        mDivider = contentView.findViewById(R.id.divider);
        viewFlipper = (ViewFlipper) contentView.findViewById(R.id.viewflipper);

        mIncomingLayout = (LinearLayout) contentView.findViewById(R.id.calendarLayout);
        mNextAlarm = (TextView) contentView.findViewById(R.id.nextAlarm);
        mNextAlarm1 = (TextView) contentView.findViewById(R.id.nextAlarm1);
        mBattery = (TextView) mContentView.findViewById(R.id.battery);
        mBattery1 = (TextView) mContentView.findViewById(R.id.battery1);
        mBattery2 = (TextView) mContentView.findViewById(R.id.battery2);
        mBattery3 = (TextView) mContentView.findViewById(R.id.battery3);
        mDate = (TextView) contentView.findViewById(R.id.date);
        mDismiss = (LinearLayout) contentView.findViewById(R.id.notif_dismiss);
        mOpen = (LinearLayout) contentView.findViewById(R.id.notif_open);
        mNotifyLayout = (LinearLayout) contentView.findViewById(R.id.notify_layout);
        mMainLayout = (LinearLayout)contentView.findViewById(R.id.main_layout);
        mAppIcon = (ImageView) contentView.findViewById(R.id.notif_app_icon);
        mTextDismiss = (TextView) contentView.findViewById(R.id.dismiss);
        mTextOpen = (TextView) contentView.findViewById(R.id.open);
        mCalendar = (TextView) contentView.findViewById(R.id.calendar);
        mNotifySummary = (TextView) contentView.findViewById(R.id.notif_summary);
        mNotifyTitle = (TextView) contentView.findViewById(R.id.notif_title);
        mNotifyAppName = (TextView) contentView.findViewById(R.id.notif_app_name);
        playMusicLayout = (LinearLayout) contentView.findViewById(R.id.playMusicLayout);

        //listen for drags
        LogUtils.d("registe notify drag listener begin");
        // Each of the five views gets its own listener instance. The listener decides what to do
        // by comparing the view it was called for against mNotifyLayout, mDismiss and mOpen.
        mContentView.setOnDragListener(new NotifyDragListener());
        mNotifyLayout.setOnDragListener(new NotifyDragListener());
        mMainLayout.setOnDragListener(new NotifyDragListener());
        mDismiss.setOnDragListener(new NotifyDragListener());
        mOpen.setOnDragListener(new NotifyDragListener());
        LogUtils.d("registe notify drag listener end");
    }

    @Override
    public void run() {
        // Starts as one minute and is later either aligned to the next minute boundary or set to 0
        // for an immediate retry.
        long delay = MOVE_DELAY;
        try {
            LogUtils.d("Begin runable");
            // Without registered views or while the overlay is hidden, nothing is drawn; the
            // runnable keeps polling once a minute until it can work.
            if (mContentView == null || mSaverView == null || mContentView.getVisibility() != View.VISIBLE) {
                //skip
                mHandler.removeCallbacks(this);
                mHandler.postDelayed(this, delay);
            } else {
                // Preferences are reread on every tick, so changes apply on the next run without
                // re-registering.
                SharedPrefWrapper sharedPref = new SharedPrefWrapper(mContentView.getContext(), Constants.SHARED_PREFERENCE_NAME);
                boolean random_location = sharedPref.getBoolean("KEY_CONTENT_POSITION_RANDOM", true);
                int vertical_position = sharedPref.getInt("KEY_CONTENT_POSITION_VERTICAL", 1);
                int horizontal_position = sharedPref.getInt("KEY_CONTENT_POSITION_HORIZONTAL", 1);
                // Maps the 0–100 brightness setting to an alpha of 0.25–1.0. For example, 40 gives
                // 0.75 × 40 / 100 + 0.25 = 0.55, and 0 still leaves the saver at 0.25.
                float brightness =(float) ((0.75 * (sharedPref.getInt("brightness", Constants.CONTENT_BRIGHTNESS_DEFAULT)))/100) + (float)0.25;

                // Contents are refreshed on every tick, before either positioning branch runs.
                updateData();

                // Fixed placement: the saver is re-anchored to the chosen edge or center every
                // tick, with a small random margin so it never sits on exactly the same pixels.
                if (!random_location) {
                    //force re-align to the chosen position
                    final int CENTER_EDGE_MARGIN = 25;
                    // Math.random() is below 1, so each margin is an integer from 0 to 24 pixels.
                    int margin_left = (int) (Math.random() * CENTER_EDGE_MARGIN);
                    int margin_bottom = (int) (Math.random() * CENTER_EDGE_MARGIN);
                    int margin_right = (int) (Math.random() * CENTER_EDGE_MARGIN);
                    int margin_top = (int) (Math.random() * CENTER_EDGE_MARGIN);

                    // A fresh LayoutParams each tick means rules from the previous placement never
                    // pile up on the view.
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                    // In portrait, vertical_position picks top, center or bottom (0, 1, 2) and
                    // horizontal_position picks left, center or right. A value outside 0–2 adds no
                    // rule on that axis.
                    if (OverlayService.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        if (vertical_position == 0) {
                            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                            lp.topMargin = margin_top;
                        } else if (vertical_position == 1) {
                            lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                            lp.topMargin = margin_left;
                        } else if (vertical_position == 2) {
                            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                            lp.bottomMargin = margin_bottom;
                        }

                        if (horizontal_position == 0) {
                            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                            lp.leftMargin = margin_left;
                        } else if (horizontal_position == 1) {
                            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                            lp.leftMargin = margin_left;
                        } else if (horizontal_position == 2) {
                            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                            lp.rightMargin = margin_right;
                        }
                    } else {
                        // In landscape the two settings are crossed. horizontal_position picks the
                        // vertical rule (2 top, 1 center, 0 bottom), and vertical_position picks
                        // the horizontal rule (2 left, 1 center, 0 right).
                        if (horizontal_position == 2) {
                            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                            lp.topMargin = margin_top;
                        } else if (horizontal_position == 1) {
                            lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                            lp.topMargin = margin_top;
                        } else if (horizontal_position == 0) {
                            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM , RelativeLayout.TRUE);
                            lp.bottomMargin = margin_bottom;
                        }

                        if (vertical_position == 2) {
                            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                            lp.leftMargin = margin_left;
                        } else if (vertical_position == 1) {
                            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                            lp.leftMargin = margin_left;
                        } else if (vertical_position == 0) {
                            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                            lp.rightMargin = margin_right;
                        }
                    }

                    // Applying the params, alpha and visibility together makes the saver appear at
                    // the new anchor at the configured brightness, even if it was faded out
                    // before.
                    mSaverView.setLayoutParams(lp);
                    mSaverView.setAlpha(brightness);
                    mSaverView.setVisibility(View.VISIBLE);
                } else {
                    // The free space left once the saver is placed. Another 60 pixels are kept off
                    // the bottom, so the random y never reaches the lowest strip.
                    float xrange = mContentView.getWidth() - mSaverView.getWidth();
                    float yrange = mContentView.getHeight() - mSaverView.getHeight() - 60;

                    // Picks a position from 0 up to just under each range; for example, a
                    // 1080-pixel-wide overlay with a 600-pixel saver gives nextx from 0 to 479.
                    int nextx = (int) (Math.random() * xrange);
                    int nexty = (int) (Math.random() * yrange);


                    LogUtils.d("nextx: " + nextx);
                    LogUtils.d("nexty: " + nexty);

                    // With no room on either axis nothing moves, and delay 0 skips the minute
                    // alignment below so the runnable is reposted immediately.
                    if (xrange == 0 && yrange == 0) {

                        delay = 0;  // back in a split second

                    } else if (mSaverView.getAlpha() == 0f) {
                        // jump right there
                        mSaverView.setX(nextx);
                        mSaverView.setY(nexty);
                        ObjectAnimator.ofFloat(mSaverView, "alpha", 0f, brightness)
                                .setDuration(FADE_TIME)
                                .start();
                    } else {
                        // The x and y animators have zero duration and start after FADE_TIME, so
                        // the saver snaps to its new spot as the fade-in begins. With FADE_TIME at
                        // 0, all of this happens at once.
                        AnimatorSet s = new AnimatorSet();
                        Animator xMove = ObjectAnimator.ofFloat(mSaverView,
                                "x", mSaverView.getX(), nextx);
                        Animator yMove = ObjectAnimator.ofFloat(mSaverView,
                                "y", mSaverView.getY(), nexty);
                        Animator fadeout = ObjectAnimator.ofFloat(mSaverView, "alpha", brightness, 0f);
                        Animator fadein = ObjectAnimator.ofFloat(mSaverView, "alpha", 0f, brightness);

                        TimeInterpolator accel = new AccelerateInterpolator();
                        TimeInterpolator decel = new DecelerateInterpolator();

                        fadeout.setDuration(FADE_TIME).setInterpolator(accel);
                        fadein.setDuration(FADE_TIME).setInterpolator(decel);


                        s.play(xMove.setDuration(0)).after(FADE_TIME);
                        s.play(yMove.setDuration(0)).after(FADE_TIME);

                        // Refreshes the contents again once the move happens and forces the alpha
                        // back to brightness. brightness is captured by the anonymous class, so it
                        // must stay effectively final.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateData();
                                mSaverView.setAlpha(brightness);
                            }
                        }, FADE_TIME);
                        s.play(fadein).after(FADE_TIME);
                        s.start();
                    }
                }
                // Skipped when delay was zeroed above, so a saver with no room is retried at once
                // instead of waiting for the next minute.
                if (delay != 0) {
                    // align the next run to the start of the next minute
                    long adjust = ((System.currentTimeMillis() + FADE_TIME) % (MOVE_DELAY));
                    // Worked example: with the clock at 15000 ms past a minute and FADE_TIME 0 the
                    // next run is 60000 - 15000 = 45000 ms away, on the next minute boundary.
                    // FADE_TIME is counted ahead so a non-zero fade would end on the boundary.
                    delay = MOVE_DELAY - adjust;
                }

                // Replaces any pending post, so only one run is ever queued.
                mHandler.removeCallbacks(this);
                mHandler.postDelayed(this, delay);
                LogUtils.d("end runable");
            }
        }catch (Exception ex) {
            LogUtils.e(ex.getMessage());
        }
    }

    /**
     * Rebuilds every part of the display from preferences in a fixed order: clock style and font,
     * time format, alarm, battery, date, weather, calendar row, text sizes, notifications, media
     * row, then colors. Any exception aborts the remaining steps and is only logged.
     */
    private void updateData() {
        try {
            LogUtils.d("begin update data");

            SharedPrefWrapper sharedPref = new SharedPrefWrapper(mContentView.getContext(), Constants.SHARED_PREFERENCE_NAME);
            int fontSize = sharedPref.getInt("font_size", Constants.LAYOUT_SIZE_DEFAULT);
            LogUtils.d("begin show clock");
            // Also sets typeFace and toggles the digital and analog layouts; the returned view is
            // not used here.
            setClockStyle(mContentView.getContext(), mDigitalClock, mAnalogClock, "clock_style");
            // The cast requires the digital clock view to be a TextClock, and the size factor of 5
            // matches changeSizeControl.
            CommonUtils.setTimeFormat(mContentView.getContext(), (TextClock) mDigitalClock, (fontSize * 5));

            LogUtils.d("show alarm");
            AlarmUtils.refreshAlarm(mContentView.getContext(), mContentView);

            //show battery
            boolean bBattery = sharedPref.getBoolean("show_battery", true);
            // Hiding the battery also hides the three extra status bars; they are not restored
            // here when the setting is turned back on.
            View mstatusBar = mContentView.findViewById(R.id.statusBar);
            if (bBattery) {
                mstatusBar.setVisibility(View.VISIBLE);
                BatteryUtils.setBatteryStatus(mContentView.getContext(), mContentView);
            } else {
                mstatusBar.setVisibility(View.GONE);

                View contentBattery1 = mContentView.findViewById(R.id.statusBar1);
                View contentBattery2 = mContentView.findViewById(R.id.statusBar2);
                View contentBattery3 = mContentView.findViewById(R.id.statusBar3);
                contentBattery1.setVisibility(View.GONE);
                contentBattery2.setVisibility(View.GONE);
                contentBattery3.setVisibility(View.GONE);
            }

            //show date
            LogUtils.d("show date");
            CommonUtils.updateDate(mDateFormat, mDateFormatForAccessibility, mContentView);

            //show weather
            LogUtils.d("show weather");
            // Weather defaults to off. When it is on, displayWeather either reuses the cached
            // result or starts a fetch that fills mWeather later.
            boolean bWeather = sharedPref.getBoolean("show_weather", false);
            if (bWeather) {
                displayWeather();
            } else {
                mWeather.setVisibility(View.GONE);
            }
            boolean bIncoming = sharedPref.getBoolean("show_calendar", false);

            bIncoming = false;

            if (bIncoming) {
                IncomingEventUtils.displayEvent(mContentView);
                mIncomingLayout.setVisibility(View.VISIBLE);
            } else {
                mIncomingLayout.setVisibility(View.GONE);
            }

            //change text sizes
            changeSizeControl();

            //change notification
            LogUtils.d("update notification");
            updateNotification(false);

            //display media icon
            showMusic();

            //change color
            changeColor();
            LogUtils.d("end update data");
        } catch (Exception ex) {
            LogUtils.e(ex.getMessage());
        }
    }

    /**
     * Picks the text color from color_style, or from color_style_night inside the night-mode
     * hours, and applies it with the brightness setting to each main container. The analog clock
     * always gets white.
     */
    private void changeColor() {
        SharedPrefWrapper sharedPref = new SharedPrefWrapper(mContentView.getContext(), Constants.SHARED_PREFERENCE_NAME);
        int brightness = sharedPref.getInt("brightness", Constants.CONTENT_BRIGHTNESS_DEFAULT);
        // Color.parseColor throws IllegalArgumentException for a malformed stored value. This
        // method has no catch, so the exception reaches updateData's handler.
        int color = Color.parseColor(sharedPref.getString("color_style", "#FFFFFF"));

        boolean enableNightMode = sharedPref.getBoolean("enable_night_mode", false);
        if (enableNightMode) {
            String hoursFrom = sharedPref.getString("night_mode_hours_from", "");
            String hoursTo = sharedPref.getString("night_mode_hours_to", "");
            boolean checkTime = CommonUtils.checkIfInActive(hoursFrom, hoursTo, 0.1f);

            if (checkTime) {
                color = Color.parseColor(sharedPref.getString("color_style_night", "#800000"));
            }

        }

        View mstatusBar = mContentView.findViewById(R.id.statusBar);
        CommonUtils.dimClockView(color, brightness, mstatusBar);
        LinearLayout temp_layout = (LinearLayout) mContentView.findViewById(R.id.temp_layout);
        CommonUtils.dimClockView(color, brightness, temp_layout);
        View grid_layout = mContentView.findViewById(R.id.grid_layout);
        CommonUtils.dimClockView(color, brightness, grid_layout);
        View addInfoAnalog = mContentView.findViewById(R.id.addInfoAnalog);
        CommonUtils.dimClockView(color, brightness, addInfoAnalog);
        View analog_clock = mContentView.findViewById(R.id.analog_clock);
        CommonUtils.dimClockView(Color.WHITE, brightness, analog_clock);

        View dateLayout = mContentView.findViewById(R.id.dateLayout);
        CommonUtils.dimClockView(color, brightness, dateLayout);

        //notif layout
        View notif_layout = mContentView.findViewById(R.id.notif_layout);
        CommonUtils.dimClockView(color, brightness, notif_layout);

        View dividerLayout = mContentView.findViewById(R.id.dividerLayout);
        CommonUtils.dimClockView(color, brightness, dividerLayout);


        View notify_layout = mContentView.findViewById(R.id.notify_layout);
        CommonUtils.dimClockView(color, brightness, notify_layout);
    }

    /**
     * Only toggles the media row's visibility from show_media; it does not touch its contents.
     */
    public void showMusic() {
        SharedPrefWrapper pref = new SharedPrefWrapper(mContentView.getContext(), Constants.SHARED_PREFERENCE_NAME);
        boolean showMusic = pref.getBoolean("show_media", false);
        if (showMusic) {
            playMusicLayout.setVisibility(View.VISIBLE);
        } else {
            playMusicLayout.setVisibility(View.GONE);
        }
    }

    /**
     * From Lollipop on, the drawable is loaded through ContextCompat; on older releases the older
     * Resources.getDrawable(int) form is used.
     */
    public static final Drawable getDrawable(Context context, int id) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            return ContextCompat.getDrawable(context, id);
        } else {
            return context.getResources().getDrawable(id);
        }
    }


    /**
     * With notifications off, the row and divider are hidden. With them on, both are shown only
     * when notifChange reports a non-zero count. Below Jelly Bean MR2 they are left as they were.
     */
    public void updateNotification(boolean fromExternal) {
        //refresh notification
        boolean bNotif = new SharedPrefWrapper(mContentView.getContext(), Constants.SHARED_PREFERENCE_NAME).getBoolean("show_notification", false);

        if (!bNotif) {
            mDivider.setVisibility(View.GONE);
            mNotifLayout.setVisibility(View.GONE);
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                int siz = notifChange();
                if (siz == 0) {
                    mDivider.setVisibility(View.GONE);
                    mNotifLayout.setVisibility(View.GONE);
                } else {
                    mDivider.setVisibility(View.VISIBLE);
                    mNotifLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Rebuilds the notification row from the listener's current list and returns the count
     * reported by the layout. It returns 0 when the listener instance is null or anything throws.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private int notifChange() {
        try {
            if (NotificationListener.instance != null) {
                LogUtils.d("notif listener is running");
                List<NotificationInfo> sbns = NotificationListener.instance.getNotifications(mContentView);
                LogUtils.d("got " + sbns.size() + " icons");
                // The row is cleared before re-adding, so notifications are never duplicated
                // across refreshes.
                mNotifLayout.clear();

                boolean alwaysOnNotifications = false;
                SharedPrefWrapper pref = new SharedPrefWrapper(mContentView.getContext(), Constants.SHARED_PREFERENCE_NAME);
                boolean enable = pref.getBoolean("remider_notification", false);
                int interval = pref.getInt("remider_interval", 10);

                // Every notification is added. The always-on check is done only when reminders are
                // enabled with interval 0, and only until one package's boolean preference, keyed
                // by its package name, is found true.
                for (NotificationInfo sbn : sbns) {
                    mNotifLayout.addNotification(sbn);
                    // check whether any notification's app keeps the screen always on
                    if (!enable) continue;
                    if (interval != 0) continue;
                    if (alwaysOnNotifications) continue;

                    alwaysOnNotifications = pref.getBoolean(sbn.getSbn().getPackageName(), false);
                }

                // In that reminder mode, every refresh broadcasts either the on or the off action,
                // so the receiver is told the current state each time.
                if (enable && interval == 0) {
                    //start via boardcast
                    Intent i2 = new Intent("com.galverix.glance");
                    if (alwaysOnNotifications) {
                        i2.putExtra("action", "always_on_when_notifications");
                    } else {
                        i2.putExtra("action", "off_always_on_when_notifications");
                    }

                    mContentView.getContext().sendBroadcast(i2);
                }

                return mNotifLayout.notifyDatasetChanged();
            }
        } catch (Exception ex) {
            LogUtils.d("error notify: " + ex.getMessage());
        }
        return 0;
    }

    /**
     * Chooses the clock typeface from preferences and applies it, with per-section bold and italic
     * flags, to the clock, alarm, date, weather and battery texts. It then shows either the
     * digital or the analog layout and returns the clock view left visible.
     */
    public View setClockStyle(Context context, View digitalClock, AnalogClock analogClock, String clockStyleKey) {
        SharedPrefWrapper sharedPref = new SharedPrefWrapper(context, Constants.SHARED_PREFERENCE_NAME);
        String defaultClockStyle = context.getResources().getString(R.string.default_clock_style);
        String style = sharedPref.getString(clockStyleKey, defaultClockStyle);
        LogUtils.e("clock style equal: " + style);
        // Reset on every call, so the stored value "default" leaves the texts in plain sans serif.
        typeFace = Typeface.SANS_SERIF;

        //change font digital clock
        String fontClockStyle = "";
        boolean enableNightMode = sharedPref.getBoolean("enable_night_mode", false);
        if (enableNightMode) {
            String hoursFrom = sharedPref.getString("night_mode_hours_from", "");
            String hoursTo = sharedPref.getString("night_mode_hours_to", "");
            boolean checkTime = CommonUtils.checkIfInActive(hoursFrom, hoursTo, 0.1f);

            if (checkTime) {
                fontClockStyle = sharedPref.getString("clock_font_family_night", "default");
            } else {
                fontClockStyle = sharedPref.getString("clock_font_family", "sans_serif_thin");
            }
        } else {
            fontClockStyle = sharedPref.getString("clock_font_family", "sans_serif_thin");
        }

        // including digital & analog clock
        View digitalLayout = mContentView.findViewById(R.id.grid_layout);
        View analogLayout = mContentView.findViewById(R.id.expand_layout);

        // "default" keeps SANS_SERIF, and "sans_serif_thin" uses the system thin family. Any other
        // name is loaded from assets: "xyz" becomes fonts/xyz.ttf and is cached in fontsDigital. A
        // missing file throws out of this method to the caller's catch.
        if (!fontClockStyle.equals("default")) {
            if (fontClockStyle.equals("sans_serif_thin")) {
                typeFace = Typeface.create("sans-serif-thin", Typeface.NORMAL);
            } else {
                //digital clock
                String font = "fonts/" + fontClockStyle + ".ttf";
                if (fontsDigital.containsKey(font)) {
                    typeFace = fontsDigital.get(font);
                } else {
                    typeFace = Typeface.createFromAsset(mContentView.getContext().getAssets(), font);
                    fontsDigital.put(font, typeFace);
                }
            }
        }

        boolean isClockBold = sharedPref.getBoolean("ck_clock_bold", false);
        boolean isClockItalic = sharedPref.getBoolean("ck_clock_italic", false);
        CommonUtils.changeFontFace((TextView) digitalClock, typeFace, isClockBold, isClockItalic);
        CommonUtils.changeFontFace(mNextAlarm, typeFace, isClockBold, isClockItalic);
        CommonUtils.changeFontFace(mNextAlarm1, typeFace, isClockBold, isClockItalic);

        boolean isCalBold = sharedPref.getBoolean("ck_calendar_bold", false);
        boolean isCalItalic = sharedPref.getBoolean("ck_calendar_italic", false);
        CommonUtils.changeFontFace(mDate, typeFace, isCalBold, isCalItalic);

        boolean isWeatherBold = sharedPref.getBoolean("ck_weather_bold", false);
        boolean isWeatherItalic = sharedPref.getBoolean("ck_weather_italic", false);
        CommonUtils.changeFontFace(mWeather, typeFace, isWeatherBold, isWeatherItalic);

        boolean isBatteryBold = sharedPref.getBoolean("ck_battery_bold", false);
        boolean isBatteryItalic = sharedPref.getBoolean("ck_battery_italic", false);
        CommonUtils.changeFontFace(mBattery, typeFace, isBatteryBold, isBatteryItalic);
        CommonUtils.changeFontFace(mBattery1, typeFace, isBatteryBold, isBatteryItalic);
        CommonUtils.changeFontFace(mBattery2, typeFace, isBatteryBold, isBatteryItalic);
        CommonUtils.changeFontFace(mBattery3, typeFace, isBatteryBold, isBatteryItalic);


        // Any style not starting with "digital" shows the analog layout. That layout uses
        // mNextAlarm1 for the alarm line and hands the analog clock the next alarm and fresh
        // preferences.
        if (!style.startsWith(CLOCK_TYPE_DIGITAL)) {
            digitalClock.setVisibility(View.GONE);
            analogClock.setVisibility(View.VISIBLE);

            digitalLayout.setVisibility(View.GONE);
            analogLayout.setVisibility(View.VISIBLE);

            analogClock.updateAlarm(AlarmUtils.getNextAlarm(context));
            analogClock.updatePref();
            mNextAlarm.setVisibility(View.GONE);
            mNextAlarm1.setVisibility(View.VISIBLE);
            return analogClock;
        } else {
            digitalClock.setVisibility(View.VISIBLE);
            analogClock.setVisibility(View.GONE);

            digitalLayout.setVisibility(View.VISIBLE);
            analogLayout.setVisibility(View.GONE);

            mNextAlarm.setVisibility(View.VISIBLE);
            mNextAlarm1.setVisibility(View.GONE);
            return digitalClock;
        }
    }


    /**
     * Shows cached weather while it is fresh; otherwise it starts a new request, either from
     * device coordinates after asking for a location broadcast, or from a stored city name.
     * Results arrive asynchronously through the task, which writes into mWeather.
     */
    private void displayWeather() {
        try {
            long now = System.currentTimeMillis();
            String units = "metric";
            SharedPrefWrapper pref = new SharedPrefWrapper(mContentView.getContext(), Constants.SHARED_PREFERENCE_NAME);
            String timeRefresh = pref.getString("txt_time_refresh", "60");
            boolean isUseLocation = pref.getBoolean("ck_static_location", false);
            // A refresh setting of "60" gives 60 × 60 × 1000 = 3,600,000 ms. The product is
            // computed in int before widening, so it stays correct only up to 35791 minutes. A
            // non-numeric value throws NumberFormatException, which is logged, and no weather is
            // shown.
            long refreshTime = Integer.parseInt(timeRefresh) * 60 * 1000;

            // The cache is used only if it is younger than the interval, holds a value, and a
            // location is known: either the static city or both coordinates differing from -1.
            if (((now - lastTimeUpdateWeather) < refreshTime) && lastTemp != null && (isUseLocation || (OverlayService.latitude != -1f && OverlayService.longtitude != -1f))) {
                WeatherUtils.displayWeather(mWeather, lastTemp, units);
            } else {
                LogUtils.d("begin update weather");
                // The location broadcast and the fetch below are not chained. The fetch uses
                // whatever coordinates are already stored, and it is skipped only when both are
                // still -1.
                if (!isUseLocation) {

                    //request update location
                    try {
                        // Request Location Async
                        LogUtils.d("request update location");
                        Intent i1 = new Intent("com.galverix.glance");
                        i1.putExtra("weather_event", true);
                        i1.putExtra("action", "weather");
                        mContentView.getContext().sendBroadcast(i1);
                    } catch (Exception ex) {
                        LogUtils.e(ex.getMessage());
                    }


                    LogUtils.d("begin update weather: " + OverlayService.longtitude + "-" + OverlayService.latitude);
                    if (OverlayService.latitude != -1f || OverlayService.longtitude != -1f) {

                        JSONWeatherTask task = new JSONWeatherTask(OverlayService.latitude, OverlayService.longtitude, units);
                        task.vWeather = mWeather;
                        task.execute();
                    }
                } else {
                    //using static location
                    String cityName = pref.getString("txt_static_location", "");
                    // The stored city name defaults to the empty string when none has been set.
                    JSONWeatherTask task = new JSONWeatherTask(cityName, units);
                    task.vWeather = mWeather;
                    task.execute();
                }
            }
        } catch (Exception ex) {
            LogUtils.e(ex.getMessage());
        }
    }


    /**
     * Scales each text from its size setting, with sizes in sp. For example, font_size 10 gives a
     * clock of 50, alarm lines of 10 and small notification texts of 10; battery_size 10 gives 14,
     * and weather_size 10 gives 20.
     */
    public void changeSizeControl() {
        try {
            SharedPrefWrapper pref = new SharedPrefWrapper(mContentView.getContext(), Constants.SHARED_PREFERENCE_NAME);
            int fontSize = pref.getInt("font_size", Constants.LAYOUT_SIZE_DEFAULT);
            int batterySize = pref.getInt("battery_size", Constants.LAYOUT_SIZE_DEFAULT);
            int weatherSize = pref.getInt("weather_size", Constants.LAYOUT_SIZE_DEFAULT);
            int calendarSize = pref.getInt("calendar_size", Constants.LAYOUT_SIZE_DEFAULT);



            ((TextClock) mDigitalClock).setTextSize(fontSize * 5);
            mDate.setTextSize(calendarSize * 2);
            mNextAlarm.setTextSize(fontSize);
            mNextAlarm1.setTextSize(fontSize);
            mBattery.setTextSize(batterySize + 4);
            mBattery1.setTextSize(batterySize + 4);
            mBattery2.setTextSize(batterySize + 4);
            mBattery3.setTextSize(batterySize + 4);
            mWeather.setTextSize(weatherSize * 2);
            mCalendar.setTextSize(calendarSize * 2);

            // Notification summary and time use one of two fixed sizes: 13 once font_size reaches
            // 15, otherwise 10.
            mNotifySummary.setTextSize(fontSize >= 15 ? 13 : 10);
            TextView vTimeSend = (TextView) mContentView.findViewById(R.id.notif_app_time);
            vTimeSend.setTextSize(fontSize >= 15 ? 13 : 10);
        } catch (Exception ex) {
            LogUtils.e(ex.getMessage());
        }
    }


    /**
     * One implementation is shared by all five registered views. The dragged item's local state is
     * the notification view itself, and its R.id.notifID tag holds the StatusBarNotification.
     */
    class NotifyDragListener implements View.OnDragListener {

        @Override
        public boolean onDrag(View v, DragEvent event) {
            try {
                SharedPrefWrapper pref = new SharedPrefWrapper(mContentView.getContext(), Constants.SHARED_PREFERENCE_NAME);
                LogUtils.d("onDrag: " + event.getAction());
                switch (event.getAction()) {
                    // Every registered view receives DRAG_STARTED, but only the mNotifyLayout
                    // listener reacts. The flip to the notification panel and the summary fill
                    // therefore happen once per drag.
                    case DragEvent.ACTION_DRAG_STARTED:
                        if (v == mNotifyLayout) {
                            viewFlipper.setInAnimation(mContentView.getContext(), R.anim.slide_in_from_left);
                            viewFlipper.setOutAnimation(mContentView.getContext(), R.anim.slide_out_to_right);
                            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(mContentView.findViewById(R.id.notif_layout)));

                            View view = (View) event.getLocalState();
                            StatusBarNotification sbn = (StatusBarNotification) view.getTag(R.id.notifID);
                            displayNotifySummary(sbn);
                        }
                        break;
                    // Every drop first flips back to the main layout. What happens next depends on
                    // which registered view received the drop.
                    case DragEvent.ACTION_DROP:
                        viewFlipper.setInAnimation(mContentView.getContext(), R.anim.slide_in_from_right);
                        viewFlipper.setOutAnimation(mContentView.getContext(), R.anim.slide_out_to_left);
                        viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(mContentView.findViewById(R.id.main_layout)));
                        if (v == mDismiss) {
                            View vDismiss = (View) event.getLocalState();
                            StatusBarNotification sbn = (StatusBarNotification) vDismiss.getTag(R.id.notifID);
                            // Ongoing notifications are not dismissed; their dragged view is
                            // simply made visible again in place.
                            if (sbn.isOngoing()) {
                                vDismiss.setVisibility(View.VISIBLE);
                            } else {
                                // The view is removed locally before the listener dismisses the
                                // notification. If reminders are in interval-0 mode and no
                                // remaining notification's package has always-on enabled, an off
                                // broadcast is sent.
                                ViewGroup viewgroup = (ViewGroup) vDismiss.getParent();
                                viewgroup.removeView(vDismiss);
                                NotificationListener.instance.dismissNotification(sbn);

                                // always on notification
                                int interval = pref.getInt("remider_interval", 10);
                                boolean enable = pref.getBoolean("remider_notification", false);
                                if (enable && interval == 0) {
                                    boolean alwaysOnNotifications = existsNotificationRaiseAlwaysOn();
                                    if (!alwaysOnNotifications) {
                                        Intent i2 = new Intent("com.galverix.glance");
                                        i2.putExtra("action", "off_always_on_when_notifications");
                                        mContentView.getContext().sendBroadcast(i2);
                                    }
                                }
                            }
                        } else if (v == mOpen) {
                            View vDismiss = (View) event.getLocalState();
                            ViewGroup viewgroup = (ViewGroup) vDismiss.getParent();
                            StatusBarNotification sbn = (StatusBarNotification) vDismiss.getTag(R.id.notifID);
                            // Only a successful open hides the whole overlay and dismisses the
                            // notification. On failure the dragged view stays detached from view
                            // state changes, and nothing else happens.
                            boolean success = CommonUtils.openApp(mContentView.getContext(), sbn);
                            if (success) {
                                mContentView.setVisibility(View.GONE);
                                NotificationListener.instance.dismissNotification(sbn);
                                viewgroup.removeView(vDismiss);

                                // always on notification
                                int interval = pref.getInt("remider_interval", 10);
                                boolean enable = pref.getBoolean("remider_notification", false);
                                if (enable && interval == 0) {
                                    boolean alwaysOnNotifications = existsNotificationRaiseAlwaysOn();
                                    if (!alwaysOnNotifications) {
                                        Intent i2 = new Intent("com.galverix.glance");
                                        i2.putExtra("action", "off_always_on_when_notifications");
                                        mContentView.getContext().sendBroadcast(i2);
                                    }
                                }
                            }
                        } else {
                            // A drop on any other registered view cancels the action and makes the
                            // dragged item visible again.
                            View vDismiss = (View) event.getLocalState();
                            vDismiss.setVisibility(View.VISIBLE);
                        }
                        break;
                    // the drag entered a target area: enlarge the hovered action
                    case DragEvent.ACTION_DRAG_ENTERED: {
                        // The hovered target's label grows by 4 and the other is reset. For
                        // example, a font_size of 10 gives 14 against 10; this handler defaults to
                        // 10 rather than LAYOUT_SIZE_DEFAULT.
                        int fontSize = pref.getInt("font_size", 10);
                        if (v == mDismiss) {
                            mTextDismiss.setTextSize(fontSize + 4);
                            mTextOpen.setTextSize(fontSize);
                        } else if (v == mOpen) {
                            mTextDismiss.setTextSize(fontSize);
                            mTextOpen.setTextSize(fontSize + 4);
                        } else {
                            mTextDismiss.setTextSize(fontSize);
                            mTextOpen.setTextSize(fontSize);
                        }
                        break;
                    }
                    //the drag exited (we exited the target area)
                    case DragEvent.ACTION_DRAG_EXITED: {
                        int fontSize = pref.getInt("font_size", 10);
                        if (v == mDismiss) {
                            mTextDismiss.setTextSize(fontSize);
                        } else if (v == mOpen) {
                            mTextOpen.setTextSize(fontSize);
                        } else {
                            mTextDismiss.setTextSize(fontSize);
                            mTextOpen.setTextSize(fontSize);
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Returning true keeps these views subscribed to the rest of the drag. On an
                // exception, false is returned.
                return true;
            } catch (Exception ex) {
                LogUtils.e("onDrag: " + ex.getMessage());
                return false;
            }

        }

        /**
         * Repeats the rule used in notifChange: true only when reminders are enabled with interval
         * 0 and at least one current notification's package has its boolean preference set. It is
         * false for a null or empty list.
         */
        private boolean existsNotificationRaiseAlwaysOn() {
            List<NotificationInfo> sbns = NotificationListener.instance.getNotifications(mContentView);
            if (sbns != null && sbns.size() > 0) {
                SharedPrefWrapper pref = new SharedPrefWrapper(mContentView.getContext(), Constants.SHARED_PREFERENCE_NAME);
                int interval = pref.getInt("remider_interval", 10);
                boolean enable = pref.getBoolean("remider_notification", false);
                if (interval == 0 && enable) {
                    for (NotificationInfo sbn : sbns) {
                        boolean enableAlwaysOn = pref.getBoolean(sbn.getSbn().getPackageName(), false);

                        if (enableAlwaysOn) {
                            LogUtils.d("existsNotificationRaiseAlwaysOn: true");
                            return true;
                        }
                    }
                }
            }

            return false;
        }
    }


    /**
     * Fills the summary panel for one notification. It sets the app name cut to 12 characters plus
     * "...", the post time in the device's 12- or 24-hour style, the title, and the text cut to
     * 160 characters. Both may be replaced by the hidden-contents string under the lock-screen
     * privacy settings. It then loads the notification's small icon from the posting package.
     */
    private void displayNotifySummary(StatusBarNotification sbn) {
        try {
            String appName = CommonUtils.getApplicationName(mContentView.getContext(), sbn.getPackageName());
            if (appName != null) {
                if (appName.length() > 12) {
                    appName = appName.substring(0, 12) + "...";
                }
            }
            mNotifyAppName.setText(appName);

            Date timeSend = CommonUtils.milisecondsToDate(sbn.getPostTime());
            String sTimeSend;

            if (DateFormat.is24HourFormat(mContentView.getContext())) {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                sTimeSend = sdf.format(timeSend);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
                sTimeSend = sdf.format(timeSend);
            }

            String sum = "";
            // A missing EXTRA_TEXT becomes the empty string, so the later length check and setText
            // never see null from this source.
            if (sbn.getNotification().extras.get(Notification.EXTRA_TEXT) == null) {
                sum = "";
            } else {
                sum = sbn.getNotification().extras.get(Notification.EXTRA_TEXT).toString();
            }


            // For this one package, the last entry of EXTRA_TEXT_LINES replaces the text when that
            // array is present.
            if (sbn.getPackageName().equals("com.whatsapp")) {
                CharSequence[] textLines = (CharSequence[]) sbn.getNotification().extras.get(Notification.EXTRA_TEXT_LINES);
                if (textLines != null) {
                    sum = (String) textLines[textLines.length - 1];
                }
            }


            String title = "";
            if (sbn.getNotification().extras.get(Notification.EXTRA_TITLE) == null) {
                title = "";
            } else {
                title = sbn.getNotification().extras.get(Notification.EXTRA_TITLE).toString();
            }


            if (sum != null && sum.length() > 160) {
                sum = sum.substring(0, 160) + "...";
            }


            //IF Android 5.0 hide private contents
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // Both secure settings default to -1 when absent. Notifications count as allowed
                // on the lock screen only when lock_screen_show_notifications is above 0.
                int showAll = Settings.Secure.getInt(mContentView.getContext().getContentResolver(),
                        "lock_screen_allow_private_notifications", -1);

                int noti_enable = Settings.Secure.getInt(mContentView.getContext().getContentResolver(),
                        "lock_screen_show_notifications", -1);
                // With lock-screen notifications allowed but private contents not allowed (0 or
                // absent), a PRIVATE notification hides its text and a SECRET one hides both title
                // and text. With lock-screen notifications not allowed, both are always hidden.
                if (noti_enable > 0) {
                    if (showAll <= 0) {
                        int visibility = sbn.getNotification().visibility;
                        if (visibility == Notification.VISIBILITY_PRIVATE) {
                            sum = mContentView.getContext().getString(R.string.contents_hidden);
                        }

                        if (visibility == Notification.VISIBILITY_SECRET) {
                            title = mContentView.getContext().getString(R.string.contents_hidden);
                            sum = mContentView.getContext().getString(R.string.contents_hidden);
                        }
                    }
                } else {
                    title = mContentView.getContext().getString(R.string.contents_hidden);
                    sum = mContentView.getContext().getString(R.string.contents_hidden);
                }
            }


            // Text fields are set before the icon lookup, so if createPackageContext throws for an
            // uninstalled package, the text still shows and only the icon is left unchanged.
            TextView vTimeSend = (TextView) mContentView.findViewById(R.id.notif_app_time);
            mNotifySummary.setText(sum);
            mNotifyTitle.setText(title);
            vTimeSend.setText(sTimeSend);

            //get drawable from package
            Context remoteCtx = null;
            remoteCtx = mContentView.getContext().createPackageContext(sbn.getPackageName(), 0);
            Drawable dr = getDrawable(remoteCtx, sbn.getNotification().icon);

            mAppIcon.setBackground(dr);
        } catch (Exception ex) {
            LogUtils.e(ex.getMessage());
        }
    }
}
