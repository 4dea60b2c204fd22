/*
 * Binds each pattern to a list row showing its name and a description of its day-by-day shifts.
 * The shift lists arrive as a separate list parallel to the patterns: position i of one must
 * describe position i of the other. When more than one shift per day is set, the name gets the
 * label of the pattern's job. The text comes from PatternCalculator.describe, of which only the
 * full description is shown.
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

import dormerix.shifttable.Constant;
import dormerix.shifttable.R;
import dormerix.shifttable.database.PatternData;

public class PatternAdapter extends ArrayAdapter<PatternData> {

    private LayoutInflater inflater;
    private int background;
    /**
     * Indexed by the same position as the adapter's patterns; getView reads both with one index.
     */
    private ArrayList<ArrayList<PatternItem>> shiftdata;
    private String language;
    /**
     * Only a value above 1 adds the job label to the name.
     */
    private int shiftsPerDay;

    public PatternAdapter(Context context, ArrayList<PatternData> patternlist, ArrayList<ArrayList<PatternItem>> shiftdata,
            String language, int background, int shiftsPerDay) {
        super(context, 0, patternlist);
        inflater = LayoutInflater.from(context);
        this.background = background;
        this.shiftdata = shiftdata;
        this.language = language;
        this.shiftsPerDay = shiftsPerDay;
    }

    public void fillContent(Context context, ViewGroup group, PatternData pattern, ArrayList<PatternItem> items) {
        TextView name = (TextView)group.findViewById(R.id.tv_name);
        TextView desc = (TextView)group.findViewById(R.id.tv_desc);

        // Job 1 is labelled as the first job; any other job value as the second.
        String title = pattern.name;
        // with two shifts a day, name the job of the pattern
        if(shiftsPerDay > 1)
            title = title + " (" + context.getString(pattern.job == 1 ? R.string.firstjob : R.string.secondjob) + ")";
        name.setText(title);

        // describe returns the title alone at index 0 and the title followed by the
        // comma-separated shift names at index 1. Only index 1 is shown, since it already holds
        // the title.
        String[] results = PatternCalculator.getInstance().describe(context, items, language);
        desc.setText(results[1]);

        // Other themes keep the layout's text colors.
        if(background == Constant.BACKGROUND_DARKTHEME) {
            name.setTextColor(Color.parseColor("#B0E2FF"));
            desc.setTextColor(Color.parseColor("#EEAEEE"));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout itemlayout;
        // A recycled row is refilled completely by fillContent, so no old text remains.
        if(convertView == null) {
            itemlayout = (LinearLayout)inflater.inflate(R.layout.listitem_pattern, null);
        } else {
            itemlayout = (LinearLayout)convertView;
        }

        // Relies on shiftdata having an entry at every position of the pattern list; a shorter
        // list would throw here.
        fillContent(getContext(), itemlayout, getItem(position), shiftdata.get(position));
        return itemlayout;
    }
}
