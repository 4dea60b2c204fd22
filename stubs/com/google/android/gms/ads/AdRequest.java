// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdRequest): what an ad request would ask for
// (test devices, network extras); no ad is ever served for it.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdRequest {
    final List<String> testDevices;
    final Map<Class<?>, Bundle> extras;

    AdRequest(List<String> testDevices, Map<Class<?>, Bundle> extras) {
        this.testDevices = testDevices;
        this.extras = extras;
    }

    public static final class Builder {
        private final List<String> testDevices = new ArrayList<String>();
        private final Map<Class<?>, Bundle> extras = new HashMap<Class<?>, Bundle>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle networkExtras) {
            extras.put(adapter, networkExtras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(testDevices, extras);
        }
    }
}
