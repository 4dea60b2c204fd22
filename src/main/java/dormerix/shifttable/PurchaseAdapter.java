package dormerix.shifttable;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * ArrayAdapter for purchase list.
 */
public class PurchaseAdapter extends ArrayAdapter<PurchaseItem> {
    LayoutInflater inflater;
    static int mode;

    /**
     * Constructor for purchase adapter.
     *
     * @param context context
     * @param a items
     * @param mode mode
     */
    public PurchaseAdapter(Context context, ArrayList<PurchaseItem> a, int mode) {
        super(context, 0, a);
        inflater = LayoutInflater.from(context);
        PurchaseAdapter.mode = mode;
    }

    /**
     * Binds a purchase item to a list row view.
     *
     * @param context context
     * @param v view root
     * @param e entry
     *
     * @return void
     */
    private void bindItem(final Context context, final ViewGroup v, final PurchaseItem e) {
        final TextView tv = (TextView) v.findViewById(R.id.tv_name);
        final TextView tv2 = (TextView) v.findViewById(R.id.tv_p);
        tv2.setTextColor(Color.GRAY);

        if (mode == 4)
            tv.setTextColor(Color.WHITE);

        tv.setText(e.title);
        if (e.status == 1) {//purchased
            tv2.setText(R.string.purchased);
        } else if (e.status == 0) {//not purchased
            tv2.setText(R.string.purchased_notyet);
        } else {
            tv2.setText("");
        }
    }

    @Override
    /**
     * Gets view for list item at position.
     *
     * @param position position
     * @param convertView reused view
     * @param parent parent
     *
     * @return view item
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        final PurchaseItem s = getItem(position);

        LinearLayout v = (LinearLayout) convertView;
        if (v == null)
            v = (LinearLayout) inflater.inflate(R.layout.listitem_p, null);
        final Context c = getContext();
        bindItem(c, v, s);

        return v;
    }
}
