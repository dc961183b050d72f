/*
 * Restarts the overlay service on any received broadcast and passes it the stored foreground
 * setting.
 */
package com.galverix.glance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galverix.glance.provider.ProviderUtils;
import com.galverix.glance.service.OverlayService;
import com.galverix.glance.utils.LogUtils;

public class RestartService extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Falls back to "true" when the preference is unset.
			String preferencValue = ProviderUtils.getPreference(context, "foreground_service", "true");
			Intent rebootService = new Intent(context, OverlayService.class);
			rebootService.putExtra("foreground_changed", true);
			// Exact match, so any stored value other than "true" sends false.
			rebootService.putExtra("foreground_changed_value", preferencValue.equals("true"));
			context.startService(rebootService);
		}
		catch(Exception ex) { 
			// Errors are only logged, so the service stays unstarted.
			LogUtils.e(ex.getMessage());	
		}
	}
}
