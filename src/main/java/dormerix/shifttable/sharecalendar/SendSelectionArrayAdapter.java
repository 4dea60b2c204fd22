/*
 * Shows send choices as list rows, each with a name and an icon. getView reuses a recycled row
 * when one is given and inflates a new one otherwise, and fillContent then sets the row's text and
 * image from the item. The icon field is used as an image resource id.
 */
package dormerix.shifttable.sharecalendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import dormerix.shifttable.R;

public class SendSelectionArrayAdapter extends ArrayAdapter<SendSelection> {
    LayoutInflater inflater;
    Context context;
    
    public SendSelectionArrayAdapter(Context context, ArrayList<SendSelection> itemlist) {
        // Layout resource 0 is passed because getView inflates the row layout itself.
        super(context, 0, itemlist);
        inflater = LayoutInflater.from(context);
        this.context = context;
    }
    
    public void fillContent(Context context, ViewGroup group, SendSelection item) {
        TextView tv_name = (TextView)group.findViewById(R.id.tv_sendselection);
        tv_name.setText(item.name);
        
        ImageView iv_icon = (ImageView)group.findViewById(R.id.iv_sendselection);
        // The item's icon must be a valid drawable resource id, since it is passed straight to
        // setImageResource.
        iv_icon.setImageResource(item.icon);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout itemlayout;
        // Inflates a fresh row only when no recycled row is offered.
        if(convertView == null) {
            itemlayout = (RelativeLayout)inflater.inflate(R.layout.listitem_sendselection, null);
        } else {
            itemlayout = (RelativeLayout)convertView;
        }

        fillContent(getContext(), itemlayout, getItem(position));
        return itemlayout;
    }
}
