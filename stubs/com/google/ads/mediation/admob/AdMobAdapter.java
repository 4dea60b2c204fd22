// Stand-in for the AdMob mediation adapter (com.google.ads.mediation.admob.AdMobAdapter): only names the
// network of an AdRequest's extras (e.g. "npa" = non-personalised ads).
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
