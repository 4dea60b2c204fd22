/*
 * Builds a plain-text summary of one month's shifts and hands it to the system share chooser.
 * sendShiftTable reads the nickname from private preferences and assembles the message. The shift
 * part comes from getShiftString, which asks getShiftStringKernel once per customized shift and
 * then once for rest days. The kernel walks the 42-cell day grid and collapses runs of equal
 * shifts into ranges.
 */
package dormerix.shifttable.sharecalendar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Locale;

import dormerix.shifttable.CalendarInfo;
import dormerix.shifttable.Day;
import dormerix.shifttable.R;
import dormerix.shifttable.Util;
import dormerix.shifttable.db.Customized;
import dormerix.shifttable.db.CustomizedDB;

public class SendTable {
    Context context;
    SharedPreferences pref;
    CalendarInfo cinfo;
    Day[] days;

    public SendTable(Context context, CalendarInfo cinfo, Day[] days) {
        // The preference file is opened once and reused for the nickname lookup.
        this.pref = context.getSharedPreferences("PREF_FILE", Context.MODE_PRIVATE);
        this.context = context;
        this.cinfo = cinfo;
        this.days = days;
    }
    
    public Intent sendShiftTable() {
        // An empty string means no nickname was saved, which selects the first branch.
        String nickname = pref.getString("PREF_NICKNAME", "");
        
        String msg = "";
        // Without a saved nickname the localized default name is used and no possessive is added.
        if(nickname.length() == 0) {
            nickname = this.context.getString(R.string.defaultnickname);
            msg = nickname + " " + this.context.getString(R.string.shift_msg) + " " + Util.getYearMonthString(this.context, this.cinfo) + ": "
                    + getShiftString() + "\n\n" + this.context.getString(R.string.myad);
        } else {
            msg = nickname + "'s " + this.context.getString(R.string.shift_msg) + " " + Util.getYearMonthString(this.context, this.cinfo) + ": "
                    + getShiftString() + "\n\n" + this.context.getString(R.string.myad);
        }
        
        //special handle
        String language = Locale.getDefault().getLanguage();
        // For Chinese or Japanese the message is rebuilt without spaces or the possessive, with a
        // month label in place of the year-month text. Note that nickname still holds the default
        // name if none was saved.
        if(language.equalsIgnoreCase("zh") || language.equalsIgnoreCase("ja")) {
            String monthStr = "" + cinfo.month;
            // A period that does not begin on day 1 runs into the next month, so the label names
            // both months, for example month 3 with next month 4 gives "3/4".
            if(cinfo.firstday != 1)
                monthStr = cinfo.month+"/"+cinfo.nextmonth_month;
            msg = nickname + monthStr + this.context.getString(R.string.shift_msg) + getShiftString() + "\n\n" + this.context.getString(R.string.myad);
        }
        
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(android.content.Intent.EXTRA_TEXT, msg);
        // Starts the chooser right away; the returned intent is the inner ACTION_SEND one, not the
        // chooser.
        this.context.startActivity(Intent.createChooser(i, this.context.getString(R.string.send_text_title)));
        return i;
    }
    
    /**
     * Lists the days of the given shift as comma-separated ranges. Only cells with monthtype 1 or
     * 3 count, and a run ends when the next cell has another shift or monthtype 2. For example,
     * days 3, 4, 5 and 8 with this shift give "3~5, 8".
     */
    private String getShiftStringKernel(int shifttype) {
        String tmp = "";
        int start = -1;
        boolean firstflag = true;
        for(int i = 0; i < 42; ++i) {
            if(days[i].monthtype == 1 || days[i].monthtype == 3) {
                if(days[i].shift == shifttype) {
                    if(start == -1)
                        start = days[i].day;
                    // The run closes here because the following cell breaks it, so the range is
                    // written from the saved start to this day.
                    if( (days[i+1].shift != shifttype) || (days[i+1].monthtype == 2) ) {
                        int end = days[i].day;
                        if(firstflag == false)
                            tmp = tmp + ", ";
                        else
                            firstflag = false;
                        
                        if(start == end)
                            tmp = tmp + start;
                        else
                            tmp = tmp + start+"~" + end;
                        
                        // Resetting to -1 lets the next matching day open a new range.
                        start = -1;
                    }
                }
            }
        }

        return tmp;
    }
    
    /**
     * Joins every non-empty shift listing as name followed by ranges, so each segment ends with a
     * trailing space. Customized shifts come first, in the order the database returns them, and
     * rest days come last.
     */
    private String getShiftString() {
        String result = "";
        
        //first handle customized shift
        ArrayList<Customized> customizedlist = CustomizedDB.getAllRecords(this.context);
        for(int i=0; i<customizedlist.size(); ++i) {
            Customized customized = customizedlist.get(i);
            String tmp = getShiftStringKernel(customized.shift);
            if(tmp.length() > 0) {
                result = result + customized.name + " " + tmp + " ";
            }
        }
        
        //last handle resting day
        String tmp = getShiftStringKernel(5);
        if(tmp.length() > 0) {
            result = result + this.context.getString(R.string.shift_rest) + " " + tmp + " ";
        }

        return result;
    }
}
