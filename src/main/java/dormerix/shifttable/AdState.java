/*
 * Shares one interstitial ad, one banner view and an ads-enabled flag through static fields; ads
 * start null and the flag false.
 */
package dormerix.shifttable;

import com.google.android.gms.ads.InterstitialAd;

/**
 * Ad state cache.
 */
public class AdState {
    public static InterstitialAd interstitialAd = null;
    public static boolean adsEnabled = false;
    public static com.google.android.gms.ads.AdView bannerAd = null;
}
