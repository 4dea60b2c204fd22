/*
 * Holds one menu row's icon resource, title, subtitle, detail text and int state in
 * package-private fields set by its constructor.
 */
package dormerix.shifttable.firebase;

public class CloudMenuItem {
    int iconRes, state;
    String title, subtitle, detail;

    CloudMenuItem(int iconRes, String title, String subtitle, String detail, int state) {
        this.iconRes = iconRes;
        this.title = title;
        this.subtitle = subtitle;
        this.detail = detail;
        this.state = state;
    }

}
