/*
 * Settings screen for notification handling and for a lighting frame drawn around the screen
 * edges, with a live preview of that frame laid over the screen. The nested preference fragment
 * inflates the settings XML and acts as click and change listener for its rows. It writes each new
 * value through the shared prefs wrapper, then calls back into the owning activity's
 * rebuildEdgePreview whenever a value that shapes the frame changes. The activity owns the window
 * manager, the builder and the one preview view attached at a time. rebuildEdgePreview removes the
 * old view before adding a new one, and onStop, onDestroy and the edge-off branch take it down and
 * clear the field.
 */
package com.galverix.glance.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.flask.colorpicker.OnColorSelectedListener;
import com.galverix.glance.BlinkEdgeView;
import com.galverix.glance.EdgeView;
import com.galverix.glance.EdgeViewBuilder;
import com.galverix.glance.GlanceApp;
import com.galverix.glance.LightingEdgeView;
import com.galverix.glance.R;
import com.galverix.glance.RunningEdgeView;
import com.galverix.glance.control.SeekBarPreference;
import com.galverix.glance.control.color.ColorPreference;
import com.galverix.glance.control.color.ColorPreference2;
import com.galverix.glance.service.NotificationListener;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.GlanceUtils;
import com.galverix.glance.util.Logger;
import com.galverix.glance.util.PrefsManager;

public class SettingsNotificationActivity extends SettingsBaseActivity {
    private WindowManager windowManager;
    /**
     * The preview overlay currently handed to the window manager, or null when none is shown. Each
     * path that removes it sets it back to null, so later cleanup skips it.
     */
    private EdgeView edgeView;
    /**
     * Reused for every rebuild. Each rebuild sets its colors and stroke width again before
     * createView, so every preview is built from the values stored at that moment.
     */
    private EdgeViewBuilder edgeViewBuilder;

    /**
     * rebuildEdgePreview uses both fields, so this must run before any preference change can
     * trigger a rebuild.
     */
    @Override
    public void setupContentView(Bundle savedInstanceState) {
        setContentView(R.layout.a_settings_notification);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        edgeViewBuilder = new EdgeViewBuilder(this);
    }

    /**
     * Handles clicks and changes for all wired rows in one pair of callbacks that branch on the
     * preference key. Every cast to SettingsNotificationActivity assumes this fragment is hosted
     * by that activity.
     */
    public static class PrefsFragment extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener,
            Preference.OnPreferenceClickListener {

        /**
         * Shows a short toast, then opens the system page where the user grants notification
         * listener access, under request code 113. The page is started from the fragment, with a
         * new-task flag.
         */
        private void showNotificationAccessSettings() {
            Toast.makeText(getActivity(), R.string.message_notification_permission, Toast.LENGTH_SHORT).show();
            Intent myIntent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(myIntent, 113);
        }

        /**
         * Opens a color wheel seeded with defaultValue. Each live pick is stored and shown on the
         * row at once. OK stores the final color and, when refreshOverlay is set, rebuilds the
         * preview. Cancel writes defaultValue back, undoing the live picks. Only ColorPreference
         * and ColorPreference2 rows get their swatch updated; other preference types only get the
         * stored value.
         */
        private void showColorPicker(final Preference preference, final String key, int defaultValue, final String summary, boolean showAlpha, final boolean refreshOverlay) {
            ColorPickerDialogBuilder.with(getActivity())
                    .setTitle(R.string.title_notify_color)
                    .initialColor(defaultValue)
                    .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                    .showAlphaSlider(showAlpha)
                    .density(12)
                    .setOnColorSelectedListener(new OnColorSelectedListener() {
                        @Override
                        public void onColorSelected(int selectedColor) {
                            // Writes through on every wheel movement, so the stored color changes
                            // before OK is pressed. The preview is not rebuilt here, only after
                            // OK.
                            GlanceApp.getSharedPrefWrapper(getActivity()).putInt(key, selectedColor);
                            if (preference instanceof ColorPreference) {
                                ((ColorPreference) preference).setColor(selectedColor);
                            } else if (preference instanceof ColorPreference2) {
                                ((ColorPreference2) preference).setColor(selectedColor);
                            }
                            if (summary != null && !summary.isEmpty()) {
                            }
                        }
                    })
                    .setPositiveButton(R.string.label_ok, new ColorPickerClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int selectedColor, Integer[] allColors) {
                            GlanceApp.getSharedPrefWrapper(getActivity()).putInt(key, selectedColor);
                            if (preference instanceof ColorPreference) {
                                ((ColorPreference) preference).setColor(selectedColor);
                            } else if (preference instanceof ColorPreference2) {
                                ((ColorPreference2) preference).setColor(selectedColor);
                            }
                            if (summary != null && !summary.isEmpty()) {
                            }
                            if (refreshOverlay) {
                                ((SettingsNotificationActivity) getActivity()).rebuildEdgePreview();
                            }
                        }
                    })
                    .setNegativeButton(R.string.color_picker_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Restores the color the dialog opened with, overwriting whatever the
                            // selection listener above stored during the session.
                            GlanceApp.getSharedPrefWrapper(getActivity()).putInt(key, defaultValue);
                            if (preference instanceof ColorPreference) {
                                ((ColorPreference) preference).setColor(defaultValue);
                            } else if (preference instanceof ColorPreference2) {
                                ((ColorPreference2) preference).setColor(defaultValue);
                            }
                            if (summary != null && !summary.isEmpty()) {
                            }
                        }
                    })
                    .build().show();
        }

        /**
         * Starts the listener service when stateNew is "true" and stops it for any other string,
         * only on API 18 and up. It then sets the show_notification switch from whether
         * NotificationListener.instance is set at this moment. stateNew must not be null, since
         * equals is called on it.
         */
        private void updateNotificationService(String stateNew) {
            Logger.debug("refreshAccessNotification");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (stateNew.equals("true")) {
                    Intent notificationListenerService = new Intent(getActivity(), NotificationListener.class);
                    getActivity().startService(notificationListenerService);
                } else {
                    Intent notificationListenerService = new Intent(getActivity(), NotificationListener.class);
                    getActivity().stopService(notificationListenerService);
                }
            }
            SwitchPreference sp = (SwitchPreference) findPreference("show_notification");
            // Reflects the static instance at call time, so a service that has not yet set
            // instance leaves the switch unchecked.
            sp.setChecked(NotificationListener.instance != null);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // An exception anywhere in setup, such as a key missing from the XML giving a null
            // row, is only logged. It ends setup there, so rows after the failing step get no
            // listener.
            try {
                super.onCreate(savedInstanceState);
                // Must come before addPreferencesFromResource, so the inflated rows load and
                // persist their values in the file named by SETTINGS_PREFS_NAME.
                getPreferenceManager().setSharedPreferencesName(AppConstants.SETTINGS_PREFS_NAME);
                final PrefsManager prefs = GlanceApp.getSharedPrefWrapper(getActivity());

                addPreferencesFromResource(R.xml.pref_settings_notification);

                SwitchPreference showNotify = (SwitchPreference) findPreference("show_notification");
                showNotify.setOnPreferenceChangeListener(this);

                SwitchPreference reminderEnable = (SwitchPreference) findPreference("remider_notification");
                reminderEnable.setOnPreferenceChangeListener(this);

                SeekBarPreference reminderInterval = (SeekBarPreference) findPreference("remider_interval");
                CheckBoxPreference playSound = (CheckBoxPreference) findPreference("ck_remider_play_sound");

                // At startup the interval and sound rows follow the reminder switch's stored
                // state; onPreferenceChange keeps them in step after that.
                reminderInterval.setEnabled(reminderEnable.isChecked());
                playSound.setEnabled(reminderEnable.isChecked());

                Preference listAppPreference = (Preference) findPreference("list_app_notify");
                // The app list is usable only while notifications are on. onPreferenceChange
                // reapplies this rule, and onPreferenceClick checks the switch again before
                // opening it.
                listAppPreference.setEnabled(showNotify.isChecked());
                listAppPreference.setOnPreferenceClickListener(this);
                PreferenceScreen notifyEdge = (PreferenceScreen) findPreference("pref_notify_edge");
                SwitchPreference edgeEnable = (SwitchPreference) findPreference("edge_enable");
                ColorPreference primaryColor = (ColorPreference) findPreference("edge_primary_color");
                ColorPreference2 secondColor = (ColorPreference2) findPreference("edge_mixed_color");
                SeekBarPreference edgeSize = (SeekBarPreference) findPreference("edge_size");
                SeekBarPreference speed = (SeekBarPreference) findPreference("edge_anim_duration");
                ListPreference edgeStyle = (ListPreference) findPreference("edge_style");

                // The color rows are filled by hand. The red and magenta defaults must match those
                // in onPreferenceClick and rebuildEdgePreview.
                primaryColor.setColor(prefs.getInt("edge_primary_color", Color.RED));
                secondColor.setColor(prefs.getInt("edge_mixed_color", Color.MAGENTA));
                // The mixed flag decides whether the second color takes part in the preview; it
                // defaults to off, matching rebuildEdgePreview.
                secondColor.setMixedEnabled(prefs.getBoolean("edge_enable_mixed", false));
                primaryColor.setOnPreferenceClickListener(this);
                secondColor.setOnPreferenceClickListener(this);
                edgeSize.setOnPreferenceChangeListener(this);
                edgeEnable.setOnPreferenceChangeListener(this);
                speed.setOnPreferenceChangeListener(this);
                edgeStyle.setOnPreferenceChangeListener(this);
                // Toggling the second color stores the flag and rebuilds the preview at once,
                // without waiting for any other change.
                secondColor.setOnMixedToggleListener(new ColorPreference2.MixedToggleListener() {
                    @Override
                    public boolean onMixedToggled(Preference p, boolean enable) {
                        prefs.putBoolean("edge_enable_mixed", enable);
                        ((SettingsNotificationActivity) getActivity()).rebuildEdgePreview();
                        return false;
                    }
                });

                SwitchPreference defaultColor = (SwitchPreference) findPreference("edge_default_color");
                defaultColor.setOnPreferenceChangeListener(this);
                // Below API 21 the default-color switch is removed from the edge screen and set
                // off. As a result the primary color row enabled on the next step stays usable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    notifyEdge.removePreference(defaultColor);
                    defaultColor.setChecked(false);
                }

                primaryColor.setEnabled(!defaultColor.isChecked());
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }

        /**
         * Opens the app list only while the notification switch is on, and opens a color picker
         * for either color row seeded with its stored value. Returns true for every key, marking
         * each click handled.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            final PrefsManager prefs = GlanceApp.getSharedPrefWrapper(getActivity());
            if ("list_app_notify".equals(preference.getKey())) {
                SwitchPreference showNotify = (SwitchPreference) findPreference("show_notification");
                if (showNotify.isChecked()) {
                    Intent iApp = new Intent(getActivity(), NotificationAppsActivity.class);
                    startActivity(iApp);
                }
            } else if ("edge_primary_color".equals(preference.getKey())) {
                // Both color pickers hide the alpha slider and pass refreshOverlay true, so OK
                // rebuilds the preview.
                showColorPicker(preference, "edge_primary_color", prefs.getInt("edge_primary_color", Color.RED), null, false, true);
            } else if ("edge_mixed_color".equals(preference.getKey())) {
                showColorPicker(preference, "edge_mixed_color", prefs.getInt("edge_mixed_color", Color.MAGENTA), null, false, true);
            }

            return true;
        }

        /**
         * Returns true to let the row keep newValue, or false to reject it. Only the reminder and
         * edge-enable branches reject, when the matching purchase check fails. Switch values are
         * read both by toString and by Boolean casts, so they must arrive as Boolean.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            final PrefsManager prefs = GlanceApp.getSharedPrefWrapper(getActivity());
            // Switching on without listener access (API 18 and up) sends the user to the access
            // page and starts the service. Switching off only disables the app list and leaves the
            // service as it is.
            if ("show_notification".equals(preference.getKey())) {
                Logger.debug("notification changed: " + newValue.toString());
                if (newValue.toString().equals("true")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        if (!GlanceUtils.isNotificationListenerEnabled(getActivity(), NotificationListener.class)) {
                            showNotificationAccessSettings();
                            updateNotificationService("true");
                        }
                    }
                }
                Preference listAppPreference = (Preference) findPreference("list_app_notify");
                listAppPreference.setEnabled(newValue.toString().equals("true"));
            } else if ("remider_notification".equals(preference.getKey())) {
                SeekBarPreference reminderInterval = (SeekBarPreference) findPreference("remider_interval");
                CheckBoxPreference playRingtone = (CheckBoxPreference) findPreference("ck_remider_play_sound");
                // Turning reminders on requires the reminder purchase. Without it the switch is
                // set off, the purchase flow starts and false rejects the change. With no host
                // activity, only the switch is reset.
                if (newValue.toString().equals("true")) {
                    SettingsNotificationActivity settingsNotificationActivity = (SettingsNotificationActivity) getActivity();
                    if (settingsNotificationActivity != null && settingsNotificationActivity.checkPurchase("com.galverix.glance.notification_remider")) {
                        reminderInterval.setEnabled(true);
                        playRingtone.setEnabled(true);
                    } else {
                        // Same row as preference, looked up by the key just matched, so both
                        // setChecked calls act on one switch.
                        SwitchPreference reminderEnable = (SwitchPreference) findPreference("remider_notification");
                        reminderEnable.setChecked(false);
                        ((SwitchPreference) preference).setChecked(false);
                        if (settingsNotificationActivity != null) {
                            settingsNotificationActivity.buyItem("com.galverix.glance.notification_remider");
                        }
                        return false;
                    }
                } else {
                    reminderInterval.setEnabled(false);
                    playRingtone.setEnabled(false);
                }

            } else if ("edge_size".equals(preference.getKey())) {
                // parseInt needs integer text and throws otherwise. A size change rebuilds the
                // preview, a duration change does not.
                prefs.putInt("edge_size", Integer.parseInt(newValue.toString()));
                ((SettingsNotificationActivity) getActivity()).rebuildEdgePreview();
            } else if ("edge_anim_duration".equals(preference.getKey())) {
                prefs.putInt("edge_anim_duration", Integer.parseInt(newValue.toString()));
            } else if ("edge_default_color".equals(preference.getKey())) {
                // Stores the flag from the string form, but enables the primary row from a Boolean
                // cast. While the default color is on the primary row is disabled, because
                // rebuildEdgePreview then uses the theme accent instead of the stored color.
                prefs.putBoolean("edge_default_color", newValue.toString().equals("true"));
                ColorPreference primaryColor = (ColorPreference) findPreference("edge_primary_color");
                primaryColor.setEnabled(!((Boolean) newValue));
                ((SettingsNotificationActivity) getActivity()).rebuildEdgePreview();
            } else if ("edge_enable".equals(preference.getKey())) {
                SettingsNotificationActivity settingsNotificationActivity = (SettingsNotificationActivity) getActivity();
                // Only turning the frame on is gated by the lighting edge purchase; turning it off
                // always proceeds.
                if (((Boolean) newValue) && !settingsNotificationActivity.checkPurchase("com.galverix.glance.lighting_edge")) {
                    settingsNotificationActivity.buyItem("com.galverix.glance.lighting_edge");
                    return false;
                }
                Logger.debug("chk... requestPermissionNotify...+" + newValue);
                // When turned on without listener access, the user is sent to grant it and the
                // service is started, as for the notification switch.
                if (newValue.toString().equalsIgnoreCase("true")) {
                    if (!GlanceUtils.isNotificationListenerEnabled(getActivity(), NotificationListener.class)) {
                        Logger.debug("chk... requestPermissionNotify...");
                        showNotificationAccessSettings();
                        updateNotificationService("true");
                    }
                }
                prefs.putBoolean("edge_enable", (Boolean) newValue);
                // Turning on rebuilds the preview; turning off removes it.
                if ((Boolean) newValue)
                    ((SettingsNotificationActivity) getActivity()).rebuildEdgePreview();
                else if (settingsNotificationActivity.edgeView != null) {
                    try {
                        // The view may already be detached, so failures from hide or removal are
                        // ignored and the field is still cleared below.
                        settingsNotificationActivity.edgeView.hide();
                        settingsNotificationActivity.windowManager.removeViewImmediate(settingsNotificationActivity.edgeView);
                    } catch (Exception ex) {
                    }
                    settingsNotificationActivity.edgeView = null;
                }
            } else if ("edge_style".equals(preference.getKey())) {
                prefs.putString("edge_style", newValue.toString());
                ((SettingsNotificationActivity) getActivity()).rebuildEdgePreview();
            }
            return true;
        }

        /**
         * Each return to the screen rebuilds both switches from the stored flag combined with
         * current listener access. For example, show_notification stored true with access revoked
         * shows the switch off. The defaults differ: true for show_notification, false for
         * edge_enable.
         */
        @Override
        public void onResume() {
            try {
                super.onResume();
                PrefsManager prefs = GlanceApp.getSharedPrefWrapper(getActivity());
                boolean oldNoti = prefs.getBoolean("show_notification", true);
                Logger.debug("onResume notificationSetting " + (oldNoti && GlanceUtils.isNotificationListenerEnabled(getActivity(), NotificationListener.class)));
                SwitchPreference switchPreference = (SwitchPreference) findPreference("show_notification");
                switchPreference.setChecked(oldNoti && GlanceUtils.isNotificationListenerEnabled(getActivity(), NotificationListener.class));

                boolean oldEdgeEnable = prefs.getBoolean("edge_enable", false);
                SwitchPreference edgeEnablePreference = (SwitchPreference) findPreference("edge_enable");
                edgeEnablePreference.setChecked(oldEdgeEnable && GlanceUtils.isNotificationListenerEnabled(getActivity(), NotificationListener.class));

                // Marks the host activity's result as canceled on every resume.
                getActivity().setResult(RESULT_CANCELED);
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }
    }

    /**
     * Maps the stored style to a view class. blink_edge gives BlinkEdgeView and run_edge gives
     * RunningEdgeView. flash_edge, any unknown string and null all give LightingEdgeView.
     */
    private Class resolveEdgeClass(String style)
    {
        Class c = LightingEdgeView.class;
        if ("flash_edge".equals(style))
            c = LightingEdgeView.class;
        else if ("blink_edge".equals(style))
            c = BlinkEdgeView.class;
        else if ("run_edge".equals(style))
            c = RunningEdgeView.class;

        return c;
    }

    /**
     * Takes the preview down whenever the activity stops, so the overlay does not stay over other
     * screens. hide runs before removal, and the field is cleared even if either call throws.
     */
    @Override
    public void onStop() {
        if (edgeView != null)
        {
            try
            {
                edgeView.hide();
                windowManager.removeViewImmediate(edgeView);
            }
            catch (Exception ex){}

            edgeView = null;
        }

        super.onStop();
    }

    /**
     * Repeats the onStop cleanup for a view still set, then calls super. Any failure, including
     * one from super, is only logged.
     */
    @Override
    public void onDestroy() {
        try {
            if (edgeView != null) {
                try {
                    if (edgeView != null) {
                        edgeView.hide();
                        windowManager.removeViewImmediate(edgeView);
                    }
                } catch (Exception ex) {
                }
                edgeView = null;
            }

            super.onDestroy();
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    // Rebuilds the edge preview overlay from the current settings.
    protected void rebuildEdgePreview() {
        // Detaches the previous preview first, so at most one overlay is attached. A null or
        // already removed view throws, and that is ignored. Unlike onStop, hide is not called on
        // the old view.
        try {
            windowManager.removeViewImmediate(edgeView);
        } catch (Exception ex) {
        }

        try {
            edgeView = null;
            PrefsManager prefs = GlanceApp.getSharedPrefWrapper(this);
            WindowManager.LayoutParams params = null;
            // API 26 and up requires TYPE_APPLICATION_OVERLAY; older versions use
            // TYPE_SYSTEM_OVERLAY. On the newer path the not-touchable and not-focusable flags let
            // touches pass through to the settings list underneath.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
            } else {
                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT);
            }

            int screenHeightPx = 0;
            int screenWidthPx = 0;
            Display display = windowManager.getDefaultDisplay();
            // With a navigation bar, the real metrics cover the whole panel, bar included, where
            // getMetrics gives the app area without the bar. For example, a 1080x2340 panel with a
            // 126 px bar gives 1080x2214 from getMetrics in portrait, so the frame follows the panel.
            if (GlanceUtils.hasNavigationBar(getApplicationContext())) {
                DisplayMetrics metrics = new DisplayMetrics();
                display.getRealMetrics(metrics);
                screenHeightPx = metrics.heightPixels;
                screenWidthPx = metrics.widthPixels;
            } else {
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                screenHeightPx = metrics.heightPixels;
                screenWidthPx = metrics.widthPixels;
            }

            // The window spans the measured size and is anchored at the top left, so the frame
            // lines the screen edges.
            params.width = screenWidthPx;
            params.height = screenHeightPx;
            params.gravity = Gravity.START | Gravity.TOP;
            // When the default-color flag is set, the theme accent replaces the stored color; the
            // flag counts as set if it was never stored. For example, a stored blue with the flag
            // unset still draws the accent.
            int primaryColor = prefs.getInt("edge_primary_color", Color.RED);

            boolean hasDefaultPrimaryColor = prefs.getBoolean("edge_default_color", true);
            if (hasDefaultPrimaryColor) {
                primaryColor = getResources().getColor(R.color.material_accent);
            }
            // A resolved value of 0 falls back to the stored color, or red if none is stored.
            if (primaryColor == 0) {
                primaryColor = prefs.getInt("edge_primary_color", Color.RED);
            }

            int secondColor = prefs.getInt("edge_mixed_color", Color.MAGENTA);
            boolean hasMixedColor = prefs.getBoolean("edge_enable_mixed", false);
            // With mixing on, the builder gets two colors; otherwise it gets a one-element array
            // holding the primary color.
            if (hasMixedColor)
                edgeViewBuilder.setColors(primaryColor, secondColor);
            else
                edgeViewBuilder.setColors(new int[]{primaryColor});

            Class edgeViewType = resolveEdgeClass(prefs.getString("edge_style", "flash_edge"));
            // edge_size is stored as an int, default 5, and widened to a float stroke width; for
            // example 5 gives 5.0f.
            edgeView = edgeViewBuilder.setStrokeWidth(1.0f * prefs.getInt("edge_size", 5)).createView(edgeViewType);
            edgeView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_FULLSCREEN);
            edgeView.setVisibility(View.VISIBLE);
            // If addView throws, for example when overlay permission is missing, the error is only
            // logged and edgeView keeps the unattached view. The next rebuild's removal attempt
            // then throws and is ignored.
            windowManager.addView(edgeView, params);
        } catch (Exception e) {
            Logger.logException(e.getMessage(), e);
        }
    }
}
