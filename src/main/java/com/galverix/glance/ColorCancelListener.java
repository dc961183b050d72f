/*
 * Used with ColorChangedListener, which stores every colour as it is picked. This handler writes
 * the opening colour back under the same key, so cancelling leaves the store as it was. Unlike
 * ColorOkListener, it does not rebuild the edge preview.
 */
package com.galverix.glance;

import android.content.DialogInterface;
import android.preference.Preference;

import com.galverix.glance.control.color.ColorPreference;

/**
 * Cancel of LightingEdgeSettingActivity's colour dialog: puts back, under key and on the row, the
 * colour the dialog opened with. oldKey is not used.
 */
public class ColorCancelListener implements DialogInterface.OnClickListener {
    private final LightingEdgeSettingActivity.PrefsFragment fragment;
    private final String key;
    private final int currentColor;
    private final Preference preference;

    public ColorCancelListener(LightingEdgeSettingActivity.PrefsFragment fragment, String key, int currentColor, Preference preference, String oldKey) {
        this.fragment = fragment;
        this.key = key;
        this.currentColor = currentColor;
        this.preference = preference;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // This overwrites whatever ColorChangedListener stored while the user was picking. For
        // example, if the dialog opened with red and blue was picked live, the store holds red
        // again after this line.
        GlanceApp.getSharedPrefWrapper(fragment.getActivity()).putInt(key, currentColor);
        // A row of another type, or a null row, gets only the stored value and shows no colour
        // change.
        if (preference instanceof ColorPreference) {
            ((ColorPreference) preference).setColor(currentColor);
        }
    }
}
