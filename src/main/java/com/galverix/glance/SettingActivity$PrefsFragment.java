/*
 * Builds the main settings screen from R.xml.settings, stored under
 * AppConstants.SETTINGS_PREFS_NAME. It removes entries that are not offered and keeps dependent
 * controls (wave_times, sensor_type, brightness_background, inpocket_time) enabled or disabled to
 * match the preference that drives them. onCreate registers this fragment as change listener on
 * selected preferences and as click listener on entries that open sub-screens or dialogs.
 * onPreferenceChange then enforces purchase gates, writes some values into the shared
 * PrefsManager, and restarts OverlayService through clearCache when detection settings change.
 * Permission and device-admin requests started here are answered in onRequestPermissionsResult and
 * onActivityResult, which turn the matching option back off when refused.
 */
package com.galverix.glance;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.galverix.glance.activity.SettingsNotificationActivity;
import com.galverix.glance.control.SeekBarPreference;
import com.galverix.glance.service.OverlayService;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.GlanceUtils;
import com.galverix.glance.util.Logger;
import com.galverix.glance.util.MessageFormatter;
import com.galverix.glance.util.PrefsManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * One instance serves as both change listener and click listener, so each callback tells
 * preferences apart only by comparing the key string. A key that matches no branch changes nothing
 * except the activity result.
 */
public class SettingActivity$PrefsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{
    // "Create" fragment
    public void onCreate(Bundle savedInstanceState)
    {
        // Every setup step shares this one try block. If any findPreference cast or call throws,
        // the exception is only logged, and every preference after that point is left without its
        // listener and without its initial enabled state.
        try {
            // The shared settings wrapper is read here for values the XML preferences do not carry
            // themselves: sensor_type, the content position keys and the inactive hours range.
            PrefsManager settingsStore = GlanceApp.getSharedPrefWrapper(getActivity().getApplication());
            // The cast assumes the host is SettingActivity. reloadSettings there calls
            // GlanceApp.syncProvider before any preference is inflated below.
            super.onCreate(savedInstanceState);
            ((SettingActivity) getActivity()).reloadSettings();

            // read preferences
            this.getPreferenceManager().setSharedPreferencesName(AppConstants.SETTINGS_PREFS_NAME);
            // The preference file name must be set before addPreferencesFromResource. Otherwise
            // the inflated preferences would read and persist their values in the default shared
            // preferences file rather than SETTINGS_PREFS_NAME.
            addPreferencesFromResource(R.xml.settings);

            // hide preference
            PreferenceCategory categoryDisplay = (PreferenceCategory)findPreference("pref_display");
            // The three categories are looked up only so that unsupported entries can be removed
            // from them below.
            PreferenceCategory categoryGestures = (PreferenceCategory)findPreference("pref_gesture");
            PreferenceCategory categoryOther = (PreferenceCategory)findPreference("pref_other");

            // remove media player
            SwitchPreference showMediaPlayer = (SwitchPreference)findPreference("show_media");

            SwitchPreference homeButtonPreference = (SwitchPreference)findPreference("home_button");

            // home_button is removed on every API level, unlike show_media, which is removed only
            // below KitKat.
            categoryGestures.removePreference(homeButtonPreference);

            // hide when small api
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // KITKAT is API 19, so devices on API 18 and lower never see the media player
                // switch.
                categoryDisplay.removePreference(showMediaPlayer);
            }

            // hide position style
            ListPreference positionStylePreference = (ListPreference)findPreference("position_style");
            // position_style and clock_style are dropped on every device; the position entry
            // further down replaces the first with a dialog.
            categoryOther.removePreference(positionStylePreference);

            ListPreference clockStylePreference = (ListPreference)findPreference("clock_style");
            categoryDisplay.removePreference(clockStylePreference);

            // content background trigger
            SwitchPreference autoBrightnessPreference = (SwitchPreference)findPreference("auto_brightness");
            // The listener keeps brightness_background in step with this switch whenever the user
            // changes it; the next lines set the starting state.
            autoBrightnessPreference.setOnPreferenceChangeListener(this);
            SeekBarPreference brightnessPreference = (SeekBarPreference)findPreference("brightness_background");
            // The manual brightness bar is usable only while auto brightness is off, the same rule
            // onPreferenceChange applies later.
            brightnessPreference.setEnabled(!autoBrightnessPreference.isChecked());

            // calendar trigger
            SwitchPreference calendarPreference = (SwitchPreference)findPreference("show_calendar");
            // The listener is attached before the switch is removed from the display category.
            calendarPreference.setOnPreferenceChangeListener(this);
            categoryDisplay.removePreference(calendarPreference);

            // foreground trigger
            CheckBoxPreference foregroundPreference = (CheckBoxPreference)findPreference("foreground_service");
            // Changes to foreground_service are handled by restarting a running OverlayService
            // with the new value.
            foregroundPreference.setOnPreferenceChangeListener(this);

            // glance type trigger
            ListPreference glanceTypePreference = (ListPreference)findPreference("glance_type");
            glanceTypePreference.setOnPreferenceChangeListener(this);

            // sensor trigger
            MultiSelectListPreference sensorPreference = (MultiSelectListPreference)findPreference("sensor_type");
            // The multi-select change handler decides whether wave_times stays usable, depending
            // on whether proximity is among the chosen sensors.
            sensorPreference.setOnPreferenceChangeListener(this);

            // wave trigger
            SeekBarPreference waveTimesPreference = (SeekBarPreference)findPreference("wave_times");

            // remove if proximity not exists
            if (glanceTypePreference.getValue().equals(AppConstants.MODE_GLANCE)) {
                // A stored MODE_GLANCE on a device without a proximity sensor is downgraded at
                // load time. ListPreference.setValue persists MODE_DISABLE, so the summary chain
                // below already sees the new value.
                if (!((SettingActivity) getActivity()).hasProximitySensor()) {
                    glanceTypePreference.setValue(AppConstants.MODE_DISABLE);
                    waveTimesPreference.setEnabled(false);
                }
            }

            // sensor_type is read as one string with default "[proximity]" and tested with
            // contains. Any stored text that includes proximity, such as "[proximity, motion]",
            // therefore enables wave_times.
            String sensorType = settingsStore.getString("sensor_type", "[proximity]");
            // The three modes map to summaries 1, 2 and 3. MODE_GLANCE lets wave_times follow the
            // proximity choice; MODE_DISABLE turns wave_times off but keeps sensors selectable;
            // MODE_FOREVER turns both off. Any other value keeps the XML summary and enabled
            // states.
            if (glanceTypePreference.getValue().equals(AppConstants.MODE_GLANCE)) {
                glanceTypePreference.setSummary(R.string.glance_type_summary_1);
                if (!sensorType.contains("proximity")) {
                    waveTimesPreference.setEnabled(false);
                } else {
                    waveTimesPreference.setEnabled(true);
                }
                sensorPreference.setEnabled(true);
            } else if (glanceTypePreference.getValue().equals(AppConstants.MODE_DISABLE)) {
                glanceTypePreference.setSummary(R.string.glance_type_summary_2);
                waveTimesPreference.setEnabled(false);
                sensorPreference.setEnabled(true);
            } else if (glanceTypePreference.getValue().equals(AppConstants.MODE_FOREVER)) {
                glanceTypePreference.setSummary(R.string.glance_type_summary_3);
                waveTimesPreference.setEnabled(false);
                sensorPreference.setEnabled(false);
            }

            // preference click
            Preference background = findPreference("background_main_setting");
            // Each of these entries is handled in onPreferenceClick, which opens a sub-activity or
            // a dialog for it.
            background.setOnPreferenceClickListener(this);

            Preference clock = findPreference("clock_main_setting");
            clock.setOnPreferenceClickListener(this);

            Preference calendar = findPreference("calendar_main_setting");
            calendar.setOnPreferenceClickListener(this);

            Preference notification = findPreference("notification_main_setting");
            notification.setOnPreferenceClickListener(this);

            // position styles
            Preference position = findPreference("position_setting");
            position.setOnPreferenceClickListener(this);

            // With the default random flag of true the summary is the random text. Otherwise the
            // stored labels are joined with a dash, giving "Middle-Center" when neither label was
            // ever saved.
            boolean randomPosition = settingsStore.getBoolean("KEY_CONTENT_POSITION_RANDOM", true);
            if (randomPosition) {
                position.setSummary(R.string.position_random_summary);
            } else {
                String vertical = settingsStore.getString("KEY_CONTENT_POSITION_VERTICAL_TEXT", "Middle");
                String horizontal = settingsStore.getString("KEY_CONTENT_POSITION_HORIZONTAL_TEXT", "Center");
                position.setSummary(vertical + "-" + horizontal);
            }

            // auto rotate trigger
            SwitchPreference autoRotatePreference = (SwitchPreference)findPreference("auto_rotate");
            // auto_rotate is a paid feature; onPreferenceChange blocks turning it on until
            // SettingActivity.autoRotateKey is purchased.
            autoRotatePreference.setOnPreferenceChangeListener(this);

            Preference battery = findPreference("battery_main_setting");
            battery.setOnPreferenceClickListener(this);

            // inactive hours
            Preference inactiveHours = findPreference("inactive_hours");
            // The inactive_hours flag only chooses the summary text. The from and to strings are
            // substituted into the inactive_hours_summary pattern and default to empty strings
            // when missing.
            boolean inactiveChecked = settingsStore.getBoolean("inactive_hours", false);
            if (inactiveChecked) {
                String hourFrom = settingsStore.getString("inactive_hours_from", "");
                String hourTo = settingsStore.getString("inactive_hours_to", "");
                inactiveHours.setSummary(MessageFormatter.formatMessage(getResources().getString(R.string.inactive_hours_summary), new Object[] { hourFrom, hourTo }));
            } else {
                inactiveHours.setSummary(R.string.inactive_hours_summary_disable);
            }
            // The entry opens the inactive hours dialog instead of toggling a value.
            inactiveHours.setOnPreferenceClickListener(this);

            // screen weather
            Preference screenWeather = findPreference("screen_weather");
            screenWeather.setOnPreferenceClickListener(this);

            // on screen timer
            SeekBarPreference screenTimer = (SeekBarPreference)findPreference("onscreen_timer");

            // canWrite starts true, so below Android M the stored timer value is always kept.
            boolean canWrite = true;
            int defaultSleep = 20000;
            // SCREEN_OFF_TIMEOUT is in milliseconds, and 20000 is used when the system value
            // cannot be read.
            defaultSleep = android.provider.Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, defaultSleep);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                canWrite = Settings.System.canWrite(getActivity());
            }
            // Without write access to system settings, the seek bar shows the current system
            // timeout in seconds: 30000 ms becomes 30, and the 20000 fallback becomes 20.
            if (!canWrite) {
                screenTimer.setValue(defaultSleep / 1000);
            }

            // in pocket
            CheckBoxPreference inpocketPreference = (CheckBoxPreference)findPreference("inpocket_feature_new");
            inpocketPreference.setOnPreferenceChangeListener(this);

            SeekBarPreference inpocketTimer = (SeekBarPreference)findPreference("inpocket_time");
            // The pocket timer is usable only while the pocket switch is checked; onActivityResult
            // disables both again if device admin is refused.
            inpocketTimer.setEnabled(inpocketPreference.isChecked());

            // Remove in pocket feature
            SwitchPreference inpocketFeature = (SwitchPreference)findPreference("inpocket_feature");
            CheckBoxPreference powerWake = (CheckBoxPreference)findPreference("power_wake");

            // The older inpocket_feature switch and power_wake are removed for good;
            // inpocket_feature_new above is the pocket option that stays.
            categoryGestures.removePreference(inpocketFeature);
            categoryGestures.removePreference(powerWake);

            // night mode
            Preference nightmode = findPreference("night_mode");
            nightmode.setOnPreferenceClickListener(this);

            // corner action
            Preference corner = findPreference("corner_action");
            corner.setOnPreferenceClickListener(this);

            // remove hide content feature
            SwitchPreference hideContent = (SwitchPreference)findPreference("double_tap");
            // The plain double-tap switch is removed; double_tap_action below is the one kept.
            categoryGestures.removePreference(hideContent);

            // hide or show content feature
            ListPreference doubleTapAction = (ListPreference)findPreference("double_tap_action");
            doubleTapAction.setOnPreferenceChangeListener(this);

            // getValue returns the stored list value, and each known value gets its own summary. A
            // value other than offscreen, dismiss or none keeps the XML summary.
            String doubleTapActionValue = doubleTapAction.getValue().toString();
            if (doubleTapActionValue.toString().equals("offscreen")) {
                doubleTapAction.setSummary(R.string.turn_off_screen_summary);
            } else if (doubleTapActionValue.toString().equals("dismiss")) {
                doubleTapAction.setSummary(R.string.dismiss_message_summary);
            } else if (doubleTapActionValue.toString().equals("none")) {
                doubleTapAction.setSummary(R.string.none_summary);
            }
        } catch (Exception ex) {
            // Only the exception message is logged, and the screen keeps whatever state was built
            // before the failure.
            Logger.error(ex.getMessage());
        }
    }

    /*
     * Method to display ask always dialog
     */
    private void showAskAlwaysDialog() {
        try {
            // AskAlwaysView is the dialog body; the three listeners below get this fragment and
            // the glance_type preference.
            AskAlwaysView askAlwaysView = new AskAlwaysView(getActivity());
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(R.string.ask_always_title);
            builder.setView(askAlwaysView);

            ListPreference glanceTypePreference = (ListPreference)findPreference("glance_type");
            // The Cancel button, a cancel by back press or outside touch, and OK each have their
            // own listener. All of them receive the glance_type preference, which the change
            // handler reset to MODE_GLANCE before this dialog was shown.
            builder.setNegativeButton(R.string.cancel, new CancelAskAlwaysListener(this, glanceTypePreference));
            builder.setOnCancelListener(new AskAlwaysDismissListener(this, glanceTypePreference));
            builder.setPositiveButton(R.string.ok, new AskAlwaysConfirmListener(this, glanceTypePreference));
            builder.create();
            // show builds and displays the dialog from the builder.
            builder.show();
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }

    /*
     * Method to clear off screen widget cache
     */
    final void clearCache() {
        // Nothing happens while OverlayService is not running, so this restart path only affects a
        // live service.
        if (GlanceUtils.isServiceRunning(getActivity(), OverlayService.class)) {
            // PrefsManager.valueCache is static, so emptying it here affects every PrefsManager
            // instance in the process.
            PrefsManager.valueCache.clear();

            // refresh new content
            Intent intent = new Intent("com.galverix.glance");
            // The clear_cached broadcast goes out while the service is still running, before it is
            // stopped and started again.
            intent.putExtra("action", "clear_cached");
            getActivity().sendBroadcast(intent);

            // stop service
            GlanceApp.stopOverlayService(getActivity());

            // restart service
            Map<String, Boolean> params = new HashMap<String, Boolean>();

            // The restart passes an empty parameter map, unlike the foreground_service branch,
            // which sends its flags.
            GlanceApp.startOverlay(getActivity(), params);
        }
    }

    /*
     * Method to request calendar read permission
     */
    private void requestCalendarPermission() {
        // Runtime permission checks exist only from Android M on; older devices go straight on
        // without a request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The fragment's own requestPermissions is used, so the answer is delivered to this
            // fragment's onRequestPermissionsResult under request code 103.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                // Request missing calendar permission.
                requestPermissions(new String[] { Manifest.permission.READ_CALENDAR }, 103);
            }
        }
    }

    /**
     * Request code 200 is used by both the in-pocket and the double-tap "offscreen" device-admin
     * requests. Only the in-pocket controls are switched back here when admin is not active;
     * double_tap_action keeps its value.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == 200) {
                DevicePolicyManager dpm = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
                // adminComponent is the static ComponentName set at the end of
                // SettingActivity.onCreate.
                if (dpm.isAdminActive(SettingActivity.adminComponent)) {

                } else {
                    // admin not granted, revert from On to Off
                    CheckBoxPreference inpocketPreference = (CheckBoxPreference)findPreference("inpocket_feature_new");
                    // setChecked(false) turns the in-pocket checkbox back off after its change was
                    // already accepted when the admin screen was launched.
                    inpocketPreference.setChecked(false);

                    // disable seek bar
                    SeekBarPreference inpocketTimer = (SeekBarPreference)findPreference("inpocket_time");
                    inpocketTimer.setEnabled(false);
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Returns true to let the framework persist newValue, or false to reject it. Branches that
     * replace the value or start a purchase end with false, and each branch acts only on the key
     * it matches.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // picked keeps the original object, so an identity comparison at the end shows whether a
        // branch replaced newValue.
        final Object picked = newValue;
        try {
            PrefsManager settingsStore = GlanceApp.getSharedPrefWrapper(getActivity().getApplication());
            Logger.debug("preference changed: " + preference.getKey() + "----" + newValue.toString());

            // On Android M and later, the runtime request for WRITE_SETTINGS is followed by a
            // check of Settings.System.canWrite. If access is still missing, the system
            // write-settings screen for this package opens with request code 100. The new timer
            // value is accepted either way.
            if ("onscreen_timer".equals(preference.getKey())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Logger.debug("request write setting permission");
                    String[] perms = { Manifest.permission.WRITE_SETTINGS };
                    ActivityCompat.requestPermissions(getActivity(), perms, 100);
                    if (!Settings.System.canWrite(getActivity())) {
                        Toast.makeText(getActivity(), R.string.message_auto_hide_timer, Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getActivity().getPackageName()));
                        startActivityForResult(intent, 100);
                    }
                }
            } else if ("show_calendar".equals(preference.getKey())) {
                Logger.debug("calendar changed: " + newValue.toString());

                // Boolean preference values arrive as Boolean objects, so they are compared
                // through their string form "true".
                if (newValue.toString().equals("true")) {
                    this.requestCalendarPermission();
                }
            } else if ("date_style".equals(preference.getKey())) {
                ListPreference dateStylePreference = (ListPreference)findPreference("date_style");

                String clockStyle = settingsStore.getString("clock_style", AppConstants.CLOCK_DIGITAL);
                // Choosing monthly while the stored clock style does not start with "digital"
                // calls setValue("daily") and shows date_style_prompt. The change_date broadcast
                // is sent in every case.
                if (newValue.toString().equals("monthly") && !clockStyle.startsWith("digital")) {
                    // no change
                    dateStylePreference.setValue("daily");

                    Toast.makeText(getActivity(), R.string.date_style_prompt, Toast.LENGTH_SHORT).show();
                }

                // reload content
                Intent intent = new Intent("com.galverix.glance");
                intent.putExtra("action", "change_date");
                getActivity().sendBroadcast(intent);
            } else if ("clock_style".equals(preference.getKey())) {
                ListPreference dateStylePreference = (ListPreference)findPreference("date_style");
                // Any clock style that does not start with "digital" sets date_style to daily,
                // keeping the two preferences consistent from the clock side.
                if (!newValue.toString().startsWith("digital")) {
                    dateStylePreference.setValue("daily");
                }

                // reload content
                Intent intent = new Intent("com.galverix.glance");
                intent.putExtra("action", "change_clock");
                getActivity().sendBroadcast(intent);
            } else if ("home_button".equals(preference.getKey())) {
                // The value is written to the shared wrapper explicitly before clearCache restarts
                // the service.
                settingsStore.putBoolean("home_button", (Boolean)newValue);

                // clear cached
                this.clearCache();
            } else if ("auto_brightness".equals(preference.getKey())) {
                Logger.debug("auto brightness changed: " + newValue.toString());

                SeekBarPreference brightnessPreference = (SeekBarPreference)findPreference("brightness_background");
                // Turning auto brightness on needs the autoBrightnessKey purchase. With it, the
                // manual bar is disabled. Without it, the switch is unchecked, the purchase flow
                // starts, and returning false stops the framework from saving true.
                if (newValue.toString().equals("true")) {
                    if (((SettingActivity) getActivity()).isProductPurchased(SettingActivity.autoBrightnessKey)) {
                        brightnessPreference.setEnabled(false);
                    } else {
                        // reset auto change
                        SwitchPreference autoBrightnessPreference = (SwitchPreference)findPreference("auto_brightness");
                        autoBrightnessPreference.setChecked(false);

                        ((SwitchPreference)preference).setChecked(false);
                        ((SettingActivity) getActivity()).startPurchase(SettingActivity.autoBrightnessKey);

                        return false;
                    }
                } else {
                    // Turning auto brightness off always succeeds and gives manual control back.
                    brightnessPreference.setEnabled(true);
                }
            } else if ("foreground_service".equals(preference.getKey())) {
                // The new flag is stored before the restart so the service reads it when it
                // starts. The params map tells the restarted service that the flag changed and
                // gives its new value.
                settingsStore.putBoolean("foreground_service", (Boolean)newValue);

                if (GlanceUtils.isServiceRunning(getActivity(), OverlayService.class)) {
                    // stop service
                    GlanceApp.stopOverlayService(getActivity());

                    // restart service
                    Map<String, Boolean> params = new HashMap<String, Boolean>();
                    params.put("foreground_changed", true);
                    params.put("foreground_changed_value", (Boolean)newValue);

                    GlanceApp.startOverlay(getActivity(), params);
                }
            } else if ("auto_rotate".equals(preference.getKey())) {
                Logger.debug("auto rotate changed: " + newValue.toString());

                // Only turning auto rotate on is gated. Without the autoRotateKey purchase, the
                // switch is reset, a purchase starts, and false rejects the change; turning it off
                // is always accepted.
                if ((Boolean)newValue) {
                    if (((SettingActivity) getActivity()).isProductPurchased(SettingActivity.autoRotateKey)) {

                    } else {
                        SwitchPreference autoRotatePreference = (SwitchPreference)findPreference("auto_rotate");
                        autoRotatePreference.setChecked(false);

                        ((SwitchPreference)preference).setChecked(false);
                        ((SettingActivity) getActivity()).startPurchase(SettingActivity.autoRotateKey);

                        return false;
                    }
                }
            } else if ("glance_type".equals(preference.getKey())) {
                SeekBarPreference waveTimesPreference = (SeekBarPreference)findPreference("wave_times");

                MultiSelectListPreference sensorPreference = (MultiSelectListPreference)findPreference("sensor_type");
                if (newValue.equals(AppConstants.MODE_GLANCE)) {
                    // The static flag set in SettingActivity.onCreate is used here, not a fresh
                    // sensor query. Without a sensor the preference is forced to MODE_DISABLE, and
                    // newValue is replaced so the identity check at the end returns false.
                    if (!SettingActivity.proximitySensorAvailable) {
                        Toast.makeText(getContext(), R.string.not_eligible_device, Toast.LENGTH_SHORT).show();

                        // restore to default
                        ListPreference glanceTypePreference = (ListPreference)findPreference("glance_type");
                        glanceTypePreference.setValue(AppConstants.MODE_DISABLE);

                        newValue = AppConstants.MODE_DISABLE;

                        // disable proximity option
                        waveTimesPreference.setEnabled(false);
                    } else {
                        waveTimesPreference.setEnabled(true);
                    }
                }

                ListPreference glanceTypePreference = (ListPreference)findPreference("glance_type");

                // The possibly replaced value decides the rest: MODE_GLANCE and MODE_DISABLE
                // update summary and controls, store glance_type in the shared wrapper, and
                // restart the service through clearCache.
                if (newValue.equals(AppConstants.MODE_GLANCE)) {
                    glanceTypePreference.setSummary(R.string.glance_type_summary_1);
                    sensorPreference.setEnabled(true);
                    settingsStore.putString("glance_type", newValue.toString());

                    // clear cached
                    this.clearCache();
                } else if (newValue.equals(AppConstants.MODE_DISABLE)) {
                    glanceTypePreference.setSummary(R.string.glance_type_summary_2);
                    sensorPreference.setEnabled(true);
                    waveTimesPreference.setEnabled(false);

                    settingsStore.putString("glance_type", newValue.toString());

                    // clear cached
                    this.clearCache();
                } else if (newValue.equals(AppConstants.MODE_FOREVER)) {
                    // MODE_FOREVER is not applied directly. The list is set back to MODE_GLANCE
                    // and index 0, and the ask-always dialog takes over the choice through its
                    // listeners.
                    glanceTypePreference.setValue(AppConstants.MODE_GLANCE);
                    glanceTypePreference.setValueIndex(0);

                    this.showAskAlwaysDialog();
                }
            } else if ("sensor_type".equals(preference.getKey())) {
                // The multi-select value is used as a set of strings. wave_times is usable only
                // when "proximity" is among them, and the whole set is stored before the service
                // restart.
                HashSet<String> sensorTypes = (HashSet<String>)newValue;

                SeekBarPreference waveTimesPreference = (SeekBarPreference)findPreference("wave_times");

                // disable proximity option
                if (!sensorTypes.contains("proximity")) {
                    waveTimesPreference.setEnabled(false);
                } else {
                    waveTimesPreference.setEnabled(true);
                }

                settingsStore.putStringSet("sensor_type", sensorTypes);

                // clear cached
                this.clearCache();
            } else if ("inpocket_feature_new".equals(preference.getKey())) {
                // seek
                SeekBarPreference inpocketTimer = (SeekBarPreference)findPreference("inpocket_time");

                // check turn of and on
                if (newValue.toString().equals("true")) {
                    // Enabling the in-pocket feature starts the device-admin request with code 200
                    // and enables the timer right away. onActivityResult turns both back off if
                    // admin was not granted.
                    Intent adminIntent = new Intent("android.app.action.ADD_DEVICE_ADMIN");
                    adminIntent.putExtra("android.app.extra.DEVICE_ADMIN", SettingActivity.adminComponent);
                    startActivityForResult(adminIntent, 200);

                    inpocketTimer.setEnabled(true);
                } else {
                    inpocketTimer.setEnabled(false);
                }
            } else if ("double_tap_action".equals(preference.getKey())) {
                ListPreference doubleTapPreference = (ListPreference)findPreference("double_tap_action");

                // "offscreen" also needs device admin and asks for it with the same code 200. The
                // summary for each of the three known actions is set here, because the framework
                // does not update it itself.
                if (newValue.toString().equals("offscreen")) {
                    Intent intent = new Intent("android.app.action.ADD_DEVICE_ADMIN");
                    intent.putExtra("android.app.extra.DEVICE_ADMIN", SettingActivity.adminComponent);
                    startActivityForResult(intent, 200);

                    doubleTapPreference.setSummary(R.string.turn_off_screen_summary);
                } else if (newValue.toString().equals("dismiss")) {
                    doubleTapPreference.setSummary(R.string.dismiss_message_summary);
                } else if (newValue.toString().equals("none")) {
                    doubleTapPreference.setSummary(R.string.none_summary);
                }
            }

            // The activity result becomes OK only when this point is reached. Branches that return
            // false early skip it, and so does any exception.
            getActivity().setResult(Activity.RESULT_OK);
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }

        // a value replaced above (the glance type without a proximity sensor) was already set
        return newValue == picked;
    }

    /**
     * Always returns true, so every click is consumed. Keys without a branch do nothing, and each
     * known key opens its own settings activity or a dialog.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        if ("screen_weather".equals(preference.getKey())) {
            Intent intent = new Intent(getActivity(), WeatherSettingActivity.class);
            startActivity(intent);
        } else if ("inactive_hours".equals(preference.getKey())) {
            // InactiveHoursView is built fresh on each click. The save listener gets the view and
            // the clicked preference, and the cancel listener gets only this fragment.
            InactiveHoursView hoursView = new InactiveHoursView(getActivity());

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(R.string.title_inactive_hours);
            builder.setView(hoursView);
            builder.setNegativeButton(R.string.cancel, new CancelInactiveHoursListener(this));
            builder.setPositiveButton(R.string.ok, new SaveInactiveHoursListener(this, hoursView, preference));
            builder.create();
            builder.show();
        } else if ("clock_main_setting".equals(preference.getKey())) {
            Intent intent = new Intent(getActivity(), ClockSettingActivity.class);
            startActivity(intent);
        } else if ("calendar_main_setting".equals(preference.getKey())) {
            Intent intent = new Intent(getActivity(), CalendarSettingActivity.class);
            startActivity(intent);
        } else if ("night_mode".equals(preference.getKey())) {
            Intent intent = new Intent(getActivity(), NightModeSettingActivity.class);
            startActivity(intent);
        } else if ("notification_main_setting".equals(preference.getKey())) {
            Intent intent = new Intent(getActivity(), SettingsNotificationActivity.class);
            startActivity(intent);
        } else if ("background_main_setting".equals(preference.getKey())) {
            Intent intent = new Intent(getActivity(), BackgroundSettingActivitySettings.class);
            startActivity(intent);
        } else if ("battery_main_setting".equals(preference.getKey())) {
            Intent intent = new Intent(getActivity(), BatterySettingActivity.class);
            startActivity(intent);
        } else if ("position_setting".equals(preference.getKey())) {
            // show position dialog
            PositionView positionView = new PositionView(getActivity());

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(R.string.title_position_dialog);
            builder.setView(positionView);

            // A separate PrefsManager on SETTINGS_PREFS_NAME supplies the dialog's starting
            // values: horizontal and vertical default to 1, random defaults to true and animation
            // defaults to 3.
            PrefsManager prefs = new PrefsManager(getActivity(), AppConstants.SETTINGS_PREFS_NAME);

            // set position selected
            int horizontalSelected = prefs.getInt("KEY_CONTENT_POSITION_HORIZONTAL", 1);
            int verticalSelected = prefs.getInt("KEY_CONTENT_POSITION_VERTICAL", 1);
            positionView.setHorizontalSelected(horizontalSelected);
            positionView.setVerticalSelected(verticalSelected);

            // set position option
            boolean randomPosition = prefs.getBoolean("KEY_CONTENT_POSITION_RANDOM", true);
            positionView.setRandomOption(randomPosition);

            // set animation option
            int animationSelected = prefs.getInt("KEY_CONTENT_ANIMATION", 3);
            positionView.setAnimationOption(animationSelected);

            builder.setNegativeButton(R.string.cancel, new CancelPositionListener(this));
            // SavePositionListener receives the dialog view and the clicked preference, the same
            // pattern as the inactive hours dialog.
            builder.setPositiveButton(R.string.ok, new SavePositionListener(this, positionView, preference));
            builder.create();
            builder.show();
        } else if ("corner_action".equals(preference.getKey())) {
            Intent intent = new Intent(getActivity(), CornerSettingActivity.class);
            startActivity(intent);
        }

        return true;
    }

    /**
     * Only request code 103, the calendar request from requestCalendarPermission, is handled;
     * other codes are ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 103: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                } else {
                    // permission denied, turn the calendar option off
                    SwitchPreference calendarPreference = (SwitchPreference)findPreference("show_calendar");
                    // A denial or a cancelled request with empty grantResults turns show_calendar
                    // back off.
                    calendarPreference.setChecked(false);
                }

                return;
            }
        }
    }

    // "Resume" fragment
    public void onResume() {
        // Each resume sets the result back to CANCELED, so the activity reports OK only if a
        // change was accepted after the most recent resume.
        try {
            super.onResume();
            getActivity().setResult(Activity.RESULT_CANCELED);
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }
}
