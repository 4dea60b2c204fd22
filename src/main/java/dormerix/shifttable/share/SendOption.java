package dormerix.shifttable.share;

/**
 * Holds one share choice: an icon resource ID and a label.
 */
public class SendOption {
    public int iconRes;
    public String label;

    public SendOption(int iconResId, String text) {
        iconRes = iconResId;
        label = text;
    }
}
