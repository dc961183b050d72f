/*
 * Builds the about settings screen: the activity supplies only its layout through
 * setupContentView, and the nested fragment loads the about preferences from XML against the
 * shared settings file. Four entries react to clicks; three open a market listing for another
 * package through GlanceUtils.openMarketLink, and the about entry asks the hosting activity for
 * its version dialog.
 */
package com.galverix.glance.activity;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.galverix.glance.GlanceApp;
import com.galverix.glance.R;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.GlanceUtils;
import com.galverix.glance.util.Logger;

public class SettingsAboutActivity extends SettingsBaseActivity
{
	public static class PrefsFragment extends PreferenceFragment
			implements android.preference.Preference.OnPreferenceChangeListener, android.preference.Preference.OnPreferenceClickListener
	{

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			try
			{
				super.onCreate(savedInstanceState);
				android.preference.PreferenceManager preferenceManager = getPreferenceManager();
				preferenceManager.setSharedPreferencesName(AppConstants.SETTINGS_PREFS_NAME);
				GlanceApp.getSharedPrefWrapper(getActivity());
				addPreferencesFromResource(R.xml.pref_settings_about);
				// Each key must exist in the XML; a missing one throws, the catch below logs it,
				// and the listeners after it stay unset.
				findPreference("rounded_corner").setOnPreferenceClickListener(this);
				findPreference("beatwave").setOnPreferenceClickListener(this);
				findPreference("floating_bar").setOnPreferenceClickListener(this);
				findPreference("about_us").setOnPreferenceClickListener(this);
			}
			catch (Exception e)
			{
				Logger.error(e.getMessage());
			}
		}

		@Override
		public boolean onPreferenceChange(Preference pref, Object newValue)
		{
			return false;
		}

		@Override
		public boolean onPreferenceClick(Preference pref)
		{
			// Keys are compared ignoring case.
			if ("rounded_corner".equalsIgnoreCase(pref.getKey()))
				GlanceUtils.openMarketLink(getActivity(), "com.galverix.rounded.corner");
			else if ("beatwave".equalsIgnoreCase(pref.getKey()))
				GlanceUtils.openMarketLink(getActivity(), "com.galverix.tonematrix");
			else if ("floating_bar".equalsIgnoreCase(pref.getKey()))
				GlanceUtils.openMarketLink(getActivity(), "com.galverix.shortcut");
			else if ("about_us".equalsIgnoreCase(pref.getKey()))
				((SettingsAboutActivity)getActivity()).showVersionDialog();
			// Returning false for every key leaves the click unconsumed, so the preference's
			// default click handling still runs.
			return false;
		}
	}


	@Override
	public void setupContentView(Bundle savedInstanceState)
	{
		setContentView(R.layout.a_settings_about);
	}
}
