/*
 * Runs the gesture settings screen. The activity sets its layout and builds the AdminReceiver
 * component that the fragment uses to request and check device-admin rights. The fragment loads
 * the gesture preferences and disables the fingerprint switch on devices without a sensor. It
 * keeps the in-pocket delay enabled only while the in-pocket checkbox is on, and shows a summary
 * for the double-tap action. Choosing screen-off double tap or turning in-pocket on shows an
 * explanation dialog whose OK starts the system device-admin request, and onActivityResult
 * unchecks in-pocket if admin was not granted. Turning auto-rotate on is gated by a purchase
 * check.
 */
package com.galverix.glance.activity;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.galverix.glance.AskAlwaysView;
import com.galverix.glance.CornerSettingActivity;
import com.galverix.glance.GlanceApp;
import com.galverix.glance.R;
import com.galverix.glance.control.SeekBarPreference;
import com.galverix.glance.receiver.AdminReceiver;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.GlanceUtils;
import com.galverix.glance.util.Logger;
import com.galverix.glance.util.PrefsManager;

public class SettingsGestureActivity extends SettingsBaseActivity {
    /**
     * Static so the static nested fragment can reach it. It stays null until setupContentView has
     * run on an activity instance.
     */
    private static ComponentName adminComponent;
    @Override
    public void setupContentView(Bundle savedInstanceState) {
        setContentView(R.layout.settings_gesture_activity);

        // Built from the activity context; the same component is passed to the admin request and
        // to isAdminActive, so both refer to one receiver.
        adminComponent =  new ComponentName(this, AdminReceiver.class);

    }
    public static class PrefsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {
                super.onCreate(savedInstanceState);
                getPreferenceManager().setSharedPreferencesName(AppConstants.SETTINGS_PREFS_NAME);
                PrefsManager prefs = GlanceApp.getSharedPrefWrapper(getActivity());
                addPreferencesFromResource(R.xml.preference_gesture);

                // The fingerprint switch has no listener here; the only handling is disabling it
                // when GlanceUtils reports no fingerprint sensor.
                SwitchPreference fingerprintPref = (SwitchPreference) findPreference("fingerprint");
                if (!GlanceUtils.hasFingerprintSensor(getActivity())) {
                    fingerprintPref.setEnabled(false);
                }
                // setting for auto rotate
                SwitchPreference autoRotatePref = (SwitchPreference) findPreference("auto_rotate");
                autoRotatePref.setOnPreferenceChangeListener(this);

                CheckBoxPreference inpocketFeaturePref = (CheckBoxPreference) findPreference("inpocket_feature_new");
                inpocketFeaturePref.setOnPreferenceChangeListener(this);

                SeekBarPreference inpocketTimePref = (SeekBarPreference) findPreference("inpocket_time");
                // The delay slider starts in the same state as the in-pocket checkbox;
                // onPreferenceChange and the admin dialog keep it in step afterwards.
                inpocketTimePref.setEnabled(inpocketFeaturePref.isChecked());

                // setting for corner actions
                Preference cornerActionPref = findPreference("corner_action");
                cornerActionPref.setOnPreferenceClickListener(this);

                // setting for double tap
                ListPreference doubleTapActionPref = (ListPreference) findPreference("double_tap_action");
                doubleTapActionPref.setOnPreferenceChangeListener(this);
                // Any saved value other than the three handled ones keeps the summary from the
                // XML.
                String doubleTapAction = doubleTapActionPref.getValue().toString();
                if (doubleTapAction.toString().equals("offscreen")) {
                    doubleTapActionPref.setSummary(R.string.turn_off_screen_summary);
                } else if (doubleTapAction.toString().equals("dismiss")) {
                    doubleTapActionPref.setSummary(R.string.dismiss_message_summary);
                } else if (doubleTapAction.toString().equals("none")) {
                    doubleTapActionPref.setSummary(R.string.none_summary);
                }

            } catch (Exception ex) {
                Logger.error(ex.getMessage());
            }
        }
        /**
         * Reuses the AskAlwaysView layout and overwrites its title and message views with
         * device-admin texts.
         */
        protected void showAdminPermissionDialog() {
            try {
                    AskAlwaysView askView = new AskAlwaysView(getActivity());
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setIcon(R.drawable.circle_gray);
                    alertDialogBuilder.setTitle(R.string.title_admin_permission);
                    alertDialogBuilder.setView(askView);
                    TextView title = (TextView) askView.findViewById(R.id.auto_brightness_title);
                    TextView message = (TextView) askView.findViewById(R.id.auto_brightness_message);
                    title.setText(R.string.title_admin_activated);
                    message.setText(R.string.description_admin_activated);
                    final CheckBoxPreference inpocketFeaturePref = (CheckBoxPreference) findPreference("inpocket_feature_new");

                    alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // Cancel unchecks in-pocket and disables its delay, even when the
                            // dialog was opened by choosing screen-off double tap.
                            inpocketFeaturePref.setChecked(false);
                            findPreference("inpocket_time").setEnabled(false);
                        }
                    });
                    alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            inpocketFeaturePref.setChecked(false);
                            findPreference("inpocket_time").setEnabled(false);
                        }
                    });
                    alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                                // Request code 200 is the one onActivityResult checks; the admin
                                // request is started from the fragment, so the fragment receives
                                // the result.
                                startActivityForResult(intent, 200);
                            } catch (Exception ex) {
                                Logger.error(ex.getMessage());
                            }
                            dialog.dismiss();
                        }
                    });

                    alertDialogBuilder.create();
                    alertDialogBuilder.show();
            } catch (Exception ex) {
                Logger.error(ex.getMessage());
            }
        }
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            try {
                if (requestCode == 200) {
                    DevicePolicyManager deviceManger = (DevicePolicyManager)getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
                    boolean isActive = deviceManger.isAdminActive(adminComponent);
                    // Only a refusal is handled. When admin is active, the checkbox and slider
                    // keep whatever state they already had.
                    if (!isActive) {
                        CheckBoxPreference inpocketFeaturePref = (CheckBoxPreference) findPreference("inpocket_feature_new");
                        inpocketFeaturePref.setChecked(false);
                        SeekBarPreference inpocketTimePref = (SeekBarPreference) findPreference("inpocket_time");
                        inpocketTimePref.setEnabled(false);
                    }
                }
            } catch (Exception ex) {
                Logger.error(ex.getMessage());
            }
        }
        /**
         * Returns false only when enabling auto-rotate is blocked; every other change is accepted.
         */
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // handle double tap action preference
            if ("double_tap_action".equals(preference.getKey())) {
                ListPreference doubleTapActionPref = (ListPreference) findPreference("double_tap_action");
                if (newValue.toString().equals("offscreen")) {
                    // The summary updates and the choice is accepted immediately; the admin
                    // dialog's outcome does not change the double-tap value.
                    showAdminPermissionDialog();
                    doubleTapActionPref.setSummary(R.string.turn_off_screen_summary);
                } else if (newValue.toString().equals("dismiss")) {
                    doubleTapActionPref.setSummary(R.string.dismiss_message_summary);
                } else if (newValue.toString().equals("none")) {
                    doubleTapActionPref.setSummary(R.string.none_summary);
                }
            }
            else if ("auto_rotate".equals(preference.getKey())) {
                Logger.debug("auto rotate changed: " + newValue.toString());
                boolean isEnabled = ((Boolean)newValue).booleanValue();

                // check if settings purchased?
                if (isEnabled && !((SettingsGestureActivity)getActivity()).checkPurchase(AppConstants.SETTING_AUTO_ROTATE)) {
                    SwitchPreference autoRotatePref = (SwitchPreference) findPreference("auto_rotate");
                    autoRotatePref.setChecked(false);
                    ((SwitchPreference)preference).setChecked(false);
                    ((SettingsGestureActivity)getActivity()).buyItem(AppConstants.SETTING_AUTO_ROTATE);
                    return false;
                }
            }
            else if ("inpocket_feature_new".equals(preference.getKey())) {

                SeekBarPreference inpocketTimePref = (SeekBarPreference) findPreference("inpocket_time");
                // The checkbox's new value is a Boolean; comparing its text to "true" gives the
                // same result.
                if (newValue.toString().equalsIgnoreCase("true")){
                    showAdminPermissionDialog();
                    // The slider is enabled before the user answers the dialog; cancelling it or a
                    // refused admin request disables it again.
                    inpocketTimePref.setEnabled(true);
                }
                else {
                    inpocketTimePref.setEnabled(false);
                }
            }

            return true;
        }
        public boolean onPreferenceClick(Preference preference) {
            // handle corner action preference
            if ("corner_action".equals(preference.getKey())) {
                Intent settingActivity = new Intent(getActivity(), CornerSettingActivity.class);
                startActivity(settingActivity);
            }

            return true;
        }
    }
}
