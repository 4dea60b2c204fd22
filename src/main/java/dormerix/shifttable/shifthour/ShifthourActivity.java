/*
 * Shows one row per shift type with the time worked on it, and lets each time be changed in a
 * 24-hour picker dialog. onCreate loads the shift types into the shifts field, and
 * buildShiftHourList joins them with the stored hours. The resulting ShiftHour objects feed the
 * list adapter. A row's button opens showHourDialog on that same object, so confirming the dialog
 * changes the object, saves it through ShiftHourDao and rewrites the button text. Nothing is saved
 * on leaving, so the menu items only close the screen.
 */
package dormerix.shifttable.shifthour;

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
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;

import dormerix.shifttable.Constant;
import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;
import dormerix.shifttable.database.ShiftEntryDao;
import dormerix.shifttable.database.ShiftEntry;
import dormerix.shifttable.database.ShiftHour;
import dormerix.shifttable.database.ShiftHourDao;

/**
 * Worked hours of each shift type (for the statistics).
 */
public class ShifthourActivity extends Activity {

    private ListView listView;
    private int theme;
    /**
     * Shift types loaded in onCreate; it must be filled before buildShiftHourList, which reads it
     * to drop hours of removed types and to order the result.
     */
    private ArrayList<ShiftEntry> shifts;
    private LinearLayout mainLayout;
    private TextView tvEmpty;
    /**
     * As a final field with a constant initializer, this is a constant expression, which lets it
     * serve as a switch case label in onOptionsItemSelected.
     */
    private final int saveMenuItemId = 1;
    private SharedPreferences prefs;
    /**
     * Set in onCreate, which runs before the menu callbacks; it decides between a menu save item
     * and the home arrow.
     */
    private boolean hasActionBar;

    /**
     * Returns exactly one ShiftHour per current shift type, in the order of shifts. Example: types
     * A (id 1) and B (id 2), with stored hours for ids 2 and 7. Id 7 is deleted from the database,
     * A gets a fresh zero entry, and B gets its stored entry, giving [A, B]. The lookup is a
     * linear scan of the stored list for each type.
     */
    private ArrayList<ShiftHour> buildShiftHourList() {

        ArrayList<ShiftHour> shiftHours = ShiftHourDao.getShiftHours(this);
        // Clean up the hours of deleted shifts first
        for (int i = 0; i < shiftHours.size(); i++) {
            // A null result means the shift type no longer exists. Only the database row is
            // removed; the local list keeps it, but no current type can match it below.
            if (ShiftUtils.findShiftTypeById(shifts, shiftHours.get(i).shift) == null) {
                ShiftHourDao.deleteShiftHour(this, shiftHours.get(i).shift);
            }
        }

        ArrayList<ShiftHour> shiftHoursRet = new ArrayList<ShiftHour>();
        for (int i = 0; i < shifts.size(); i++) {
            ShiftEntry shift = shifts.get(i);
            ShiftHour shiftHour = null;
            for (int j = 0; j < shiftHours.size(); j++) {
                if (shiftHours.get(j).shift == shift.id) {
                    shiftHour = shiftHours.get(j);
                    break;
                }
            }
            if (shiftHour == null) {
                // No hours saved for the shift yet: 0 hours
                shiftHour = new ShiftHour(shift.id);
            }
            // The label is not stored; it is refreshed from the current shift name on every build
            // so renamed types show their new name.
            shiftHour.label = shift.name;
            shiftHoursRet.add(shiftHour);
        }
        return shiftHoursRet;
    }

    /**
     * The ShiftHour passed in is the same object the adapter holds. Changing its fields keeps the
     * row right when it is drawn again, and the button is updated directly because the adapter is
     * never notified.
     */
    private void showHourDialog(final ShiftHour shiftHour, final Button btnHour) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.dialog_timepicker, null);
        final TimePicker tp = (TimePicker) view.findViewById(R.id.timepicker);
        // 24-hour mode keeps the picker's hour equal to the stored hour field (0–23) with no AM/PM
        // mapping.
        tp.setIs24HourView(true);
        tp.setCurrentHour(shiftHour.hour);
        tp.setCurrentMinute(shiftHour.minute);
        builder.setTitle(shiftHour.label + " (" + getString(R.string.hoursworked) + ")");
        builder.setView(view);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The fields are updated before saving, so the saved values and the redrawn row
                // agree.
                shiftHour.hour = tp.getCurrentHour();
                shiftHour.minute = tp.getCurrentMinute();
                ShiftHourDao.saveShiftHour(ShifthourActivity.this, shiftHour.shift, shiftHour.hour,
                        shiftHour.minute);
                btnHour.setText(ShiftUtils.formatDuration(ShifthourActivity.this, shiftHour.hour,
                        shiftHour.minute));
            }
        });
        // Cancel leaves both the object and the database untouched.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        builder.show();
    }

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        hasActionBar = false;
        // getActionBar exists only from API 11; on older devices hasActionBar stays false and the
        // menu item is used instead.
        if (Build.VERSION.SDK_INT >= 11) {
			ActionBar bar = getActionBar();
			if(bar != null) {
				hasActionBar = true;
				bar.setDisplayHomeAsUpEnabled(true);
				bar.setDisplayShowHomeEnabled(false);
			}
		}

        // Mode 0 is MODE_PRIVATE; the background theme defaults to 3 when never set.
        prefs = getSharedPreferences("PREF_FILE", 0);
        theme = prefs.getInt("PREF_BACKGROUND", 3);
        // Orientation is applied before the layout is set.
        ShiftUtils.applyOrientation(this, prefs);
        setContentView(R.layout.activity_shifthour);

        listView = (ListView) findViewById(R.id.lv_shifthourlist);
        tvEmpty = (TextView) findViewById(R.id.tv_empty);
        // Get all shift items
        shifts = ShiftEntryDao.getShifts(this);
        // Must follow the loading of shifts, which buildShiftHourList reads.
        ArrayList<ShiftHour> shiftHours = buildShiftHourList();

        // An empty result means there are no shift types, since every type gets an entry.
        if (shiftHours.size() == 0) {
            listView.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            tvEmpty.setVisibility(View.GONE);
            // Resource id 0 is passed because getView inflates its own row layout and never uses
            // the adapter's default view creation.
            listView.setAdapter(new ArrayAdapter<ShiftHour>(this, 0, shiftHours) {
                @Override
                public View getView(int index, View view, ViewGroup parent) {
                    // A recycled row is reused as it is; every field and listener is set again
                    // below for the current item.
                    if (view == null) {
                        view = View.inflate(ShifthourActivity.this, R.layout.listitem_shifthourlist, null);
                    }
                    final ShiftHour shiftHour = getItem(index);
                    TextView shiftName = (TextView) view.findViewById(R.id.tv_shift);
                    shiftName.setText(shiftHour.label);
                    final Button btnHour = (Button) view.findViewById(R.id.btn_sethour);
                    btnHour.setText(ShiftUtils.formatDuration(ShifthourActivity.this, shiftHour.hour,
                            shiftHour.minute));
                    // The listener is replaced on each bind, so a recycled row opens the dialog
                    // for its current item and not for an earlier one.
                    btnHour.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showHourDialog(shiftHour, btnHour);
                        }
                    });
                    // White text on the dark theme, black on any other.
                    shiftName.setTextColor(theme == Constant.BACKGROUND_DARKTHEME ? Color.WHITE : Color.BLACK);
                    return view;
                }
            });
        }

        mainLayout = (LinearLayout) findViewById(R.id.ll_shifthourmain);
        ShiftUtils.setBackgroundTheme(mainLayout, theme);
        // Only the dark theme changes the column header colors; other themes keep the layout's
        // colors.
        if (theme == Constant.BACKGROUND_DARKTHEME) {
            // Legend color(gray)
            ((TextView) findViewById(R.id.tv_col_shift)).setTextColor(Color.GRAY);
            ((TextView) findViewById(R.id.tv_col_hour)).setTextColor(Color.GRAY);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

		// With an action bar, the home arrow closes the screen instead, so the item is added only
		// without one.
		if(!hasActionBar) 
			// Add a save menu item when there is no action bar.
			menu.addSubMenu(0, saveMenuItemId, 0, R.string.saveandreturn);

        return true;
    }

    // Close this activity when the save menu or home is selected.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Both items just finish; hours are already saved when a dialog is confirmed, so there is
        // nothing left to write.
        switch (item.getItemId()) {
            case saveMenuItemId:
                this.finish();
                break;
            // The home id acts only when this activity enabled the action bar's up arrow.
            case android.R.id.home:
				if(hasActionBar)
                	this.finish();
                break;
            default:
                break;
        }

        return true;
    }
}
