/*
 * Turns a list of filter items into list rows by inflating a row layout, or reusing one the list
 * passes back, and filling it with the item's name and checkbox state.
 */
package dormerix.shifttable.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import dormerix.shifttable.R;

public class FilterListAdapter extends ArrayAdapter<FilterItem> {

	LayoutInflater inflater;
	Context context;

	public FilterListAdapter(Context context, ArrayList<FilterItem> filterList) {
		super(context, 0, filterList);
		inflater = LayoutInflater.from(context);
		this.context = context;
	}

	/**
	 * Finds the title and checkbox inside the row and hands the checkbox to the item, which keeps
	 * it and sets its checked state.
	 */
	public void bindItem(Context context, ViewGroup vg, FilterItem filterItem) {
		TextView tvTitle = (TextView) vg.findViewById(R.id.tv_title);
		tvTitle.setText(filterItem.name);
		filterItem.bindCheckBox((CheckBox) vg.findViewById(R.id.cb_filter));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout rl;
		if (convertView == null) {
			rl = (RelativeLayout) inflater.inflate(
					R.layout.listitem_infodisplayfilter, null);
		} else {
			// A reused row still shows another item's data, but bindItem below overwrites both its
			// text and its check state.
			rl = (RelativeLayout) convertView;
		}

		bindItem(getContext(), rl, getItem(position));
		return rl;
	}

}
