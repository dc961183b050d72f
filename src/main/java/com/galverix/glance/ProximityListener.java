/*
 * Turns proximity readings into the covered, in-use and in-pocket flags on OverlayService and into
 * its actions. A reading below proximityMaxRange counts as covered: it starts the pocket check
 * while the overlay is up and stamps lastEventTime once. An uncovered reading in the forever
 * glance mode reshows the overlay at once. Otherwise the time spent covered is compared with the
 * thresholds, handleWave may be called, and the timing state is reset.
 */
package com.galverix.glance;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.Logger;

/**
 * The root OverlayService's proximity sensor listener: covering starts the pocket check while the
 * overlay shows; uncovering with the screen off counts as a wave (covered up to 1.5 s) or as
 * taken out of a pocket (covered inpocket_time seconds or longer).
 */
public class ProximityListener implements SensorEventListener {
    private final OverlayService service;

    public ProximityListener(OverlayService service) {
        this.service = service;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            if (event.sensor.getType() != Sensor.TYPE_PROXIMITY) {
                return;
            }
            Logger.debug("TYPE_PROXIMITY onSensorChanged: " + event.values[0] + "-overlayShown:" + service.overlayShown + "-screenOff:" + service.screenOff);
            // Any value below the sensor's maximum range counts as near, not only zero.
            if (event.values[0] < service.proximityMaxRange) {
                OverlayService.isCovered = true;
                OverlayService.proximityInUse = true;
                if (!service.screenOff && service.overlayShown) {
                    service.startPocketCheck();
                }
                // Only the first covered reading sets the time, so repeated near readings don't
                // restart the count.
                if (service.lastEventTime == 0) {
                    service.lastEventTime = System.currentTimeMillis();
                }
            } else {
                OverlayService.isCovered = false;
                String glanceType = service.prefs.getString("glance_type", AppConstants.DEFAULT_GLANCE_MODE);
                // In the forever mode an uncover with the screen off brings the overlay back and
                // returns early, leaving proximityInUse set and lastEventTime unchanged.
                if (service.screenOff && glanceType.contains(AppConstants.DURATION_FOREVER)) {
                    service.showOverlay(service.getApplicationContext(), 1);
                    OverlayService.isInPocket = false;
                    return;
                }
                OverlayService.proximityInUse = false;
                if (service.lastEventTime != 0) {
                    if (service.screenOff) {
                        long now = System.currentTimeMillis();
                        // The long case is tested first; e.g. with inpocket_time 5, covered 6000
                        // ms gives handleWave(now, 1), 1200 ms gives handleWave(now, 0), and 3000
                        // ms calls neither.
                        if (now - service.lastEventTime >= service.prefs.getInt("inpocket_time", 5) * 1000) {
                            service.handleWave(now, 1);
                        } else if (now - service.lastEventTime <= 1500) {
                            service.handleWave(now, 0);
                        }
                    }
                } else if (OverlayService.isInPocket && service.prefs.getBoolean("inpocket_feature_new", false)) {
                    service.showOverlay(service.getApplicationContext(), 1);
                }
                // Reset on every uncover that reaches here, so the next covering starts timing
                // afresh.
                OverlayService.isInPocket = false;
                service.lastEventTime = 0;
            }
        } catch (Exception e) {
            Logger.debug("proximity error: " + e.getMessage());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
