/*
 * Collects shared string keys and integer codes: intent extra names, intent action names,
 * SharedPreferences keys, and the numeric option values that settings and calendar cells are
 * compared against. The int and String constants are compile-time constants, so callers get their
 * values inlined when compiled; the arrays are shared objects instead.
 */
package dormerix.shifttable;

public class Constant
{
    public static final String   KEY                         = "ShiftCalendar";
    public static final String   SHIFTCALENDARDIR            = "ShiftScheduleCalendar";
    // Intent extras
    public static final String   EXTRA_VIEWTERMS             = "EXTRA_VIEWTERMS";
    /**
     * Sender and receiver must use the same constant, or the extra lookup finds nothing and falls
     * back to its default.
     */
    public static final String   EXTRA_SHIFT                 = "EXTRA_SHIFT";
    public static final String   EXTRA_EDIT                  = "EXTRA_EDIT";
    public static final String   EXTRA_PID                   = "EXTRA_PID";
    public static final String   EXTRA_DATE                  = "EXTRA_DATE";
    public static final String   EXTRA_YEAR                  = "EXTRA_YEAR";
    public static final String   EXTRA_MONTH                 = "EXTRA_MONTH";
    public static final String   EXTRA_DAY                   = "EXTRA_DAY";
    public static final String   EXTRA_SHIFTNAME             = "EXTRA_SHIFTNAME";
    public static final String   EXTRA_OPENSHIFTSETTING      = "EXTRA_OPENSHIFTSETTING";
    public static final String   EXTRA_FROM_NOTIFICATION     = "EXTRA_FROM_NOTIFICATION";
    public static final String   EXTRA_NOTIFICATION_MSG      = "EXTRA_NOTIFICATION_MSG";

    // Action Settings
    public static final String   ACTION_EDITMODE             = "dormerix.shiftschedule.MAIN_EDITMODE";
    /**
     * Action strings must match exactly wherever they are compared or declared; their prefix is
     * dormerix.shiftschedule, not the Java package dormerix.shifttable.
     */
    public static final String   ACTION_BROWSERMODE          = "dormerix.shiftschedule.MAIN_BROWSERMODE";
    public static final String   ACTION_SENDTABLE            = "dormerix.shiftschedule.MAIN_SENDTABLE";

    // Shared Preferences Name
    public static final String   PREF_FILE                   = "PREF_FILE";

    // Shared Preferences Key
    public static final String   PREF_VERSIONCODE            = "PREF_VERSIONCODE";
    /**
     * Each key names a value stored in the PREF_FILE preferences; changing a key's string leaves
     * values saved under the old string unread.
     */
    public static final String   PREF_WEEKENDCOLOR           = "PREF_WEEKENDCOLOR";
    public static final String   PREF_FIRSTDAY               = "PREF_FIRSTDAY";
    public static final String   PREF_SCRENORIENTATION       = "PREF_SCREENORIENTATION";
    public static final String   PREF_COPIEDHEXVALUE         = "PREF_COPIEDHEXVALUE";
    public static final String   PREF_AUTODELETE             = "PREF_AUTODELETE";
    public static final String   PREF_COSTUNIT               = "PREF_COSTUNIT";
    public static final String   PREF_HIDENOTIFY             = "PREF_HIDENOTIFY";
    public static final String   PREF_NEXTTIME               = "PREF_NEXTTIME";
    public static final String   PREF_BACKGROUND             = "PREF_BACKGROUND";
    public static final String   PREF_FONTCOLOR              = "PREF_FONTCOLOR";
    public static final String   PREF_NICKNAME               = "PREF_NICKNAME";
    public static final String   PREF_USAGEHINT              = "PREF_USAGEHINT";
    public static final String   PREF_TODAYSTYLE             = "PREF_TODAYSTYLE";
    public static final String   PREF_SENSORALARM            = "PREF_SENSORALARM";
    public static final String   PREF_CPOPTION               = "PREF_CPOPTION";
    public static final String   PREF_FONTSIZE               = "PREF_FONTSIZE";
    public static final String   PREF_WIDGETBUTTON           = "PREF_WIDGETBUTTON";
    public static final String   PREF_OFFSHIFT               = "PREF_OFFSHIFT";
    public static final String   PREF_WEEKSTART              = "PREF_WEEKSTART";
    public static final String   PREF_WIDGETBG               = "PREF_WIDGETBG";
    public static final String   PREF_UPDATEDIALOG           = "PREF_UPDATEDIALOG";
    public static final String   PREF_REMOVESHIFTHINT        = "PREF_REMOVESHIFTHINT";
    public static final String   PREF_CALENDARSTYLE          = "PREF_CALENDARSTYLE";
    public static final String   PREF_ALARMWARNING           = "PREF_ALARMWARNING";
    public static final String   PREF_ALARMSOUND             = "RREF_ALARMSOUND";
    public static final String   PREF_SNOOZE                 = "PREF_SNOOZE";

    /**
     * Wherever an entry is picked by position, reordering or inserting entries changes which label
     * an existing index shows.
     */
    public static final String[] CURRENCY                    = { "元", "pounds", "dollars", "euros", "yen", "INR", "RUB", "ZAR", "UAH", "BYR" };

    // 班表開始新增的SID號碼，從100號開始
    public static final int      SHIFT_CUSTOMIZED_FIRST      = 100;
    // 休假預設代號
    public static final int      SHIFT_REST                  = 5;

    // Month type of a calendar cell
    public static final int      TYPE_PREVIOUS_MONTH         = 0;
    /**
     * The current month has two codes, 1 and 3, so a check for the current month must accept both;
     * 0 and 2 mark the previous and next month.
     */
    public static final int      TYPE_CURRENT_MONTH_1        = 1;
    public static final int      TYPE_NEXT_MONTH             = 2;
    public static final int      TYPE_CURRENT_MONTH_2        = 3;

    // Color
    public static final String   COLOR_TRANSPARENT           = "#00000000";
    /**
     * Strings are in #AARRGGBB form: alpha 00 is fully transparent, and alpha hex 50, which is 80
     * of 255, leaves the selection about 31% opaque.
     */
    public static final String   COLOR_SELECT                = "#5000CD00";

    /**
     * Ordered Sunday first, so each position equals java.util.Calendar DAY_OF_WEEK minus one
     * (SUNDAY is 1, SATURDAY is 7).
     */
    public static final int[]    weekString                  = { R.string.sunday, R.string.monday, R.string.tuesday, R.string.wednesday, R.string.thursday, R.string.friday, R.string.saturday };

    public static final int      CALENDAR_NOPRENEXT          = 0;
    public static final int      CALENDAR_PRENEXT            = 1;
    public static final int      CALENDAR_PRENEXT_BORDER     = 2;

    public static final int      CP_DISABLE                  = 0;
    public static final int      CP_SHIFTONLY                = 1;
    public static final int      CP_SHIFTNOTE                = 2;

    public static final int      BACKGROUND_NONE             = 0;
    public static final int      BACKGROUND_GOLDEN           = 1;
    public static final int      BACKGROUND_PINK             = 2;
    public static final int      BACKGROUND_BLUE             = 3;
    public static final int      BACKGROUND_DARKTHEME        = 4;
    /**
     * Shares 0 with BACKGROUND_NONE, just as BACKGROUND_SOLIDWHITE below shares 4 with
     * BACKGROUND_DARKTHEME; an int comparison alone cannot tell either pair apart.
     */
    public static final int      BACKGROUND_SEMITRANSPARENT  = 0;
    public static final int      BACKGROUND_SOLIDWHITE       = 4;

    /**
     * Font size codes start at 1, unlike the other option groups in this class, which start at 0.
     */
    public static final int      FONTSIZE_NORMAL             = 1;
    public static final int      FONTSIZE_SMALL              = 2;
    public static final int      FONTSIZE_BIG                = 3;

    public static final int      SCREEN_PORTRAIT             = 0;
    public static final int      SCREEN_LANDSCAPE            = 1;
    public static final int      SCREEN_SYSTEM               = 2;

    public static final int      TODAYSTYLE_NONE             = 0;
    public static final int      TODAYSTYLE_NOBLINK          = 1;
    public static final int      TODAYSTYLE_BLINK            = 2;
    public static final int      TODAYSTYLE_CIRCLE           = 3;
    public static final int      TODAYSTYLE_CIRCLE_ONLY      = 4;

    public static final int      SPECIALTYPE_NONE            = 0;
    public static final int      SPECIALTYPE_DRAWABLE        = 1;

    /**
     * ARGB ints with alpha FF, so fully opaque; they can go straight to int color setters such as
     * setTextColor.
     */
    public static final int      COLOR_DARKTHEME_BLUE        = 0xFFB0E2FF;
    public static final int      COLOR_DARKTHEME_RED         = 0xFFEEAEEE;

    // 使用者類型
    public static final String   PREF_CLOUD_USERTYPE         = "PREF_CLOUD_USERTYPE";
    // 使用者ID
    public static final String   PREF_CLOUD_USERID           = "PREF_CLOUD_USERID";
    // 使用者Email
    public static final String   PREF_EMAIL                  = "PREF_EMAIL";
    // 使用者密碼
    public static final String   PREF_PASSWORD               = "PREF_PASSWORD";

}
