package dormerix.shifttable.shiftpattern;

import android.content.Context;

import java.util.ArrayList;

import dormerix.shifttable.Constant;
import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;
import dormerix.shifttable.database.PatternContentDao;
import dormerix.shifttable.database.PatternData;
import dormerix.shifttable.database.ShiftDao;
import dormerix.shifttable.database.ShiftRecord;

/**
 * The day-by-day shifts of a pattern, read from the own calendar of its job.
 */
public class PatternCalculator {
	private static PatternCalculator instance;

	public static synchronized PatternCalculator getInstance() {
		if (instance == null) {
			instance = new PatternCalculator();
		}
		return instance;
	}

	// one item a day from the start to the end date, 5 (rest) where the job has no shift;
	// useDb: the stored contents, computed and stored when there are none
	public ArrayList<PatternItem> getItems(Context context, PatternData pattern, boolean useDb) {
		ArrayList<PatternItem> items;
		// Id 0 is an unsaved pattern: its contents are neither read from nor written to storage.
		boolean stored = useDb && pattern.id != 0L;
		if (stored) {
			items = PatternContentDao.getContents(context, pattern.id);
			// An empty stored result counts as missing and is recomputed.
			if (items.size() > 0) {
				return items;
			}
		}

		// Start and end may come in either order.
		int startDate = Math.min(pattern.startDate, pattern.endDate);
		int endDate = Math.max(pattern.startDate, pattern.endDate);
		// Both ends are inclusive: 6 days apart gives 7 items, and equal dates give 1.
		int days = (int) ShiftUtils.daysBetween(startDate, endDate) + 1;
		// every day starts as a rest day
		items = new ArrayList<PatternItem>();
		for (int i = 0; i < days; i++) {
			items.add(new PatternItem(i, Constant.SHIFT_REST));
		}

		ArrayList<ShiftRecord> shifts = ShiftDao.getShiftsInRange(context, startDate, endDate, "");
		for (int i = 0; i < shifts.size(); i++) {
			ShiftRecord shift = shifts.get(i);
			// Only the pattern's own job counts. If a job has two records on one day, the later
			// record in the list wins.
			if (shift.categoryId == pattern.job) {
				items.get((int) ShiftUtils.daysBetween(startDate, shift.date)).shift = shift.shift;
			}
		}

		if (stored) {
			PatternContentDao.saveContents(context, pattern.id, items);
		}
		return items;
	}

	// [0] title ("A 7-day pattern"), [1] title and the shift names
	public String[] describe(Context context, ArrayList<PatternItem> items, String language) {
		String[] results = new String[2];
		int size = items.size();

		String dayUnit = context.getString(R.string.dayunitmultiple);
		// Singular unit only for exactly one day. An empty list gives a 0-day title and no shift
		// names.
		if (size == 1)
			dayUnit = context.getString(R.string.dayunitsingle);

		String blank = " ";
		String dash = "-";
		// Chinese joins the parts with no spaces or hyphen, as in the title without blanks, rather
		// than "A 7-day pattern".
		if (language.equalsIgnoreCase("zh")) {
			blank = "";
			dash = "";
		}

		String title = context.getString(R.string.a) + blank + size + dash + dayUnit + blank
				+ context.getString(R.string.pattern);
		StringBuilder desc = new StringBuilder(title + ": ");
		for (int i = 0; i < size; ++i) {
			desc.append(ShiftUtils.getShiftName(context, items.get(i).shift));
			if (i < (size - 1))
				desc.append(", ");
		}

		results[0] = title;
		results[1] = desc.toString();
		return results;
	}
}
