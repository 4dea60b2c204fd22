/*
 * Describes shift patterns made of consecutive dates. getDateShift first has initDateShift build
 * one entry per date from start to end, each defaulting to shift 5. It then overwrites entries
 * with the shifts stored in the database. getTitleDesc turns such a list into a localized title
 * and a description that lists each day's shift name.
 */
package dormerix.shifttable.shiftpattern;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import dormerix.shifttable.R;
import dormerix.shifttable.Util;
import dormerix.shifttable.db.Shift;
import dormerix.shifttable.db.ShiftDB;

public class PatternDesc {
    public PatternDesc() {
    }
    
   /**
    * Returns the title in slot 0 and, in slot 1, the title followed by the shift names joined by
    * ", ". For size 3, outside Chinese, the title is the string a, a space, "3", "-", the plural
    * day unit, a space and the string pattern.
    */
   public String[] getTitleDesc(Context context, ArrayList<DateShift> dslist) {
            String[] results = new String[2];
            
            int size = dslist.size();
            
            String dayunit = context.getString(R.string.dayunitmultiple);
            // Only a one-day pattern uses the singular day unit; size 0 takes the plural.
            if(size == 1)
                dayunit = context.getString(R.string.dayunitsingle);
            
            //special handle
            String blank = " ";
            String dash = "-";
            String language = Locale.getDefault().getLanguage();
            // Chinese drops both the spaces and the dash, so the number sits directly beside the
            // words.
            if(language.equalsIgnoreCase("zh")) {
            	blank = "";
            	dash = "";
            }
            
            String title = context.getString(R.string.a) + blank + size + dash + dayunit + blank + context.getString(R.string.pattern);
            String desc = title + ": ";
            
            for(int i=0; i<size; ++i) {
                String shiftname = Util.getShiftName(context, dslist.get(i).shift);
                desc = desc + shiftname;
                
                if(i < (size-1))
                    desc = desc + ", ";
            }
            
            results[0] = title;
            results[1] = desc;
             
            return results;
        }
    
    /**
     * Builds the full date list and then writes in stored shifts. The index j only moves forward,
     * so the stored shifts must come in ascending date order and each date must appear in the
     * generated list.
     */
    public ArrayList<DateShift> getDateShift(Context context, int startdate, int enddate) {
        ArrayList<DateShift> dslist = initDateShift(startdate, enddate);
        ArrayList<Shift> shiftlist = ShiftDB.getShiftsByDurationandUserID(context, startdate, enddate, "");
        
        //update shift data
        int j=0;
        for(int i=0; i<shiftlist.size(); ++i) {
            Shift shift = shiftlist.get(i);
            DateShift ds = dslist.get(j);
            
            // Skips dates with no stored shift, which keep their default value.
            while(shift.date != ds.date) {
                ++j;
                ds = dslist.get(j);
            }
            
            ds.shift = shift.shift;
        }
        
        return dslist;
    }
    
    /**
     * Fills the list month by month starting at startdate. Only the first month begins at its own
     * day; later months start at day 1.
     */
    private ArrayList<DateShift> initDateShift(int startdate, int enddate) {
        ArrayList<DateShift> dslist = new ArrayList<DateShift>();
        
        int[] startymd = Util.getYMDfromDate(startdate);
        Calendar calendar = Util.getCalendar(startymd[0], startymd[1], startymd[2]);
        int startday = startymd[2];
        
        while(hasNextMonth(calendar, dslist, startday, enddate)) {
            startday = 1;
            // The day is set to 1 before adding a month, so a start on, say, the 31st cannot be
            // clamped into the wrong month.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MONTH, 1);
        }
        
        return dslist;
    }
    
    /**
     * Appends one entry per date of the calendar's month, from startday up to the month end or
     * enddate, whichever comes first. It returns true only while enddate lies beyond this month.
     */
    private boolean hasNextMonth(Calendar calendar, ArrayList<DateShift> dslist, int startday, int enddate) {
        boolean result = true;
        
        int lastday = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH)+1;

        // The loop steps the encoded date by one, so consecutive days in one month must have
        // consecutive encoded values.
        int startdate = Util.getDBDate(year, month, startday);
        int lastdate = Util.getDBDate(year, month, lastday);
        int loopbound = enddate;
        if(enddate > lastdate)
            loopbound = lastdate;
        // every day starts as a rest day
        for(int i=startdate; i<=loopbound; ++i)
            dslist.add(new DateShift(i, 5));
        
        // Once this month reaches enddate, the caller stops advancing.
        if(lastdate >= enddate)
            result = false;
        
        return result;
    }
}
