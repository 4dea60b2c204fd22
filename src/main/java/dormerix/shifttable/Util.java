/*
 * Static helpers for a shift calendar app. They pack dates into a single int (year, month, day as
 * decimal digits) and unpack them, turn dates and month ranges into text that depends on the
 * locale language, and pick a currency code from preferences or the locale. They also look up
 * shift records from CustomizedDB by number or by name, schedule the broadcast that refreshes the
 * big widget, and set backgrounds, dialogs and screen orientation. No fields are kept: each method
 * works only on its arguments, on preferences, on the database or on system services reached
 * through the Context it is given. The shift name and color lookups treat shift number 5 as the
 * rest shift.
 */
package dormerix.shifttable;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import dormerix.shifttable.db.AllowanceItem;
import dormerix.shifttable.db.Customized;
import dormerix.shifttable.db.CustomizedDB;

public class Util {
	
	/**
	 * Packs a date as decimal digits: year times 10000 plus month times 100 plus day, so month 3
	 * and day 7 become 0307 in the low four digits and ints compare in calendar order.
	 */
	public static int getDBDate(int year, int month, int day)
	{
		return year*10000+ month*100 + day;
	}
	
	/**
	 * Inverse of getDBDate: integer division by 10000 gives the year, and the remaining four
	 * digits split into month and day, so a remainder of 307 yields month 3 and day 7.
	 */
	public static int[] getYMDfromDate(int date)
	{
		int [] result = new int[3];
		result[0] = date/10000;
		int monthday = date % 10000;
		result[1] = monthday/100;
		result[2] = monthday % 100;
		return result;
	}
	
	//0:default
	//1:background1
	//2:background2
	public static void setBackground(View view, int background)
	{
		// Values 3 and 4 are handled too; any other value leaves the view's current background
		// unchanged.
		switch(background)
		{
		case 0:
			view.setBackgroundColor(Color.parseColor("#EBEBEB"));
			break;
		case 1:
			view.setBackgroundResource(R.drawable.background1);
			break;
		case 2:
			view.setBackgroundResource(R.drawable.background2);
			break;
		case 3:
			view.setBackgroundResource(R.drawable.background3);
			break;
		case 4:
			view.setBackgroundColor(Color.BLACK);
			break;
		default:
			//do nothing
		}
	}
	
	//0: NT dollar
	//1: GBP
	//2: USD
	//3: EUR
	//4: YEN
	public static int getCurrency(SharedPreferences pref)
	{
		// -1 marks "never chosen". The locale-derived fallback is only returned and is not written
		// back to preferences, so it is recomputed on each call until the user picks a unit.
		int costunit = pref.getInt("PREF_COSTUNIT", -1);
		if(costunit==-1){
			Locale defLocale = Locale.getDefault();
			String language = defLocale.getLanguage();
			String country = defLocale.getDisplayCountry();
			costunit = getCostUnit(country, language);
		}
		return costunit;
	}
	
	public static boolean isUK()
	{
		boolean uk = false;
		Locale defLocale = Locale.getDefault();
		// Both sides are display names localized in the same default locale, so this compares
		// country names rather than country codes.
		String country = defLocale.getDisplayCountry();
		String compareCountry = Locale.UK.getDisplayCountry();
		if(compareCountry!=null){
			uk = country.equals(compareCountry);
		}
		return uk;
	}
	
	//0: NT dollar
	//1: GBP
	//2: USD
	//3: EUR
	//4: YEN
	private static int getCostUnit(String country, String language)
	{
		int c = 0; //NT dollar by default
		String compareCountry;
		
		// Chinese language or a Taiwan country name keeps the NT dollar default. Otherwise the
		// country's display name is matched in turn against the UK, US, Canada, France, Germany,
		// Italy and Japan, and any other country falls through to US dollars.
		compareCountry = Locale.TAIWAN.getDisplayCountry();
		if(!((compareCountry!=null && country.equals(compareCountry)) || language.equals("zh")))
		{
			compareCountry = Locale.UK.getDisplayCountry();
			if (compareCountry != null && country.equals(compareCountry))
				c = 1;
			else
			{
				compareCountry = Locale.US.getDisplayCountry();
				if (compareCountry != null && country.equals(compareCountry))
					c = 2;
				else
				{
					compareCountry = Locale.CANADA.getDisplayCountry();
					if (compareCountry != null && country.equals(compareCountry))
						c = 2;
					else
					{
						compareCountry = Locale.FRANCE.getDisplayCountry();
						if (compareCountry != null && country.equals(compareCountry))
							c = 3;
						else
						{
							compareCountry = Locale.GERMANY.getDisplayCountry();
							if (compareCountry != null && country.equals(compareCountry))
								c = 3;
							else
							{
								compareCountry = Locale.ITALY.getDisplayCountry();
								if (compareCountry != null && country.equals(compareCountry))
									c = 3;
								else
								{
									compareCountry = Locale.JAPAN.getDisplayCountry();
									if (compareCountry != null && country.equals(compareCountry))
										c = 4;
									else
										c = 2; //US dollar by default
								}
							}
						}
					}
				}
			}
		}
		return c;
	}
	
	public static String nicknameChecker(String nickname)
	{
		// Newlines become spaces and only leading spaces are cut, so "\n  Amy " gives "Amy " with
		// its trailing space kept. Empty or all-blank input gives "".
		String nickname1 = nickname.replace("\n", " ");
		for(int i=0; i< nickname1.length(); i++)
		{
			if(nickname1.charAt(i)!=(' '))
			{
				String s = nickname1.substring(i, nickname1.length());
				return s;
			}
		}
		return "";
	}
	
	public static File checkSDCard()
	{
		// Null when external storage is not in the mounted state, so callers must check before
		// using the result.
		File sdcardRoot = null;
		boolean sdCardExit = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdCardExit) {
			sdcardRoot = Environment.getExternalStorageDirectory();
		}
		return sdcardRoot;
	}
	
	public static String getShortEnglishMonth(Context context, int i)
	{
		String s = "";
		// Months are 1-based here; any value outside 1 to 12 yields an empty string.
		switch(i)
		{
		case 1:
			s = context.getString(R.string.january_short);
			break;
		case 2:
			s = context.getString(R.string.february_short);
			break;
		case 3:
			s = context.getString(R.string.march_short);
			break;
		case 4:
			s = context.getString(R.string.april_short);
			break;
		case 5:
			s = context.getString(R.string.may_short);
			break;
		case 6:
			s = context.getString(R.string.june_short);
			break;
		case 7:
			s = context.getString(R.string.july_short);
			break;
		case 8:
			s = context.getString(R.string.august_short);
			break;
		case 9:
			s = context.getString(R.string.september_short);
			break;
		case 10:
			s = context.getString(R.string.october_short);
			break;
		case 11:
			s = context.getString(R.string.november_short);
			break;
		case 12:
			s = context.getString(R.string.december_short);
			break;
		default:
			// do nothing
		}
		return s;
	}
	
	public static String getEnglishMonth(Context context, int i)
	{
		String s = "";
		// Same 1-based mapping as the short form, returning "" for an out-of-range month.
		switch(i)
		{
		case 1:
			s = context.getString(R.string.january);
			break;
		case 2:
			s = context.getString(R.string.february);
			break;
		case 3:
			s = context.getString(R.string.march);
			break;
		case 4:
			s = context.getString(R.string.april);
			break;
		case 5:
			s = context.getString(R.string.may);
			break;
		case 6:
			s = context.getString(R.string.june);
			break;
		case 7:
			s = context.getString(R.string.july);
			break;
		case 8:
			s = context.getString(R.string.august);
			break;
		case 9:
			s = context.getString(R.string.september);
			break;
		case 10:
			s = context.getString(R.string.october);
			break;
		case 11:
			s = context.getString(R.string.november);
			break;
		case 12:
			s = context.getString(R.string.december);
			break;
		default:
			// do nothing
		}
		return s;
	}
	
	public static String getYearMonthString(Context context, CalendarInfo cinfo)
	{
		String yearmonth;
		String language = Locale.getDefault().getLanguage();
		// firstday 1 means the displayed period is one calendar month. Otherwise it spans
		// cinfo.month and the following month, so both months are shown.
		if (cinfo.firstday == 1) // english month style
		{
			yearmonth = getEnglishMonth(context, cinfo.month) + " " + cinfo.year;
			if(language.equalsIgnoreCase("zh"))
			{
				// For Chinese the whole string is rebuilt with numeric months and the year/month
				// suffix resources, replacing the English form built just above.
				yearmonth = cinfo.year + context.getString(R.string.common_year)
						+ cinfo.month + context.getString(R.string.common_month);
			}
		} else {
			// Within one year, both short month names share a single trailing year. Across a year
			// boundary, each month carries its own year, e.g. the short name of month 12 with its
			// year, a slash, then the short name of month 1 with the next year.
			if (cinfo.year == cinfo.nextmonth_year) {
				yearmonth = getShortEnglishMonth(context, cinfo.month) + "/"
						+ getShortEnglishMonth(context, cinfo.nextmonth_month)
						+ " " + cinfo.year;
				if (language.equalsIgnoreCase("zh")) {
					yearmonth = cinfo.year
							+ context.getString(R.string.common_year)
							+ cinfo.month + "/" + cinfo.nextmonth_month
							+ context.getString(R.string.common_month);
				}
			} else {
				yearmonth = getShortEnglishMonth(context, cinfo.month) + " "
						+ cinfo.year + "/"
						+ getShortEnglishMonth(context, cinfo.nextmonth_month)
						+ " " + cinfo.nextmonth_year;
				if (language.equalsIgnoreCase("zh")) {
					yearmonth = cinfo.year
							+ context.getString(R.string.common_year)
							+ cinfo.month + context.getString(R.string.common_month) + "/"
							+ cinfo.nextmonth_year + context.getString(R.string.common_year)
							+ cinfo.nextmonth_month + context.getString(R.string.common_month);
				}
			}
		}
		return yearmonth;
	}
	
	public static String getMyNickname(SharedPreferences pref)
	{
		String nickname = pref.getString("PREF_NICKNAME", "");
		// An unset preference becomes "", which nicknameChecker returns unchanged.
		return nicknameChecker(nickname);
	}
	
	/**
	 * Linear scan returning the first record whose shift number matches, or null when none does.
	 */
	public static Customized getCustomized(ArrayList<Customized> customizedlist,
			int shift) {
		Customized customized;
		for (int i = 0; i < customizedlist.size(); i++) {
			customized = customizedlist.get(i);
			if (customized.shift == shift)
				return customized;
		}
		return null;
	}
	
	/**
	 * Name-based counterpart used by getShiftByName; names are compared exactly and
	 * case-sensitively.
	 */
	private static Customized getCustomized(ArrayList<Customized> customizedlist,
			String shiftname) {
		Customized customized;
		for (int i = 0; i < customizedlist.size(); i++) {
			customized = customizedlist.get(i);
			if (customized.name.equals(shiftname))
				return customized;
		}
		return null;
	}
	
	public static void updateWidgetPeriodical(Context context){
		// Targets midnight at the start of tomorrow in local time. The repeating alarm then fires
		// daily from there.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		
		Util.updateBigWidget(context, c, true);
	}
	
	public static void updateBigWidget(Context context, Calendar calendar, boolean repeat)
	{
		Intent intent = new Intent();
		intent.setAction("BIG_WIDGET_UPDATE");
		// Request code 0 with the same action always builds an equal PendingIntent.
		// FLAG_CANCEL_CURRENT cancels the earlier one, so each call replaces whatever widget alarm
		// was scheduled before.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time and wakes the device. The repeating form re-arms every
		// INTERVAL_DAY, while the one-shot form fires once.
		if(repeat)
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					calendar.getTimeInMillis(),
					AlarmManager.INTERVAL_DAY, pendingIntent);
		else
			alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
	}
	
	public static void showSingleTextViewDialog(Context context, int title,
			int msg) {
		// Resolves the message resource first. Image 0 means no image is shown.
		showSingleTextViewDialog(context, title, context.getString(msg), 0);
	}
	
	public static void showSingleTextViewDialog(Context context, int title,
			String msg) {
		showSingleTextViewDialog(context, title, msg, 0);
	}
	
	public static void showSingleTextViewDialog(Context context, int title,
			String msg, int image) {
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_singletextview, null);
		TextView tv_msg = (TextView) view.findViewById(R.id.dialog_tv);
		tv_msg.setText(msg);
		ImageView iv = (ImageView) view.findViewById(R.id.dialog_iv);
		// A resource id of 0 hides the image view entirely so it takes no layout space, and a
		// title of 0 leaves the dialog untitled.
		if (image != 0) {
			iv.setVisibility(View.VISIBLE);
			iv.setImageResource(image);
		} else {
			iv.setVisibility(View.GONE);
		}
		if (title != 0)
			ad.setTitle(title);
		ad.setView(view);
		// The listener does nothing; pressing the button just lets the dialog dismiss itself.
		ad.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
					}

				});
		ad.show();
	}
	
	public static int getShiftByName(Context context, String name) {
		// Reads every record on each call. A custom record whose name equals the rest string wins
		// over the built-in rest shift 5, and an unknown name returns -1.
		ArrayList<Customized> customizedlist = CustomizedDB.getAllRecords(context);
		Customized customized = getCustomized(customizedlist, name);
		int shift;
		if (customized != null) {
			shift = customized.shift;
		} else {
			String rest = context.getString(R.string.shift_rest);
			if (name.equals(rest))
				shift = 5;
			else
				shift = -1;
		}
		return shift;
	}
	
	public static String getShiftName(Context context, int shift) {
		// Rest needs no database lookup.
		if (shift == 5)
			return context.getString(R.string.shift_rest);
		ArrayList<Customized> customizedlist = CustomizedDB.getAllRecords(context);
		Customized customized = getCustomized(customizedlist, shift);
		if (customized != null) {
			return customized.name;
		} else {
			// An unknown shift number gets a placeholder record, e.g. shift 7 is stored and
			// returned as "?7". Later lookups find that record instead of creating another one, so
			// this getter writes to the database.
			String color = "#A0FFFFFF";
			String name = "?" + shift;
			CustomizedDB.storeRecord(context, name,
					color, shift, 1);
			return name;
		}
	}
	
	public static String getDateStr(Context context, int date)
	{
		String result;
		int[] ymd = getYMDfromDate(date);
		String language = Locale.getDefault().getLanguage();
		// Non-Chinese output is the full month name, then day and year, with no zero padding.
		// Chinese output is zero-padded year/month/day numbers.
		if(!language.equalsIgnoreCase("zh")){
			result = Util.getEnglishMonth(context, ymd[1]) + " " + ymd[2] + ", " + ymd[0];
		}
		else{
			result = String.format("%04d/%02d/%02d", ymd[0], ymd[1], ymd[2]);
		}
		return result;
	}
	
	public static String getDateTimeStringbyCalendar(Context context,
			Calendar c) {
		int year = c.get(Calendar.YEAR);
		// Calendar.MONTH is 0-based, so 1 is added to match the 1-based month lookup.
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		String strDate;
		String language = Locale.getDefault().getLanguage();
		if (!language.equalsIgnoreCase("zh")) {
			strDate = Util.getEnglishMonth(context, month) + " " + day + ", "
					+ year + ", " + String.format("%02d:%02d", hour, minute);
		} else {
			strDate = String.format("%04d/%02d/%02d %02d:%02d", year, month,
					day, hour, minute);
		}
		return strDate;
	}
	
	public static Calendar getCalendar(int year, int month, int day) {
		// Starts from the current time, so minute, second and millisecond keep their current
		// values. Only the date and hour 1 are overwritten, and the month is converted from
		// 1-based to Calendar's 0-based form.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.HOUR_OF_DAY, 1);
		return calendar;
	}
	
	public static boolean deleteDir(File dir) {
		// Children are deleted depth-first before the directory itself. The first child that fails
		// to delete aborts with false, leaving the rest in place. A plain file skips the loop and
		// is deleted directly, and null returns false.
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir != null && dir.delete();
	}
	
	public static boolean checkNote(Day day) {
		// A day counts as having a note when it has any nonzero overtime or time off, or a
		// non-empty note text.
		return (day.overtime != 0 || day.timeoff != 0 || (day.note!=null && day.note.length()>0));
	}
	
	public static void resetScreenOrientation(Activity activity, SharedPreferences pref){
		// An unset preference defaults to 0 (portrait), 1 forces landscape, and any other value
		// lets the system decide.
		int screen = pref.getInt("PREF_SCREENORIENTATION", 0);
		if(screen==0)
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if(screen==1)
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	public static double getAllowanceByShift(ArrayList<AllowanceItem> allowancelist, int shift)
	{
		// Returns the first matching item's allowance, or 0 when no item matches, including for an
		// empty list.
		for(int i=0; i<allowancelist.size(); i++){
			AllowanceItem item = allowancelist.get(i);
			if(item.shift == shift)
				return item.allowance;
		}
		return 0;
	}
	
	public static int getTodayDBDate()
	{
		Calendar today = Calendar.getInstance();
		int today_year = today.get(Calendar.YEAR);
		// Calendar.MONTH is 0-based, so 1 is added before packing with getDBDate.
		int today_month = today.get(Calendar.MONTH)+1;
		int today_day = today.get(Calendar.DAY_OF_MONTH);
		int today_date = getDBDate(today_year, today_month, today_day);
		return today_date;
	}
	
	public static void setDayBackgroundColor(RelativeLayout day, String color)
	{
		View view = day.findViewById(R.id.tv_day);
		// Color.parseColor throws IllegalArgumentException on a malformed color string. Both the
		// day label and the shift label get the same color.
		view.setBackgroundColor(Color.parseColor(color));
		view = day.findViewById(R.id.tv_shift);
		view.setBackgroundColor(Color.parseColor(color));
	}
	
	public static int getShiftColorForCloud(Context context ,int shift) {
		// Unlike getShiftName, an unknown shift here simply falls back to white and creates no
		// database record.
		if (shift == 5)
			return Color.WHITE;
		ArrayList<Customized> customizedlist = CustomizedDB
				.getAllRecords(context);
		Customized customized = getCustomized(customizedlist, shift);
		int color;
		if (customized != null) {
			color = Color.parseColor(customized.color);
		} else
			color = Color.WHITE;

		return color;
	}
}
