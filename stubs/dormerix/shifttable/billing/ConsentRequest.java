// Stand-in for the app's store billing helper (dormerix.shifttable.billing, in the manner of the Play
// billing sample's Inventory): the items the user owns.
package dormerix.shifttable.billing;

import java.util.Map;

public class ConsentRequest {
    private final Map<String, PurchaseInfo> purchases;

    ConsentRequest(Map<String, PurchaseInfo> purchases) {
        this.purchases = purchases;
    }

    public PurchaseInfo getPurchase(String sku) {
        return purchases.get(sku);
    }
}
