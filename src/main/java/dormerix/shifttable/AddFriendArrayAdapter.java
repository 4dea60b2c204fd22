/*
 * Binds a list of strings to list rows: getView reuses a recycled row or inflates
 * listitem_addfriend, then fillContent writes the string at that position into the row's
 * tv_addfriend text view.
 */
package dormerix.shifttable;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class AddFriendArrayAdapter extends ArrayAdapter<String>
{
    LayoutInflater inflater;
    Context        context;

    public AddFriendArrayAdapter(Context context, ArrayList<String> itemlist)
    {
        // Passing 0 as the layout resource works because getView is overridden and inflates its
        // own row layout.
        super(context, 0, itemlist);
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void fillContent(Context context, ViewGroup group, String item)
    {
        TextView tv_addfriend = (TextView)group.findViewById(R.id.tv_addfriend);
        tv_addfriend.setText(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        RelativeLayout itemlayout;
        if (convertView == null) {
            itemlayout = (RelativeLayout)inflater.inflate(R.layout.listitem_addfriend, null);
        } else {
            itemlayout = (RelativeLayout)convertView;
        }
        fillContent(getContext(), itemlayout, getItem(position));
        return itemlayout;
    }
}
