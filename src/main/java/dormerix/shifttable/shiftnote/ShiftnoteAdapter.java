/*
 * Turns the list of shift entries into two-column rows of shift name and note for the note screen.
 * It reuses a recycled row when the list supplies one and inflates a new row otherwise. The theme
 * value given at construction decides whether the row text is set to white.
 */
package dormerix.shifttable.shiftnote;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import dormerix.shifttable.Constant;
import dormerix.shifttable.R;
import dormerix.shifttable.database.ShiftEntry;

/**
 * shift name | shift note
 * 
 * @see {@link ShiftnoteActivity}
 */
public class ShiftnoteAdapter extends ArrayAdapter<ShiftEntry> {
	private int background;
	private ShiftnoteActivity activity;

	/**
	 * Resource id 0 is passed because getView inflates its own row layout rather than using
	 * ArrayAdapter's default view.
	 */
	public ShiftnoteAdapter(ShiftnoteActivity shiftnoteActivity, ArrayList<ShiftEntry> objects,
			int theme) {
		super(shiftnoteActivity, 0, objects);
		activity = shiftnoteActivity;
		background = theme;
	}

	private void bindRow(Context context, ViewGroup row, ShiftEntry shift) {
		TextView tv_shift = (TextView) row.findViewById(R.id.tv_shift);
		tv_shift.setText(shift.name);
		TextView tv_note = (TextView) row.findViewById(R.id.tv_shiftnote);
		tv_note.setText(shift.note);

		// The colour is set only under the dark theme; with any other theme the row keeps its
		// layout colours.
		if (background == Constant.BACKGROUND_DARKTHEME) {
			tv_shift.setTextColor(Color.WHITE);
			tv_note.setTextColor(Color.WHITE);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row;

		if (convertView == null) {
			row = (LinearLayout) View.inflate(activity,
					R.layout.listitem_shiftnotelist, null);
		} else {
			row = (LinearLayout) convertView;
		}

		// getItem reads from the list passed to the constructor, so a note the activity changes in
		// that list appears after notifyDataSetChanged.
		ShiftEntry shift = getItem(position);
		Context context = getContext();
		bindRow(context, row, shift);

		return row;
	}

}
