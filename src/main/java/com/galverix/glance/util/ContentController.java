/*
 * Keeps an always-on overlay screen current: run() is posted on a Handler, refreshes every widget
 * through updateData, then moves, fades or pins the content block and re-posts itself so the next
 * run lines up with a minute boundary. updateData drives clock style and fonts, alarm, battery,
 * date, weather, calendar, memo, sizes, notifications, media and colors in that order, each step
 * reading its own preferences. Notifications appear either in a compact layout, where dragging
 * onto side panels dismisses or opens them, or in a swipe-to-dismiss list backed by
 * NotificationAdapter. bindViews must run before anything else, since every method works on the
 * views it looks up. Static fields share the notification container, the expanded flag, fonts and
 * cached weather across instances.
 */
package com.galverix.glance.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.service.notification.StatusBarNotification;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galverix.glance.GlanceApp;
import com.galverix.glance.OverlayView;
import com.galverix.glance.R;
import com.galverix.glance.control.AnalogClock;
import com.galverix.glance.control.swipe.SwipeDismissTouchListener;
import com.galverix.glance.control.swipe.adapter.ListViewWrapper;
import com.galverix.glance.notification.NotificationItem;
import com.galverix.glance.notification.NotificationLayout;
import com.galverix.glance.service.LightingEdgeService;
import com.galverix.glance.service.NotificationListener;
import com.galverix.glance.service.OverlayService;
import com.galverix.glance.weather.WeatherFetcher;
import com.galverix.glance.weather.model.Weather;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Runnable whose run() refreshes the content and re-posts itself on uiHandler; the public update
 * methods let callers refresh single parts between runs.
 */
@SuppressLint({"SimpleDateFormat", "NewApi"})
public class ContentController implements Runnable {
	// Handler that run() re-posts itself on and that carries the mid-animation data refresh; run
	// removes its own pending callbacks first, so only one chain stays queued.
	private final Handler uiHandler;
	// Overlay root: all views are looked up in it, its size bounds the roaming area, and while it
	// is not VISIBLE run does nothing but retry in a minute. updateMedia casts it to OverlayView.
	private View rootView;
	// Block that run() moves, scales and fades; its width and height, subtracted from the root's,
	// give the range of random positions.
	private View contentView;
	private TextView weatherView;
	private View clockView;
	private View secondClockView;
	private TextView dateView;
	private AnalogClock analogClock;
	private TextView memoView;
	// Date and weekday pattern strings from resources, read in bindViews and handed to
	// GlanceUtils.updateDateViews on each refresh.
	private String dateTitle;
	private String weekdayTitle;
	// Static so the static NotificationAdapter can hide it when its list empties; each bindViews
	// call replaces it, so it belongs to the most recently bound overlay.
	private static View notifyContainer;
	// True only while the full-height list is showing; set by updateNotifyLayout and read by run,
	// which then pins the content near the left edge with a roaming vertical position.
	private static boolean notifyExpanded = false;
	private NotificationLayout notificationLayout;
	private ViewFlipper notifyFlipper;

	private LinearLayout incomingPanel;
	private TextView digitalTimeView;
	private TextView digitalAltView;
	private TextView batteryView1,batteryView2,batteryView3,batteryView4,batteryView5,batteryView6;

	private TextView calendarDayView;
	private LightingEdgeService edgeController;
	private LinearLayout mediaPanel;
	private static TimeInterpolator bounceInterpolator;
	private LinearLayout notifyLeftPanel;
	private LinearLayout notifyRightPanel;
	private LinearLayout notifyCenterPanel;
	private LinearLayout notifyBottomPanel;
	private ImageView notifyIconView;
	private TextView notifyLeftView;
	private TextView notifyRightView;
	private TextView notifyTitleView;
	private TextView notifyBodyView;
	private TextView notifyTimeView;
	private TextView notifyAppView;
	// Length in ms of each phase of the move animation; run sets it to KEY_CONTENT_ANIMATION × 500
	// in the moving mode, and its current value also offsets the minute-aligned delay in both
	// modes.
	static long animDuration = 2000;
	private LinearLayout notifyPanel;
	private LinearLayout notifyListPanel;
	private LinearLayout memoPanel;
	private TextView clockHourView;
	private TextView clockMinuteView;
	private TextView calendarDateView;
	private TextView calendarWeekdayView;
	private TextView ampmView;
	private LinearLayout samsungS7Panel;
	private LinearLayout  samsungNotePanel;
	private LinearLayout sonyPanel;
	private TextView sonyClockView;
	private TextView sonyClockSecondView;
	private TextView calendarMonthView;
	private TextView calendarLabel1;
	private TextView calendarLabel2;
	private TextView calendarLabel3;
	// Shared typeface: applyClockStyle resets it to SANS_SERIF and then maybe a chosen font, and
	// updateMemo overwrites it unless the memo family is "default", in which case the memo reuses
	// whatever applyClockStyle left.
	public static Typeface currentTypeface;
	// Weather cache read by updateWeather: the cached weatherInfo is shown without a new fetch
	// while it is younger than the refresh interval.
	public static long lastWeatherUpdate=0;
	public static Weather weatherInfo = null;
	// Typeface caches keyed by asset path "fonts/<family>.ttf", kept separately for clock and
	// memo; entries are only ever added, so each font file is loaded from assets at most once per
	// cache.
	public static HashMap<String, Typeface> clockFontCache = new HashMap<String, Typeface>();
	public static HashMap<String, Typeface> memoFontCache = new HashMap<String, Typeface>();
	private ListView notifyListView;

	// Stores the handler; edge lighting stays off until setEdgeController supplies a service.
	public ContentController(final Handler uiHandler) {
		this.uiHandler = uiHandler;
		this.edgeController = null;
		try {
			// Maps 0..1 onto 0..1 through a cosine: input 0 gives cos(π)/2 + 0.5 = 0, input 1
			// gives cos(2π)/2 + 0.5 = 1, and input 0.5 gives cos(1.125π)/2 + 0.5 ≈ 0.04, so the
			// curve stays flat early and rises late.
			bounceInterpolator = new TimeInterpolator() {

				@Override
				public float getInterpolation(float input) {
					return (float) (Math
							.cos((Math.pow(input, 3.0) + 1) * Math.PI) / 2) + 0.5f;
				}
			};
		} catch (Exception ex) {
			Logger.error(ex.getMessage());
		}
	}

	// Fills the single-notification preview shown while a notification is dragged; the drag
	// listener calls it on ACTION_DRAG_STARTED. Text goes in first, then the icon, then the sizes,
	// so a failure in the icon lookup leaves the new text at the old sizes; every exception is
	// only logged.
	@SuppressLint("NewApi")
	private void updateNotifyPreview(StatusBarNotification sbn) {
		try {
			PrefsManager prefs = GlanceApp.getSharedPrefWrapper(rootView.getContext());
			// icon_size is stored as a string; the default "100" gives 100 / 8 + 2 = 14, so the
			// app name gets 17, the title 16, and body and time 14. A non-numeric value throws and
			// aborts the whole preview.
			int notifySize = Integer.parseInt(prefs.getString("icon_size", "100"));
			notifySize = (notifySize / 8) + 2;
			String appName = GlanceUtils.getApplicationName(rootView.getContext(),sbn.getPackageName());
			// Names longer than 12 characters keep their first 12 and gain "...", so a
			// 15-character name shows as 12 characters plus the ellipsis.
			if (appName != null && appName.length() > 12)
				appName = appName.substring(0, 12) + "...";
			
			notifyAppView.setText(appName);

			String body = "";
			String title = "";

			// when is formatted as "HH:mm" (e.g. 14:05) under the 24-hour system setting, else as
			// "hh:mm a" (e.g. 02:05 PM in an English locale).
			Date date = GlanceUtils.toDate(sbn.getNotification().when);
			String time = null;
			if (android.text.format.DateFormat.is24HourFormat(rootView.getContext())) {
				time = new SimpleDateFormat("HH:mm").format(date);
			} else {
				time = new SimpleDateFormat("hh:mm a").format(date);
			}

			// Hidden notifications show the private-notification string under the app name, never
			// their own title or text, and take the small icon below even when a large one exists.
			boolean visibleOnLockScreen=GlanceUtils.isNotificationVisibleOnLockScreen(rootView.getContext(),sbn);
			if (!visibleOnLockScreen) {
				body = rootView.getContext().getString(R.string.notification_private);
				title =GlanceUtils.getApplicationName(rootView.getContext(), sbn.getPackageName());
			}
			else {
				// The extras bundle is read only from KitKat on; on older releases title and body
				// stay empty.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { 
					title = (sbn.getNotification().extras
							.get(Notification.EXTRA_TITLE) == null) ? "" : sbn
									.getNotification().extras
									.get(Notification.EXTRA_TITLE).toString();
							body = (sbn.getNotification().extras
									.get(Notification.EXTRA_TEXT) == null) ? ""
											: sbn.getNotification().extras
											.get(Notification.EXTRA_TEXT).toString();
									// For two specific messaging packages the expanded text lines,
									// when present, replace the body, each followed by a newline:
									// three lines give three lines plus a trailing newline.
									// Without that extra the body keeps EXTRA_TEXT.
									if (sbn.getPackageName().equals("com.whatsapp") || sbn.getPackageName().equals("com.facebook.orca")) {
										CharSequence[] lines = (CharSequence[]) sbn
												.getNotification().extras
												.get(Notification.EXTRA_TEXT_LINES);
										if(lines!=null) {
											body = "";
											for (int i = 0; i < lines.length; i++) {
												body += lines[i] + "\n";
											}
										}
									}
				}
			}

			notifyBodyView.setText(body);
			notifyTitleView.setText(title);
			notifyTimeView.setText(time);

			// The small icon is a resource id of the posting package, so it is resolved through a
			// context created for that package; if the package is gone, createPackageContext
			// throws and the sizes below are skipped.
			Bitmap largeIcon = sbn.getNotification().largeIcon;

			if (largeIcon == null || visibleOnLockScreen==false) {
				Context remotePackageContext = rootView.getContext()
						.createPackageContext(sbn.getPackageName(), 0);
			    Drawable d = GlanceUtils.getDrawableCompat(remotePackageContext, sbn.getNotification().icon);   
				notifyIconView.setBackground(d);
				notifyIconView.setImageBitmap(null);
			} else {
				notifyIconView.setImageBitmap(largeIcon);
				notifyIconView.setBackground(null);
			}

			notifyAppView.setTextSize(notifySize + 3);
			notifyTitleView.setTextSize(notifySize + 2);
			notifyBodyView.setTextSize(notifySize);
			notifyTimeView.setTextSize(notifySize);
		} catch (Exception ex) {
			Logger.error(ex.getMessage());
		}
	}

	// Redraws every widget in a fixed order. Clock style comes first because it sets the shared
	// typeface that the memo may reuse. updateFontSizes comes after the clock formats, so the
	// sizes it sets override earlier ones. Colors come last, so tinting covers views that were
	// just shown. Any exception stops the remaining steps and is only logged.
	private void updateData() {
		try {
			Logger.debug("begin update data");
			boolean showWeather;
			PrefsManager prefs = GlanceApp.getSharedPrefWrapper(rootView
					.getContext());
			// font_size defaults here to DEFAULT_SIZE_SMALL, while updateFontSizes falls back to
			// 15 and the drag listener to 10 when the preference is unset.
			int defaultSize = prefs.getInt("font_size",
					AppConstants.DEFAULT_SIZE_SMALL);

			Logger.debug("begin show clock");
			applyClockStyle(rootView.getContext(),clockView,analogClock, "clock_main_style");
			// Both text clocks get the same formats at three times the base size.
			GlanceUtils.applyClockFormats(rootView.getContext(),(TextClock) clockView, defaultSize*3);
			GlanceUtils.applyClockFormats(rootView.getContext(),(TextClock) secondClockView, defaultSize*3);
			
			// show alarm
			Logger.debug("show alarm");
			AlarmHelper.updateAlarmView(rootView.getContext(),rootView);

			BatteryHelper.updateBatteryView(this.rootView.getContext(), this.rootView);

			// show date
			Logger.debug("show date");
			GlanceUtils.updateDateViews(this.dateTitle,this.weekdayTitle,rootView);

			// show weather
			Logger.debug("show weather");
			showWeather = prefs.getBoolean("show_weather", false);

			if (showWeather) {
				updateWeather();
			} else
				weatherView.setVisibility(View.GONE);

			// The calendar view is refreshed only while it is shown; hiding it leaves the last
			// refreshed content in place.
			boolean showIncoming = prefs.getBoolean("show_incoming", false);

			if (showIncoming) {
				CalendarReader.refreshCalendarView(this.rootView);
				incomingPanel.setVisibility(View.VISIBLE);
			} else {
				incomingPanel.setVisibility(View.GONE);
			}

			updateMemo();

			updateFontSizes();
			// show notifications
			Logger.debug("update notification");
			this.updateNotifyLayout(false);

			updateMedia();

			applyColors();

			Logger.debug("end update data");
		} catch (Exception ex) {
			Logger.error(ex.getMessage());
		}
	}

	// Shows the memo only when show_memo is on and the text holds a non-blank character; otherwise
	// the whole memo panel is hidden. A missing font asset throws inside the try, leaving the text
	// already set and the panel's visibility unchanged.
	private void updateMemo() {
		try {
			PrefsManager prefs = GlanceApp.getSharedPrefWrapper(rootView
					.getContext());

			// show memo
			boolean showMemo = prefs.getBoolean("show_memo", false);
			String memo = prefs.getString("txtMemo", "");

			if (showMemo && memo != null && !memo.trim().equals("")) {
				Logger.debug("show demo: " + memo);
				memoView.setText(memo);
				memoView.setVisibility(View.VISIBLE);
				// Line count is the number of newline-separated parts plus one: "a\nb" gives 3.
				// String.split drops trailing empty parts, so "a\n" gives 2.
				memoView.setLines(memo.split("\n").length + 1);
				String memoFontFamily = prefs.getString("memo_font_family","sans_serif_thin");
				
				// Family "default" keeps currentTypeface as applyClockStyle left it;
				// "sans_serif_thin" and "system" map to built-in faces; any other name is loaded
				// from assets and cached.
				if (memoFontFamily.equals("default")) {}
				else 
				if (memoFontFamily.equals("sans_serif_thin")) {
					currentTypeface = Typeface.create("sans-serif-thin", Typeface.NORMAL);
				}
				else 
					if (memoFontFamily.equals("system")) {
						currentTypeface = Typeface.DEFAULT;
					}
				else {
					String fontFile = "fonts/"+memoFontFamily+".ttf";
					if (memoFontCache.containsKey(fontFile)) {
						currentTypeface = memoFontCache.get(fontFile);
					}
					else {
						currentTypeface = Typeface.createFromAsset(this.rootView.getContext().getAssets(), fontFile);
						memoFontCache.put(fontFile, currentTypeface);
					}
				}
				boolean memoBold = prefs.getBoolean("ck_memo_bold", false);
				boolean memoItalic = prefs.getBoolean("ck_memo_italic", false);
				GlanceUtils.applyTypefaceStyle(this.memoView,currentTypeface, memoBold, memoItalic);
				this.memoPanel.setVisibility(View.VISIBLE);
			} else {
				this.memoPanel.setVisibility(View.GONE);
			}
		} catch (Exception er) {
			Logger.error("showMemo " + er.getMessage());
		}

	}
	
	// Tints each panel with the main color, the notification color or white, scaled by brightness.
	// A color_style starting with "rainbow" skips every tint here. Color.parseColor throws on a
	// malformed value, and with no catch in this method the exception goes to the caller's
	// handler.
	private void applyColors() {
		PrefsManager prefs = GlanceApp.getSharedPrefWrapper(rootView
				.getContext());
		int brightness=prefs.getInt("brightness", AppConstants.DEFAULT_BRIGHTNESS);
		if (!prefs.getString("color_style", "#FFFFFF")
				.startsWith("rainbow")) {
		
			int color = Color.parseColor(prefs.getString("color_style","#FFFFFF"));
		boolean nightColor=prefs.getBoolean("enable_night_mode", false);
		
		// In night mode, and only inside the configured hours (23:00 to 08:00 by default), the
		// main color switches to color_style_night; the notification color stays the same.
		if (nightColor==true) {
			if (GlanceUtils.isInTimeRange(
					prefs.getString("night_mode_hours_from", "23:00"),
					prefs.getString("night_mode_hours_to", "08:00"), 0.1f)) {
				color = Color.parseColor(prefs.getString("color_style_night","#800000"));
			}
		}
		// apply color
		int colorSecond = Color.parseColor(prefs
						.getString("notify_color_style", "#FFFFFF"));		
		GlanceUtils.tintView(color,brightness,rootView.findViewById(R.id.pnlMain));
		GlanceUtils.tintView(color,brightness,(LinearLayout)rootView.findViewById(R.id.pnlMainTop));
		GlanceUtils.tintView(color,brightness,rootView.findViewById(R.id.pnlDigital));
		GlanceUtils.tintView(color,brightness,rootView.findViewById(R.id.imageView2));
		// The analog clock is always tinted white, whatever the color style.
		GlanceUtils.tintView(Color.WHITE,brightness,rootView.findViewById(R.id.analogClock));
		GlanceUtils.tintView(color,brightness,rootView.findViewById(R.id.pnlDate));
		GlanceUtils.tintView(colorSecond,brightness,rootView.findViewById(R.id.pnlNotify));
		GlanceUtils.tintView(color,brightness,rootView.findViewById(R.id.pnlDigital2));
		GlanceUtils.tintView(colorSecond,brightness,rootView.findViewById(R.id.pnlNotifyCenter));
		GlanceUtils.tintView(colorSecond,brightness,rootView.findViewById(R.id.pnlNotifyList));
		GlanceUtils.tintView(color,brightness,rootView.findViewById(R.id.samsungs7_clock));
		GlanceUtils.tintView(color,brightness,rootView.findViewById(R.id.samsungnote7_clock));
		GlanceUtils.tintView(color,brightness,rootView.findViewById(R.id.pnlSonyClock));
		GlanceUtils.tintView(color,brightness,rootView.findViewById(R.id.pnlIncoming));
		GlanceUtils.tintView(color,brightness,this.memoPanel);
	}
	}

	// Lights the edge for the first active notification that is clearable, has a priority of at
	// least 0 and comes from another package than the app's own; the break limits it to one edge
	// per call. Before Lollipop the color passed is 0. Nothing happens while the listener service
	// has no instance.
	private void showEdgeNotification() {
		StatusBarNotification[] notifs = null;
		if (NotificationListener.instance != null)
			notifs = NotificationListener.instance.getActiveNotifications();
		if (notifs != null) {
			for (int i = 0, len = notifs.length; i < len; i++) {
				if (notifs[i].isClearable()
						&& notifs[i].getNotification().priority >= 0) {
					if (!"com.galverix.glance".equalsIgnoreCase(notifs[i]
							.getPackageName())) {
						int bkColor=0;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
							bkColor=notifs[i].getNotification().color;
						}
						edgeController.showEdge((ViewGroup) this.rootView,
								notifs[i].getPackageName(),bkColor);
						break;
					}
				}
			}
		}
	}

	// Rebuilds the full-height list: each call makes a new adapter from the listener's current
	// notifications, along with new touch, scroll and click listeners. updateNotifyLayout calls it
	// on every refresh in the full style, so the list always starts from a fresh snapshot.
	private void initNotifyList() {
		try {
			final NotificationAdapter notifyAdapter = new NotificationAdapter(rootView);
			notifyListView.setAdapter(notifyAdapter);
			notifyListView.setCacheColorHint(0);
			// The divider fades from transparent to opaque white and back across the row width, 1
			// px high.
			notifyListView.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] {
	                0, 0xFFFFFFFF, 0}));
			notifyListView.setDividerHeight(1);
			// Swipe-to-dismiss touch handling for the notification list
			final SwipeDismissTouchListener<ListViewWrapper> listViewTouchListener = new SwipeDismissTouchListener<ListViewWrapper>(
					new ListViewWrapper(notifyListView),
					new SwipeDismissTouchListener.SwipeCallback<ListViewWrapper>() {
						// Every row may be swiped, but removeNotification ignores ongoing
						// notifications and keeps them in the data.
						@Override
						public boolean canDismiss(int position) {
							return true;
						}

						@Override
						public void onPendingDismiss(ListViewWrapper listView, int position) {
							//do nothing
						}

						@Override
						public void onDismiss(ListViewWrapper listView, int position) {
							notifyAdapter.removeNotification(position);
						}
					});
			listViewTouchListener.setDismissDelay(0L);
			notifyListView.setOnTouchListener(listViewTouchListener);
			notifyListView.setOnScrollListener((AbsListView.OnScrollListener) listViewTouchListener.makeScrollListener());
			notifyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// Time of the previous tap, starting at listener creation, so the first tap
				// already counts as a double tap if it lands within the double-tap timeout of the
				// list being set up.
				long lastClick=System.currentTimeMillis();
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					long currentTime=System.currentTimeMillis();
					// Two taps closer together than the system double-tap timeout open the tapped
					// notification; the notification is dismissed through the listener service
					// only when its intent is sent.
					if ((currentTime-lastClick)<ViewConfiguration.getDoubleTapTimeout()) {
						StatusBarNotification statusBarNotification=notifyAdapter.getNotification(position);
						if (GlanceUtils.sendNotificationIntent(rootView.getContext(), statusBarNotification)) {
							NotificationListener.instance.dismissNotification(statusBarNotification ,rootView);
						}
					}
					lastClick=currentTime;
					// Pending swipe dismissals are flushed on every tap.
					if (listViewTouchListener.hasPendingDismisses()) {
						listViewTouchListener.processPendingDismisses();
					}
				}
			});
		}
		catch(Exception ex) {
			Logger.error("initNotify exception: " + ex.getMessage());
		}
	}

	// Refills notificationLayout from the listener service and returns the layout's count, not the
	// list size. With reminders on and interval 0 it also broadcasts on every call whether
	// always-on should stay on: on if any notification's package has a true boolean preference
	// stored under its package name. Returns 0 when the service has no instance or anything throws
	// before the count is read.
	private int countNotifications() {
		int notificationCount = 0;
		boolean existsNotificationRaiseAlwaysOn=false;
		try {
			if (NotificationListener.instance == null)
				notificationCount = 0;
			else {
				Logger.debug("notif listener is running");
				List<NotificationItem> notificationList = NotificationListener.instance
						.getNotifications(rootView);
				this.notificationLayout.clearNotifications();
				PrefsManager prefs = GlanceApp.getSharedPrefWrapper(rootView
						.getContext());
				boolean processAlwaysOnForNotifications=prefs.getBoolean("remider_notification", false);
				int reminderNotificationInterval = prefs.getInt("remider_interval",10);
				
				for (NotificationItem item : notificationList) {
					this.notificationLayout.addNotification(item);
					// Once one matching package is found, the flag stays true and further lookups
					// are skipped.
					if (processAlwaysOnForNotifications && reminderNotificationInterval==0 && existsNotificationRaiseAlwaysOn==false) {
					if (prefs.getBoolean(item.getNotification().getPackageName(),false)==true) {
						existsNotificationRaiseAlwaysOn=true;
					}
					}
				}
				if (processAlwaysOnForNotifications && reminderNotificationInterval==0) {
					Intent broadcastIntent = new Intent("com.galverix.glance");
					if (existsNotificationRaiseAlwaysOn) {
						broadcastIntent.putExtra("action","always_on_when_notifications");
					}
					else {
						broadcastIntent.putExtra("action","off_always_on_when_notifications");
					}
					rootView.getContext().sendBroadcast(broadcastIntent);
				}
				notificationCount = this.notificationLayout.getNotificationCount();
			}

		} catch (Exception ex) {
			Logger.debug("error notify: " + ex.getMessage());
		}
		return notificationCount;
	}

	// Shows cached weather or starts a new fetch. The cache is used when it exists, is younger
	// than txt_time_refresh minutes, and either a static location is set or both coordinates
	// differ from -1. Otherwise a static location fetches by that value, and a dynamic one
	// broadcasts a location request and fetches with the coordinates already known. Fetches run
	// through WeatherFetcher.execute and write into weatherView; units are always metric.
	private void updateWeather() {
		try {
			long now = System.currentTimeMillis();
			PrefsManager prefs = GlanceApp.getSharedPrefWrapper(rootView
					.getContext());
			String timeRefresh = prefs.getString("txt_time_refresh", "60");
			boolean staticLocation = prefs.getBoolean("ck_static_location",false);
			
			// Minutes to milliseconds: the default "60" gives 60 × 60 × 1000 = 3,600,000 ms. A
			// non-numeric value throws, and nothing is shown.
			long refreshIntervalMillis = Integer.parseInt(timeRefresh)*60*1000;
			if(((now - lastWeatherUpdate ) < refreshIntervalMillis) && weatherInfo!=null&&
					(staticLocation || (OverlayService.latitude!=-1 && 
							OverlayService.longitude!=-1))) {
				WeatherDisplay.showWeather(this.weatherView,weatherInfo,"metric");
			}
			else {
				Logger.debug("begin update weather");
				if (staticLocation) {
					String zipCode = prefs.getString("txt_static_location", "");
					WeatherFetcher weatherFetcher = new WeatherFetcher(
							zipCode, "metric");
					weatherFetcher.view = weatherView;
					weatherFetcher.execute();
				} else {
					try {
					Logger.debug("request update location");
					// Asks for a location update by broadcast; the fetch below still uses the
					// coordinates currently held in OverlayService, so a fresh location only takes
					// effect on a later refresh.
					Intent broadcastIntent = new Intent("com.galverix.glance");
					broadcastIntent.putExtra("weather_event", true);
					broadcastIntent.putExtra("action","weather");
					rootView.getContext().sendBroadcast(broadcastIntent);
					}
					catch(Exception ex) {
						Logger.error(ex.getMessage());
					}
					Logger.debug("begin update weather: "+OverlayService.longitude+"-"+OverlayService.latitude);
					// A fetch starts when at least one coordinate is not -1; with both at -1 the
					// view keeps its old text.
					if (OverlayService.latitude!=-1 || OverlayService.longitude!=-1) {
					WeatherFetcher weatherFetcher = new WeatherFetcher(
							OverlayService.latitude, OverlayService.longitude,
							"metric");
					weatherFetcher.view = weatherView;
					weatherFetcher.execute();
					}
				}
			}
		} catch (Exception ex) {
			Logger.error(ex.getMessage());
		}
	}

	// Applies the clock font to all text groups, then shows the layout for the style stored under
	// prefKey and returns the view acting as the clock: analogClock for analog styles, clockView
	// otherwise. Preferences come from rootView's context, while the default style string and the
	// next alarm come from the passed context.
	public View applyClockStyle(Context context,View clockView,AnalogClock analogClock,String prefKey) {
		PrefsManager prefs = GlanceApp.getSharedPrefWrapper(rootView
				.getContext());
		String activePanel = prefs.getString(prefKey, context.getResources().getString(R.string.pref_default_main_clock_style));
		Logger.error("clock style equal: "+activePanel);
		// Reset on every call, so a "default" font family ends up with SANS_SERIF rather than a
		// face left from an earlier run.
		currentTypeface=Typeface.SANS_SERIF;
		
		// Inside night hours the family comes from clock_font_family_night (default "default");
		// outside them, or with night mode off, it comes from clock_font_family.
		boolean nightColor=prefs.getBoolean("enable_night_mode", false);
		String fontFamily="Roboto-Thin";
		if (nightColor==true) {
		  if (GlanceUtils.isInTimeRange(
			prefs.getString("night_mode_hours_from", "23:00"),
			prefs.getString("night_mode_hours_to", "08:00"),0.1f)) {
		  fontFamily = prefs.getString("clock_font_family_night","default");
		  }
		  else
			fontFamily = prefs.getString("clock_font_family", "Roboto-Thin");
		}
		else
		fontFamily = prefs.getString("clock_font_family", "Roboto-Thin");
		
		View digitalPanel=this.rootView.findViewById(R.id.pnlDigital);
		View analogPanel=this.rootView.findViewById(R.id.pnlAnalog);
		if (fontFamily.equals("default")) {}
		else 
		if (fontFamily.equals("sans_serif_thin")) {
			currentTypeface = Typeface.create("sans-serif-thin", Typeface.NORMAL);
		}
		else 
			if (fontFamily.equals("system")) {
				currentTypeface = Typeface.DEFAULT;
			}
		else {
			// Any other name maps to an asset file, so a family X becomes fonts/X.ttf; a missing
			// file throws out of this method before any panel visibility changes.
			String fontFile = "fonts/"+fontFamily+".ttf";
			if (clockFontCache.containsKey(fontFile)) {
				currentTypeface = clockFontCache.get(fontFile);
			}
			else {
				currentTypeface = Typeface.createFromAsset(this.rootView.getContext().getAssets(), fontFile);
				clockFontCache.put(fontFile, currentTypeface);
			}
		}
		boolean clockBold = prefs.getBoolean("ck_clock_bold", false);
		boolean clockItalic = prefs.getBoolean("ck_clock_italic", false);
		// Clock, notification-preview and clock-panel text share one bold/italic pair; calendar,
		// weather and battery text each use their own pair, all with the same typeface.
		GlanceUtils.applyTypefaceStyle((TextView)clockView,currentTypeface, clockBold, clockItalic);
		GlanceUtils.applyTypefaceStyle((TextView)this.secondClockView,currentTypeface, clockBold, clockItalic);
		GlanceUtils.applyTypefaceStyle(this.digitalTimeView,currentTypeface, clockBold, clockItalic);
		GlanceUtils.applyTypefaceStyle(this.digitalAltView,currentTypeface, clockBold, clockItalic);
		GlanceUtils.applyTypefaceStyle(this.clockHourView,currentTypeface, clockBold, clockItalic);
		GlanceUtils.applyTypefaceStyle(this.clockMinuteView,currentTypeface, clockBold, clockItalic);
		GlanceUtils.applyTypefaceStyle(this.ampmView,currentTypeface, clockBold, clockItalic);
		GlanceUtils.applyTypefaceStyle(this.sonyClockView,currentTypeface, clockBold, clockItalic);
		GlanceUtils.applyTypefaceStyle(this.sonyClockSecondView,currentTypeface, clockBold, clockItalic);
		GlanceUtils.applyTypefaceStyle(this.notifyTimeView,currentTypeface, clockBold, clockItalic);
		GlanceUtils.applyTypefaceStyle(this.notifyAppView,currentTypeface, clockBold, clockItalic);
		GlanceUtils.applyTypefaceStyle(this.notifyBodyView,currentTypeface, clockBold, clockItalic);
		GlanceUtils.applyTypefaceStyle(this.notifyTitleView,currentTypeface, clockBold, clockItalic);
		
		boolean calendarBold = prefs.getBoolean("ck_calendar_bold", false);
		boolean calendarItalic = prefs.getBoolean("ck_calendar_italic", false);
		GlanceUtils.applyTypefaceStyle(this.calendarDayView,currentTypeface, calendarBold, calendarItalic);
		GlanceUtils.applyTypefaceStyle(this.calendarWeekdayView,currentTypeface, calendarBold, calendarItalic);
		GlanceUtils.applyTypefaceStyle(this.calendarDateView,currentTypeface, calendarBold, calendarItalic);
		GlanceUtils.applyTypefaceStyle(this.calendarLabel1,currentTypeface, calendarBold, calendarItalic);
		GlanceUtils.applyTypefaceStyle(this.calendarLabel3,currentTypeface, calendarBold, calendarItalic);
		GlanceUtils.applyTypefaceStyle(this.calendarLabel2,currentTypeface, calendarBold, calendarItalic);
		GlanceUtils.applyTypefaceStyle(this.dateView,currentTypeface, calendarBold, calendarItalic);
		
		boolean weatherBold= prefs.getBoolean("ck_weather_bold", false);
		boolean weatherItalic= prefs.getBoolean("ck_weather_italic", false);
		GlanceUtils.applyTypefaceStyle(this.weatherView,currentTypeface, weatherBold, weatherItalic);
		
		boolean batteryBold= prefs.getBoolean("ck_battery_bold", false);
		boolean batteryItalic= prefs.getBoolean("ck_battery_italic", false);
		GlanceUtils.applyTypefaceStyle(this.batteryView1,currentTypeface, batteryBold,batteryItalic );
		GlanceUtils.applyTypefaceStyle(this.batteryView2,currentTypeface, batteryBold,batteryItalic );
		GlanceUtils.applyTypefaceStyle(this.batteryView3,currentTypeface, batteryBold,batteryItalic );
		GlanceUtils.applyTypefaceStyle(this.batteryView4,currentTypeface, batteryBold,batteryItalic );
		GlanceUtils.applyTypefaceStyle(this.batteryView5,currentTypeface, batteryBold,batteryItalic );
		GlanceUtils.applyTypefaceStyle(this.batteryView6,currentTypeface, batteryBold,batteryItalic );

		// Split hour/minute style: the current time is formatted with the locale's best pattern
		// for clock_format and cut at the colon. For example "9:41 PM" gives hour "9", minute "41"
		// and a visible am/pm label "PM", while "21:41" has no second word and hides the label.
		if (activePanel.equals("samsungs7")) {
			String time = ((TextClock)this.clockView).getText().toString();
			String clockFormat=prefs.getString("clock_format", AppConstants.CLOCK_FORMAT_HM);
			String pattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(),
					clockFormat);
			Calendar calendar=Calendar.getInstance();
			SimpleDateFormat sdf=new SimpleDateFormat(pattern);
			
			time=sdf.format(calendar.getTime());
			if (time!=null) {
				String[] elems=time.split(":");
				if (elems!=null&&elems.length>1)
				{
					this.clockHourView.setText(elems[0].trim());
					String[] elems2=elems[1].trim().split("\\s+");
					this.clockMinuteView.setText(elems2[0]);
				}
				elems=time.trim().split("\\s+");
				if (elems.length>1) {
					this.ampmView.setText(elems[1].trim());
					this.ampmView.setVisibility(View.VISIBLE);
				}
				else
				   this.ampmView.setVisibility(View.GONE);
			}
			
			this.sonyPanel.setVisibility(View.GONE);
			this.samsungS7Panel.setVisibility(View.VISIBLE);
			clockView.setVisibility(View.GONE);
			analogClock.setVisibility(View.GONE);
			digitalPanel.setVisibility(View.GONE);
			analogPanel.setVisibility(View.GONE);
			this.digitalTimeView.setVisibility(View.GONE);
			this.digitalAltView.setVisibility(View.GONE);
			this.samsungNotePanel.setVisibility(View.GONE);
			return clockView;
		}
		else
			if (activePanel.equals("samsungnote7")) {
				this.sonyPanel.setVisibility(View.GONE);
				this.samsungS7Panel.setVisibility(View.GONE);
				clockView.setVisibility(View.GONE);
				analogClock.setVisibility(View.GONE);
				digitalPanel.setVisibility(View.GONE);
				analogPanel.setVisibility(View.GONE);
				this.digitalTimeView.setVisibility(View.GONE);
				this.digitalAltView.setVisibility(View.GONE);
				this.samsungNotePanel.setVisibility(View.VISIBLE);
				return clockView;
			}
			else
				if (activePanel.equals("sony")) {
					String time = ((TextClock)this.clockView).getText().toString();
					String clockFormat=prefs.getString("clock_format", AppConstants.CLOCK_FORMAT_HM);
					String pattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(),
							clockFormat);
					Calendar calendar=Calendar.getInstance();
					SimpleDateFormat sdf=new SimpleDateFormat(pattern);
					
					time=sdf.format(calendar.getTime());
					if (time!=null) {
						String[] elems=time.split(":");
						if (elems!=null&&elems.length>1)
						{
							this.sonyClockView.setText(elems[0].trim()+"\n"+elems[1].trim().split("\\s+")[0]);
						}
							}
					
					try {
						// A font with no scale entry gives null, and floatValue() on it throws. The
						// catch then leaves the line spacing as it was. An entry of 0 falls back to
						// 0.9.
						Float lineSpacingMultiplier = AppConstants.FONT_SCALES.get(fontFamily).floatValue();
						if (lineSpacingMultiplier==0) {
							lineSpacingMultiplier = Float.valueOf("0.9");
						}
				         sonyClockView.setLineSpacing(0, lineSpacingMultiplier);
				    } catch (Exception e) {
				        Logger.error("breakLines: " + e.getMessage());
				    }
					
					this.sonyPanel.setVisibility(View.VISIBLE);
					this.samsungS7Panel.setVisibility(View.GONE);
					clockView.setVisibility(View.GONE);
					analogClock.setVisibility(View.GONE);
					digitalPanel.setVisibility(View.GONE);
					analogPanel.setVisibility(View.GONE);
					this.digitalTimeView.setVisibility(View.GONE);
					this.digitalAltView.setVisibility(View.GONE);
					this.samsungNotePanel.setVisibility(View.GONE);
					return clockView;
				}
				else
		if (!activePanel.startsWith("digital")) {
			this.sonyPanel.setVisibility(View.GONE);
			// show analog clock
			clockView.setVisibility(View.GONE);
			analogClock.setVisibility(View.VISIBLE);
			digitalPanel.setVisibility(View.GONE);
			analogPanel.setVisibility(View.VISIBLE);
			analogClock.setNextAlarm(AlarmHelper.getNextAlarmTime(context));
			analogClock.refresh();
			this.digitalTimeView.setVisibility(View.GONE);
			this.digitalAltView.setVisibility(View.VISIBLE);
			this.samsungS7Panel.setVisibility(View.GONE);
			this.samsungNotePanel.setVisibility(View.GONE);
			return analogClock;
		} else {
			this.sonyPanel.setVisibility(View.GONE);
			clockView.setVisibility(View.VISIBLE);
			analogClock.setVisibility(View.GONE);
			digitalPanel.setVisibility(View.VISIBLE);
			analogPanel.setVisibility(View.GONE);
			this.digitalTimeView.setVisibility(View.VISIBLE);
			this.digitalAltView.setVisibility(View.GONE);
			this.samsungS7Panel.setVisibility(View.GONE);
			this.samsungNotePanel.setVisibility(View.GONE);
			
			return clockView;
		}
	}

	// Shows the media panel only while show_media is on and audio is playing, with the pause
	// button visible and the cached track name, and then clears the media background. Otherwise
	// the panel hides and BackgroundHelper updates the background. rootView must be an
	// OverlayView; any other type throws, and the exception is only logged.
	public void updateMedia() {
		try {
			PrefsManager prefs = GlanceApp.getSharedPrefWrapper(rootView
					.getContext());

			boolean showMedia = prefs.getBoolean("show_media", false);
			AudioManager audioManager = (AudioManager) rootView.getContext()
					.getSystemService(Context.AUDIO_SERVICE);

			if (showMedia && audioManager.isMusicActive()) {
				mediaPanel.setVisibility(View.VISIBLE);
				ImageButton btnPlay = (ImageButton) rootView
						.findViewById(R.id.imageButton1);
				ImageButton btnPause = (ImageButton) rootView
						.findViewById(R.id.imageButton2);
				TextView trackName = (TextView) rootView.findViewById(R.id.txtTrack);
				btnPlay.setVisibility(View.GONE);
				btnPause.setVisibility(View.VISIBLE);
				trackName.setText(prefs.getString("KEY_CACHE_TRACK", ""));
				trackName.setVisibility(View.VISIBLE);
				((OverlayView) rootView).setMediaBackground(null);
			} else {
				mediaPanel.setVisibility(View.GONE);
				BackgroundHelper.updateBackground(rootView);
			}
		} catch (Exception ex) {
			Logger.debug("error showMusic: " + ex.getMessage());
		}
	}

	// Must be called before run or any update method, since they all use these fields. Looks up
	// every view in rootView, loads the date patterns and attaches a separate drag listener to the
	// root and to each of the four notification panels; calling it again rebinds everything,
	// including the static container.
	public void bindViews(View rootView, View contentView) {
		this.rootView = rootView;
		this.contentView = contentView;
		this.weatherView = (TextView) this.rootView.findViewById(R.id.textView1);
		this.clockView = this.rootView.findViewById(R.id.clock);
		this.secondClockView = this.rootView.findViewById(R.id.clock2);
		this.dateView = (TextView) this.rootView.findViewById(R.id.date);
		this.memoView = (TextView) this.rootView.findViewById(R.id.txtMemo);
		this.analogClock = (AnalogClock) this.rootView.findViewById(R.id.analogClock);
		this.dateTitle = rootView.getContext().getString(R.string.mm_dd_yyyy);
		this.weekdayTitle = rootView.getContext().getString(R.string.weekday_name);
		this.notificationLayout = (NotificationLayout) this.rootView.findViewById(R.id.notificationLayout);
		notifyContainer = this.rootView.findViewById(R.id.container);
		this.notifyFlipper= (ViewFlipper)this.rootView.findViewById(R.id.notifyFlipper);
		this.incomingPanel = (LinearLayout) this.rootView.findViewById(R.id.pnlIncoming);
		this.digitalTimeView = (TextView) this.rootView.findViewById(R.id.txtTimeDigital);
		this.digitalAltView = (TextView) this.rootView.findViewById(R.id.txtTimeAlt);
		this.batteryView1 = (TextView) this.rootView.findViewById(R.id.textView20);
		this.batteryView2 = (TextView) this.rootView.findViewById(R.id.textView21);
		this.batteryView3 = (TextView) this.rootView.findViewById(R.id.textView22);
		this.batteryView4 = (TextView) this.rootView.findViewById(R.id.textView23);
		this.batteryView5 = (TextView) this.rootView.findViewById(R.id.textView24);
		this.batteryView6 = (TextView) this.rootView.findViewById(R.id.textView25);
		this.calendarDayView = (TextView) this.rootView.findViewById(R.id.txtDayMonth);
		this.notifyLeftPanel= (LinearLayout) this.rootView.findViewById(R.id.pnlNotifyLeft);
		this.notifyRightPanel= (LinearLayout) this.rootView.findViewById(R.id.pnlNotifyRight);
		this.notifyCenterPanel= (LinearLayout) this.rootView.findViewById(R.id.pnlNotifyCenter);
		this.notifyBottomPanel = (LinearLayout)this.rootView.findViewById(R.id.pnlBottomToolbag);
		this.samsungS7Panel= (LinearLayout) this.rootView.findViewById(R.id.samsungs7_clock);
		this.samsungNotePanel= (LinearLayout) this.rootView.findViewById(R.id.samsungnote7_clock);
		this.notifyIconView= (ImageView) this.rootView.findViewById(R.id.imgIcon);
		this.notifyLeftView= (TextView) this.rootView.findViewById(R.id.textView4);
		this.notifyRightView= (TextView) this.rootView.findViewById(R.id.textView5);
		this.calendarMonthView= (TextView) this.rootView.findViewById(R.id.txtCalendarMonth);
		this.notifyBodyView= (TextView) this.rootView.findViewById(R.id.txtBody);
		this.notifyTitleView= (TextView) this.rootView.findViewById(R.id.txtTitle);
		this.notifyAppView= (TextView) this.rootView.findViewById(R.id.txtAppName);
		this.mediaPanel = (LinearLayout) this.rootView.findViewById(R.id.pnlMusic);
		this.sonyPanel= (LinearLayout) this.rootView.findViewById(R.id.pnlSonyClock);
		this.memoPanel = (LinearLayout) this.rootView.findViewById(R.id.pnlText);
		this.notifyPanel = (LinearLayout) this.rootView.findViewById(R.id.pnlNotifyArea);
		this.notifyTimeView = (TextView) this.rootView.findViewById(R.id.txtTime);
		Logger.debug("registe notify drag listener begin");
		this.rootView.setOnDragListener(new NotificationDragListener());
		this.notifyCenterPanel.setOnDragListener(new NotificationDragListener());
		this.notifyBottomPanel.setOnDragListener(new NotificationDragListener());
		this.notifyLeftPanel.setOnDragListener(new NotificationDragListener());
		this.notifyRightPanel.setOnDragListener(new NotificationDragListener());
		this.clockHourView = (TextView) this.rootView.findViewById(R.id.samsungs7_time);
		this.clockMinuteView = (TextView) this.rootView.findViewById(R.id.samsungs7_minute);
		this.calendarDateView = (TextView) this.rootView.findViewById(R.id.samsungs7_date);
		this.calendarWeekdayView = (TextView) this.rootView.findViewById(R.id.samsungs7_weekday);
		this.ampmView= (TextView) this.rootView.findViewById(R.id.samsungs7_ampm);
		this.sonyClockView= (TextView) this.rootView.findViewById(R.id.txtSonyClock);
		this.sonyClockSecondView= (TextView) this.rootView.findViewById(R.id.txtSonyClockSecond);
		this.calendarLabel1= (TextView) this.rootView.findViewById(R.id.txtMonth);
		this.calendarLabel2= (TextView) this.rootView.findViewById(R.id.txtDayOfTitle);
		this.calendarLabel3= (TextView) this.rootView.findViewById(R.id.txtWeekTitle);
		this.notifyListView = (ListView) this.rootView.findViewById(R.id.notifyListView);
		this.notifyListPanel = (LinearLayout) this.rootView.findViewById(R.id.pnlNotifyList);

		Logger.debug("registe notify drag listener end");
	}

	// Enables edge lighting in updateNotifyLayout; passing null turns it off again.
	public void setEdgeController(LightingEdgeService edge) {
		this.edgeController = edge;
	}

	// Handles drags of notification views: the drag's local state is the dragged View, tagged
	// under R.id.notificationTag with its StatusBarNotification. A drag start on the centre panel
	// swaps the flipper to the preview, and entering a side panel enlarges its label. A drop swaps
	// back to the toolbar, then dismisses on the left panel or opens on the right panel.
	class NotificationDragListener implements View.OnDragListener {

		/**
		 * True when reminders are on with interval 0 and some current notification's package has a
		 * true preference under its name; callers then leave always-on alone. Needs a running
		 * listener service: without one it throws, and onDrag returns false.
		 */
		private boolean hasAlwaysOnNotification() {
		
			List<NotificationItem> notificationList = NotificationListener.instance
					.getNotifications(rootView);

			if (notificationList!=null && notificationList.size()>0) {
				PrefsManager prefs = GlanceApp
						.getSharedPrefWrapper(rootView.getContext());
				
				int reminderNotificationInterval = prefs.getInt(
						"remider_interval", 10);
				boolean processAlwaysOnForNotifications = prefs.getBoolean(
						"remider_notification", false);
				if (processAlwaysOnForNotifications
						&& reminderNotificationInterval == 0) {
					for (NotificationItem item : notificationList) {
						if (prefs.getBoolean(item.getNotification()
								.getPackageName(), false) == true) {
							Logger.debug("existsNotificationRaiseAlwaysOn: true");
							return  true;
						}
					}
				}
			}
			return false;
		}



		@Override
		public boolean onDrag(View view, DragEvent event) {			
			try {
				PrefsManager prefs = GlanceApp
						.getSharedPrefWrapper(rootView.getContext());
				Logger.debug("onDrag: " + event.getAction());
			switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_STARTED:
				// Every registered view receives ACTION_DRAG_STARTED; acting only for the centre
				// panel fills the preview once per drag.
				if (view==notifyCenterPanel) {
					notifyFlipper.setInAnimation(rootView.getContext(), R.anim.slide_in_left_a);
					notifyFlipper.setOutAnimation(rootView.getContext(), R.anim.to_right_out);
					int previewIndex=notifyFlipper.indexOfChild(rootView.findViewById(R.id.pnlNotify));
					notifyFlipper.setDisplayedChild(previewIndex);
					View draggedView = (View) event.getLocalState();
					StatusBarNotification statusBarNotification=(StatusBarNotification)draggedView.getTag(R.id.notificationTag);
					updateNotifyPreview(statusBarNotification);
				}				
				break;
			case DragEvent.ACTION_DRAG_ENTERED:
				// Hovering a side panel enlarges its label to 4 above font_size (default 10 here)
				// and resets the other label; any other view resets both.
				int fontSize = prefs.getInt("font_size", 10);
				if (view == notifyLeftPanel) {
					notifyLeftView.setTextSize(fontSize + 4);
					notifyRightView.setTextSize(fontSize);
				} else if (view == notifyRightPanel) {
					notifyLeftView.setTextSize(fontSize);
					notifyRightView.setTextSize(fontSize + 4);
				} else {
					notifyLeftView.setTextSize(fontSize);
					notifyRightView.setTextSize(fontSize);
				}
				break;
			case DragEvent.ACTION_DRAG_EXITED:

				fontSize = prefs.getInt("font_size",10);
				if (view == notifyLeftPanel) {
					notifyLeftView.setTextSize(fontSize);
				} else if (view == notifyRightPanel) {
					notifyRightView.setTextSize(fontSize);
				} else {
					notifyLeftView.setTextSize(fontSize);
					notifyRightView.setTextSize(fontSize);
				}
				break;

			case DragEvent.ACTION_DRAG_LOCATION:
				break;

			// Every drop first returns the flipper to the toolbar, wherever it lands.
			case DragEvent.ACTION_DROP:
				notifyFlipper.setInAnimation(rootView.getContext(), R.anim.slide_in_left);
				notifyFlipper.setOutAnimation(rootView.getContext(), R.anim.to_right_out1);
				int toolbarIndex=notifyFlipper.indexOfChild(rootView.findViewById(R.id.pnlBottomToolbag));
				notifyFlipper.setDisplayedChild(toolbarIndex);
				if (view == notifyLeftPanel) {
					View draggedView = (View) event.getLocalState();
					StatusBarNotification statusBarNotification=(StatusBarNotification)draggedView.getTag(R.id.notificationTag);
					// Ongoing notifications cannot be dismissed: their view is only shown again.
					// For other notifications the view leaves its parent before the dismissal, and
					// the container hides once the listener's count reads 0.
					if (!statusBarNotification.isOngoing()) {						
					ViewGroup parentView = (ViewGroup) draggedView.getParent();
					parentView.removeView(draggedView);
					NotificationListener.instance.dismissNotification(statusBarNotification,rootView);	
					int nCount= NotificationListener.notificationCount;
					int reminderInterval= prefs.getInt("remider_interval",10);
					boolean useReminder=prefs.getBoolean("remider_notification", false);
					// With reminders at interval 0 and no remaining always-on package, a broadcast
					// switches always-on off.
					if (useReminder && reminderInterval==0) {
						if (!hasAlwaysOnNotification()) {
							Intent broadcastIntent = new Intent("com.galverix.glance");
							broadcastIntent.putExtra("action","off_always_on_when_notifications");
							rootView.getContext().sendBroadcast(broadcastIntent);
						}
					}
					if (nCount == 0)
						notifyContainer.setVisibility(View.GONE);
					}
					else
						draggedView.setVisibility(View.VISIBLE);
				} else if (view == notifyRightPanel) {
					View draggedView = (View) event.getLocalState();
					ViewGroup parentView = (ViewGroup) draggedView.getParent();
					
						StatusBarNotification statusBarNotification=(StatusBarNotification)draggedView.getTag(R.id.notificationTag);
						// The overlay is hidden, the notification dismissed, a refresh broadcast
						// sent and the view removed only when the notification's intent is sent;
						// otherwise the view reappears in place.
						if (GlanceUtils.sendNotificationIntent(rootView.getContext(), statusBarNotification)) {
						rootView.setVisibility(View.GONE);
						NotificationListener.instance.dismissNotification(statusBarNotification,rootView);							
						GlanceUtils.sendRefreshBroadcast(rootView.getContext());
						parentView.removeView(draggedView);
						int reminderInterval= prefs.getInt("remider_interval",10);
						boolean useReminder=prefs.getBoolean("remider_notification", false);
						if (useReminder && reminderInterval==0) {
							if (!hasAlwaysOnNotification()) {
								Intent broadcastIntent = new Intent("com.galverix.glance");
								broadcastIntent.putExtra("action","off_always_on_when_notifications");
								rootView.getContext().sendBroadcast(broadcastIntent);
							}
						}
						}
						else
							draggedView.setVisibility(View.VISIBLE);

				} else {
					// A drop on any other registered view just shows the dragged view again.
					View draggedView = (View) event.getLocalState();
					draggedView.setVisibility(View.VISIBLE);
				}
				break;

			default:
				break;
			}
			} catch (Exception er) {
				Logger.error("onDrag: "+er.getMessage());
				// Returns false after an exception, which on ACTION_DRAG_STARTED tells the system
				// this view wants no further events from the drag.
				return false;
			}
			return true;
		}
	}

	// Chooses how notifications appear: hidden, as the compact layout, or as the full-height list,
	// which widens the panel to the parent and sets notifyExpanded. Below Jelly Bean MR2 with
	// notifications enabled, visibility is left as it was and only the panel width is reset to
	// wrap content. Edge lighting runs afterwards when a controller is set and edge_enable is on,
	// and its exceptions are dropped silently.
	public void updateNotifyLayout(boolean fromNotifyBroadcast) {
		int notificationCount = 0;
		PrefsManager prefs = GlanceApp.getSharedPrefWrapper(rootView
				.getContext());
		boolean showNotifications = prefs.getBoolean("show_notification", true);
		RelativeLayout.LayoutParams pnlNotifyParam=(RelativeLayout.LayoutParams)this.notifyPanel.getLayoutParams();
		pnlNotifyParam.width= RelativeLayout.LayoutParams.WRAP_CONTENT;
		if (showNotifications) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				
				notificationCount = countNotifications();
						
				if (notificationCount != 0) {
					String notifyStyle = prefs.getString("notify_detail_style","compact");
					// Styles starting with "compact" use the compact layout; every other value
					// builds the list.
					if (notifyStyle.startsWith("compact")) {
						this.notificationLayout.setVisibility(View.VISIBLE);
						this.notifyListPanel.setVisibility(View.GONE);
						notifyExpanded = false;
					}
					else {
						//full hight
						initNotifyList();
						this.notificationLayout.setVisibility(View.GONE);
						this.notifyListPanel.setVisibility(View.VISIBLE);
						pnlNotifyParam.width= RelativeLayout.LayoutParams.MATCH_PARENT;
						notifyExpanded = true;
					}
					notifyContainer.setVisibility(View.VISIBLE);
				} else {
					notifyContainer.setVisibility(View.GONE);
					this.notificationLayout.setVisibility(View.GONE);
					this.notifyListPanel.setVisibility(View.GONE);
					notifyExpanded = false;
				}
			}
		} else {
			// With notifications off, the container and the compact layout hide; the list panel's
			// own visibility is not touched here.
			notifyContainer.setVisibility(View.GONE);
			notificationLayout.setVisibility(View.GONE);
			notifyExpanded = false;
		}
		this.notifyPanel.setLayoutParams(pnlNotifyParam);
		if (this.edgeController!=null && rootView!=null && prefs.getBoolean("edge_enable", false)) {
			try {
				this.showEdgeNotification();
			} catch (Exception er) {
				
			}
		}
	}

	// Sets text sizes from five size preferences. In night hours each is multiplied by
	// (font_size_night_mode + 1) / 2 in integer arithmetic: 1 or 2 give ×1, 3 or 4 give ×2, and 0
	// gives ×0. With font_size 15 the main clocks get 75, the split hour 105 and the minute 40; a
	// night factor of 3 doubles the base to 30.
	public void updateFontSizes() {
		try {
			PrefsManager prefs = GlanceApp.getSharedPrefWrapper(rootView
					.getContext());
			int fontSize = prefs.getInt("font_size", 15);
			int batteryFontSize = prefs.getInt("battery_size",15);
			int weatherFontSize = prefs.getInt("weather_size",15);
			int calendarFontSize= prefs.getInt("calendar_size",10);
			int memoFontSize = prefs.getInt("memo_size",15);
			
			boolean nightColor=prefs.getBoolean("enable_night_mode", false);
			
			if (nightColor==true) {
				if (GlanceUtils.isInTimeRange(
					prefs.getString("night_mode_hours_from", "23:00"),
						prefs.getString("night_mode_hours_to", "08:00"),0.1f)) { 
					fontSize =fontSize*((prefs.getInt("font_size_night_mode", 1)+1)/2);
					batteryFontSize= batteryFontSize*((prefs.getInt("font_size_night_mode", 1)+1)/2);
					weatherFontSize= weatherFontSize*((prefs.getInt("font_size_night_mode", 1)+1)/2);
					calendarFontSize= calendarFontSize*((prefs.getInt("font_size_night_mode", 1)+1)/2);
					memoFontSize= memoFontSize*((prefs.getInt("font_size_night_mode", 1)+1)/2);
				}
			}
			
			((TextClock) (this.clockView)).setTextSize(fontSize * 5);
			((TextClock) (this.secondClockView)).setTextSize(fontSize * 5);
			this.calendarDayView.setTextSize(calendarFontSize*2);
			this.dateView.setTextSize(calendarFontSize+5);
			this.digitalTimeView.setTextSize(fontSize );
			this.digitalAltView.setTextSize(fontSize);
			this.batteryView1.setTextSize(batteryFontSize+4);
			this.batteryView2.setTextSize(batteryFontSize+4);
			this.batteryView3.setTextSize(batteryFontSize+4);
			this.batteryView4.setTextSize(batteryFontSize+4);
			// The first four battery labels are 4 above the battery size and the last two 1 below
			// it.
			this.batteryView5.setTextSize(batteryFontSize-1);
			this.batteryView6.setTextSize(batteryFontSize-1);
			this.weatherView.setTextSize(weatherFontSize*2);			
			this.calendarMonthView.setTextSize(calendarFontSize*2);
			// Preview body and time switch between two fixed sizes at font_size 15 instead of
			// scaling.
			this.notifyBodyView.setTextSize(fontSize >=15?13:10);
			this.notifyTimeView.setTextSize(fontSize >=15?13:9);
			this.clockHourView.setTextSize(fontSize*7);
			this.clockMinuteView.setTextSize(fontSize*3-5);
			this.calendarWeekdayView.setTextSize(calendarFontSize);
			this.calendarDateView.setTextSize(calendarFontSize);
			this.ampmView.setTextSize(fontSize);			
			this.sonyClockView.setTextSize(fontSize*5);
			this.sonyClockSecondView.setTextSize(fontSize*5);
			this.calendarLabel1.setTextSize(calendarFontSize);
			this.calendarLabel3.setTextSize(calendarFontSize);
			this.calendarLabel2.setTextSize(calendarFontSize);
			this.memoView.setTextSize(memoFontSize*2);
		}
		catch (Exception ex) {
			Logger.error(ex.getMessage());
		}
	}
	
	// Refresh loop. While rootView and contentView exist and the root is visible, it refreshes
	// data and then places the content. With random placement or a position value of 3 it roams,
	// using a fade-and-scale move; otherwise it is pinned by layout rules with a small random
	// margin. It re-posts itself so the next run finishes its first animation phase on a minute
	// boundary, and an invisible root just retries in a minute. The re-post sits inside the try,
	// so an exception before it leaves nothing scheduled.
	@Override
	public void run() {
		long delayTime = 60 * 1000;
		try {
			Logger.debug("Begin runable");
			if (rootView != null && contentView != null
					&& rootView.getVisibility() == View.VISIBLE) {

				PrefsManager prefs = GlanceApp.getSharedPrefWrapper(rootView
						.getContext());
				boolean randomPosition = prefs.getBoolean(
						"KEY_CONTENT_POSITION_RANDOM", true);

				int verticalPosition = prefs.getInt(
						"KEY_CONTENT_POSITION_VERTICAL", 1);
				int horizontalPosition = prefs.getInt(
						"KEY_CONTENT_POSITION_HORIZONTAL", 1);		
				int brightness=prefs.getInt("brightness", AppConstants.DEFAULT_BRIGHTNESS);
                
				// 3 on both axes means nothing is fixed, so it counts as fully random.
				if (verticalPosition==3 && horizontalPosition==3) {
					randomPosition=true;
					}
				
				// Opacity from brightness: 100 gives 0.25 + 0.75 = 1.0, 0 gives 0.25, and 60 gives
				// 0.7.
				final float alpha = 0.25f + (float) (brightness * 0.75 / 100);
				updateData();

				if (randomPosition || horizontalPosition==3 || verticalPosition==3) {
					// Each animation phase lasts KEY_CONTENT_ANIMATION × 500 ms; the default 3
					// gives 1500 ms.
					animDuration = prefs.getInt(
							"KEY_CONTENT_ANIMATION", 3) * 500;
					// The roaming range keeps the block inside the root, with 60 px kept free at
					// the bottom.
					float maxWidth = (rootView.getWidth() - contentView
							.getWidth());
					float maxHeight = (rootView.getHeight()
							- contentView.getHeight() - 60);

					int nextX = (int) (Math.random() * maxWidth);
					int nextY = (int) (Math.random() * maxHeight);

					// Reads the stored random flag again rather than the local copy. When
					// randomness came only from a 3 on both axes, the axis values stay, and the
					// branches below leave both coordinates random.
					if (prefs.getBoolean("KEY_CONTENT_POSITION_RANDOM",
							true)) {
						verticalPosition = -1;
						horizontalPosition = -1;
					}
					
					// The expanded list is pinned 5 px from the left at a random height.
					if (notifyExpanded) {
						horizontalPosition=0;
						verticalPosition=3;
					}
						
					// Vertical 3 lets y roam while x follows the horizontal value: 0 gives 5 px, 1
					// half the range, and 2 the full range. With a range of 400 px, horizontal 1
					// gives x = 200.
					if (verticalPosition==3) {
						if (horizontalPosition==0)
							nextX=5;
						else
						if (horizontalPosition==1)
							nextX=(int)(maxWidth/2);
						else
						if (horizontalPosition==2)
							nextX=(int)(maxWidth);
					}
					
					// Horizontal 3 mirrors this: x roams and y follows the vertical value.
					if (horizontalPosition==3) {
						if (verticalPosition==0)
							nextY=5;
						else
						if (verticalPosition==1)
							nextY=(int)(maxHeight/2);
						else
						if (verticalPosition==2)
							nextY=(int)(maxHeight);
					}
					
					Logger.debug("nextx: " + nextX);
					Logger.debug("nexty: " + nextY);

					// When the block is as large as the root on both axes, as before the first
					// layout when both measure 0, there is no room to move, so run retries after
					// 200 ms instead of waiting a minute.
					if (maxWidth == 0 && (60 + maxHeight) == 0) {
						delayTime = 200;
					} else {
						// A fully transparent block is appearing for the first time: it jumps to
						// the target and fades in from 0.
						if (contentView.getAlpha() == 0) {
							contentView.setX(nextX);
							contentView.setY(nextY);

							ObjectAnimator alphaAnimator = ObjectAnimator
									.ofFloat(contentView, "alpha", 0, alpha)
									.setDuration(animDuration);
							alphaAnimator.start();
						} else {
							// Otherwise the move has two phases of animDuration each: first shrink
							// to 0.85 and fade out with acceleration, then at the midpoint jump to
							// the target, fade in and grow back with deceleration.
							AnimatorSet animSet = new AnimatorSet();
							Animator xAnim = ObjectAnimator.ofFloat(contentView, "x",
									contentView.getX(), nextX);
							Animator yAnim = ObjectAnimator.ofFloat(contentView, "y",
									contentView.getY(), nextY);
							AnimatorSet scaleTrigger;
							AnimatorSet scaleContinue;
							Animator scaleX;
							Animator scaleY;
							Animator fadeOut;
							Animator fadeIn;
							// With zero duration, the scale animators hold scale at 1. Both
							// branches fade between 0 and alpha.
							if (animDuration == 0) {
								scaleX = ObjectAnimator.ofFloat(contentView, "scaleX",
										1, 1);
								scaleY = ObjectAnimator.ofFloat(contentView, "scaleY",
										1, 1);

								Animator scaleBack1 = ObjectAnimator.ofFloat(contentView,
										"scaleX", 1, 1);
								Animator scaleBack2 = ObjectAnimator.ofFloat(contentView,
										"scaleY", 1, 1);

								scaleTrigger = new AnimatorSet();
								scaleTrigger.play(scaleX).with(scaleY);

								scaleContinue = new AnimatorSet();
								scaleContinue.play(scaleBack1).with(scaleBack2);

								fadeOut = ObjectAnimator.ofFloat(contentView, "alpha",
										alpha, 0);
								fadeIn = ObjectAnimator.ofFloat(contentView, "alpha", 0,
										alpha);
							} else {
								scaleX = ObjectAnimator.ofFloat(contentView, "scaleX",
										1, 0.85f);
								scaleY = ObjectAnimator.ofFloat(contentView, "scaleY",
										1, 0.85f);

								Animator scaleBack1 = ObjectAnimator.ofFloat(contentView,
										"scaleX", 0.85f, 1);
								Animator scaleBack2 = ObjectAnimator.ofFloat(contentView,
										"scaleY", 0.85f, 1);

								scaleTrigger = new AnimatorSet();
								scaleTrigger.play(scaleX).with(scaleY);

								scaleContinue = new AnimatorSet();
								scaleContinue.play(scaleBack1).with(scaleBack2);

								fadeOut = ObjectAnimator.ofFloat(contentView, "alpha", alpha,
										0);
								fadeIn = ObjectAnimator.ofFloat(contentView, "alpha", 0,
										alpha);
							}

							AccelerateInterpolator accInterpolator = new AccelerateInterpolator();
							DecelerateInterpolator decInterpolator = new DecelerateInterpolator();

							scaleTrigger.setDuration(animDuration).setInterpolator(
									accInterpolator);
							fadeOut.setDuration(animDuration).setInterpolator(
									accInterpolator);

							scaleContinue.setDuration(animDuration).setInterpolator(
									decInterpolator);
							fadeIn.setDuration(animDuration).setInterpolator(
									decInterpolator);

							animSet.play(scaleTrigger);
							animSet.play(fadeOut);

							// The position changes instantly at the end of the fade-out, while the
							// block is invisible.
							animSet.play(xAnim.setDuration(0)).after(animDuration);
							animSet.play(yAnim.setDuration(0)).after(animDuration);

							// Refreshes the data a second time at the midpoint, so the content
							// shown after the jump is current.
							uiHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									updateData();
									contentView.setAlpha(alpha);
								}
							}, animDuration);

							animSet.play(fadeIn).after(animDuration);
							animSet.play(scaleContinue).after(animDuration);
							animSet.start();
						}
					}
				} else {
					// fixed position with a small random offset against burn-in
					int leftOffset = (int) (Math.random() * 25);
					int bottomOffset = (int) (Math.random() * 25);
					int rightOffset = (int) (Math.random() * 25);
					int topOffset = (int) (Math.random() * 25);
					RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					// Portrait maps vertical 0/1/2 to top, centre and bottom, and horizontal 0/1/2
					// to left, centre and right. Landscape swaps and reverses the axes: horizontal
					// 2/1/0 set top/centre/bottom and vertical 2/1/0 set left/centre/right. Each
					// offset is between 0 and 24 px.
					if (OverlayService.orientation == Configuration.ORIENTATION_PORTRAIT) {
						if (verticalPosition == 0) {
							contentParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
							contentParams.topMargin = topOffset;
						} else if (verticalPosition == 1) {
							contentParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
							contentParams.topMargin = leftOffset;
						} else if (verticalPosition == 2) {
							contentParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
							contentParams.bottomMargin = bottomOffset;
						}
						if (horizontalPosition == 0) {
							contentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
							contentParams.leftMargin = leftOffset;
						} else if (horizontalPosition == 1) {
							contentParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
							contentParams.leftMargin = leftOffset;
						} else if (horizontalPosition == 2) {
							contentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
							contentParams.rightMargin = rightOffset;
						}
					} else {
						if (horizontalPosition == 2) {
							contentParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
							contentParams.topMargin = topOffset;
						} else if (horizontalPosition == 1) {
							contentParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
							contentParams.topMargin = topOffset;
						} else if (horizontalPosition == 0) {
							contentParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
							contentParams.bottomMargin = bottomOffset;
						}
						if (verticalPosition == 2) {
							contentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
							contentParams.leftMargin = leftOffset;
						} else if (verticalPosition == 1) {
							contentParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
							contentParams.leftMargin = leftOffset;
						} else if (verticalPosition == 0) {
							contentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
							contentParams.rightMargin = rightOffset;
						}
					}
					contentView.setLayoutParams(contentParams);
					// Pinned mode sets opacity and visibility directly, with no animation.
					contentView.setAlpha(alpha);
					contentView.setVisibility(View.VISIBLE);
				}

				// Aligns the next run so that its start plus animDuration falls on a minute. At
				// 42,000 ms into the minute with a 1500 ms phase, the delay is 60,000 − 43,500 =
				// 16,500 ms. The 200 ms layout retry is kept as it is.
				if (delayTime != 200)
					delayTime = 60000 - (System.currentTimeMillis() + animDuration) % 60000;
				// Removing first keeps a single pending run even when run was also posted from
				// another caller.
				uiHandler.removeCallbacks(this);
				uiHandler.postDelayed(this, delayTime);
				Logger.debug("end runable");
			} else {
				uiHandler.removeCallbacks(this);
				uiHandler.postDelayed(this, 60000);
			}
		} catch (Exception er) {
			Logger.error("runable exception: " + er.getMessage());
		}
	}
	
	// List adapter over a snapshot of StatusBarNotifications taken from the listener service when
	// it is built; removals update both the service and the snapshot. Because it is static, it
	// reaches the overlay only through hostView and the static notifyContainer.
	static class NotificationAdapter extends BaseAdapter {

		private final List<StatusBarNotification> notifications ;
		private View hostView;
		
		/**
		 * Leaves hostView unset; getView and removeNotification both need one.
		 */
		NotificationAdapter() {
			notifications = new ArrayList<>();
		}
		
		/**
		 * Copies the service's notifications in order; needs a running listener service.
		 */
		NotificationAdapter(View hostView) {
			this.notifications = new ArrayList<>();
			this.hostView = hostView;
			List<NotificationItem> notificationList = NotificationListener.instance.getNotifications(hostView);
			
			for (int i=0; i< notificationList.size();i++) {
				notifications.add(notificationList.get(i).getNotification());
			}
		}


		/**
		 * Same test as the drag listener's version; it rereads the service list after a dismissal
		 * to decide whether always-on may be switched off.
		 */
		private boolean hasAlwaysOnNotification() {
			
			List<NotificationItem> notificationList = NotificationListener.instance
					.getNotifications(this.hostView);

			if (notificationList!=null && notificationList.size()>0) {
				PrefsManager prefs = GlanceApp
						.getSharedPrefWrapper(this.hostView.getContext());
				
				int reminderNotificationInterval = prefs.getInt(
						"remider_interval", 10);
				boolean processAlwaysOnForNotifications = prefs.getBoolean(
						"remider_notification", false);
				if (processAlwaysOnForNotifications
						&& reminderNotificationInterval == 0) {
					for (NotificationItem item : notificationList) {
						if (prefs.getBoolean(item.getNotification()
								.getPackageName(), false) == true) {
							Logger.debug("existsNotificationRaiseAlwaysOn: true");
							return  true;
						}
					}
				}
			}
			return false;
		}

	
        public StatusBarNotification getNotification(int index) {
        	return notifications.get(index);
        }
 
        /**
         * Dismisses the row's notification unless it is ongoing, in which case nothing changes.
         * After a dismissal the row leaves the snapshot, which shifts later positions down by one;
         * the container hides when the snapshot is empty, and the list redraws. An out-of-range
         * index throws, and the exception is only logged.
         */
        public void removeNotification(int index) {
        	try {
        		StatusBarNotification statusBarNotification=notifications.get(index);
        		if (!statusBarNotification.isOngoing()) {				
        			NotificationListener.instance.dismissNotification(statusBarNotification , this.hostView);
        		PrefsManager prefs = GlanceApp
						.getSharedPrefWrapper(this.hostView.getContext());
			
			    int reminderInterval = prefs.getInt("remider_interval", 10);
			    boolean processAlwaysOnForNotifications=prefs.getBoolean("remider_notification", false);
				if (processAlwaysOnForNotifications && reminderInterval==0) {
					boolean existsNotificationRaiseAlwaysOn=hasAlwaysOnNotification();

					if (!existsNotificationRaiseAlwaysOn) {
						Intent broadcastIntent = new Intent("com.galverix.glance");
						broadcastIntent.putExtra("action","off_always_on_when_notifications");
						this.hostView.getContext().sendBroadcast(broadcastIntent);
					}
				}
			    notifications.remove(index);
			    if (notifications.size()==0) 
				   notifyContainer.setVisibility(View.GONE);
			    this.notifyDataSetChanged();
        		}
        	} catch (Exception ex) {
        		Logger.error("remove exception: " + ex.getMessage());
        	}
        }
		

		@Override
		public int getCount() {
			return notifications.size();
		}

		@Override
		public Object getItem(int position) {
			return getNotification(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they change when rows are removed.
			return position;
		}

		/**
		 * Row view cache stored as the row's tag, so recycled rows skip the view lookups.
		 */
		static class ViewHolder {
			TextView bodyView;
			TextView titleView;
			TextView timeView;
			ImageView iconBackgroundView;
			ImageView largeIconView;
			
			
			ViewHolder(View parent) {
				try {
				bodyView= (TextView) parent.findViewById(R.id.txtBody);
				titleView = (TextView) parent.findViewById(R.id.txtTitleLv);
				timeView = (TextView) parent.findViewById(R.id.txtTimeLv);				
				iconBackgroundView = (ImageView) parent.findViewById(R.id.imgIconLevel);
				largeIconView = (ImageView) parent.findViewById(R.id.imageView5);
				parent.setTag(this);
				}
				catch(Exception ex) {
					Logger.error("ViewHolder exception: " + ex.getMessage());
				}
			}
			
			
		}

		 @SuppressLint("NewApi")
		@Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	            ViewHolder holder;
	            try {
	            if (convertView != null) {
	                holder = (ViewHolder) convertView.getTag();
	            } else {
	                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_notification_item, parent, false);
	                holder = new ViewHolder(convertView);
	            }
	            
	            final StatusBarNotification statusBarNotification=notifications.get(position);
	            
	            PrefsManager prefs = GlanceApp
						.getSharedPrefWrapper(this.hostView.getContext());
	            
	            int iconSize = Integer.parseInt(prefs.getString("icon_size", "100"));
	            int notifySize = (iconSize/8)+2;
	            holder.timeView.setTextSize(notifySize-2);
	            holder.bodyView.setTextSize(notifySize-2);
	            holder.titleView.setTextSize(notifySize+2);
	            
	            String body="";
	            String title="";
	            // Hidden notifications show the app name and the private-notification string, and
	            // always use the small icon.
	            boolean visibleOnLockScreen=GlanceUtils.isNotificationVisibleOnLockScreen(hostView.getContext(),statusBarNotification);
	            if (!visibleOnLockScreen) {
	            	title=GlanceUtils.getApplicationName(hostView.getContext(), statusBarNotification.getPackageName());
	            	body=hostView.getContext().getString(R.string.notification_private);	
	            }
	    		else {
	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {  
                    title = (statusBarNotification.getNotification().extras
                            .get(Notification.EXTRA_TITLE) == null) ? "" : statusBarNotification
                            .getNotification().extras
                            .get(Notification.EXTRA_TITLE).toString();
                    if (statusBarNotification.getNotification().extras
                            .get(Notification.EXTRA_TEXT) == null) {
                        Object subText = statusBarNotification.getNotification().extras
                                .get(Notification.EXTRA_SUB_TEXT);
                        body = subText == null ? "" : subText.toString();
                    } else {
                        body = statusBarNotification.getNotification().extras
                                .get(Notification.EXTRA_TEXT).toString();
                    }
                    if (statusBarNotification.getPackageName().equals("com.whatsapp") || statusBarNotification.getPackageName().equals("com.facebook.orca")) {
                        CharSequence[] lines = (CharSequence[]) statusBarNotification.getNotification().extras
                           .get(Notification.EXTRA_TEXT_LINES);
                        if(lines!=null) {
                            body = "";
                            for (int i = 0; i < lines.length; i++) {
                              body += lines[i] + "\n";
                            }
                        }
                     }
	    		}
	    		}
	            holder.bodyView.setText(body);
	            holder.titleView.setText(title);
	            
	            Date date = GlanceUtils
						.toDate(statusBarNotification.getNotification().when);
				String time = null;
				String clockFormat=prefs.getString("clock_format", AppConstants.CLOCK_FORMAT_HM);
				String pattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(),
						clockFormat);
				
				time=new SimpleDateFormat(pattern).format(date);
				holder.timeView.setText(time);
				
				Bitmap largeIcon = notifications.get(position).getNotification().largeIcon;

				// Without a large icon, or when the notification is hidden, the small icon fills
				// the icon view and the badge is hidden. Otherwise the large icon is drawn as a
				// circle, with the small icon as a badge on the notification's color, or on white
				// before Lollipop.
				if (largeIcon == null || visibleOnLockScreen==false) {
					Context remotePackageContext = hostView
							.getContext()
							.createPackageContext(statusBarNotification.getPackageName(), 0);
					Drawable d = GlanceUtils
							  .getDrawableCompat(remotePackageContext,
									  notifications.get(position).getNotification().icon);
					holder.iconBackgroundView.setBackground(d);
					holder.largeIconView.setVisibility(View.GONE);
				} else {									
					android.support.v4.graphics.drawable.RoundedBitmapDrawable roundedIcon = android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory.create(hostView.getResources(), largeIcon);
			        roundedIcon.setCircular(true);
					holder.iconBackgroundView.setBackground(roundedIcon);
					Context remotePackageContext = hostView
							.getContext()
							.createPackageContext(statusBarNotification.getPackageName(), 0);
				    Drawable d = GlanceUtils.getDrawableCompat(remotePackageContext, notifications.get(position).getNotification().icon);
					holder.largeIconView.setImageDrawable(d);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
			             holder.largeIconView.setBackgroundColor(statusBarNotification.getNotification().color);

					}
					else
						holder.largeIconView.setBackgroundColor(Color.WHITE);
					holder.largeIconView.setVisibility(View.VISIBLE);
				}
		   
				
				// Icon sizes derive from icon_size in dp: 100 dp at density 2 is 200 px, which
				// gives an 80 px icon (40%) and a 24 px badge (12%).
				int px = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        iconSize,
                        hostView.getResources()
                                .getDisplayMetrics());
				holder.iconBackgroundView.getLayoutParams().width = (px*40/100);
				holder.iconBackgroundView.getLayoutParams().height= (px*40/100);
				holder.largeIconView.getLayoutParams().width = (px*12/100);
				holder.largeIconView.getLayoutParams().height= (px*12/100);	
	            } catch(Exception ex) {
	            	Logger.error("getView exception: "+ex.getMessage());
	            }
				return convertView;
	        }
	}
}
