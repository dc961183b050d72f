/*
 * Reads the sticky battery broadcast to show charge level and charge state. setBatteryStatus
 * writes the percentage to four text views and fills four level icons through ClipDrawable levels.
 * It sizes the icons from the "battery_size" preference and shows only the container chosen by
 * "battery_position". getChargeState turns the same broadcast into a plug type. setBatteryStatus
 * logs any failure instead of throwing, while getChargeState does not catch.
 */
package com.galverix.glance.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ClipDrawable;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galverix.glance.R;

public class BatteryUtils {
	public static void setBatteryStatus(Context context, View mContentView) {
		try {
			SharedPrefWrapper sharedPref = new SharedPrefWrapper(context, Constants.SHARED_PREFERENCE_NAME);
			String BATTERY_POSITION = sharedPref.getString("battery_position",Constants.LAYOUT_BATTERY_POSITION_DEFAULT);
			int BATTERY_SIZE = sharedPref.getInt("battery_size", Constants.LAYOUT_SIZE_DEFAULT);
			// The icon keeps a 44:76 width-to-height ratio, and size 15 gives exactly 44x76
			// pixels. Integer division truncates other sizes: 10 gives 29x50.
			int batteryWidth = BATTERY_SIZE * 44 / 15;
			int batteryHeight = BATTERY_SIZE * 76 / 15;
			int resID = -1;
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// Registering a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent
			// without subscribing to later updates.
			Intent batteryStatus = context.registerReceiver(null, ifilter);
			int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			// The level becomes a percentage: 45 on a scale of 50 gives 90.0. A full status
			// overrides it to 100 below.
			float battery = (level / (float) scale)*100;
			String percent = "";
			if (status == BatteryManager.BATTERY_STATUS_FULL) {
				percent += "100%";
				// Full and discharging states share the plain icon; only an actively charging
				// status uses the charge icon.
				resID = R.drawable.battery_icons;
				battery = 100;
			} else if (isCharging){
				resID = R.drawable.battery_charge;
				percent += (int)battery + "%";
			} else {
				resID = R.drawable.battery_icons;
				percent += (int)battery + "%";
			}
			
			TextView txtBattery = (TextView)mContentView.findViewById(R.id.battery);
			TextView txtBattery1 = (TextView)mContentView.findViewById(R.id.battery1);
			TextView txtBattery2 = (TextView)mContentView.findViewById(R.id.battery2);
			TextView txtBattery3 = (TextView)mContentView.findViewById(R.id.battery3);
			txtBattery.setText(percent);
			txtBattery1.setText(percent);
			txtBattery2.setText(percent);
			txtBattery3.setText(percent);
			
			// The percentage maps to at most 89 before being multiplied by 100 for the
			// ClipDrawable's 0 to 10000 level. For example, 50% gives 50*89/100 = 44 in integer
			// arithmetic, so level 4400; 100% gives level 8900.
			int per = Math.round(Math.round(battery) * 89 / 100);
			
			ImageView imageView = (ImageView) mContentView.findViewById(R.id.image_level);
			ImageView imageView1 = (ImageView) mContentView.findViewById(R.id.image_level1);
			ImageView imageView2 = (ImageView) mContentView.findViewById(R.id.image_level2);
			ImageView imageView3 = (ImageView) mContentView.findViewById(R.id.image_level3);
			imageView.setBackgroundResource(resID);
			// One LayoutParams object is shared by all four icons, so they all get the same width
			// and height.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.width = batteryWidth; 
			layoutParams.height = batteryHeight;
			imageView.setLayoutParams(layoutParams);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
	        // resID goes to the background, while the image's src drawable must be a ClipDrawable
	        // that shows the fill. Any other drawable makes the cast fail, and the catch below
	        // logs it.
	        ClipDrawable drawable = (ClipDrawable) imageView.getDrawable();
	        drawable.setLevel(per * 100);
	        
	        imageView1.setBackgroundResource(resID);
	        imageView1.setLayoutParams(layoutParams);
	        imageView1.setScaleType(ImageView.ScaleType.FIT_XY);
	        ClipDrawable drawable1 = (ClipDrawable) imageView1.getDrawable();
	        drawable1.setLevel(per * 100);
	        
	        imageView2.setBackgroundResource(resID);
	        imageView2.setLayoutParams(layoutParams);
	        imageView2.setScaleType(ImageView.ScaleType.FIT_XY);
	        ClipDrawable drawable2 = (ClipDrawable) imageView2.getDrawable();
	        drawable2.setLevel(per * 100);
	        
	        imageView3.setBackgroundResource(resID);
	        imageView3.setLayoutParams(layoutParams);
	        imageView3.setScaleType(ImageView.ScaleType.FIT_XY);
	        ClipDrawable drawable3 = (ClipDrawable) imageView3.getDrawable();
	        drawable3.setLevel(per * 100);
	        
	        View barBattery = (View)mContentView.findViewById(R.id.statusBar);
	        View contentBattery1 = (View)mContentView.findViewById(R.id.statusBar1);
	        View contentBattery2 = (View)mContentView.findViewById(R.id.statusBar2);
	        View contentBattery3 = (View)mContentView.findViewById(R.id.statusBar3);
	        
	        // "top" shows statusBar, "date" shows statusBar3, and any other value shows statusBar1
	        // and statusBar2 together.
	        if (BATTERY_POSITION.equals("top")) {
	        	barBattery.setVisibility(View.VISIBLE);
	        	contentBattery1.setVisibility(View.GONE);
				contentBattery2.setVisibility(View.GONE);
				contentBattery3.setVisibility(View.GONE);
	        } else if (BATTERY_POSITION.equals("date")) {
	        	barBattery.setVisibility(View.GONE);
	        	contentBattery1.setVisibility(View.GONE);
				contentBattery2.setVisibility(View.GONE);
				contentBattery3.setVisibility(View.VISIBLE);
	        } else {
	        	barBattery.setVisibility(View.GONE);
	        	contentBattery1.setVisibility(View.VISIBLE);
				contentBattery2.setVisibility(View.VISIBLE);
				contentBattery3.setVisibility(View.GONE);
	        }
		} catch (Exception ex) {
			LogUtils.d("exception when cal battery: " + ex.getMessage());
		}
	}
	
	/**
	 * A full status counts as charging here. Only the AC, USB and wireless plug constants are
	 * passed through as the result.
	 */
	public static int getChargeState(Context context) {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = context.registerReceiver(null, ifilter);
		// 3 when not charging or the plug type is unknown, otherwise the plug type
		int result = 3;
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
		if (isCharging) {
			int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			boolean isPlugged = (chargePlug == BatteryManager.BATTERY_PLUGGED_AC) || (chargePlug == BatteryManager.BATTERY_PLUGGED_USB) || (chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS);
			if (isPlugged) {
				result = chargePlug;
			}  else {
				result = 3;
			}			
		}
		return result;
	}	
}
