/*
 * Copies every choice from PositionView into prefs and sets the summary to the random text or to
 * "vertical-horizontal". It then broadcasts change_position, which ScreenStateReceiver handles by
 * removing the overlay view and setting it to null.
 */
package com.galverix.glance;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;

import com.galverix.glance.util.PrefsManager;

/**
 * OK button of the position dialog of the settings list: saves the content position and animation,
 * updates the summary and tells the overlay.
 */
class SavePositionListener implements DialogInterface.OnClickListener {
    private final SettingActivity$PrefsFragment fragment;
    private final PositionView view;
    private final Preference preference;

    SavePositionListener(SettingActivity$PrefsFragment fragment, PositionView view, Preference preference) {
        this.fragment = fragment;
        this.view = view;
        this.preference = preference;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PrefsManager prefs = GlanceApp.getSharedPrefWrapper(fragment.getActivity());
        prefs.putBoolean("KEY_CONTENT_POSITION_RANDOM", view.isRandomChecked());
        prefs.putInt("KEY_CONTENT_ANIMATION", view.getAnimationSelected());
        prefs.putInt("KEY_CONTENT_POSITION_HORIZONTAL", view.getHorizontalSelected());
        prefs.putInt("KEY_CONTENT_POSITION_VERTICAL", view.getVerticalSelected());
        // The display texts are stored next to the indexes, so the summary can be built from them
        // without the view.
        prefs.putString("KEY_CONTENT_POSITION_HORIZONTAL_TEXT", view.horizontalValue);
        prefs.putString("KEY_CONTENT_POSITION_VERTICAL_TEXT", view.verticalValue);
        // With random on, the horizontal and vertical choices are still saved but not shown; e.g.
        // vertical "Top" and horizontal "Left" give the summary "Top-Left" only when random is
        // off.
        if (view.isRandomChecked()) {
            preference.setSummary(R.string.position_random_summary);
        } else {
            preference.setSummary(view.verticalValue + "-" + view.horizontalValue);
        }

        // Sent after the prefs are written, so the receiver reads the new values.
        Intent intent = new Intent("com.galverix.glance");
        intent.putExtra("action", "change_position");
        fragment.getActivity().sendBroadcast(intent);
        dialog.dismiss();
    }
}
