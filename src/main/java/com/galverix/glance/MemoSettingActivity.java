/*
 * Settings screen for a single memo text. The activity only inflates its layout and turns on the
 * up button. The nested PreferenceFragment binds to the app's named preferences file, loads the
 * memo preference from XML and shows its text as the summary. It updates that summary on every
 * change and marks the activity result as cancelled each time it resumes.
 */
package com.galverix.glance;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.Logger;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class MemoSettingActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.layout_settings_memo);
			
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
						
		}catch(Exception x){Logger.error(x.getMessage());}
	}
	
	public static class PrefsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,Preference.OnPreferenceClickListener{

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Returning false leaves clicks to the preference's default handling.
			return false;
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object objValue) {
			
			// The summary is set from the incoming value before it is stored; returning true lets
			// the change be saved.
			if("txtMemo".equals(preference.getKey())){
								
				EditTextPreference editTextPreference = (EditTextPreference) findPreference("txtMemo");				
				editTextPreference.setSummary(objValue.toString());
			}
			
			return true;
		}		
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			try{
				super.onCreate(savedInstanceState);
				
				// Must come before addPreferencesFromResource so the loaded preferences read and
				// write that file rather than the default one.
				getPreferenceManager().setSharedPreferencesName(AppConstants.SETTINGS_PREFS_NAME);
				
				// Load the preferences from an XML resource
				addPreferencesFromResource(R.xml.settings_memo);				
				
				EditTextPreference editTextPreference = (EditTextPreference) findPreference("txtMemo");				
				editTextPreference.setSummary(editTextPreference.getText());
				
				((EditTextPreference) findPreference("txtMemo")).setOnPreferenceChangeListener(this);
				
			}catch(Exception v){Logger.error(v.getMessage());}
		}
		
		@Override
		public void onResume() {
			try{
				super.onResume();
				
				// Runs on every resume, so the result stays RESULT_CANCELED unless something sets
				// it later.
				this.getActivity().setResult(Activity.RESULT_CANCELED);
			}catch(Exception e){Logger.error(e.getMessage());}
		}

		
	}

}
