/*
 * Builds a plain-text summary of the shown month's shifts and opens a share chooser with it.
 * createShareIntent reads the nickname, language and shifts-per-day from preferences and writes a
 * header. It then calls describeShift once per job. describeShift goes through the stored shift
 * entries plus the rest value, and listDays collects the matching day numbers by testing each cell
 * with matchesDay. The schedule and days given to the constructor are shared by all these calls.
 */
package dormerix.shifttable.share;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;

import dormerix.shifttable.AdState;
import dormerix.shifttable.CalendarState;
import dormerix.shifttable.DayCell;
import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;
import dormerix.shifttable.database.ShiftEntryDao;
import dormerix.shifttable.database.ShiftEntry;
import dormerix.shifttable.database.ShiftRecord;

public class ShareIntentBuilder {
    // shift value that stands for a rest day (a day without a shift record)
    private static final int REST_SHIFT = 5;

    Context context;
    SharedPreferences prefs;

    CalendarState schedule;
    DayCell[] days;

    public ShareIntentBuilder(Context context, CalendarState schedule, DayCell[] days) {
        this.prefs = context.getSharedPreferences("PREF_FILE", Context.MODE_PRIVATE);
        this.context = context;

        this.schedule = schedule;
        this.days = days;
    }

    /**
     * A shift type adds "name days " only when it has at least one matching day, so a job with
     * nothing to show gives an empty string. Rest days come last, under the localized rest label.
     */
    private String describeShift(int jobNo) {
        String text = "";
        ArrayList<ShiftEntry> shifts = ShiftEntryDao.getShifts(context);
        for (int i = 0; i < shifts.size(); i++) {
            ShiftEntry entry = shifts.get(i);
            String dayList = listDays(entry.id, jobNo);
            if (dayList.length() > 0) {
                text += entry.name + " " + dayList + " ";
            }
        }

        String dayList = listDays(REST_SHIFT, jobNo);
        if (dayList.length() > 0) {
            text += context.getString(R.string.shift_rest) + " " + dayList + " ";
        }

        return text;
    }

    /**
     * Scans all 42 cells of a six-week grid. date % 100 keeps the last two decimal digits of each
     * matching cell's date, and the result reads like "3, 4, 10".
     */
    private String listDays(int shift, int jobNo) {
        String text = "";
        for (int i = 0; i < 6 * 7; i++) {
            // only cells of the shown month (types 1 and 3)
            if (days[i].monthType == 1 || days[i].monthType == 3) {
                if (matchesDay(days[i], shift, jobNo)) {
                    text += days[i].date % 100 + ", ";
                }
            }
        }
        // Drops the trailing ", " the loop leaves behind; the length check keeps an empty result
        // from reaching substring.
        if (text.length() >= 2) {
            text = text.substring(0, text.length() - 2);
        }
        return text;
    }

    /**
     * A cell with no record for this job counts as a rest day, so it matches only when shift is
     * REST_SHIFT. Otherwise the record's shift must equal shift.
     */
    private boolean matchesDay(DayCell day, int shift, int jobNo) {
        ShiftRecord shiftRecord = day.shifts[jobNo];
        if (shiftRecord == null) {
            if (shift != REST_SHIFT) {
                return false;
            }
        } else {
            if (shiftRecord.shift != shift) {
                return false;
            }
        }
        return true;
    }

    public Intent createShareIntent() {
        String nickname = prefs.getString("PREF_NICKNAME", "");

        int language = prefs.getInt("PREF_LANGUAGE", 0);
        String languageCode = ShiftUtils.getLanguageCode(context, language);
        int shiftsperday = prefs.getInt("PREF_SHIFTSPERDAY", 1);

        String msg;
        // Without a nickname, the default name is used without the possessive "'s".
        if (nickname.length() == 0) {
            nickname = context.getString(R.string.defaultnickname);
            msg = nickname + " ";
        } else {
            msg = nickname + "'s ";
        }
        msg = msg + context.getString(R.string.shift_msg) + " ";
        msg = msg + ShiftUtils.formatDateRange(context, schedule, languageCode) + ": ";

        // Chinese and Japanese: nickname, date, then the message
        if (languageCode.equalsIgnoreCase("zh") || languageCode.equalsIgnoreCase("ja") ) {
            // Replaces the header built above. The date is the month alone, or "month/nextMonth"
            // when schedule.type is not 1.
            String date = ""+schedule.month;
            if (schedule.type != 1) {
                date += ("/" + schedule.nextMonth);
            }
            msg = nickname + date + context.getString(R.string.shift_msg);
        }

        String[] jobName = new String[] {
                context.getString(R.string.firstjob), context.getString(R.string.secondjob)
        };
        if (shiftsperday == 1) {
            msg += describeShift(0) + "\n\n";
        } else {
            // With several jobs, each job i gets its own section labelled with jobName[i].
            for (int i = 0; i < shiftsperday; i++) {
                msg += "(" + jobName[i] + ") " + describeShift(i) + "\n\n";
            }
        }

        if (AdState.adsEnabled) {
            msg += context.getString(R.string.myad);
        }

        // The chooser is started here, and the same intent is also returned to the caller.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        context.startActivity(Intent.createChooser(intent, context
                .getString(R.string.send_text_title)));
        return intent;
    }
}
