/*
 * Starts OverlayService when a broadcast arrives and the service is not already running, so a
 * stopped service comes back. Any exception is logged instead of escaping onReceive.
 */
package com.galverix.glance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galverix.glance.service.OverlayService;
import com.galverix.glance.util.GlanceUtils;
import com.galverix.glance.util.Logger;

public class SensorRestarterBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try {
            Logger.error("Service Stops! Oooooooooooooppppssssss!!!!");
            if(!GlanceUtils.isServiceRunning(context, OverlayService.class)) {
                Logger.error("start service! Oooooooooooooppppssssss!!!!");
                context.startService(new Intent(context, OverlayService.class));
            }
        }catch(Exception ex){
            Logger.error("SensorRestarterBroadcastReceiver: "+ex.getMessage());
        }
    }
}
