// Stand-in for the app's store billing helper (dormerix.shifttable.billing.ConsentManager, in the manner of the
// Play billing sample's IabHelper); there is no store here. Setup succeeds; the purchase query succeeds and
// finds no purchase (unpaid); a purchase flow starts the store's purchase screen, which never answers, so no
// purchase completes. Each answer comes later on the main looper. Only a test's own call of setOwnedForTest
// makes the query report an owned item.
package dormerix.shifttable.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ConsentManager {
    public interface SetupListener {
        void onSetupFinished(ConsentInfo result);
    }

    public interface ConsentListener {
        void onQueryFinished(ConsentInfo result, ConsentRequest request);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(ConsentInfo result, PurchaseInfo purchase);
    }

    private static final Map<String, PurchaseInfo> owned = new HashMap<String, PurchaseInfo>();
    private boolean debug = true;

    public ConsentManager(Context context, String publicKey) {
    }

    /** Tests only: the items the query reports as owned from now on (none: unpaid). */
    public static void setOwnedForTest(String... skus) {
        owned.clear();
        for (String sku : skus)
            owned.put(sku, new PurchaseInfo(sku));
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void setDebugLogging(boolean enable) {
        debug = enable;
    }

    public void startSetup(final SetupListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onSetupFinished(new ConsentInfo(0));
            }
        });
    }

    public void queryPurchases(final ConsentListener listener) {
        final ConsentRequest request = new ConsentRequest(new HashMap<String, PurchaseInfo>(owned));
        post(new Runnable() {
            public void run() {
                listener.onQueryFinished(new ConsentInfo(0), request);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener, String payload) {
        if (debug)
            Log.d("ConsentManager", "purchase of " + sku + " started, the store stand-in never completes it");
        activity.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), requestCode);
    }
}
