/*
 * Application object that keeps the settings and purchase shared preferences in step with the
 * SettingsStore provider in both directions. syncProvider pulls provider strings into preferences
 * as booleans, ints, string sets or strings. syncSharedPref pushes preferences back as strings,
 * skips localOnlyKeys, and broadcasts a cache-clear when anything changed. onCreate must run
 * first, since it fills localOnlyKeys and purchaseSkus and creates purchasePrefWrapper. The static
 * overlay helpers share the class lock and record whether the service was started manually.
 */
package com.galverix.glance;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.galverix.glance.data.SettingsStore;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.GlanceUtils;
import com.galverix.glance.util.Logger;
import com.galverix.glance.util.PrefsManager;
import com.galverix.glance.service.OverlayService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class GlanceApp extends Application {


	/**
	 * Shared across the process and lazily created by getSharedPrefWrapper, but also replaced by
	 * onCreate and by every syncSharedPref call, so an instance a caller holds may no longer be
	 * the current one.
	 */
	private static PrefsManager sharedPrefWrapper;
	/**
	 * Keys kept only on this device: syncSharedPref never copies them into the provider, for
	 * either preference file. Filled in onCreate.
	 */
	public static List<String> localOnlyKeys = new ArrayList<String>();
	static private List<String> purchaseSkus = new ArrayList<String>();

	public GlanceApp() {
		super();
		Logger.debug("init Glance app...");

	}

	public static PrefsManager getSharedPrefWrapper(Context context) {
		if (sharedPrefWrapper == null) {
			sharedPrefWrapper = new PrefsManager(context,
					AppConstants.SETTINGS_PREFS_NAME);
			Logger.debug("init sharedPrefWrapper...");
		}
		return sharedPrefWrapper;
	}

	/**
	 * Being static synchronized, this shares the GlanceApp.class lock with startOverlayService and
	 * stopOverlayService, so a start cannot interleave with a stop.
	 */
	public static synchronized void startOverlay(Context context,
			Map<String, Boolean> extras) {

		if (!GlanceUtils.isServiceRunning(context, OverlayService.class)) {
			PrefsManager prefsMgr = new PrefsManager(context,
					AppConstants.SETTINGS_PREFS_NAME);

			Intent i = new Intent(context, OverlayService.class);

			if (extras != null && !extras.isEmpty()) {
				for (String key : extras.keySet()) {
					i.putExtra(key, extras.get(key));
				}

			}
			context.startService(i);

			// The manual-start flag is set only when this call actually started the service; if it
			// was already running, nothing changes.
			prefsMgr.putBoolean(AppConstants.START_SERVICE_MANUALLY_KEY, true);
		}
	}

	/**
	 * True only for strings Integer.parseInt accepts: "42" or "-7" pass, while "3.5", "" or
	 * "2147483648" (beyond int range) fail, and syncProvider then stores them as strings.
	 */
	private boolean isNumeric(String str) {
		try {
			Integer.parseInt(str);
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	public static void startOverlayService(Context context) {
		synchronized (GlanceApp.class) {
			if (!GlanceUtils.isServiceRunning(context, OverlayService.class)) {
				Intent i = new Intent(context, OverlayService.class);
				context.startService(i);
			}
		}

	}

	public static void stopOverlayService(Context context) {
		synchronized (GlanceApp.class) {

			PrefsManager prefsMgr = new PrefsManager(context,
					AppConstants.SETTINGS_PREFS_NAME);
			prefsMgr.putBoolean(AppConstants.START_SERVICE_MANUALLY_KEY, false);
			Intent i = new Intent(context, OverlayService.class);

			context.stopService(i);
		}
	}

	// copies the settings stored in the provider into the local shared preferences
	public synchronized void syncProvider() {
		try {
			Logger.debug("syncProvider...");
			HashMap<String, String> settings = SettingsStore
					.getAllSettings(getApplicationContext());
			PrefsManager sharedPrefWrapper = new PrefsManager(
					getApplicationContext(),
					AppConstants.SETTINGS_PREFS_NAME);
			// Current preference values are read once before the loop, so every comparison uses
			// this snapshot rather than values written during the sync.
			Map<String, ?> mapPbackSharedPref = sharedPrefWrapper.preferences
					.getAll();

			if (settings != null) {
				for (Map.Entry<String, String> entry : settings.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					try {

						// These keys are always stored as strings, even when the value looks
						// numeric, so an icon_size of "48" stays the string "48" rather than the
						// int 48.
						if ((key.equals("txt_time_refresh")
								|| key.equals("icon_size")
								|| key.equals("corner_bottom_left")
								|| key.equals("corner_top_left")
								|| key.equals("corner_bottom_right") || key
									.equals("corner_top_right"))) {

							// A write happens only when the key is missing, holds null, or holds a
							// different value, so an unchanged provider row leaves the preference
							// alone.
							if (!mapPbackSharedPref.containsKey(key)
									|| mapPbackSharedPref.get(key) == null
									|| !mapPbackSharedPref.get(key).equals(
											value)) {
								sharedPrefWrapper.putString(key, value, false);
							}
						} else if (value != null
								&& (value.equals("true") || value.equals("false"))) {

							if (!mapPbackSharedPref.containsKey(key)
									|| mapPbackSharedPref.get(key) == null
									|| Boolean.parseBoolean(mapPbackSharedPref
											.get(key).toString()) != Boolean
												.parseBoolean(value)) {
								sharedPrefWrapper.putBoolean(key,
										Boolean.parseBoolean(value), false);
							}
						} else if (value != null && isNumeric(value)) {
							// If the stored value for this key is not an int string, parseInt
							// throws; the inner catch logs it and the key is left unchanged.
							if (!mapPbackSharedPref.containsKey(key)
									|| mapPbackSharedPref.get(key) == null
									|| Integer.parseInt(mapPbackSharedPref
											.get(key).toString()) != Integer
												.parseInt(value)) {

								sharedPrefWrapper.putInt(key,
										Integer.parseInt(value), false);
							}
						} else if (value != null
								&& value.trim().startsWith("[")
								&& value.endsWith("]")) {
							// Brackets read back the toString form that syncSharedPref writes for
							// string sets: "[a, b]" splits on commas and trims to {a, b}. "[]" has
							// length 2 and is skipped, leaving the stored set as it was. Sets are
							// written without comparing them to the current value.
							if (value.trim().length() > 2) {
								HashSet<String> set = new HashSet<String>();
								String[] subs = value
										.trim()
										.substring(1,
												value.trim().length() - 1)
										.split(",");
								for (int index = 0; index < subs.length; index++) {
									set.add(subs[index].trim());

								}

								sharedPrefWrapper.putStringSet(key, set, false);
							}

						} else {
							if (!mapPbackSharedPref.containsKey(key)
									|| mapPbackSharedPref.get(key) == null
									|| !mapPbackSharedPref.get(key)
											.equals(value)) {
								sharedPrefWrapper.putString(key, value, false);
							}

						}
					} catch (Exception ex) {
						Logger.error("syncProvider inner exception: "
								+ ex.getMessage());
					}
				}

			} else {
				Logger.error("syncProvider:can not get all setting");
			}
			Logger.debug("syncProvider... purchase");
			// Each SKU defaults to "false" when the provider lacks it. The current value comes
			// from the settings snapshot, not from the purchase preferences, and a mismatch
			// rewrites the purchase preference as exactly true or false.
			for (String key : purchaseSkus) {
				String purchaseValue = SettingsStore.getSetting(
						getApplicationContext(), key, "false");

				boolean isPbackPurchased = mapPbackSharedPref.get(key) == null ? false
						: Boolean.parseBoolean(mapPbackSharedPref.get(key)
								.toString());

				if (isPbackPurchased != Boolean.parseBoolean(purchaseValue)) {
					if (purchaseValue != null && purchaseValue.equals("true")) {
						purchasePrefWrapper.putBoolean(key, true);
					} else {
						purchasePrefWrapper.putBoolean(key, false);
					}
				}
			}

		} catch (Exception ex) {
			Logger.error("syncProvider exception: " + ex.getMessage());
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex is installed right after the base context is attached and before onCreate, so
		// classes in secondary dex files can be loaded by the time the app's own code runs.
		android.support.multidex.MultiDex.install(this);
	}

	// copies the local shared preferences into the provider and notifies listeners on change
	public synchronized void syncSharedPref() {

		try {
			boolean shouldBroadCast = false;
			Logger.debug("syncSharedPref...");

			sharedPrefWrapper = new PrefsManager(
					getApplicationContext(),
					AppConstants.SETTINGS_PREFS_NAME);
			Map<String, ?> mapSharedPref = sharedPrefWrapper.preferences.getAll();
			HashMap<String, String> mapPbackSharedPref = SettingsStore
					.getAllSettings(getApplicationContext());
			// an empty store gives null: everything is new to it
			if (mapPbackSharedPref == null)
				mapPbackSharedPref = new HashMap<String, String>();

			for (Map.Entry<String, ?> entry : mapSharedPref.entrySet()) {
				Logger.debugWithTag("map values", entry.getKey() + ": "
						+ entry.getValue().toString(), new Object[0]);

				// Every other non-null value is pushed as its toString form: an int 48 becomes
				// "48", and a boolean becomes "true" or "false". syncProvider converts these back.
				if (!localOnlyKeys.contains(entry.getKey().toString())) {

					if (entry.getValue() != null) {

						Logger.debug(entry.getKey().toString()
								+ "====="
								+ mapPbackSharedPref.get(entry.getKey()
										.toString()));

						// The provider is written only when it lacks the key, holds null, or holds
						// a different string, so repeated syncs with no edits send no broadcast.
						if (!mapPbackSharedPref.containsKey(entry.getKey()
								.toString())
								|| mapPbackSharedPref.get(entry.getKey()
										.toString()) == null
								|| !mapPbackSharedPref.get(
										entry.getKey().toString()).toString()
										.equals(entry.getValue().toString())) {
							SettingsStore.setSetting(getApplicationContext(),
									entry.getKey().toString(), entry.getValue()
											.toString());
							shouldBroadCast = true;
						}
					}

				}
			}

			purchasePrefWrapper = new PrefsManager(
					getApplicationContext(),
					AppConstants.PURCHASE_PREFS_NAME);
			Map<String, ?> mapPurchaseSharedPref = purchasePrefWrapper.preferences
					.getAll();
			Logger.debug("syncSharedPref purchase...");
			for (Map.Entry<String, ?> entry : mapPurchaseSharedPref.entrySet()) {

				if (!localOnlyKeys.contains(entry.getKey().toString())) {

					if (entry.getValue() != null) {
						if (!mapPbackSharedPref.containsKey(entry.getKey()
								.toString())
								|| mapPbackSharedPref.get(entry.getKey()
										.toString()) == null
								|| !mapPbackSharedPref.get(
										entry.getKey().toString()).toString()
										.equals(entry.getValue().toString())) {

							SettingsStore.setSetting(getApplicationContext(),
									entry.getKey().toString(), entry.getValue()
											.toString());
							shouldBroadCast = true;
						}
					}

				}
			}

			// On any change, the shared PrefsManager value cache is emptied and a broadcast with
			// action clear_cached is sent on the com.galverix.glance action.
			if (shouldBroadCast) {

				Logger.debug("clear cached activity");
				PrefsManager.valueCache.clear();
				Intent glanceIntent = new Intent(
						"com.galverix.glance");
				glanceIntent.putExtra("action", "clear_cached");
				getApplicationContext().sendBroadcast(glanceIntent);

			}

		} catch (Exception ex) {
			Logger.error("syncSharedPref: " + ex.getMessage());
		}

	}

	/**
	 * Created in onCreate and recreated by syncSharedPref; it is null until onCreate runs, so
	 * syncProvider's purchase loop depends on that order.
	 */
	private PrefsManager purchasePrefWrapper;

	public PrefsManager getPurchasePrefWrapper() {
		return purchasePrefWrapper;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sharedPrefWrapper = new PrefsManager(getApplicationContext(),
				AppConstants.SETTINGS_PREFS_NAME);
		purchasePrefWrapper = new PrefsManager(getApplicationContext(),
				AppConstants.PURCHASE_PREFS_NAME);
		
		localOnlyKeys.add("NEED_ROLLBACK_BRIGHTNESS");
		localOnlyKeys.add("NEED_ROLLBACK_TIMEOUT");
		localOnlyKeys.add("system_timeout");
		localOnlyKeys.add("saved_brightness");
		localOnlyKeys.add("saved_backlight");
		localOnlyKeys.add("KEY_LOG");
		localOnlyKeys.add("NEED_ROLLBACK_BACKLIGHT");

		purchaseSkus.add("com.galverix.glance.noads");
		purchaseSkus.add(AppConstants.SETTING_AUTO_BRIGHTNESS);
		purchaseSkus.add(AppConstants.SETTING_AUTO_ROTATE);
		purchaseSkus.add("com.galverix.glance.notification_remider");
		purchaseSkus.add(AppConstants.SETTING_ALWAYS_ON);

	}

}
