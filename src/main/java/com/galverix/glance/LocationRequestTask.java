/*
 * Background thread that calls the service's location client connect five times, each call one
 * second after the last.
 */
package com.galverix.glance;

import com.galverix.glance.util.Logger;

/**
 * The root OverlayService's location request: connects its location client, retrying once a
 * second up to five times; the service's onConnected then fetches the weather for the location.
 */
public class LocationRequestTask extends Thread {
    /**
     * Only the service's locationClient field is used.
     */
    private final OverlayService service;

    public LocationRequestTask(OverlayService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Every pass calls connect and nothing checks whether the client is already connected. The
        // first call comes about 1 s after start and the fifth about 5 s after.
        for (int i = 1; i <= 5; i++) {
            try {
                sleep(1000);
                service.locationClient.connect();
            } catch (InterruptedException e) {
                Logger.error(e.getMessage());
                // An interrupt ends the loop, so no further connect calls are made.
                break;
            }
        }
    }
}
