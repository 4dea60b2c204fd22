/*
 * Pairs a CheckBox with a row index, a label and an integer checked state, and shows that state on
 * the box when it is bound.
 */
package dormerix.shifttable.ui;

import android.widget.CheckBox;

public class CheckBoxItem {
    public CheckBox checkBox;
    public int checkedState;
    public int rowIndex;
    public String label;

    public void bindCheckBox(CheckBox checkBox){
        this.checkBox = checkBox;
        // Any positive state checks the box; zero or a negative value leaves it unchecked.
        if(checkedState > 0){
            this.checkBox.setChecked(true);
        }
        else{
            this.checkBox.setChecked(false);
        }
        this.checkBox.setClickable(false);
    }
}
