/*
 * Shows, by date, each note attached to a shift of the user's own calendar. onCreate reads every
 * stored note and skips empty ones. For each remaining note it looks up the shift record by the
 * note's id and keeps the record only when its userId is empty. The note text is copied into the
 * record's label. Records are sorted by date and then by category and added one row each to the
 * layout. There is no adapter, so the list is built once per creation.
 */
package dormerix.shifttable.stat;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import dormerix.shifttable.Constant;
import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;
import dormerix.shifttable.database.Location;
import dormerix.shifttable.database.NoteDao;
import dormerix.shifttable.database.ShiftDao;
import dormerix.shifttable.database.ShiftRecord;

/**
 * Every note of the own calendar, by date.
 */
public class AllNotesActivity extends Activity {
	private boolean hasActionBar;
	/**
	 * Menu id of the return item added when there is no action bar.
	 */
	private final int returnItemId = 1;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hasActionBar = false;
		if (Build.VERSION.SDK_INT >= 11) {
			ActionBar actionBar = getActionBar();
			if(actionBar != null) {
				hasActionBar = true;
				actionBar.setDisplayHomeAsUpEnabled(true);//show back button
				actionBar.setDisplayShowHomeEnabled(false);
			}
		}

		setContentView(R.layout.activity_allnotes);

		// Prefs are read after setContentView; the theme defaults to 3 and the date format to 0.
		SharedPreferences prefs = getSharedPreferences("PREF_FILE", MODE_PRIVATE);
		String language = ShiftUtils.getLanguageCode(this, prefs.getInt("PREF_LANGUAGE", 0));
		int dateFormat = prefs.getInt("PREF_DATEFORMAT", 0);
		int themeId = prefs.getInt("PREF_BACKGROUND", 3);
		ShiftUtils.applyOrientation(this, prefs);

		// the own shifts that have a note, the note in label
		ArrayList<ShiftRecord> noted = new ArrayList<ShiftRecord>();
		ArrayList<Location> notes = NoteDao.getAll(this);
		for(int i=0; i<notes.size(); i++) {
			Location loc = notes.get(i);
			// Notes with empty text produce no row.
			if(loc.note.length() == 0) {
				continue;
			}
			// The note's id is used as the shift record id; a missing record returns null and the
			// note is skipped.
			ShiftRecord record = ShiftDao.getShiftById(this, loc.id);
			// A nonempty userId marks a record of another calendar, which is left out.
			if(record != null && record.userId.length() == 0) {
				record.label = loc.note;
				noted.add(record);
			}
		}
		// Example: a record on an earlier date key comes first; two records on the same date are
		// ordered by categoryId, lower first.
		Collections.sort(noted, new Comparator<ShiftRecord>() {
			@Override
			public int compare(ShiftRecord r1, ShiftRecord r2) {
				return r1.date != r2.date ? Integer.compare(r1.date, r2.date)
						: Integer.compare(r1.categoryId, r2.categoryId);
			}
		});

		// The dark theme uses its own row layout instead of changing colors after inflation.
		int layoutId = R.layout.listitem_notelist;
		if(themeId == Constant.BACKGROUND_DARKTHEME) {
			layoutId = R.layout.listitem_notelist_darktheme;
		}
		LinearLayout main = (LinearLayout)findViewById(R.id.ll_notelistmain);
		for(int i=0; i<noted.size(); i++) {
			ShiftRecord record = noted.get(i);
			String dateStr = ShiftUtils.formatDate(this, record.date, language, dateFormat);
			main.addView(NoteRowFactory.createNoteRow(this, new NoteItem(dateStr, record.label), layoutId));
		}
		TextView tvEmpty = (TextView)findViewById(R.id.tv_empty);
		// The empty text is shown only when no row was added.
		tvEmpty.setVisibility(noted.size() == 0 ? View.VISIBLE : View.GONE);

		ScrollView rootScrollView = (ScrollView)findViewById(R.id.rootview);
		ShiftUtils.setBackgroundTheme(rootScrollView, themeId);
		if(themeId == Constant.BACKGROUND_DARKTHEME) {
			tvEmpty.setTextColor(Color.GRAY);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(hasActionBar==false) {
			menu.addSubMenu(0, returnItemId, 0, R.string.returntopreviouspage);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// With an action bar, home falls through into the return case and finishes. Without one,
		// it returns at once and the screen stays open.
		switch (item.getItemId()) {
			case android.R.id.home:
				if(hasActionBar==false) {
					return true;
				}
			case returnItemId:
				finish();
				break;
		}
		return true;
	}
}
