/*
 * Support and help settings. The uninstall, feedback and donate rows hand off to methods on the
 * owning activity, reached through a cast. A guide section is filled with text for the detected
 * device family. The helper checks run in a fixed order and the first match picks the category
 * title and a header and body text. Both texts are then shown in red as the summaries of the rows
 * named miui and miui_1. On a device matching no check, the guide category is taken off the about
 * screen and both texts are empty.
 */
package com.galverix.glance.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.galverix.glance.GlanceApp;
import com.galverix.glance.R;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.DeviceUtils;
import com.galverix.glance.util.Logger;

public class SettingsSupportActivity extends SettingsBaseActivity {
    @Override
    public void setupContentView(Bundle savedInstanceState) {
        setContentView(R.layout.a_settings_support);
    }

    public static class PrefsFragment extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {
                super.onCreate(savedInstanceState);
                getPreferenceManager().setSharedPreferencesName(AppConstants.SETTINGS_PREFS_NAME);
                GlanceApp.getSharedPrefWrapper(getActivity());

                addPreferencesFromResource(R.xml.pref_settings_support);
                findPreference("uninstall").setOnPreferenceClickListener(this);
                findPreference("feedback").setOnPreferenceClickListener(this);
                findPreference("donate").setOnPreferenceClickListener(this);
                PreferenceCategory guideCategory = (PreferenceCategory) findPreference("guide");
                Preference miui = (Preference) findPreference("miui");
                Preference miui_setting = (Preference) findPreference("miui_1");

                PreferenceScreen about = (PreferenceScreen) findPreference("about");
                CharSequence headerText;
                CharSequence bodyText;

                boolean isMiui = DeviceUtils.isMiui();

                // On API 23 and up the miui row is removed from the category, though its summary
                // is still set further down.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    guideCategory.removePreference(miui);
                }

                // Checks stop at the first match, so a device matching two helpers gets the texts
                // of the earlier branch.
                if (isMiui) {
                    // Blank title, so the row shows only the red header summary.
                    miui.setTitle("");
                    guideCategory.setTitle(R.string.guide_miui);
                    headerText = getText(R.string.guide_contain_miui_user_leave_permission_denied_header);
                    bodyText = getText(R.string.guide_contain_miui_user_leave_permission_denied_body);
                } else if (DeviceUtils.isHuawei()) {
                    miui.setTitle("");
                    guideCategory.setTitle(R.string.guide_huawei);
                    headerText = getText(R.string.guide_contain_huawei_protect_manager_header);
                    bodyText = getText(R.string.guide_contain_huawei_protect_manager_body);
                } else if (DeviceUtils.isMeizu()) {
                    // This branch has no body text, so the miui_1 row is removed and only the
                    // header remains.
                    guideCategory.removePreference(miui_setting);
                    miui.setTitle("");
                    guideCategory.setTitle(R.string.guide_meizu);
                    headerText = getText(R.string.guide_contain_meizu_security_header);
                    bodyText = "";
                } else if (DeviceUtils.isOppoFamily()) {
                    miui.setTitle("");
                    guideCategory.setTitle(R.string.guide_oppo_family);
                    headerText = getText(R.string.guide_contain_oppo_family_manager_header);
                    bodyText = getText(R.string.guide_contain_oppo_family_manager_body);
                } else if (DeviceUtils.isSamsung(getActivity())) {
                    miui.setTitle("");
                    guideCategory.setTitle(R.string.guide_samsung);
                    // This branch has a body but no header, so the miui row keeps an empty red
                    // summary.
                    headerText = "";
                    bodyText = getText(R.string.guide_contain_samsung_manager_body);
                } else {
                    // No match: the miui_1 row and the guide category are removed and both texts
                    // are empty.
                    guideCategory.removePreference(miui_setting);
                    guideCategory.removePreference(guideCategory);
                    about.removePreference(guideCategory);
                    bodyText = "";
                    headerText = "";
                }

                // The red span covers the whole text; for an empty text it spans 0 to 0.
                Spannable sb = new SpannableString(headerText);
                ForegroundColorSpan headerColorSpan = new ForegroundColorSpan(Color.RED);
                sb.setSpan(headerColorSpan, 0, sb.length(), 0);
                miui.setSummary(sb);

                sb = new SpannableString(bodyText);
                sb.setSpan(new ForegroundColorSpan(Color.RED), 0, sb.length(), 0);
                miui_setting.setSummary(sb);
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }

        /**
         * Each branch casts the host to SettingsSupportActivity, so the fragment must be hosted by
         * it. Returns true for every click, unknown keys included.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if ("uninstall".equals(preference.getKey())) {
                SettingsSupportActivity supportActivity = (SettingsSupportActivity) getActivity();
                supportActivity.uninstallApp();
            } else if ("feedback".equals(preference.getKey())) {
                SettingsSupportActivity supportActivity = (SettingsSupportActivity) getActivity();
                supportActivity.showFeedbackDialog();
            } else if ("donate".equals(preference.getKey())) {
                SettingsSupportActivity supportActivity = (SettingsSupportActivity) getActivity();
                supportActivity.showDonateDialog();
            }

            return true;
        }

        /**
         * Returns false for every change; onCreate sets only click listeners, so no row here calls
         * this.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            return false;
        }
    }

}
