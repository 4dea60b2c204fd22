package dormerix.shifttable;

import com.google.android.gms.ads.h;

/**
 * Ad state cache.
 */
public class AdState {
    public static h interstitialAd = null;
    public static boolean adsEnabled = false;
    public static com.google.android.gms.ads.e_2 bannerAd = null;
}
