/*
 * Lists stored shift patterns, showing each one's name and the description built by PatternDesc
 * from its day shifts. The shift data list runs parallel to the pattern list, and getView matches
 * them by position. A background value of 4 switches both texts to fixed colors.
 */
package dormerix.shifttable.shiftpattern;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import dormerix.shifttable.R;
import dormerix.shifttable.db.Pattern;

public class ShiftPatternArrayAdapter extends ArrayAdapter<Pattern> {
    
    private LayoutInflater inflater;
    private int background;
    /**
     * Must hold one day list per pattern, at the same index, because getView reads it by the row's
     * position.
     */
    private ArrayList<ArrayList<DateShift>> shiftdata;

    public ShiftPatternArrayAdapter(Context context, ArrayList<Pattern> patternlist, ArrayList<ArrayList<DateShift>> shiftdata, int background) {
        super(context, 0, patternlist);
        inflater = LayoutInflater.from(context);
        this.background = background;
        this.shiftdata = shiftdata;
    }
    
    public void fillContent(Context context, ViewGroup group, Pattern pattern, ArrayList<DateShift> dslist) {
        TextView name = (TextView)group.findViewById(R.id.tv_name);
        TextView desc = (TextView)group.findViewById(R.id.tv_desc);
        
        name.setText(pattern.name);
        
        PatternDesc pdesc = new PatternDesc();
        // Only the description slot is shown; the title slot is not used here.
        String[] results = pdesc.getTitleDesc(context, dslist);
        desc.setText(results[1]);
        
        // Colors are set only for this background value; other values leave the row's colors as
        // they are.
        if(background == 4) {
            name.setTextColor(Color.parseColor("#B0E2FF"));
            desc.setTextColor(Color.parseColor("#EEAEEE"));
        }
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout itemlayout;
        if(convertView == null) {
            itemlayout = (LinearLayout)inflater.inflate(R.layout.listitem_pattern, null);
        } else {
            itemlayout = (LinearLayout)convertView;
        }

        // The row's pattern and its day list are both taken by the same position.
        fillContent(getContext(), itemlayout, getItem(position), shiftdata.get(position));
        return itemlayout;
    }
}
