/*
 * Stores the mixed-colour choice and rebuilds the edge preview right away, with no OK step.
 */
package com.galverix.glance;

import android.preference.Preference;

import com.galverix.glance.control.color.ColorPreference2;
import com.galverix.glance.util.PrefsManager;

/**
 * The mixed-colour toggle of LightingEdgeSettingActivity: stores edge_enable_mixed and rebuilds
 * the edge preview.
 */
public class MixedColorToggleListener implements ColorPreference2.MixedToggleListener {
    private final LightingEdgeSettingActivity.PrefsFragment fragment;
    private final PrefsManager prefs;

    public MixedColorToggleListener(LightingEdgeSettingActivity.PrefsFragment fragment, PrefsManager prefs) {
        this.fragment = fragment;
        this.prefs = prefs;
    }

    @Override
    public boolean onMixedToggled(Preference p, boolean enable) {
        // Written before the rebuild so the preview reads the new choice.
        prefs.putBoolean("edge_enable_mixed", enable);
        ((LightingEdgeSettingActivity) fragment.getActivity()).rebuildEdge();
        // Returns false whatever enable is.
        return false;
    }
}
