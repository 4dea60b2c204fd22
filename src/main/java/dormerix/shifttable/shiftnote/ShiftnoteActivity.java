/*
 * Shows every shift entry next to its note and lets the user edit a note through a dialog.
 * onCreate reads the theme preference and loads the shifts from ShiftEntryDao into the shifts
 * list. It then either shows the list, backed by a ShiftnoteAdapter over that same list, or shows
 * an empty-state text when there are no shifts. Tapping a row opens showNoteDialog, which writes
 * the confirmed note to both the in-memory entry and the database and then refreshes the adapter.
 * Leaving through the ActionBar Up button or the "Save & Return" menu entry only finishes the
 * activity, because each note is already saved when its dialog is confirmed.
 */
package dormerix.shifttable.shiftnote;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import dormerix.shifttable.Constant;
import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;
import dormerix.shifttable.database.ShiftEntryDao;
import dormerix.shifttable.database.ShiftEntry;

/**
 * List all shift name and shift note.
 * @see {@link ShiftnoteAdapter}
 */
public class ShiftnoteActivity extends Activity {
	private boolean hasActionBar;
	private SharedPreferences prefs;
	private LinearLayout mainLayout;
	private int background;
	private ArrayList<ShiftEntry> shifts;
	private ListView listView;
	private ShiftnoteAdapter adapter;
	private TextView emptyView;

	/**
	 * Only the dark theme changes the column header colours; every other background keeps the
	 * colours from the layout.
	 */
	private void applyColumnTheme(int background) {
		TextView tv_col_shift = (TextView) findViewById(R.id.tv_col_shift);
		TextView tv_col_note = (TextView) findViewById(R.id.tv_col_note);

		if (background == Constant.BACKGROUND_DARKTHEME) {
			tv_col_shift.setTextColor(Color.GRAY);
			tv_col_note.setTextColor(Color.GRAY);
		}
	}

	/**
	 * position indexes shifts, which is the same list the adapter displays, so the row tapped and
	 * the entry edited are always the same one.
	 */
	private void showNoteDialog(final int position) {
		// dialog_shiftnote.xml has EditText.
		View view = View.inflate(this, R.layout.dialog_shiftnote, null);
		final EditText note = (EditText) view.findViewById(R.id.et_note);
		note.setText(shifts.get(position).note);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(shifts.get(position).name);
		builder.setView(view);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String newNote = note.getEditableText().toString();
				// Updating the shared entry in place is what lets notifyDataSetChanged show the
				// new note without reloading from the database.
				shifts.get(position).note = newNote;
				ShiftEntryDao.setShiftNote(ShiftnoteActivity.this,
						shifts.get(position).id, newNote);
				// adapter exists here because it is created whenever shifts is non-empty, and a
				// row can only be tapped in that case.
				adapter.notifyDataSetChanged();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();

	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		hasActionBar = false;
		// getActionBar is only available from Honeycomb on; older devices keep hasActionBar false
		// and get the "Save & Return" menu entry instead.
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
		ShiftUtils.applyOrientation(this, prefs);
		setContentView(R.layout.activity_shiftnote);

		listView = (ListView) findViewById(R.id.lv_shiftnotelist);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				showNoteDialog(position);

			}
		});
		emptyView = (TextView) findViewById(R.id.tv_empty);

		// When the list is empty, the empty-state text replaces the list and no adapter is
		// created.
		shifts = ShiftEntryDao.getShifts(this);
		if (shifts.size() == 0) {
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			adapter = new ShiftnoteAdapter(this, shifts, background);
			listView.setAdapter(adapter);
		}

		mainLayout = (LinearLayout) findViewById(R.id.alarmclock_mainscreen);
		ShiftUtils.setBackgroundTheme(mainLayout, background);

		// Runs after setContentView, because it looks up the column header views in the inflated
		// layout.
		applyColumnTheme(background);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// without an ActionBar, make "Save & Return"
		if (!hasActionBar)
			menu.addSubMenu(0, saveItemId, 0, R.string.saveandreturn);
		// The menu is shown even when no item was added.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// "Save & Return" or "Up"
		if (id == saveItemId || (id == android.R.id.home && hasActionBar)) {
			// Notes are written when each dialog is confirmed, so returning needs no further save.
			finish();
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Id of the "Save & Return" entry, shared by onCreateOptionsMenu and onOptionsItemSelected.
	 */
	private final int saveItemId = 1;
}
