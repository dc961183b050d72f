/*
 * Final step of the colour dialog: it writes the chosen colour, shows it on the row and, when
 * isSetting is set, asks the activity to rebuild its edge preview.
 */
package com.galverix.glance;

import android.content.DialogInterface;
import android.preference.Preference;

import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.galverix.glance.control.color.ColorPreference;

/**
 * OK of LightingEdgeSettingActivity's colour dialog: stores the colour under key, shows it on the
 * row and, when isSetting, rebuilds the edge preview. oldKey is not used.
 */
public class ColorOkListener implements ColorPickerClickListener {
    private final LightingEdgeSettingActivity.PrefsFragment fragment;
    private final String key;
    private final Preference preference;
    private final boolean isSetting;

    public ColorOkListener(LightingEdgeSettingActivity.PrefsFragment fragment, String key, Preference preference, String oldKey, boolean isSetting) {
        this.fragment = fragment;
        this.key = key;
        this.preference = preference;
        this.isSetting = isSetting;
    }

    /**
     * allColors is ignored; only the single selected colour is used.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int selectedColor, Integer[] allColors) {
        // This repeats ColorChangedListener's last write, so the chosen colour is stored even if
        // no live selection event came before OK.
        GlanceApp.getSharedPrefWrapper(fragment.getActivity()).putInt(key, selectedColor);
        if (preference instanceof ColorPreference) {
            ((ColorPreference) preference).setColor(selectedColor);
        }
        // When isSetting is false, only the store and the row change. When it is true, the host
        // activity must be a LightingEdgeSettingActivity or the cast below throws.
        if (isSetting) {
            ((LightingEdgeSettingActivity) fragment.getActivity()).rebuildEdge();
        }
    }
}
