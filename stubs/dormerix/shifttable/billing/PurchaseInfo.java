// Stand-in for the app's store billing helper (dormerix.shifttable.billing, in the manner of the Play
// billing sample's Purchase): an owned item.
package dormerix.shifttable.billing;

public class PurchaseInfo {
    private final String sku;

    PurchaseInfo(String sku) {
        this.sku = sku;
    }
}
