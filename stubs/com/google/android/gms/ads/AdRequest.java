// Stand-in for Google Play services' com.google.android.gms.ads.AdRequest and its Builder.
// No ad service is rebuilt here; a request only carries its test device ids.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest {
    private final List<String> testDevices;

    private AdRequest(Builder builder) {
        testDevices = new ArrayList<String>(builder.testDevices);
    }

    public static final class Builder {
        private final List<String> testDevices = new ArrayList<String>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
