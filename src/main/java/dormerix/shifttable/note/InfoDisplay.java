/*
 * Describes one toggle for an information category: its label, the preference key that stores it,
 * whether it is shown, and its position.
 */
package dormerix.shifttable.note;

import android.widget.CheckBox;

public class InfoDisplay {
    /**
     * Preference keys that a display toggle can be stored under.
     */
    public static final String PREF_NOTE = "PREF_SHOW_NOTE";
    public static final String PREF_EVENTS = "PREF_SHOW_EVENTS";
    public static final String PREF_TIMEOFF = "PREF_SHOW_TIMEOFF";
    public static final String PREF_OVERTIME = "PREF_SHOW_OVERTIME";
    public static final String PREF_ALLOWANCE = "PREF_SHOW_ALLOWANCE";
    public static final String PREF_TXTCOLOR = "PREF_SHOW_TXTCOLOR";
    
    public String title;
    public String prefStr;
    public CheckBox cb;
    public boolean display;
    public int index;
    
    InfoDisplay(String title, String prefStr, boolean display, int index) {
        this.title = title;
        this.prefStr = prefStr;
        this.display = display;
        this.index = index;
    }
    
    /**
     * Binds the given box to this item and shows the stored display state; the box is made
     * unclickable so a touch does not land on the box itself.
     */
    public void initCheckBox(CheckBox cb) {
        this.cb = cb;
        this.cb.setChecked(this.display);
        this.cb.setClickable(false);
    }
}
