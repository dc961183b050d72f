/*
 * Restarts OverlayService with the stored foreground_service setting, passed as a
 * foreground_changed flag plus a boolean value.
 */
package com.galverix.glance.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galverix.glance.data.SettingsStore;
import com.galverix.glance.util.Logger;
import com.galverix.glance.service.OverlayService;

public class RestartService extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String serviceState = SettingsStore.getSetting(context, "foreground_service", "false");
			Intent intentService = new Intent(context, OverlayService.class);
			intentService.putExtra("foreground_changed", true);
			// The setting is stored as text, so only the exact string "true" gives true and every
			// other value gives false.
			intentService.putExtra("foreground_changed_value", serviceState.equals("true"));
			context.startService(intentService);
		} catch (Exception e) {
			Logger.error(e.getMessage());
		}
	}

}
