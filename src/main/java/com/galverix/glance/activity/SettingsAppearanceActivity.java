/*
 * Builds the appearance settings screen from a fragment bound to the settings preferences file.
 * Turning auto brightness on first asks the hosting activity whether that feature is purchased; if
 * not, the switch is reset, a purchase starts and the change is rejected, and otherwise the
 * brightness slider is disabled while auto brightness is on. The position entry opens a dialog
 * with a PositionView seeded from stored values; OK writes the choices back, updates the summary
 * and broadcasts the change. A new color style is stored and GlanceUtils.resetCache is called.
 */
package com.galverix.glance.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.galverix.glance.GlanceApp;
import com.galverix.glance.PositionView;
import com.galverix.glance.R;
import com.galverix.glance.control.SeekBarPreference;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.GlanceUtils;
import com.galverix.glance.util.Logger;
import com.galverix.glance.util.PrefsManager;

public class SettingsAppearanceActivity extends SettingsBaseActivity {
    @Override
    public void setupContentView(Bundle bundle) {
        setContentView(R.layout.a_settings_appearance);
    }

    public static class PrefsFragment extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {
                super.onCreate(savedInstanceState);
                PreferenceManager preferenceManager =
                        getPreferenceManager();
                preferenceManager.setSharedPreferencesName(
                        AppConstants.SETTINGS_PREFS_NAME);
                PrefsManager prefs =
                        GlanceApp.getSharedPrefWrapper(getActivity());
                addPreferencesFromResource(R.xml.pref_settings_appearance);
                SwitchPreference autoBrightness = (SwitchPreference) findPreference("auto_brightness");
                autoBrightness.setOnPreferenceChangeListener(this);
                SeekBarPreference seekBarPreference = (SeekBarPreference) findPreference("brightness_background");
                // The slider's enabled state mirrors the switch at load time; onPreferenceChange
                // keeps them in step later.
                seekBarPreference.setEnabled(!autoBrightness.isChecked());

                Preference prefPositionSetting = (Preference) findPreference("position_setting");
                prefPositionSetting.setOnPreferenceClickListener(this);
                // Random placement is on by default; otherwise the summary joins the stored
                // vertical and horizontal text, giving "Middle-Center" when neither is stored.
                if (prefs.getBoolean("KEY_CONTENT_POSITION_RANDOM", true)) {
                    prefPositionSetting.setSummary(R.string.position_random_summary);
                } else {
                    prefPositionSetting.setSummary(prefs.getString("KEY_CONTENT_POSITION_VERTICAL_TEXT", "Middle")
                            + "-" + prefs.getString("KEY_CONTENT_POSITION_HORIZONTAL_TEXT", "Center"));
                }
                ListPreference colorStyle = (ListPreference) findPreference("color_style");
                colorStyle.setOnPreferenceChangeListener(this);
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }

        @Override
        public boolean onPreferenceChange(Preference pref, Object newValue) {
            PrefsManager prefs =
                    GlanceApp.getSharedPrefWrapper(getActivity());
            if ("auto_brightness".equals(pref.getKey())) {
                // A switch delivers a Boolean, so the string is "true" or "false".
                String str = newValue.toString();
                Logger.debug("auto brightness changed: " + str);
                SeekBarPreference seekBarPreference = (SeekBarPreference) findPreference("brightness_background");
                if (str.equals("true")) {
                    // The casts require this fragment to be hosted by SettingsAppearanceActivity,
                    // which provides checkPurchase and buyItem.
                    if (!((SettingsAppearanceActivity) getActivity()).checkPurchase(AppConstants.SETTING_AUTO_BRIGHTNESS)) {
                        ((SwitchPreference) findPreference("auto_brightness")).setChecked(false);
                        ((SwitchPreference) pref).setChecked(false);
                        ((SettingsAppearanceActivity) getActivity()).buyItem(AppConstants.SETTING_AUTO_BRIGHTNESS);
                        // Returning false rejects the change, so the switch stays off and the
                        // slider stays enabled.
                        return false;
                    } else {
                        seekBarPreference.setEnabled(false);
                    }
                } else {
                    seekBarPreference.setEnabled(true);
                }
            } else if ("color_style".equals(pref.getKey())) {
                // Stored through the wrapper as well as by the preference itself, which saves the
                // value because this method returns true.
                prefs.putString("color_style", newValue.toString());
                GlanceUtils.resetCache(getActivity());
            }
            return true;
        }

        @Override
        public boolean onPreferenceClick(final Preference pref) {
            if ("position_setting".equals(pref.getKey())) {
                final PositionView positionView = new PositionView(getActivity());
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                builder.setIcon(R.drawable.ic_dialog_position);
                builder.setTitle(R.string.title_position_dialog);
                builder.setView(positionView);
                PrefsManager prefs =
                        GlanceApp.getSharedPrefWrapper(getActivity());
                // These defaults, with random on and animation 3, seed the dialog when nothing is
                // stored yet.
                int positionHorizontal = prefs.getInt("KEY_CONTENT_POSITION_HORIZONTAL", 1);
                int positionVertical = prefs.getInt("KEY_CONTENT_POSITION_VERTICAL", 1);
                positionView.setHorizontalSelected(positionHorizontal);
                positionView.setVerticalSelected(positionVertical);
                positionView.setRandomOption(prefs.getBoolean("KEY_CONTENT_POSITION_RANDOM", true));
                positionView.setAnimationOption(prefs.getInt("KEY_CONTENT_ANIMATION", 3));
                builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        PrefsManager prefs =
                                GlanceApp.getSharedPrefWrapper(getActivity());
                        // All values are stored before the summary update, because the summary
                        // reads the position text back from the wrapper.
                        prefs.putBoolean("KEY_CONTENT_POSITION_RANDOM", positionView.isRandomChecked());
                        prefs.putInt("KEY_CONTENT_ANIMATION", positionView.getAnimationSelected());
                        prefs.putInt("KEY_CONTENT_POSITION_HORIZONTAL", positionView.getHorizontalSelected());
                        prefs.putInt("KEY_CONTENT_POSITION_VERTICAL", positionView.getVerticalSelected());
                        // The display text is read straight from the view's fields, not derived
                        // from the stored indices.
                        prefs.putString("KEY_CONTENT_POSITION_HORIZONTAL_TEXT", positionView.horizontalValue);
                        prefs.putString("KEY_CONTENT_POSITION_VERTICAL_TEXT", positionView.verticalValue);
                        if (positionView.isRandomChecked()) {
                            pref.setSummary(R.string.position_random_summary);
                        } else {
                            // Unlike the load-time summary, the defaults here are empty, though
                            // the text was just written so they are not reached.
                            pref.setSummary(prefs.getString("KEY_CONTENT_POSITION_VERTICAL_TEXT", "")
                                    + "-" + prefs.getString("KEY_CONTENT_POSITION_HORIZONTAL_TEXT", ""));
                        }
                        // Notify the overlay that the content position changed
                        Intent intent = new Intent("com.galverix.glance");
                        // Receivers must listen for the "com.galverix.glance" action and read the
                        // "action" extra.
                        intent.putExtra("action", "change_position");
                        getActivity().sendBroadcast(intent);
                        dialog.dismiss();
                    }
                });
                builder.create();
                builder.show();
            }
            // Returning true for every click marks it as handled.
            return true;
        }
    }

}
