/*
 * Settings screen for a lighting edge, a full-screen system overlay that draws a stroke around the
 * screen in the chosen colors. The activity owns the overlay. rebuildEdge drops any attached view
 * and adds a fresh one built from the stored color, mix and size settings, and onDestroy removes
 * it. The nested PrefsFragment shows the preference XML and writes each change to the shared
 * settings wrapper. It then calls into the activity to rebuild or remove the overlay, to check
 * isPurchased, or to start a purchase. Turning the feature on also sends the user to
 * notification-listener settings when access is not yet granted, and onResume re-syncs the switch
 * with that grant.
 */
package com.galverix.glance;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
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
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.galverix.glance.control.SeekBarPreference;
import com.galverix.glance.control.color.ColorPreference;
import com.galverix.glance.control.color.ColorPreference2;
import com.galverix.glance.service.NotificationListener;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.GlanceUtils;
import com.galverix.glance.util.Logger;
import com.galverix.glance.util.PrefsManager;

public class LightingEdgeSettingActivity extends BaseActivity {
    /**
     * Obtained in setupActivity; rebuildEdge, onDestroy and the fragment all use it to attach or
     * detach the overlay.
     */
    private WindowManager windowManager;
    /**
     * The overlay currently attached, or null. It is removed before every rebuild, so at most one
     * is attached at a time.
     */
    private View edgeView;
    /**
     * Created in setupActivity; rebuildEdge sets its colors and stroke width before each
     * createView.
     */
    private EdgeViewBuilder edgeBuilder;
    boolean changed = false;

    /**
     * Replaces the overlay with one built from the current settings. Any failure, such as a
     * missing overlay permission, is logged and leaves no view attached.
     */
    final void rebuildEdge(){
        try {
            try {
                // Fails harmlessly when edgeView is null or already detached; the error is ignored
                // on purpose.
                windowManager.removeViewImmediate(edgeView);
            } catch (Exception e) {
            }

            edgeView = null;

            // Reads from the settings wrapper, not the purchase preferences.
            PrefsManager prefs = GlanceApp.getSharedPrefWrapper(this);
            // TYPE_SYSTEM_OVERLAY needs the system alert window permission; without it addView
            // throws and the catch below logs it.
            WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, PixelFormat.TRANSLUCENT);

            int screenHeight = 0, screenWidth = 0;
            Display display = windowManager.getDefaultDisplay();
            // With a navigation bar, getRealMetrics includes the bar area so the stroke reaches
            // the physical edges. Otherwise getMetrics gives the usable display size.
            if (GlanceUtils.hasNavigationBar(getApplicationContext())) {
                DisplayMetrics realSize = new DisplayMetrics();
                display.getRealMetrics(realSize);
                screenHeight = realSize.heightPixels;
                screenWidth = realSize.widthPixels;
            } else {
                DisplayMetrics realSize = new DisplayMetrics();
                display.getMetrics(realSize);
                screenHeight = realSize.heightPixels;
                screenWidth = realSize.widthPixels;
            }
            p.width = screenWidth;
            p.height = screenHeight;

            // Anchored top-left at the full measured size, so the view covers the whole screen.
            p.gravity = Gravity.TOP | Gravity.START;

            boolean isCustomColor = false;
            int color = prefs.getInt("edge_primary_color", 0xffff0000);
            boolean isMixEnabled = prefs.getBoolean("edge_enable_mixed", false);
            boolean useDefaultColor = prefs.getBoolean("edge_default_color", true);
            // When the default color is on, the accent color resource replaces the stored primary
            // color.
            if (useDefaultColor) {
                color = getResources().getColor(R.color.material_accent);
            }

            // A resolved color of 0 falls back to the stored primary color. For example, with the
            // default on and an accent that resolves to 0, the stored value (default 0xffff0000)
            // is used.
            if (color != 0) {
                isCustomColor = true;
            }
            if (!isCustomColor) {
                color = prefs.getInt("edge_primary_color", 0xffff0000);
            }

            int colorMixed = prefs.getInt("edge_mixed_color", 0xffff00ff);
            // Mixed mode passes the two colors; otherwise a one-element array gives a single-color
            // edge.
            if (isMixEnabled) {
                edgeBuilder.setColors(color, colorMixed);
            } else {
                edgeBuilder.setColors(new int[]{color});
            }
            // "edge_size" is stored as an int (default 5) and used as the stroke width.
            edgeView = edgeBuilder.setStrokeWidth((float) prefs.getInt("edge_size", 5)).createView(LightingEdgeView.class);
            // Fullscreen with sticky immersive flags is requested on the overlay view itself.
            edgeView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            edgeView.setVisibility(View.VISIBLE);
            // Uses the size, gravity and flags set above.
            windowManager.addView(edgeView, p);
        }catch (Exception e){
            Logger.error(e.getMessage(), e);
        }
    }

    /**
     * A separate field from BaseActivity's private prefs; setupActivity assigns it the purchase
     * wrapper.
     */
    PrefsManager prefs = null;
    /**
     * Sets up windowManager and edgeBuilder, which rebuildEdge needs before any fragment callback
     * can call it. It also stores "lighting_edge_setting_old" as true in the settings. Errors are
     * logged so the screen still opens.
     */
    @Override
    public void setupActivity(Bundle savedInstanceState) {

        try {
            setContentView(R.layout.setting_edge_activity);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            edgeBuilder = new EdgeViewBuilder(LightingEdgeSettingActivity.this);

            GlanceApp.getSharedPrefWrapper(this).putBoolean("lighting_edge_setting_old", true);

            prefs = ((GlanceApp)getApplication()).getPurchasePrefWrapper();
        }catch (Exception e){
            Logger.error(e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        try {
            try {
                windowManager.removeViewImmediate(edgeView);
            } catch (Exception e) {
            }
            edgeView = null;
            super.onDestroy();
        }catch (Exception e){
            Logger.error(e.getMessage());
        }
    }

    /**
     * Works only inside LightingEdgeSettingActivity, because its callbacks cast getActivity() to
     * that class.
     */
    public static class PrefsFragment extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

        /**
         * Shows a hint, then opens the system notification listener settings with request code
         * 118. On return, onResume re-reads the grant.
         */
        private void requestNotificationAccess() {
            Toast.makeText(getActivity(), R.string.message_notification_permission, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(intent, 118);
        }

        /**
         * Compares against the string "true". API 19 and up uses NotificationListener, and exactly
         * API 18 uses NotificationListener18. Older versions do nothing.
         */
        private void setNotificationServiceEnabled(String isEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (isEnabled.equals("true")) {
                    Intent serviceIntent = new Intent(getActivity(), NotificationListener.class);
                    this.getActivity().startService(serviceIntent);
                } else {
                    Intent serviceIntent = new Intent(getActivity(), NotificationListener.class);
                    this.getActivity().stopService(serviceIntent);
                }

            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (isEnabled.equals("true")) {
                    Intent serviceIntent = new Intent(getActivity(), NotificationListener18.class);
                    this.getActivity().startService(serviceIntent);
                } else {
                    Intent serviceIntent = new Intent(getActivity(), NotificationListener18.class);
                    this.getActivity().stopService(serviceIntent);
                }
            }
        }

        /**
         * Checks whether the component's flattened name appears in the secure
         * "enabled_notification_listeners" setting. The check is a substring match. A null
         * setting, meaning no listener is granted, gives false.
         */
        private boolean isNotificationListenerEnabled(Context context, Class cls) {

            ComponentName cn = new ComponentName(context, cls);

            String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");

            if (flat != null)
                return flat.contains(cn.flattenToString());

            return false;
        }

        /**
         * Points the preference manager at the settings file before loading the XML, so the
         * preferences read and write the same store as the settings wrapper.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {
                super.onCreate(savedInstanceState);

                getPreferenceManager().setSharedPreferencesName(AppConstants.SETTINGS_PREFS_NAME);
                addPreferencesFromResource(R.xml.setting_lighting_edge);

                PrefsManager prefs = GlanceApp.getSharedPrefWrapper(getActivity());
                SwitchPreference defaultColorSwitch;
                PreferenceScreen notifyEdgeScreen = (PreferenceScreen) findPreference("pref_notify_edge");
                SwitchPreference prefEnabled = (SwitchPreference) findPreference("edge_enable");
                ColorPreference cpPrimaryColor = (ColorPreference) findPreference("edge_primary_color");

                ColorPreference2 cpMixedColor = (ColorPreference2) findPreference("edge_mixed_color");
                SeekBarPreference prefEdgeSize = (SeekBarPreference) findPreference("edge_size");
                SeekBarPreference edgeAnimDuration = (SeekBarPreference) findPreference("edge_anim_duration");

                // The color pickers are seeded with the same defaults rebuildEdge uses, so the
                // preview and the overlay agree.
                cpPrimaryColor.setColor(prefs.getInt("edge_primary_color", 0xffff0000));
                cpMixedColor.setColor(prefs.getInt("edge_mixed_color", 0xffff00ff));

                boolean isMixEnabled = prefs.getBoolean("edge_enable_mixed", false);
                cpMixedColor.setMixedEnabled(isMixEnabled);

                cpPrimaryColor.setOnPreferenceClickListener(this);
                cpMixedColor.setOnPreferenceClickListener(this);
                prefEdgeSize.setOnPreferenceChangeListener(this);
                prefEnabled.setOnPreferenceChangeListener(this);
                edgeAnimDuration.setOnPreferenceChangeListener(this);

                // Mixed-mode toggling is handled by a separate listener that gets this fragment
                // and the settings wrapper.
                cpMixedColor.setOnMixedToggleListener(new MixedColorToggleListener(this, prefs));

                defaultColorSwitch = (SwitchPreference)findPreference("edge_default_color");
                defaultColorSwitch.setOnPreferenceChangeListener(this);
                // Before Lollipop, the default-color switch is removed and unchecked, so the
                // primary color picker below stays enabled.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    notifyEdgeScreen.removePreference(defaultColorSwitch);
                    defaultColorSwitch.setChecked(false);
                }
                // The primary picker is disabled while the accent default is in use.
                cpPrimaryColor.setEnabled(!defaultColorSwitch.isChecked());


            }catch (Exception e){
                Logger.error(e.getMessage());
            }
        }

        /**
         * Returning false rejects the change, so the switch stays as it was; every other path
         * returns true and lets the preference keep the new value.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            PrefsManager prefs = GlanceApp.getSharedPrefWrapper(getActivity());
            if("edge_enable".equals(preference.getKey())) {

                // Turning the feature on without owning it starts a purchase and rejects the
                // change. In that case nothing is stored and no overlay is built.
                if((Boolean)newValue && !((LightingEdgeSettingActivity) getActivity()).isPurchased("com.galverix.glance.lighting_edge")){
                    ((LightingEdgeSettingActivity)getActivity()).purchase("com.galverix.glance.lighting_edge");
                    return false;
                }else {
                    Logger.debug("chk... requestPermissionNotify...+" + newValue);
                    // Asks for notification access and starts the listener service only when
                    // access is not yet granted.
                    if (newValue.toString().equalsIgnoreCase("true")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            if (!isNotificationListenerEnabled(getActivity(), NotificationListener.class)) {
                                Logger.debug("chk... requestPermissionNotify...");
                                requestNotificationAccess();
                                setNotificationServiceEnabled("true");
                            }

                        } else if (!isNotificationListenerEnabled(getActivity(), NotificationListener18.class)) {
                            requestNotificationAccess();
                            setNotificationServiceEnabled("true");
                        }
                    }
                }

                // Stored even while access is pending; onResume shows the switch off until access
                // is granted.
                prefs.putBoolean("edge_enable", (Boolean)newValue);
                if((Boolean)newValue) {
                    ((LightingEdgeSettingActivity) getActivity()).rebuildEdge();
                } else {
                    LightingEdgeSettingActivity activity = (LightingEdgeSettingActivity) getActivity();
                    try {
                        // Detaching may fail when no overlay is attached; the error is ignored and
                        // the reference is cleared.
                        activity.windowManager.removeViewImmediate(activity.edgeView);
                    } catch (Exception e) {
                    }
                    activity.edgeView = null;
                }
            }else if("edge_size".equals(preference.getKey())){
                // The seek bar delivers its value as an object, which is parsed from its string
                // form. For example, "8" is stored as 8, and the rebuild draws an 8-pixel stroke.
                int edgeSize = Integer.parseInt(newValue.toString());
                prefs.putInt("edge_size", edgeSize);
                ((LightingEdgeSettingActivity) getActivity()).rebuildEdge();
            }
            else if("edge_anim_duration".equals(preference.getKey())){
                int edgeDuration = Integer.parseInt(newValue.toString());
                // Only stored; rebuildEdge does not read the duration, so no rebuild is needed.
                prefs.putInt("edge_anim_duration", edgeDuration);
            }
            else if("edge_default_color".equals(preference.getKey())){
                // While the default is on, the primary picker is disabled and the rebuild switches
                // to the accent color.
                prefs.putBoolean("edge_default_color", newValue.toString().equals("true"));
                ((ColorPreference)findPreference("edge_primary_color")).setEnabled(!(Boolean)newValue);
                ((LightingEdgeSettingActivity) getActivity()).rebuildEdge();
            }
            return true;
        }

        /**
         * Opens a color picker seeded with the stored color for the clicked key, with the alpha
         * slider hidden. Returns false in every case.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            PrefsManager prefs = GlanceApp.getSharedPrefWrapper(getActivity());
            if("edge_primary_color".equals(preference.getKey())) {
                int color = prefs.getInt("edge_primary_color", 0xffff0000);
                showColorPicker(preference, "edge_primary_color", color, null, false, true);
            }else if("edge_mixed_color".equals(preference.getKey())) {
                int color = prefs.getInt("edge_mixed_color", 0xffff00ff);
                showColorPicker(preference, "edge_mixed_color", color, null, false, true);
            }
            return false;
        }

        /**
         * The selection, OK and cancel listeners each get the fragment, key, preference and
         * oldKey. The cancel listener also gets the color the dialog started with.
         */
        private void showColorPicker(final Preference preference, final String key, int currentColor, final String oldKey, boolean showAlpha, final boolean isSetting) {

            ColorPickerDialogBuilder.with(getActivity())
                    .setTitle(R.string.title_notify_color)
                    .initialColor(currentColor)
                    .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                    .showAlphaSlider(showAlpha)
                    .density(12)
                    .setOnColorSelectedListener(new ColorChangedListener(this, key, preference, oldKey))
                    .setPositiveButton(R.string.label_ok, new ColorOkListener(this, key, preference, oldKey, isSetting))
                    .setNegativeButton(R.string.color_picker_cancel, new ColorCancelListener(this, key, currentColor, preference, oldKey))
                    .build()
                    .show();
        }

        /**
         * The switch shows on only when it is stored as enabled and notification access is
         * granted. Below API 18 it is left as loaded.
         */
        @Override
        public void onResume() {
            try {
                super.onResume();

                Logger.debug("chk... resume...");
                PrefsManager prefs = GlanceApp.getSharedPrefWrapper(getActivity());
                boolean edgeEnable = prefs.getBoolean("edge_enable", false);
                boolean enable = false;
                SwitchPreference prefEnabled = (SwitchPreference) findPreference("edge_enable");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if(!edgeEnable){
                        enable = false;
                    } else {
                        if(isNotificationListenerEnabled(getActivity(), NotificationListener.class)){
                            enable = true;
                        } else{
                            enable = false;
                        }
                    }
                    prefEnabled.setChecked(enable);
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if(!edgeEnable){
                        enable = false;
                    } else {
                        if(isNotificationListenerEnabled(getActivity(), NotificationListener18.class)){
                            enable = true;
                        } else{
                            enable = false;
                        }
                    }
                    prefEnabled.setChecked(enable);
                }
                // Sets RESULT_CANCELED on every resume, whatever changed on this screen.
                getActivity().setResult(Activity.RESULT_CANCELED);

            }catch (Exception e){
                Logger.error(e.getMessage());
            }
        }

    }
}
