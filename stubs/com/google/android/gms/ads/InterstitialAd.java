// Stand-in for Google Mobile Ads (com.google.android.gms.ads.InterstitialAd): no ad is ever loaded,
// so isLoaded() stays false and show() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        // The stand-in serves no unit.
    }

    public void loadAd(AdRequest request) {
        // No ad is ever served: isLoaded() stays false.
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
