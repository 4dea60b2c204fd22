package dormerix.shifttable;

import android.app.Activity;
import android.content.SharedPreferences;

import dormerix.shifttable.billing.ConsentInfo;
import dormerix.shifttable.billing.ConsentManager;
import dormerix.shifttable.billing.ConsentRequest;

/**
 * Sets the ad state from a query result.
 */
public class ConsentUpdateHandler implements ConsentManager.ConsentListener {
    /**
     * Activity instance.
     */
    private Activity activity;

    /**
     * App-level preferences.
     */
    private SharedPreferences preferences;

    /**
     * Creates the handler.
     *
     * @param activity    source activity
     * @param preferences app preferences
     */
    public ConsentUpdateHandler(Activity activity, SharedPreferences preferences) {
        this.activity = activity;
        this.preferences = preferences;
    }

    /**
     * Enables ads unless the query failed or the "rad" item is present.
     *
     * @param consentInfo   query result
     * @param consentConfig queried items
     */
    @Override
    public void onQueryFinished(ConsentInfo consentInfo, ConsentRequest consentConfig) {
        if (consentInfo.isFailure()) {
            AdState.interstitialAd = null;
        } else {
            if (consentConfig.getPurchase("rad") == null) {
                AdState.adsEnabled = true;
                AdState.interstitialAd = AdManager.loadInterstitialAd(activity, preferences);
            } else {
                AdState.adsEnabled = false;
                AdState.interstitialAd = null;
            }
        }
    }
}
