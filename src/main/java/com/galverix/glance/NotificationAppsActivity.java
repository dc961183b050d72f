/*
 * Shows a preference fragment whose entries an AppsLoadTask fills, starting it with false on
 * creation and again with a flipped flag when the checkable menu item is toggled. The fragment
 * reads and writes the settings preferences file rather than the default one.
 * GlanceApp.syncSharedPref runs on every pause and again on destroy.
 */
package com.galverix.glance;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.Logger;

public class NotificationAppsActivity extends AppCompatActivity {

    AppsPrefsFragment appsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_apps);

        // The lookup must follow setContentView, because the fragment exists only once the layout
        // that declares it has been inflated.
        appsFragment = (AppsPrefsFragment) getFragmentManager().findFragmentById(R.id.fragment2);
        // The first load passes false; only the menu toggle can pass true.
        new AppsLoadTask(this, this).execute(false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.lst_apps_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        GlanceApp app = (GlanceApp)getApplication();
        app.syncSharedPref();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Clears the preference screen only when one exists; a fragment with no screen yet
                // is skipped.
                if (appsFragment.getPreferenceScreen() != null) {
                    appsFragment.getPreferenceScreen().removeAll();
                }

                NavUtils.navigateUpFromSameTask(this);
                finish();
                result = true;
                break;
            case R.id.action_show_system:
                if (appsFragment != null) {
                    // The flag comes from the state before the toggle below: an unchecked item
                    // sends true and becomes checked, and a checked item sends false and becomes
                    // unchecked.
                    new AppsLoadTask(this, this).execute(!item.isChecked());
                    item.setChecked(!item.isChecked() ? true : false);
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onPause() {
        GlanceApp app = (GlanceApp)getApplication();
        app.syncSharedPref();

        super.onPause();
    }

    public static class AppsPrefsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {
                super.onCreate(savedInstanceState);

                // Points this fragment's preferences at the AppConstants.SETTINGS_PREFS_NAME file;
                // it must be set before any preferences are attached for them to bind to that
                // file.
                getPreferenceManager().setSharedPreferencesName(AppConstants.SETTINGS_PREFS_NAME);
            } catch (Exception ex) {
                Logger.error(ex.getMessage());
            }
        }

        @Override
        public void onResume() {
            try {
                super.onResume();
                // Sets the result to canceled on every resume, so a caller that started this
                // screen for a result gets RESULT_CANCELED unless a later call sets another
                // result.
                getActivity().setResult(Activity.RESULT_CANCELED);
            } catch (Exception ex) {
                Logger.error(ex.getMessage());
            }
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }
    }
}
