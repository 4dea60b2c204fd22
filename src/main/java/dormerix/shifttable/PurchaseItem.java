package dormerix.shifttable;

/**
 * Model for purchase list item.
 */
public class PurchaseItem {
    String title;
    int status;//0=not purchased,1=purchased
    PurchaseItem(String t, int s) { title = t; status = s; }
}
