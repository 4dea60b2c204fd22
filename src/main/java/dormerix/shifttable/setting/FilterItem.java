/*
 * Pairs a filter's name, type and value with a display checkbox that is checked only when the
 * value is positive.
 */
package dormerix.shifttable.setting;

import android.widget.CheckBox;

public class FilterItem {
	public String name;
	public int type;
	public int value;
	public CheckBox checkBox;
	
	public FilterItem(String name, int type, int value)
	{
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public void bindCheckBox(CheckBox checkBox) {
		this.checkBox = checkBox;
		if(value > 0)
			this.checkBox.setChecked(true);
		else
			this.checkBox.setChecked(false);
		// The box takes no clicks of its own, so tapping it does not toggle it.
		this.checkBox.setClickable(false);
	}
}
