/*
 * Feeds a list of display toggles into list rows, filling each row's title and check box from its
 * item. getView reuses a recycled row when one is given and inflates a new one otherwise, then
 * fillContent copies the item's data into it.
 */
package dormerix.shifttable.note;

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

public class InfoDisplayArrayAdapter extends ArrayAdapter<InfoDisplay> {
    LayoutInflater inflater;
    Context context;
    
    public InfoDisplayArrayAdapter(Context context, ArrayList<InfoDisplay> shownlist) {
        // Layout resource 0 is passed because getView inflates the row layout itself.
        super(context, 0, shownlist);
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }
    
    public void fillContent(Context context, ViewGroup group, InfoDisplay item) {
        TextView title = (TextView)group.findViewById(R.id.tv_title);
        title.setText(item.title);
        
        CheckBox cb = (CheckBox)group.findViewById(R.id.cb_filter);
        // Each bind points the item at the box of the row now showing it, so a recycled row's box
        // moves to whichever item is drawn there last.
        item.initCheckBox(cb);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout itemlayout;
        // A null convertView means there is no row to reuse, so a new one is inflated without a
        // parent.
        if(convertView == null) {
            itemlayout = (RelativeLayout)inflater.inflate(R.layout.listitem_infodisplayfilter, null);
        } else {
            itemlayout = (RelativeLayout)convertView;
        }

        fillContent(getContext(), itemlayout, getItem(position));
        return itemlayout;
    }
}
