/*
 * Form with two 24-hour TimePickers and two checkboxes for a from/to time range, either the
 * inactive-hours settings or the night-mode ones. initView loads the current values from the
 * shared preferences wrapper. The getters expose the choices as "HH:mm" strings and booleans, and
 * the view never writes them back, so the caller must save them.
 */
package com.galverix.glance;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import com.galverix.glance.util.MessageFormatter;
import com.galverix.glance.util.PrefsManager;

public class InactiveHoursView extends RelativeLayout{

	private TimePicker toPicker;
	private TimePicker fromPicker;
	private CheckBox activeCheck;
	private CheckBox doNotDisturbCheck;


	/**
	 * Same as passing inactiveHoursMode true.
	 */
	public InactiveHoursView(Context context){
		super(context);
		
		initView(context,true);
	}
	
	/**
	 * When inactiveHoursMode is true, the checkboxes stay visible and the inactive_hours prefs are
	 * edited. When it is false, both checkboxes are hidden, active is forced on, and the
	 * night_mode prefs are shown.
	 */
	public InactiveHoursView(Context context, boolean inactiveHoursMode){
		super(context);
		
		initView(context, inactiveHoursMode);
	}
	
	private void initView(Context context, boolean inactiveHoursMode){
		inflate(context, R.layout.layout_inactive_hours, this);
		
		activeCheck = (CheckBox) findViewById(R.id.cbInactive);
		doNotDisturbCheck = (CheckBox) findViewById(R.id.doNotDisturbCheck);

		PrefsManager settings = GlanceApp.getSharedPrefWrapper(context);

		if (!inactiveHoursMode){
			activeCheck.setVisibility(View.GONE);
			activeCheck.setChecked(true);

			doNotDisturbCheck.setVisibility(View.GONE);
		}else{
			// The do-not-disturb state is loaded only in inactive-hours mode; in night mode the
			// box stays hidden and unchecked unless changed elsewhere.
			doNotDisturbCheck.setChecked(settings.getBoolean("KEY_DO_NOT_DISTURB", false));
		}

		// Below Lollipop the do-not-disturb box is hidden in both modes.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			doNotDisturbCheck.setVisibility(GONE);
		}
			
		// Night-mode times are read first and replaced in inactive-hours mode, so night mode is
		// what the false case keeps.
		String[] fromParts = settings.getString("night_mode_hours_from", "23:00").split(":");
		String[] toParts = settings.getString("night_mode_hours_to", "08:00").split(":");
		
		if (inactiveHoursMode) {
			fromParts = settings.getString("inactive_hours_from", "23:00").split(":");
			toParts = settings.getString("inactive_hours_to", "08:00").split(":");
			activeCheck.setChecked(settings.getBoolean("inactive_hours", false));
		} 

		fromPicker = (TimePicker)findViewById(R.id.datePicker1);
		toPicker = (TimePicker)findViewById(R.id.datePicker2);
		fromPicker.setIs24HourView(true);
		toPicker.setIs24HourView(true);

		// In night mode activeCheck was forced on above, so the pickers are always enabled there.
		fromPicker.setEnabled(activeCheck.isChecked());
		toPicker.setEnabled(activeCheck.isChecked());
		// Hour and minute are parsed separately, so a stored "7" keeps hour 7 while the missing
		// minute part throws and falls back to 0.
		try{
			fromPicker.setCurrentHour(Integer.parseInt(fromParts[0]));
		}catch(Exception e){
			fromPicker.setCurrentHour(23);
		}
		try{
			fromPicker.setCurrentMinute(Integer.parseInt(fromParts[1]));
		}catch(Exception e){
			fromPicker.setCurrentMinute(00);
		}
		
		try{
			toPicker.setCurrentHour(Integer.parseInt(toParts[0]));
		}catch(Exception e){
			toPicker.setCurrentHour(8);
		}
		try{
			toPicker.setCurrentMinute(Integer.parseInt(toParts[1]));
		}catch(Exception e){
			toPicker.setCurrentMinute(00);
		}
		
		// Keeps the pickers' enabled state in step with the checkbox after construction.
		activeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				fromPicker.setEnabled(isChecked);
				toPicker.setEnabled(isChecked);
			}
			
		});	
	}
	
	public boolean isActiveChecked(){
		return activeCheck.isChecked();
	}

	public boolean isDoNotDisturbChecked() {
		return doNotDisturbCheck.isChecked();
	}

	public String getFromTime(){
		// TimePicker returns hours 0–23 and minutes 0–59, so the parts are padded to two digits
		// and joined with a colon, in the same "HH:mm" shape the preferences are parsed from.
		return MessageFormatter.formatPadded(fromPicker.getCurrentHour(), 2, '0')+":"+
				MessageFormatter.formatPadded(fromPicker.getCurrentMinute(), 2, '0');
	}
	
	public String getToTime(){
		return MessageFormatter.formatPadded(toPicker.getCurrentHour(), 2, '0')+":"+
				MessageFormatter.formatPadded(toPicker.getCurrentMinute(), 2, '0');
	}

	//enable and hide inner checkbox
	public void setEnable(boolean enable) {
		// Passing false changes nothing; it does not bring the checkbox back.
		if(enable){
			activeCheck.setChecked(true);
			activeCheck.setVisibility(GONE);
		}
	}
	

}
