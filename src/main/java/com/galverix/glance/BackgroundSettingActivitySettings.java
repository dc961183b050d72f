/*
 * Handles the overlay background settings. The switch and size rows store their new value through
 * the prefs wrapper, then broadcast "update_background". The picker row opens
 * BackgroundScrollView. The position row opens a dialog that writes both position indexes only on
 * OK, then broadcasts the same update.
 */
package com.galverix.glance;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;

import com.galverix.glance.activity.SettingsBaseActivity;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.Logger;
import com.galverix.glance.util.PrefsManager;

/**
 * Settings for the overlay background: the switch, its size, its position and the entry to the
 * background picker (BackgroundScrollView).
 */
public class BackgroundSettingActivitySettings extends SettingsBaseActivity {
    @Override
    public void setupContentView(Bundle savedInstanceState) {
        setContentView(R.layout.layout_settings_background);
    }

    /**
     * The switch and the size are stored at once and the overlay redraws its background on
     * update_background. The position is edited in a PositionView without its random and
     * animation controls and stored as the indexes KEY_BG_POSITION_VERTICAL (0 top, 1 middle,
     * 2 bottom) and KEY_BG_POSITION_HORIZONTAL (0 left, 1 center, 2 right).
     */
    public static class PrefsFragment extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {
                super.onCreate(savedInstanceState);
                // Must come before addPreferencesFromResource so the rows use the named prefs
                // file.
                getPreferenceManager().setSharedPreferencesName(AppConstants.SETTINGS_PREFS_NAME);
                GlanceApp.getSharedPrefWrapper(getActivity());
                addPreferencesFromResource(R.xml.pref_settings_background);

                // These keys must exist in pref_settings_background. A missing key throws here,
                // which is logged, and the remaining listeners are not attached.
                findPreference("show_background").setOnPreferenceChangeListener(this);
                findPreference("bg_font_size").setOnPreferenceChangeListener(this);
                findPreference("background_picker").setOnPreferenceClickListener(this);
                findPreference("background_position").setOnPreferenceClickListener(this);
            } catch (Exception ex) {
                Logger.error(ex.getMessage());
            }
        }

        /**
         * The broadcast carries only the action. The overlay rereads the stored values itself.
         */
        private void sendUpdateBackground() {
            Intent intent = new Intent("com.galverix.glance");
            intent.putExtra("action", "update_background");
            getActivity().sendBroadcast(intent);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            PrefsManager prefs = GlanceApp.getSharedPrefWrapper(getActivity());
            // Stored before the broadcast so the overlay reads the new value.
            prefs.putValue(preference.getKey(), newValue);
            sendUpdateBackground();
            // Returning true also lets the preference save the value in its own store.
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if ("background_picker".equals(preference.getKey())) {
                startActivity(new Intent(getActivity(), BackgroundScrollView.class));
            } else if ("background_position".equals(preference.getKey())) {
                final PositionView positionView = new PositionView(getActivity());
                positionView.hideControls();
                PrefsManager prefs = GlanceApp.getSharedPrefWrapper(getActivity());
                // Before anything is stored, the dialog opens at center horizontally and top
                // vertically.
                positionView.setHorizontalSelected(prefs.getInt("KEY_BG_POSITION_HORIZONTAL", 1));
                positionView.setVerticalSelected(prefs.getInt("KEY_BG_POSITION_VERTICAL", 0));

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setIcon(R.drawable.circle_gray);
                builder.setTitle(R.string.scr_background_position_title);
                builder.setView(positionView);
                // Cancel drops whatever was picked in the dialog.
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PrefsManager prefs = GlanceApp.getSharedPrefWrapper(getActivity());
                        // Both indexes are written only on OK, and before the broadcast, so the
                        // overlay reads them.
                        prefs.putInt("KEY_BG_POSITION_HORIZONTAL", positionView.getHorizontalSelected());
                        prefs.putInt("KEY_BG_POSITION_VERTICAL", positionView.getVerticalSelected());
                        sendUpdateBackground();
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
            // The click is reported as handled for every key, including unknown ones.
            return true;
        }
    }
}
