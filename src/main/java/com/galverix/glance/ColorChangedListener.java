/*
 * Stores each colour as soon as it is picked, so the store and the row already hold the latest
 * pick before OK or Cancel is pressed.
 */
package com.galverix.glance;

import android.preference.Preference;

import com.flask.colorpicker.OnColorSelectedListener;
import com.galverix.glance.control.color.ColorPreference;

/**
 * Each colour picked live in LightingEdgeSettingActivity's colour dialog is stored under key and
 * shown on the row. oldKey is not used.
 */
public class ColorChangedListener implements OnColorSelectedListener {
    private final LightingEdgeSettingActivity.PrefsFragment fragment;
    private final String key;
    private final Preference preference;

    public ColorChangedListener(LightingEdgeSettingActivity.PrefsFragment fragment, String key, Preference preference, String oldKey) {
        this.fragment = fragment;
        this.key = key;
        this.preference = preference;
    }

    @Override
    public void onColorSelected(int selectedColor) {
        // The value is written on every selection and no earlier value is kept here. Only
        // ColorCancelListener can bring the opening colour back.
        GlanceApp.getSharedPrefWrapper(fragment.getActivity()).putInt(key, selectedColor);
        // Rows that are not ColorPreference get only the stored value.
        if (preference instanceof ColorPreference) {
            ((ColorPreference) preference).setColor(selectedColor);
        }
    }
}
