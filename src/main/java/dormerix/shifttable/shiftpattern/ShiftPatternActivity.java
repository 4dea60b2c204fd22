/*
 * Lists the stored shift patterns, each with a description of its days. A tap opens the editor
 * with the pattern's id, a long press offers deletion, and the add menu item opens the editor with
 * id 0. onResume calls refreshList, which reloads all patterns, gets each one's day items through
 * PatternCalculator and installs a new adapter. onCreate does not fill the list, so the first
 * filling also comes from onResume. The patterns field is shared between refreshList and the click
 * listeners, which index it by list position.
 */
package dormerix.shifttable.shiftpattern;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import dormerix.shifttable.Constant;
import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;
import dormerix.shifttable.database.AutoRepeatDao;
import dormerix.shifttable.database.PatternContentDao;
import dormerix.shifttable.database.PatternDao;
import dormerix.shifttable.database.PatternData;

/**
 * List of the shift patterns with their descriptions; add, edit, delete.
 * @see {@link PatternEditActivity}
 */
public class ShiftPatternActivity extends Activity {
	private boolean hasActionBar;
	private SharedPreferences prefs;
	private LinearLayout mainLayout;
	private int background;
	private String language;
	/**
	 * Replaced on every refresh; the click listeners index it by position, so it must match the
	 * adapter's list.
	 */
	private ArrayList<PatternData> patterns;
	private ListView listView;
	private TextView emptyView;
	/**
	 * The menu ids must differ from each other and from android.R.id.home, which
	 * onOptionsItemSelected also checks.
	 */
	private final int returnItemId = 1;
	private final int addItemId = 2;

	/**
	 * The editor gets the id in EXTRA_PID; 0 asks for a new pattern.
	 */
	private void openEditor(long pid) {
		Intent intent = new Intent();
		intent.setClass(this, PatternEditActivity.class);
		intent.putExtra("EXTRA_PID", pid);
		startActivity(intent);
	}

	private void showDeleteDialog(final PatternData pattern) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(pattern.name);
		builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// a left-over auto-repeat row would break every calendar redraw
				AutoRepeatDao.deleteByPid(ShiftPatternActivity.this, pattern.id);
				// The stored contents and then the pattern row are removed, and refreshList
				// rebuilds the list without it.
				PatternContentDao.deleteByPid(ShiftPatternActivity.this, pattern.id);
				PatternDao.deleteByPid(ShiftPatternActivity.this, pattern.id);
				refreshList();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog deleteDialog = builder.create();
		// The warning layout is set on the created dialog, after the builder's title and buttons.
		deleteDialog.setView(View.inflate(this, R.layout.dialog_deletewarning, null));
		deleteDialog.show();
	}

	/**
	 * With useDb true, getItems returns a pattern's stored contents. When there are none, it
	 * computes them from the job's calendar and, for a nonzero id, stores them. Later refreshes
	 * therefore read the database instead of recomputing. The shift lists are built in the same
	 * order as patterns, which PatternAdapter requires.
	 */
	private void refreshList() {
		patterns = PatternDao.getAll(this);
		ArrayList<ArrayList<PatternItem>> patternShifts = new ArrayList<ArrayList<PatternItem>>();
		PatternCalculator calculator = PatternCalculator.getInstance();
		for (int i = 0; i < patterns.size(); i++) {
			patternShifts.add(calculator.getItems(this, patterns.get(i), true));
		}
		// An empty pattern list shows the empty text instead of the list.
		if (patterns.size() == 0) {
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}
		// A new adapter is set each time rather than notifying the old one, because both lists are
		// rebuilt. Shifts per day defaults to 1, which hides the job label.
		listView.setAdapter(new PatternAdapter(this, patterns, patternShifts, language, background,
				prefs.getInt("PREF_SHIFTSPERDAY", 1)));
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		hasActionBar = false;
		// getActionBar exists only from HONEYCOMB on; without it, the return item is added to the
		// menu.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				hasActionBar = true;
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowHomeEnabled(false);
			}
		}

		prefs = this.getSharedPreferences("PREF_FILE", 0);
		background = prefs.getInt("PREF_BACKGROUND", 3);
		// The stored language index is turned into a code that describe uses to pick spacing.
		language = ShiftUtils.getLanguageCode(this, prefs.getInt("PREF_LANGUAGE", 0));
		ShiftUtils.applyOrientation(this, prefs);
		setContentView(R.layout.activity_shiftpattern);

		listView = (ListView) findViewById(R.id.lv_patternlist);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes patterns as set by the latest refreshList.
				openEditor(patterns.get(position).id);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showDeleteDialog(patterns.get(position));
				// Returning true consumes the long press, so the tap handler does not fire after
				// it.
				return true;
			}
		});
		emptyView = (TextView) findViewById(R.id.tv_empty);

		// The dark theme also grays the empty text; other themes keep the layout colors.
		mainLayout = (LinearLayout) findViewById(R.id.ll_patternmain);
		ShiftUtils.setBackgroundTheme(mainLayout, background);
		if (background == Constant.BACKGROUND_DARKTHEME) {
			emptyView.setTextColor(Color.GRAY);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// without an ActionBar, make "Save & Return"
		if (!hasActionBar)
			menu.addSubMenu(0, returnItemId, 0, R.string.saveandreturn);
		MenuItem addItem = menu.add(0, addItemId, 0, R.string.add);
		// Showing the add item in the action bar needs API 11; older menus just list it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == addItemId) {
			// 0: a new pattern
			openEditor(0L);
		} else if (id == returnItemId || (id == android.R.id.home && hasActionBar)) {
			// Closing needs no save here; the editor and the delete dialog write to the database
			// themselves.
			finish();
		}
		// Every item is reported as handled, including ids that neither branch matches.
		return true;
	}

	@Override
	public void onResume() {
		// The list is also filled here for the first time, because onCreate leaves it empty.
		super.onResume();
		// the editor saves on pause: show its changes
		refreshList();
	}
}
