/*
 * Shows installed apps as on/off switches keyed by package name, inside a preference fragment
 * bound to the settings preferences file. Every list build goes through AppsLoadTask, which shows
 * a progress dialog, queries packages on a background thread using its search text and a
 * system-app flag, builds a new preference screen and swaps it into the fragment on the main
 * thread. The action bar search toggles a custom text field: submitting it reloads with the typed
 * query, and closing it reloads with an empty query. The system-apps menu item flips
 * showSystemApps and reloads.
 */
package com.galverix.glance.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galverix.glance.GlanceApp;
import com.galverix.glance.R;
import com.galverix.glance.apps.AppLister;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.Logger;
import com.galverix.glance.util.PrefsManager;

import java.util.List;

public class NotificationAppsActivity extends AppCompatActivity {
    /**
     * True while the action bar shows the search field; toggleSearch reads it to pick the close or
     * open branch and then flips it.
     */
    private boolean searching = false;
    private EditText searchField;
    /**
     * Captured in onPrepareOptionsMenu so toggleSearch can swap its icon; toggleSearch relies on
     * that having run before the first search click.
     */
    private MenuItem searchMenuItem;
    /**
     * Passed to every reload so a search keeps the current system-app choice; onCreate's first
     * load passes false, matching this initial value.
     */
    private boolean showSystemApps = false;
    private AppsPrefsFragment prefsFragment;

    private void toggleSearch() {
        android.support.v7.app.ActionBar bar = getSupportActionBar();
        if (searching) {
            bar.setDisplayShowCustomEnabled(false);
            bar.setDisplayShowTitleEnabled(true);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
            searchMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_search));
            searching = false;
            // Closing search reloads with an empty query, so the full list returns instead of the
            // last filtered one.
            new AppsLoadTask(this, "")
                    .execute(showSystemApps);
        } else {
            bar.setDisplayShowCustomEnabled(true);
            bar.setCustomView(R.layout.actionbar_search);
            bar.setDisplayShowTitleEnabled(false);
            // The field belongs to the custom view set just above, so it is looked up again each
            // time search opens.
            searchField = (EditText) bar.getCustomView()
                    .findViewById(R.id.searchField);
            searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the keyboard's search action reloads; other actions return false so the
                    // default editor handling still applies.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        new AppsLoadTask(NotificationAppsActivity.this, v.getText().toString()).execute(showSystemApps);
                        handled = true;
                    }
                    return handled;
                }
            });
            searchField.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
            searchMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_close_search));
            searching = true;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_notification_apps);
        // The fragment is declared in the layout, so it exists once setContentView returns; every
        // AppsLoadTask writes its screen into it.
        prefsFragment = (AppsPrefsFragment) getFragmentManager().findFragmentById(R.id.fragment2);
        AppsLoadTask task = new AppsLoadTask(this, "");
        task.execute(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_notification_apps, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean act = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation empties the fragment's switch list, leaves and returns true
                // without reaching the super call below.
                if (prefsFragment.getPreferenceScreen() != null)
                    prefsFragment.getPreferenceScreen().removeAll();
                NavUtils.navigateUpFromSameTask(this);
                finish();
                return act;
            case R.id.action_search:
                toggleSearch();
                break;

            case R.id.action_show_system:
                if (prefsFragment != null) {
                    // The reload uses the negated check state because the item is flipped only on
                    // the next line; an unchecked item loads with true, becomes checked, and
                    // showSystemApps becomes true.
                    new AppsLoadTask(this, "")
                            .execute(!item.isChecked());
                    item.setChecked(!item.isChecked());
                    showSystemApps = item.isChecked();
                }
                break;

            default:
                break;
        }
        // The search and system-app cases still fall through to the superclass handler, whose
        // result is returned.
        act = super.onOptionsItemSelected(item);
        return act;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        searchMenuItem = menu.findItem(R.id.action_search);
        return super.onPrepareOptionsMenu(menu);
    }

    public static class AppsPrefsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {
                super.onCreate(savedInstanceState);
                // The name is set before any preference is created, so the app switches read and
                // write that preferences file.
                getPreferenceManager().setSharedPreferencesName(AppConstants.SETTINGS_PREFS_NAME);
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }

        @Override
        public void onResume() {
            try {
                super.onResume();
                getActivity().setResult(Activity.RESULT_CANCELED);
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }

    }

    /**
     * One instance serves one load: the dialog shows in onPreExecute, the work runs in
     * doInBackground, and the dialog closes in onPostExecute.
     */
    private class AppsLoadTask extends AsyncTask<Boolean, Void, Boolean> {
        private ProgressDialog progressDialog;
        private Context context;
        private String query;

        public AppsLoadTask(Context c, String query) {
            // Callers pass the activity, whose window the dialog needs; the preferences are built
            // with that context too.
            progressDialog = new ProgressDialog(c);
            context = c;
            this.query = query;
        }

        private boolean loadApps(boolean showSystemApps) {
            boolean success = true;

            PackageManager pm = context.getPackageManager();
            AppLister al = new AppLister(getApplicationContext());
            List<String> results = al.searchPackages(showSystemApps, query);
            PrefsManager sp = GlanceApp.getSharedPrefWrapper(context);
            // A new screen is built on each run instead of editing the shown one, so the
            // background thread never touches the visible list until the swap.
            PreferenceScreen screen = prefsFragment.getPreferenceManager().createPreferenceScreen(context);

            for (String p : results) {
                SwitchPreference pref = new SwitchPreference(context);
                pref.setTitle(al.getAppLabel(p));
                pref.setDefaultValue(false);
                // The package name becomes the preference key, so each switch's state is saved
                // under that package.
                pref.setKey(p);
                pref.setIcon(al.getAppIcon(p));
                // The shown state comes from the wrapper, with false when the package has no
                // stored value.
                pref.setChecked(sp.getBoolean(p, false));
                screen.addPreference(pref);
            }

            // The swap changes the fragment's list, so it runs on the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The old screen is emptied before the new one replaces it, so no stale
                    // switches remain attached.
                    if (prefsFragment.getPreferenceScreen() != null)
                        prefsFragment.getPreferenceScreen().removeAll();
                    prefsFragment.setPreferenceScreen(screen);
                }
            });
            return success;
        }

        protected Boolean loadInBackground(Boolean... args) {
            return loadApps(args[0]);
        }

        protected void finishLoading(Boolean success) {
            // The dialog is dismissed only if it is still showing, and the failure toast depends
            // on that too.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                if (!success) {
                    Toast.makeText(context, R.string.apps_load_failed, 5).show();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Boolean... args) {
            return loadInBackground(args);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            finishLoading(success);
        }

        @Override
        protected void onPreExecute() {
            try {
                // The dialog shows before the background work starts; if showing fails, the error
                // is logged and the load still runs.
                this.progressDialog.setMessage("Loading...");
                this.progressDialog.show();
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }
    }
}
