/*
 * Lists SendOption items as rows. Each row is inflated from listitem_sendselection or reused, then
 * filled in by bindView with the option's label and icon.
 */
package dormerix.shifttable.share;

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

public class SendSelectionAdapter extends ArrayAdapter<SendOption> {
    LayoutInflater inflater = null;
    Context context;

    // constructor
    public SendSelectionAdapter(Context context, ArrayList<SendOption> items) {
        // Passes 0 as the layout resource because getView does its own inflating.
        super(context, 0, items);
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /** Binds an option's label and icon to its row view. */
    public void bindView(Context context, ViewGroup parent, SendOption item) {
        TextView label = (TextView) parent.findViewById(R.id.tv_sendselection);
        label.setText(item.label);

        ImageView iv = (ImageView) parent.findViewById(R.id.iv_sendselection);
        iv.setImageResource(item.iconRes);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RelativeLayout v = null;
        // Reuses the recycled row when one is given. Inflating with a null parent skips layout
        // params from the list, and the cast requires the layout's root to be a RelativeLayout.
        if (convertView == null) {
            v = (RelativeLayout) inflater.inflate(R.layout.listitem_sendselection, null);
        } else {
            v = (RelativeLayout) convertView;
        }

        SendOption item = getItem(position);
        bindView(getContext(), v, item);
        return v;
    }
}
