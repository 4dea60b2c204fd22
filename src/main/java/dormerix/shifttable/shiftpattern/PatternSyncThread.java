package dormerix.shifttable.shiftpattern;

import android.content.Context;

import java.util.ArrayList;

import dormerix.shifttable.database.PatternContentDao;
import dormerix.shifttable.database.PatternDao;
import dormerix.shifttable.database.PatternData;

/**
 * Stores the day-by-day items of the patterns that have none in patterncontenttable.
 */
public class PatternSyncThread extends Thread {
	private Context context;

	public PatternSyncThread(Context context) {
		this.context = context.getApplicationContext();
	}

	@Override
	public void run() {
		ArrayList<Long> storedPids = PatternContentDao.getPids(context);
		ArrayList<PatternData> patterns = PatternDao.getAll(context);
		for (int i = 0; i < patterns.size(); i++) {
			PatternData pattern = patterns.get(i);
			if (!storedPids.contains(pattern.id)) {
				// computes the items from the calendar and stores them
				PatternCalculator.getInstance().getItems(context, pattern, true);
			}
		}
	}
}
