/*
 * Static helpers for the shift-calendar app. Dates are handled as integer keys packed as
 * year*10000 + month*100 + day, and toDateKey, splitDateKey, daysBetween, matchesRepeatRule and
 * the format methods all build, split or read that packing. Shift types are looked up by id or by
 * name through ShiftEntryDao, and settings come from SharedPreferences or SettingDao, with fixed
 * or locale-based defaults when a value is absent. The remaining methods drive Android work:
 * dialogs, orientation, backgrounds, day-cell colors, widgets, language, permissions and
 * restarting the process. The certificate helpers read the app's first signature, take its issuer
 * name, and either match it against a substring or use it as the key that decrypts an embedded
 * parameter.
 */
package dormerix.shifttable;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import dormerix.shifttable.cipher.ParamCodec;
import dormerix.shifttable.database.Setting;
import dormerix.shifttable.database.SettingDao;
import dormerix.shifttable.database.ShiftEntryDao;
import dormerix.shifttable.database.ShiftEntry;

/**
 * Holds no state; every member is static, so helpers can be called in any order from any component
 * that supplies a Context or Activity.
 */
public class ShiftUtils {

	/**
	 * Compares display country names rather than country codes, so both sides are rendered in the
	 * same default display language; returns 1 for the United Kingdom and 0 otherwise.
	 */
	public static int isUkLocale() {
		String country = Locale.getDefault().getDisplayCountry();
		String ukCountry = Locale.UK.getDisplayCountry();
		if (ukCountry != null && country.equals(ukCountry))
			return 1;
		return 0;
	}

	/**
	 * Returns 2 when one value is more than three times the other in magnitude, exceeds 150 in
	 * magnitude and is positive, 1 when that value is negative, and 0 otherwise. Example: a1 =
	 * 600, a2 = 100 gives 600/100 = 6 > 3 and 600 > 150, so the result is 2; a1 = -600 gives 1; a1
	 * = 120, a2 = 10 gives 0 because 120 does not exceed 150.
	 */
	public static int compareOutlier(float a1, float a2) {
		// 數值為0時視為0.1處理
		float avg1 = Math.abs(a1);
		float avg2 = Math.abs(a2);
		if (avg1 == 0)
			avg1 = 0.1f;
		if (avg2 == 0)
			avg2 = 0.1f;

		float min150Limit = 150;
		float diffLimit = 3.0f;
		// avg1太大，是離群值或高於這個程度
		if (avg1 / avg2 > diffLimit && avg1 > min150Limit) {
			if (a1 > 0)
				return 2;
			return 1;
		}
		// avg2太大，是離群值或高於這個程度
		else if (avg2 / avg1 > diffLimit && avg2 > min150Limit) {
			if (a2 > 0)
				return 2;
			return 1;
		}
		return 0;
	}

	/**
	 * Packs a date into one sortable int; month 5 and day 9 add 509 to year*10000. splitDateKey
	 * reverses it, and month must be 1-based here.
	 */
	public static int toDateKey(int year, int month, int day) {
		return year * 10000 + month * 100 + day;
	}

	/**
	 * Stored shift types are searched by exact name first, so a stored shift whose name equals the
	 * localized rest label returns its own id instead of SHIFT_REST; -1 means no match.
	 */
	public static int getShiftTypeId(Context context, String shiftName) {
		ArrayList<ShiftEntry> entries = ShiftEntryDao.getShifts(context);
		ShiftEntry entry = findShiftTypeByName(entries, shiftName);
		if (entry != null)
			return entry.id;

		if (shiftName.equals(context.getString(R.string.shift_rest)))
			return Constant.SHIFT_REST;
		return -1;
	}

	/**
	 * -1 is the sentinel for an unset preference; only then is the unit derived from the default
	 * locale, and the result is not written back.
	 */
	public static int getCostUnit(SharedPreferences mSharedPrefs) {
		int costUnit = mSharedPrefs.getInt("PREF_COSTUNIT", -1);
		if (costUnit == -1) {
			Locale locale = Locale.getDefault();
			String language = locale.getLanguage();
			String country = locale.getDisplayCountry();
			costUnit = getCostUnitForLocale(country, language);
		}
		return costUnit;
	}

	/**
	 * Checks run in order: the Taiwan display country or any "zh" language gives 0, the UK gives
	 * 1, the US or Canada gives 2, France, Germany or Italy gives 3, Japan gives 4, and every
	 * other locale falls back to 2. Both sides of each comparison are display names in the same
	 * default language.
	 */
	private static int getCostUnitForLocale(String country, String language) {
		String zhCountry = Locale.TAIWAN.getDisplayCountry();
		if (zhCountry != null && country.equals(zhCountry))
			return 0;

		if (language.equals("zh"))
			return 0;

		String ukCountry = Locale.UK.getDisplayCountry();
		if (ukCountry != null && country.equals(ukCountry))
			return 1;

		String usCountry = Locale.US.getDisplayCountry();
		if (usCountry != null && country.equals(usCountry))
			return 2;
		String caCountry = Locale.CANADA.getDisplayCountry();
		if (caCountry != null && country.equals(caCountry))
			return 2;

		String frCountry = Locale.FRANCE.getDisplayCountry();
		if (frCountry != null && country.equals(frCountry))
			return 3;
		String deCountry = Locale.GERMANY.getDisplayCountry();
		if (deCountry != null && country.equals(deCountry))
			return 3;
		String itCountry = Locale.ITALY.getDisplayCountry();
		if (itCountry != null && country.equals(itCountry))
			return 3;

		String jpCountry = Locale.JAPAN.getDisplayCountry();
		if (jpCountry != null && country.equals(jpCountry))
			return 4;
		return 2;
	}

	/**
	 * Example: consecutive keys in forward order put c1 at 00:00 and c2 at 02:00 the next day, 26
	 * hours apart, and 26/24 truncates to 1; reversed, c1 gets the 02:00 offset, giving -26 hours
	 * and -1. Both calendars use GMT so no daylight-saving shift enters the difference.
	 */
	public static long daysBetween(int startDateKey, int endDateKey) {
		/*
		 * The later date gets a two-hour offset so the integer division
		 * yields whole days in either direction.
		 */
		int startHour;
		int endHour;
		if (endDateKey < startDateKey) {
			startHour = 2;
			endHour = 0;
		} else {
			startHour = 0;
			endHour = 2;
		}
		TimeZone gmt = TimeZone.getTimeZone("GMT");
		Calendar c1 = Calendar.getInstance(gmt, Locale.TAIWAN);
		int[] startDate = splitDateKey(startDateKey);
		c1.set(Calendar.YEAR, startDate[0]);
		c1.set(Calendar.MONTH, startDate[1] - 1);
		c1.set(Calendar.DAY_OF_MONTH, startDate[2]);
		c1.set(Calendar.HOUR_OF_DAY, startHour);
		c1.set(Calendar.MINUTE, 0);
		c1.set(Calendar.SECOND, 0);
		c1.set(Calendar.MILLISECOND, 0);

		Calendar c2 = Calendar.getInstance(gmt, Locale.TAIWAN);
		int[] endDate = splitDateKey(endDateKey);
		c2.set(Calendar.YEAR, endDate[0]);
		c2.set(Calendar.MONTH, endDate[1] - 1);
		c2.set(Calendar.DAY_OF_MONTH, endDate[2]);
		c2.set(Calendar.HOUR_OF_DAY, endHour);
		c2.set(Calendar.MINUTE, 0);
		c2.set(Calendar.SECOND, 0);
		c2.set(Calendar.MILLISECOND, 0);
		long after = c2.getTimeInMillis();
		long before = c1.getTimeInMillis();
		return (after - before) / (24L * 60L * 60L * 1000L);
	}

	/**
	 * Builds local midnight for a [year, month, day] array; month is converted from 1-based to
	 * Calendar's 0-based field.
	 */
	private static long toMillis(int[] mlsDate) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, mlsDate[0]);
		cal.set(Calendar.MONTH, mlsDate[1] - 1);
		cal.set(Calendar.DATE, mlsDate[2]);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * Returns null instead of throwing when the package manager cannot find this app's own
	 * package.
	 */
	public static PackageInfo getPackageInfo(Context context) {
		PackageInfo pi;
		try {
			pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			pi = null;
		}
		return pi;
	}

	/**
	 * In 12-hour mode adjustHourForDisplay encodes afternoon hours as 101 to 112, so a value above
	 * 100 both selects "p.m." and yields the displayed hour after subtracting 100. Example: hour
	 * 15 becomes 103, then 3, giving "03:mm p.m."; hour 0 gives "12:mm a.m.".
	 */
	public static String formatTime(int hour, int minute, boolean use24HClock) {
		if (!use24HClock) {
			String meridiem = "a.m.";
			int displayHour = adjustHourForDisplay(hour);
			if (displayHour > 100) {
				displayHour -= 100;
				meridiem = "p.m.";
			}
			return String.format("%02d:%02d %s", displayHour, minute, meridiem);
		}
		return String.format("%02d:%02d", hour, minute);
	}

	/**
	 * Takes time packed as hour*100 + minute, so 1730 splits into 17 and 30.
	 */
	public static String formatTimeValue(int timeValue, boolean use24HClock) {
		return formatTime(timeValue / 100, timeValue % 100, use24HClock);
	}

	/**
	 * Singular unit strings are used only for exactly 1, and the minute part is omitted entirely
	 * when minutes is 0, e.g. 2 hours 0 minutes yields only the hour part.
	 */
	public static String formatDuration(Context context, int hours, int minutes) {
		String durationStr = hours + " ";
		if (hours != 1)
			durationStr += context.getString(R.string.hourunitmultiple);
		else
			durationStr += context.getString(R.string.hourunitsingle);
		if (minutes != 0) {
			durationStr += " " + minutes + " ";
			if (minutes != 1)
				durationStr += context.getString(R.string.minuteunitmultiple);
			else
				durationStr += context.getString(R.string.minuteunitsingle);
		}
		return durationStr;
	}

	/**
	 * A dateFormat of 0, a null pattern or any formatting exception falls through to the built-in
	 * layouts: month name, day and year for non-"zh" languages, or zero-padded year/month/day for
	 * "zh".
	 */
	public static String formatDate(Context context, int dateValue, String languageCode, int dateFormat) {
		int[] timeKeys = splitDateKey(dateValue);
		if (dateFormat != 0) {
			try {
				long milliSeconds = toMillis(timeKeys);
				Date date = new Date(milliSeconds);
				String pattern = getDatePattern(context, dateFormat);
				if (pattern != null)
					return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
			} catch (Exception ex) {
			}
		}
		if (!languageCode.equalsIgnoreCase("zh"))
			return getMonthName(context, timeKeys[1]) + " " + timeKeys[2] + ", " + timeKeys[0];
		return String.format("%04d/%02d/%02d", timeKeys[0], timeKeys[1], timeKeys[2]);
	}

	/**
	 * The hour text follows use24HourClock only in the non-"zh" branch; the "zh" branch always
	 * prints a zero-padded 24-hour time.
	 */
	public static String formatDateTime(Context context, Calendar calendar, String languageCode) {
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		String sHour = formatTime(hour, minute, use24HourClock(context, languageCode));
		if (!languageCode.equalsIgnoreCase("zh"))
			return getMonthName(context, month) + " " + day + ", " + year + ", " + sHour;
		return String.format("%04d/%02d/%02d %02d:%02d", year, month, day, hour, minute);
	}

	/**
	 * Type 1 shows a single month; otherwise the range spans two months, printed with one shared
	 * year when year equals nextYear and with both years when it crosses a year boundary. Each
	 * branch builds the default text first and replaces it for "zh" with the year and month unit
	 * strings.
	 */
	public static String formatDateRange(Context context, CalendarState calendarState, String languageCode) {
		int year = calendarState.year;
		int month = calendarState.month;
		int endYear = calendarState.nextYear;
		int endMonth = calendarState.nextMonth;
		if (calendarState.type == 1) {
			String dateRange = getMonthName(context, month) + " " + year;
			if (languageCode.equalsIgnoreCase("zh"))
				dateRange = year + context.getString(R.string.common_year) + month
						+ context.getString(R.string.common_month);
			return dateRange;
		}
		if (year == endYear) {
			String dateRange = getShortMonthName(context, month) + "/" + getShortMonthName(context, endMonth) + " "
					+ year;
			if (languageCode.equalsIgnoreCase("zh"))
				dateRange = year + context.getString(R.string.common_year) + month + "/" + endMonth
						+ context.getString(R.string.common_month);
			return dateRange;
		}
		String dateRange = getShortMonthName(context, month) + " " + year + "/" + getShortMonthName(context, endMonth)
				+ " " + endYear;
		if (languageCode.equalsIgnoreCase("zh"))
			dateRange = year + context.getString(R.string.common_year) + month + context.getString(R.string.common_month)
					+ "/" + endYear + context.getString(R.string.common_year) + endMonth
					+ context.getString(R.string.common_month);
		return dateRange;
	}

	/**
	 * Newlines become spaces before scanning, so leading newlines are stripped too and inner
	 * newlines end up as spaces; a string of only spaces or newlines returns "".
	 */
	public static String trimLeadingSpaces(String str) {
		str = str.replace("\n", " ");
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) != ' ')
				return str.substring(i, str.length());
		}
		return "";
	}

	/**
	 * Parses the bytes as an X.509 certificate and returns its issuer distinguished name; any
	 * parsing failure returns null.
	 */
	public static String getIssuerName(byte[] sig) {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			ByteArrayInputStream stream = new ByteArrayInputStream(sig);
			X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
			return cert.getIssuerDN().getName();
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Linear scan returning the first entry with a matching id, or null when none matches.
	 */
	public static ShiftEntry findShiftTypeById(ArrayList<ShiftEntry> entries, int id) {
		for (int i = 0; i < entries.size(); i++) {
			ShiftEntry it = entries.get(i);
			if (it.id == id)
				return it;
		}
		return null;
	}

	/**
	 * Exact, case-sensitive name match; the first matching entry wins when names repeat.
	 */
	private static ShiftEntry findShiftTypeByName(ArrayList<ShiftEntry> entries, String name) {
		for (int i = 0; i < entries.size(); i++) {
			ShiftEntry entry = entries.get(i);
			if (entry.name.equals(name))
				return entry;
		}
		return null;
	}

	/**
	 * Schedules MainActivity to launch at the current time and then kills the process, so the
	 * alarm relaunches the app into a fresh task. FLAG_CANCEL_CURRENT replaces any earlier pending
	 * intent with request code 0; from API 19 setExact is used because plain set may be deferred
	 * there.
	 */
	public static void restartApp(Activity activity) {
		Intent mStartActivity = new Intent(activity, MainActivity.class);
		mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		int mPendingIntentId = 0;
		PendingIntent mPendingIntent = PendingIntent.getActivity(activity, mPendingIntentId, mStartActivity,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		if (Build.VERSION.SDK_INT >= 19) {
			mgr.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), mPendingIntent);
		} else {
			mgr.set(AlarmManager.RTC, System.currentTimeMillis(), mPendingIntent);
		}
		System.exit(0);
	}

	public static void showMessage(Activity activity, int title, String msg) {
		showDialog(activity, title, msg, 0, null);
	}

	public static void showMessageById(Activity activity, int title, int msg) {
		showDialog(activity, title, activity.getString(msg), 0, null);
	}

	/**
	 * An icon of 0 hides the image view and a title of 0 leaves the dialog untitled. A null
	 * listener is replaced by a no-op, so the close button only dismisses the dialog.
	 */
	public static void showDialog(Activity activity, int title, String msg, int icon, final DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View messageView = inflater.inflate(R.layout.dialog_singletextview, null);
		TextView tv = (TextView) messageView.findViewById(R.id.dialog_tv);
		tv.setText(msg);
		ImageView iv = (ImageView) messageView.findViewById(R.id.dialog_iv);
		if (icon != 0) {
			iv.setVisibility(View.VISIBLE);
			iv.setImageResource(icon);
		} else
			iv.setVisibility(View.GONE);
		if (title != 0)
			builder.setTitle(title);
		builder.setView(messageView);
		builder.setPositiveButton(R.string.close, listener == null ? new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		} : listener);
		builder.show();
	}

	/**
	 * Stored 0, also the default when unset, forces portrait, 1 forces landscape, and any other
	 * value lets the system decide.
	 */
	public static void applyOrientation(Activity activity, SharedPreferences sharedPrefs) {
		int screenOrientation = sharedPrefs.getInt("PREF_SCREENORIENTATION", 0);
		if (screenOrientation == 0)
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (screenOrientation == 1)
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}

	/**
	 * Position 0 is a light grey color, 1 to 3 are drawables and 4 is black; any other value
	 * leaves the current background untouched.
	 */
	public static void setBackgroundTheme(View contentView, int backgroundPosition) {
		switch (backgroundPosition) {
		case 0:
			contentView.setBackgroundColor(Color.parseColor("#EBEBEB"));
			break;
		case 1:
			contentView.setBackgroundResource(R.drawable.background1);
			break;
		case 2:
			contentView.setBackgroundResource(R.drawable.background2);
			break;
		case 3:
			contentView.setBackgroundResource(R.drawable.background3);
			break;
		case 4:
			contentView.setBackgroundColor(Color.BLACK);
			break;
		}
	}

	/**
	 * An explicit colorCode paints the date label and the whole shift column and clears each row.
	 * Otherwise the cell's bgColor is used whole when there is a single row or the parsed color is
	 * 0. With more rows the column gets a translucent white and rows 0 and 1 take bgColor and
	 * secondBgColor.
	 */
	public static void applyDayColors(DayCell dayCell, String colorCode, boolean iconsOnTop) {
		TextView tvDt = (TextView) dayCell.root.findViewById(R.id.tv_day);
		LinearLayout cellRootLayout = (LinearLayout) dayCell.root.findViewById(R.id.ll_shifts);
		int dtBackground = 0;
		int cellBackground = 0;
		int secondBackground = 0;
		int ssSize = cellRootLayout.getChildCount();
		if (colorCode != null) {
			// 指定的顏色套用到整個格子，班別列改為透明
			dtBackground = Color.parseColor(colorCode);
			tvDt.setBackgroundColor(dtBackground);
			cellRootLayout.setBackgroundColor(dtBackground);
			for (int i = 0; i < cellRootLayout.getChildCount(); i++) {
				((LinearLayout) cellRootLayout.getChildAt(i)).setBackgroundColor(0);
			}
			return;
		} else {
			dtBackground = Color.parseColor(dayCell.bgColor);
			if (ssSize == 1 || dtBackground == 0) {
				tvDt.setBackgroundColor(dtBackground);
				cellRootLayout.setBackgroundColor(dtBackground);
				return;
			} else {
				// 多個班別時每一列各自上色
				cellBackground = Color.parseColor("#A0FFFFFF");
				tvDt.setBackgroundColor(cellBackground);
				cellRootLayout.setBackgroundColor(cellBackground);
				secondBackground = Color.parseColor(dayCell.secondBgColor);

				int[] drawableBg = new int[2];
				drawableBg[0] = dtBackground;
				drawableBg[1] = secondBackground;

				for (int i = 0; i < cellRootLayout.getChildCount(); i++) {
					((LinearLayout) cellRootLayout.getChildAt(i)).setBackgroundColor(drawableBg[i]);
				}
			}
		}
	}

	/**
	 * Rule 0 never matches. Rule 1 matches every repeatRuleDue days counted from savedDateKey,
	 * e.g. a 14-day gap with a due of 7 gives 14 % 7 = 0. Rule 2 matches when the key's day of
	 * month equals repeatRuleDue.
	 */
	public static boolean matchesRepeatRule(int thisDateKey, int repeatRule, int repeatRuleDue, int savedDateKey) {
		if (repeatRule == 0) {
			// not repeated
		} else if (repeatRule == 1) {
			long daysDiff = ShiftUtils.daysBetween(savedDateKey, thisDateKey);
			if (daysDiff % repeatRuleDue == 0)
				return true;
		} else if (repeatRule == 2) {
			int dayOfMonth = thisDateKey % 100;
			if (dayOfMonth == repeatRuleDue)
				return true;
		}
		return false;
	}

	/**
	 * The setting holds a bitmask with bit (dayOfWeek - 1) per day; the default 0x41 = 1 + 64
	 * marks days 1 and 7, which are Sunday and Saturday in Calendar numbering. dayOfWeek must be 1
	 * to 7, and an unparsable stored value keeps the default.
	 */
	public static boolean isWeekendDay(Context context, int dayOfWeek) {
		Setting weekendSetting = SettingDao.getByKey(context, "WEEKEND");
		int daysMask = 0x41;
		if (weekendSetting != null) {
			try {
				daysMask = Integer.parseInt(weekendSetting.value);
			} catch (Exception ex) {
			}
		}
		int[] supportedDays = { 1, 2, 4, 8, 16, 32, 64 };
		int currentDay = supportedDays[dayOfWeek - 1];
		if ((daysMask & currentDay) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Deletes children depth-first before the directory itself and stops at the first failed
	 * deletion; a null argument returns false.
	 */
	public static boolean deleteRecursively(File fileOrDirectory) {
		if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
			String[] children = fileOrDirectory.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteRecursively(new File(fileOrDirectory, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		return fileOrDirectory != null && fileOrDirectory.delete();
	}

	/**
	 * "zh" always uses the 24-hour clock; other languages follow the device setting.
	 */
	public static boolean use24HourClock(Context context, String languageCode) {
		if (languageCode.equalsIgnoreCase("zh"))
			return true;

		return DateFormat.is24HourFormat(context);
	}

	/**
	 * Hours 1 to 11 pass through unchanged as morning hours; only afternoon results exceed 100.
	 */
	private static int adjustHourForDisplay(int hour) {
		/*
		 * 讓下午的小時顯示成為三位數，再在格式化時處理
		 */
		if (hour == 0) { // 12:00 AM
			hour = 12;
		} else if (hour == 12) {// 12:00 PM
			hour = 112;
		} else if (hour >= 13) { // 01:00 PM –> 11:59 PM
			hour += 88;
		}
		return hour;
	}

	/**
	 * A null issuer name throws inside the try and is reported as no match.
	 */
	private static boolean matchesDeveloperSignature(byte[] signature) {
		try {
			String issuer = getIssuerName(signature);
			if (issuer.contains("P.-Q. Sample"))
				return true;
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Inverse of toDateKey: the key is divided by 10000 for the year, then the remainder is split
	 * by 100 into month and day.
	 */
	public static int[] splitDateKey(int dateKey) {
		int[] result = new int[] { dateKey / 10000, 0, 0 };
		dateKey = dateKey % 10000;
		result[1] = dateKey / 100;
		result[2] = dateKey % 100;
		return result;
	}

	/**
	 * Calendar.MONTH is 0-based, hence the +1 before packing.
	 */
	public static int getTodayKey() {
		Calendar today = Calendar.getInstance();
		return toDateKey(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE));
	}

	/**
	 * Returns the first signing certificate, or null if the lookup fails for any reason.
	 */
	public static Signature getSignature(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			return packageInfo.signatures[0];
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Each provider gets its own APPWIDGET_UPDATE broadcast carrying only its current widget ids,
	 * so both widget sizes refresh.
	 */
	public static void updateWidgets(Context context) {
		Intent bigWidgetUpdate = new Intent(context, BigWidgetProvider.class);
		bigWidgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, BigWidgetProvider.class));
		bigWidgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		context.sendBroadcast(bigWidgetUpdate);

		Intent bigWidget5x5Update = new Intent(context, BigWidgetProvider5x5.class);
		bigWidget5x5Update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		int[] ids5x5 = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, BigWidgetProvider5x5.class));
		bigWidget5x5Update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids5x5);
		context.sendBroadcast(bigWidget5x5Update);
	}

	/**
	 * Returns null unless external storage is mounted for reading and writing.
	 */
	public static File getExternalStorageDir() {
		String state = android.os.Environment.getExternalStorageState();
		if (!state.equals(android.os.Environment.MEDIA_MOUNTED))
			return null;
		File root = android.os.Environment.getExternalStorageDirectory();
		return root;
	}

	/**
	 * A missing nickname defaults to "", which trimLeadingSpaces returns unchanged.
	 */
	public static String getNickname(SharedPreferences sharedPrefs) {
		return trimLeadingSpaces(sharedPrefs.getString("PREF_NICKNAME", ""));
	}

	/**
	 * Takes a 1-based month; minute, second and millisecond keep the values from the current time.
	 */
	public static Calendar createCalendar(int year, int month, int dt) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DAY_OF_MONTH, dt);
		calendar.set(Calendar.HOUR_OF_DAY, 1);// 偏移一小時
		return calendar;
	}

	/**
	 * 0 is PackageManager.PERMISSION_GRANTED.
	 */
	public static boolean isPermissionGranted(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == 0;
	}

	/**
	 * A missing signature or issuer raises an exception that is caught and reported as false.
	 */
	public static boolean isDeveloperSigned(Context context) {
		try {
			Signature sig = getSignature(context);
			byte[] bytes = sig.toByteArray();
			if (matchesDeveloperSignature(bytes))
				return true;
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * An empty tag from getLanguageTag keeps the device default locale. The new configuration is
	 * applied to this context's resources.
	 */
	public static void applyLanguage(Context context, int languageId) {
		String lang = getLanguageTag(context, languageId);
		Locale locale;
		Configuration config = new Configuration();
		if (lang.length() > 0) {
			locale = new Locale(lang);
			config.locale = locale;
		} else {
			locale = Locale.getDefault();
			config.locale = locale;
		}
		context.getResources().updateConfiguration(config, null);
	}

	/**
	 * Unlike getLanguageTag, this never returns "": an unknown id falls back to the device
	 * language.
	 */
	public static String getLanguageCode(Context context, int languageId) {
		String lang = getLanguageTag(context, languageId);
		if (lang.length() == 0)
			lang = Locale.getDefault().getLanguage();
		return lang;
	}

	/**
	 * Ids 1 to 9 map to fixed language codes and any other id gives "", which callers treat as
	 * using the device default. "uk" here is a language code, unrelated to the country check in
	 * isUkLocale.
	 */
	private static String getLanguageTag(Context context, int languageId) {
		String lang = "";
		switch (languageId) {
		case 1:
			lang = Locale.ENGLISH.getLanguage();
			break;
		case 2:
			lang = "uk";
			break;
		case 3:
			lang = "es";
			break;
		case 4:
			lang = "hu";
			break;
		case 5:
			lang = "pt";
			break;
		case 6:
			lang = "ru";
			break;
		case 7:
			lang = "cs";
			break;
		case 8:
			lang = "in";
			break;
		case 9:
			lang = "zh";
			break;
		}
		return lang;
	}

	/**
	 * Accepts a 1-based month; values outside 1 to 12 give "".
	 */
	public static String getShortMonthName(Context context, int month) {
		int resId;
		switch (month) {
		case 1:
			resId = R.string.january_short;
			break;
		case 2:
			resId = R.string.february_short;
			break;
		case 3:
			resId = R.string.march_short;
			break;
		case 4:
			resId = R.string.april_short;
			break;
		case 5:
			resId = R.string.may_short;
			break;
		case 6:
			resId = R.string.june_short;
			break;
		case 7:
			resId = R.string.july_short;
			break;
		case 8:
			resId = R.string.august_short;
			break;
		case 9:
			resId = R.string.september_short;
			break;
		case 10:
			resId = R.string.october_short;
			break;
		case 11:
			resId = R.string.november_short;
			break;
		case 12:
			resId = R.string.december_short;
			break;
		default:
			return "";
		}
		return context.getString(resId);
	}

	/**
	 * Same month mapping as getShortMonthName, with full-name resources.
	 */
	public static String getMonthName(Context context, int month) {
		int resId;
		switch (month) {
		case 1:
			resId = R.string.january;
			break;
		case 2:
			resId = R.string.february;
			break;
		case 3:
			resId = R.string.march;
			break;
		case 4:
			resId = R.string.april;
			break;
		case 5:
			resId = R.string.may;
			break;
		case 6:
			resId = R.string.june;
			break;
		case 7:
			resId = R.string.july;
			break;
		case 8:
			resId = R.string.august;
			break;
		case 9:
			resId = R.string.september;
			break;
		case 10:
			resId = R.string.october;
			break;
		case 11:
			resId = R.string.november;
			break;
		case 12:
			resId = R.string.december;
			break;
		default:
			return "";
		}
		return context.getString(resId);
	}

	/**
	 * Masks the screen-size bits of the configuration and treats both the large and the xlarge
	 * size classes as tablets.
	 */
	public static boolean isTabletScreen(Context mContext) {
		boolean large = ((mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		boolean xlarge = ((mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		return large || xlarge;
	}

	/** 以簽章憑證的發行者名稱解出內嵌的字串 */
	public static String decodeSignedParam(Context context) {
		// The ciphertext is the concatenation of five literals with the first 1, 2, 3, 4 and 5
		// characters dropped in turn, so editing any literal or offset changes the encoded text.
		String part = "5474e36480d065622054073772f41132a19043c3e533a2e5e2e2e406b7e453a315057484f196f262f493a24792a38237a535f3d5f337d6023145e3063176a6a08205e68081914547f256c2a3736736d7431054959565c760d297b"
				.substring(1)
				+ "e0256d312f4a674b03513e7d524f0e6f60113f4a1622626c6c7b444f7a68706f232e4f0d49242755526a0673582c5644652e0e631e71755f4f6068187e1c100d436654455501095c48096279246c30340247084173220d7c081e0b"
						.substring(2)
				+ "b050e78275f56086b4e573f4b0f7b30150c64643240691d7767617823687e456a34671e7c7b3e006c74537b72170430731d6a3b6c492e4c71375d5274294a39454a0832327677185b7d34755b5c335d2270340363045b7a6b285c56"
						.substring(3);
		String encoded = part
				+ "ad3728487c52007e18247d12035a6a630649056e784d513d7627522527031a2f5d1c78455150442d2a5e2505581d5e0e4d4b7505164e2024642b762e16144a024d54154f7c24447d65523b611c785e4f004d2e1157023f51496c4916"
						.substring(4)
				+ "23011741a23722e20311b1d365f67496248717c01105221053c4d675021462d4454a9".substring(5);
		// The signing certificate's issuer name is the decryption key, so the result depends on
		// how the app was signed. A null signature throws here, since this method has no catch.
		return ParamCodec.decrypt(getIssuerName(getSignature(context).toByteArray()), encoded);
	}

	/**
	 * The rest id maps to its localized label. An unknown id is not an error: a placeholder named
	 * "?" followed by the id, for example "?7", is saved through ShiftEntryDao before the name is
	 * returned, so this lookup writes to storage.
	 */
	public static String getShiftName(Context context, int shiftId) {
		if (shiftId == Constant.SHIFT_REST)
			return context.getString(R.string.shift_rest);
		ShiftEntry entry = ShiftEntryDao.getShiftMap(context).get(shiftId);
		if (entry != null)
			return entry.name;
		// 找不到的班別以預設顏色補建
		String name = "?" + shiftId;
		ShiftEntryDao.saveShift(context, name, "#A0FFFFFF", shiftId, 1, -1, -1, Integer.MAX_VALUE);
		return name;
	}

	/**
	 * 1 reads the system date_format setting, which may be null; 2 to 7 are fixed patterns, and 5
	 * to 7 append the localized day unit after the day field. Any other value returns null, which
	 * makes formatDate use its built-in layouts.
	 */
	public static String getDatePattern(Context context, int dateFormat) {
		String dayUnit = context.getString(R.string.day);
		if (dateFormat == 1)
			return Settings.System.getString(context.getContentResolver(), "date_format");
		if (dateFormat == 2)
			return "MM/d/yyyy";
		if (dateFormat == 3)
			return "d/MM/yyyy";
		if (dateFormat == 4)
			return "yyyy/MM/d";
		if (dateFormat == 5)
			return "MMM d" + dayUnit + ", yyyy";
		if (dateFormat == 6)
			return "d" + dayUnit + " MMM yyyy";
		if (dateFormat == 7)
			return "yyyy MMM d" + dayUnit;
		return null;
	}

	/**
	 * Rest and unknown ids both return -1, which as a color int equals opaque white.
	 */
	public static int getShiftColor(Context context, int shiftId) {
		if (shiftId == Constant.SHIFT_REST)
			return -1;
		ShiftEntry entry = findShiftTypeById(ShiftEntryDao.getShifts(context), shiftId);
		if (entry != null)
			return Color.parseColor(entry.color);
		return -1;
	}

	/**
	 * Returns [type, value, start date key] with defaults 0, 14 and -1 when a setting is absent.
	 * The value key has a literal 1 before the index, so index 2 reads "PAYDAY_AUTOVALUE12". A
	 * stored non-numeric value throws NumberFormatException, which is not caught here.
	 */
	public static int[] getPaydayConfig(Context context, int index) {
		int[] config = new int[3];
		Setting typeSetting = SettingDao.getByKey(context, "PAYDAY_AUTOTYPE" + index);
		Setting valueSetting = SettingDao.getByKey(context, "PAYDAY_AUTOVALUE1" + index);
		config[0] = typeSetting != null ? Integer.parseInt(typeSetting.value) : 0;
		config[1] = valueSetting != null ? Integer.parseInt(valueSetting.value) : 14;
		Setting startSetting = SettingDao.getByKey(context, "PAYDAY_STARTDATE" + index);
		config[2] = startSetting != null ? Integer.parseInt(startSetting.value) : -1;
		return config;
	}
}
