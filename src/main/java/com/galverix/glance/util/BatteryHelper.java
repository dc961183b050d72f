/*
 * Reads the current battery state from the sticky ACTION_BATTERY_CHANGED broadcast and reports the
 * charging source or draws battery indicators into an overlay layout. updateBatteryView first
 * hides all six marker views and sets one percentage text on all six labels. It then fills
 * ClipDrawable battery icons sized from preferences, and shows only the markers for the current
 * clock style and battery position. Both methods use registerReceiver with a null receiver, which
 * returns the last broadcast without registering anything.
 */
package com.galverix.glance.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ClipDrawable;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galverix.glance.GlanceApp;
import com.galverix.glance.R;

public class BatteryHelper {
    /**
     * Returns the EXTRA_PLUGGED value for AC, USB or wireless while charging or full, and 3
     * otherwise. For example, a phone charging over USB gives BATTERY_PLUGGED_USB.
     */
    public static int getChargingType(Context context) {
        // 3 is returned when not charging by AC, USB or wireless
        int chargingType = 3;
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Are we charging / charged?
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Being plugged in is not enough: the status must be charging or full before the plug type
        // is read.
        if (status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL) {
            // How are we charging?
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            if (plugged == BatteryManager.BATTERY_PLUGGED_AC
                    || plugged == BatteryManager.BATTERY_PLUGGED_USB
                    || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                chargingType = plugged;
            }
        }
        return chargingType;
    }

    public static void updateBatteryView(Context context, View view) {
        try {

            final View batteryMarker0 = view.findViewById(R.id.battery_marker_0);
            final View batteryMarker1 = view.findViewById(R.id.battery_marker_1);
            final View batteryMarker2 = view.findViewById(R.id.battery_marker_2);
            final View batteryMarker3 = view.findViewById(R.id.battery_marker_3);
            final View batteryMarker4 = view.findViewById(R.id.battery_marker_4);
            final View batteryMarker5 = view.findViewById(R.id.battery_marker_5);

            // All markers start hidden, so if "show_battery" is off or a later step throws, none
            // are shown.
            batteryMarker0.setVisibility(View.GONE);
            batteryMarker1.setVisibility(View.GONE);
            batteryMarker2.setVisibility(View.GONE);
            batteryMarker3.setVisibility(View.GONE);
            batteryMarker4.setVisibility(View.GONE);
            batteryMarker5.setVisibility(View.GONE);

            PrefsManager prefs = GlanceApp.getSharedPrefWrapper(context);

            boolean showBatteryFlag = prefs.getBoolean("show_battery", false);
            if (showBatteryFlag) {
                String position = prefs.getString("battery_position", AppConstants.POSITION_BESIDE);
                int size = prefs.getInt("battery_size", 15);

                // Base icon is 10x17, multiplied by 3 for the two Samsung styles and by 4 for all
                // others before the size preference applies.
                long original_battery_width = 10;
                long original_battery_height = 17;
                String clockStyle = prefs.getString("clock_main_style", AppConstants.CLOCK_DIGITAL);

                if (clockStyle.equals("samsungs7")) {
                    original_battery_width = original_battery_width * 3;
                    original_battery_height = original_battery_height * 3;
                } else if (clockStyle.equals("samsungnote7")) {
                    original_battery_width = original_battery_width * 3;
                    original_battery_height = original_battery_height * 3;
                } else {
                    original_battery_width = original_battery_width * 4;
                    original_battery_height = original_battery_height * 4;
                }

                // The product and division are long arithmetic, so the result truncates before
                // Math.round. For example, at the default size 15 with x4 the icon is 40*15/16 =
                // 37 by 68*15/16 = 63.
                int newWidth = Math.round(original_battery_width * size / 16);
                int newHeight = Math.round(original_battery_height * size / 16);

                Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
                float batteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                float batteryMax = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // The level is scaled to a percentage. For example, level 57 of scale 100 gives
                // 57.0.
                float batteryPercentage = batteryLevel / batteryMax * 100;

                String batteryLevelStr = "";
                int resBatteryId;
                // A full battery always reads "100%" with the plain frame, even while still
                // plugged in.
                if (status == BatteryManager.BATTERY_STATUS_FULL) {
                    batteryLevelStr += "" + "100" + "%";
                    resBatteryId = R.drawable.battery_frame;
                    batteryPercentage = 100;
                } else {
                    resBatteryId = isCharging ? R.drawable.battery_frame_charging : R.drawable.battery_frame;
                    batteryLevelStr = (int) batteryPercentage + "%";
                }

                final TextView battery00 = (TextView) view.findViewById(R.id.battery_label0);
                final TextView battery01 = (TextView) view.findViewById(R.id.battery_label1);
                final TextView battery02 = (TextView) view.findViewById(R.id.battery_label2);
                final TextView battery03 = (TextView) view.findViewById(R.id.battery_label3);
                final TextView battery04 = (TextView) view.findViewById(R.id.battery_label4);
                final TextView battery05 = (TextView) view.findViewById(R.id.battery_label5);

                battery00.setText(batteryLevelStr);
                battery01.setText(batteryLevelStr);
                battery02.setText(batteryLevelStr);
                battery03.setText(batteryLevelStr);
                battery04.setText(batteryLevelStr);
                battery05.setText(batteryLevelStr);

                int max_level = 89;

                // this maps the BatPercentage float value to provide exactly 89 clip steps of the ClipDrawable.
                max_level = Math.round(Math.round(batteryPercentage) * max_level / 100);

                // battery0 is always filled, whichever marker ends up visible. Each icon's source
                // must be a ClipDrawable, or the cast throws into the catch below.
                android.widget.ImageView iv = (android.widget.ImageView) view.findViewById(R.id.battery0);
                iv.setBackgroundResource(resBatteryId);
                // One LayoutParams object, with the scaled pixel size, is shared by every icon set
                // in this method.
                LinearLayout.LayoutParams batterylayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                batterylayoutParam.width = newWidth;
                batterylayoutParam.height = newHeight;
                iv.setLayoutParams(batterylayoutParam);
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                ClipDrawable d = (ClipDrawable) iv.getDrawable();
                d.setLevel(max_level * 100);

                // The Samsung styles each fill one extra icon and show one marker, ignoring the
                // battery position preference.
                if (clockStyle.equals("samsungs7")) {
                    android.widget.ImageView iv2 = (android.widget.ImageView) view.findViewById(R.id.battery2);
                    iv2.setBackgroundResource(resBatteryId);
                    iv2.setLayoutParams(batterylayoutParam);
                    iv2.setScaleType(ImageView.ScaleType.FIT_XY);
                    ClipDrawable d2 = (ClipDrawable) iv2.getDrawable();
                    d2.setLevel(max_level * 100);
                    batteryMarker3.setVisibility(View.VISIBLE);

                } else if (clockStyle.equals("samsungnote7")) {
                    android.widget.ImageView iv2 = (android.widget.ImageView) view.findViewById(R.id.battery3);
                    iv2.setBackgroundResource(resBatteryId);
                    iv2.setLayoutParams(batterylayoutParam);
                    iv2.setScaleType(ImageView.ScaleType.FIT_XY);
                    ClipDrawable d2 = (ClipDrawable) iv2.getDrawable();
                    d2.setLevel(max_level * 100);

                    batteryMarker4.setVisibility(View.VISIBLE);
                } else {
                    // For other styles, "top" shows marker 0 with only battery0, and "date" fills
                    // battery1 and shows marker 2. Any other position fills battery111 and
                    // battery112 and shows markers 1 and 5.
                    if (position.equals("top")) {
                        batteryMarker0.setVisibility(View.VISIBLE);
                    } else if (position.equals("date")) {
                        android.widget.ImageView iv2 = (android.widget.ImageView) view.findViewById(R.id.battery1);
                        iv2.setBackgroundResource(resBatteryId);
                        iv2.setLayoutParams(batterylayoutParam);
                        iv2.setScaleType(ImageView.ScaleType.FIT_XY);
                        ClipDrawable d2 = (ClipDrawable) iv2.getDrawable();
                        d2.setLevel(max_level * 100);
                        batteryMarker2.setVisibility(View.VISIBLE);
                    } else {
                        android.widget.ImageView iv2 = (android.widget.ImageView) view.findViewById(R.id.battery111);
                        iv2.setBackgroundResource(resBatteryId);
                        iv2.setLayoutParams(batterylayoutParam);
                        iv2.setScaleType(ImageView.ScaleType.FIT_XY);
                        ClipDrawable d2 = (ClipDrawable) iv2.getDrawable();
                        d2.setLevel(max_level * 100);

                        android.widget.ImageView iv3 = (android.widget.ImageView) view.findViewById(R.id.battery112);
                        iv3.setBackgroundResource(resBatteryId);
                        iv3.setLayoutParams(batterylayoutParam);
                        iv3.setScaleType(ImageView.ScaleType.FIT_XY);
                        ClipDrawable d3 = (ClipDrawable) iv3.getDrawable();
                        d3.setLevel(max_level * 100);
                        batteryMarker1.setVisibility(View.VISIBLE);
                        batteryMarker5.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            // Failures are only logged, and any markers already hidden stay hidden.
            Logger.debug("exception when cal battery: " + e.getMessage());
        }
    }
}
