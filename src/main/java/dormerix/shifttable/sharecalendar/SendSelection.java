/*
 * Pairs an icon resource id with a display name for one send choice.
 */
package dormerix.shifttable.sharecalendar;

public class SendSelection {
    public int icon;
    public String name;
    
    public SendSelection(int icon, String name) {
        this.icon = icon;
        this.name = name;
    }
}
