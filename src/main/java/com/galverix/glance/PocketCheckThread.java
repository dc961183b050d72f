/*
 * Waits, polling once a second, until the proximity sensor has stayed covered for the configured
 * number of seconds since OverlayService.lastCheckTime, then broadcasts a turn_off_screen request.
 * If the wait ends early, it clears the pocket state and may broadcast keep_screen_on instead. It
 * reads and writes static flags and lastEventTime that it shares with ProximityListener and
 * OverlayService. ScreenStateReceiver handles both broadcasts.
 */
package com.galverix.glance;

import android.content.Intent;

import com.galverix.glance.util.GlanceUtils;
import com.galverix.glance.util.Logger;

/**
 * The root OverlayService's pocket check, started while the overlay shows and the proximity
 * sensor is covered: covered for inpocket_time seconds means in a pocket, and the screen is turned
 * off; uncovered sooner, the screen is kept on again where the overlay should stay on.
 */
public class PocketCheckThread extends Thread {
    private final OverlayService service;

    public PocketCheckThread(OverlayService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            // Seconds, default 5; multiplied by 1000 below to compare with millisecond
            // differences.
            int delay = service.prefs.getInt("inpocket_time", 5);
            // The loop ends when the screen goes off, the sensor is uncovered, isInPocket is
            // already set, or the time is up; each pass sleeps a full second, so the decision can
            // come up to a second late.
            while (!service.screenOff && OverlayService.isCovered && !OverlayService.isInPocket
                    && System.currentTimeMillis() - OverlayService.lastCheckTime < delay * 1000) {
                sleep(1000);
            }
            // The time is checked again because the loop also stops for other reasons; e.g. with
            // delay 5 and lastCheckTime 5200 ms ago this counts as in pocket, while with 3000 ms
            // it takes the else branch.
            if (System.currentTimeMillis() - OverlayService.lastCheckTime >= delay * 1000) {
                OverlayService.isInPocket = true;
                service.lastEventTime = System.currentTimeMillis();
                Logger.debug("In pocket........................" + service.lastEventTime);
                Intent intent = new Intent("com.galverix.glance");
                intent.putExtra("action", "turn_off_screen");
                service.sendBroadcast(intent);
            } else {
                Logger.debug("Break in pocket.................." + service.lastEventTime);
                OverlayService.isInPocket = false;
                // Zero tells ProximityListener that no covering is being timed.
                service.lastEventTime = 0;
                if (service.overlayShown && GlanceUtils.shouldShowGlance(service.getApplicationContext())) {
                    Intent intent = new Intent("com.galverix.glance");
                    intent.putExtra("action", "keep_screen_on");
                    service.sendBroadcast(intent);
                }
            }
        } catch (InterruptedException e) {
            Logger.error(e.getMessage());
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }
}
