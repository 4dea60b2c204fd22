/*
 * Holds one calendar grid cell: its views, which are null when the no-argument constructor is
 * used, and the data CalendarBuilder writes into it.
 */
package dormerix.shifttable;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dormerix.shifttable.database.Location;
import dormerix.shifttable.database.ShiftRecord;

public class DayCell {
	public TextView dateText;
	public RelativeLayout root;
	public ImageView topIcon;
	public ImageView leftIcon;
	public ImageView rightIcon;
	public TextView shiftText;
	public LinearLayout shiftLayout;
	/**
	 * Date key assigned by CalendarBuilder's fill methods.
	 */
	public int date;
	public int cellTextColor;
	public int shiftTextSize;
	public int monthType;
	public String bgColor = "#A0FFFFFF";
	public String secondBgColor = "#A0FFFFFF";
	/**
	 * Two slots, indexed by job or category minus one; shiftInfos holds the note data for the
	 * matching shift slot.
	 */
	public ShiftRecord[] shifts = new ShiftRecord[2];
	public Location[] shiftInfos = new Location[2];
	
	public DayCell() {
	}

	public DayCell(RelativeLayout root, TextView dateText, ImageView topIcon,
				   ImageView leftIcon, ImageView rightIcon, TextView shiftText,
				   LinearLayout shiftLayout) {
		this.root = root;
		this.dateText = dateText;
		this.topIcon = topIcon;
		this.leftIcon = leftIcon;
		this.rightIcon = rightIcon;
		this.shiftText = shiftText;
		this.shiftLayout = shiftLayout;

		shifts = new ShiftRecord[2];
		shiftInfos = new Location[2];
	}
}
