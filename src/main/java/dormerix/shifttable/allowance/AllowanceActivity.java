/*
 * Shows every shift with its allowance amount and lets the user pick a currency symbol. On
 * creation it loads the shifts and deletes stored allowances whose shift no longer exists. It then
 * creates and saves a zero allowance for each shift that lacks one, copies each shift's name into
 * its entry's note, and hands the list to AllowanceAdapter, or shows an empty-state text when
 * there are no shifts. The currency choice is written to preferences as soon as it is selected.
 * Amounts are saved by the adapter's edit dialog, so leaving this screen only finishes the
 * activity.
 */
package dormerix.shifttable.allowance;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import dormerix.shifttable.CalendarConstants;
import dormerix.shifttable.Constant;
import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;
import dormerix.shifttable.database.AllowanceDao;
import dormerix.shifttable.database.AllowanceEntry;
import dormerix.shifttable.database.ShiftEntryDao;
import dormerix.shifttable.database.ShiftEntry;

public class AllowanceActivity extends Activity {

    private ListView listView;
    private int theme;
    /**
     * Loaded in onCreate before buildAllowanceList runs; buildAllowanceList, removeStaleAllowances
     * and fillShiftName all read it, so it must be set first.
     */
    private ArrayList<ShiftEntry> shifts;
    private LinearLayout mainLayout;
    private TextView tvEmpty;
    /**
     * Id of the fallback save item that is added only when no action bar exists;
     * onOptionsItemSelected matches on it.
     */
    private final int saveMenuItemId = 1;
    private SharedPreferences prefs;
    private Spinner currencySpinner;
    /**
     * True only on API 11 or later when getActionBar returned non-null; it decides whether the
     * menu gets a save item and whether home finishes the screen.
     */
    private boolean hasActionBar;

    /**
     * Returns one entry per shift, in the order of shifts, so the result always has shifts.size()
     * entries. Example: shifts 3 and 5 with a stored allowance only for 5 give a newly saved (3,
     * 0.0) followed by the stored entry for 5.
     */
    private ArrayList<AllowanceEntry> buildAllowanceList() {

        // Clean up shift pay table first
        removeStaleAllowances(AllowanceDao.getAllowances(AllowanceActivity.this));
        // Read again after the cleanup so the list reflects the deletions just made.
        ArrayList<AllowanceEntry> allowances = AllowanceDao.getAllowances(this);
        ArrayList<AllowanceEntry> allowancesRet = new ArrayList<AllowanceEntry>();
        for (int i = 0; i < shifts.size(); i++) {
            int shiftid = shifts.get(i).id;
            // Get Allowance of the shift from database, it may be null
            AllowanceEntry allowance = findAllowance(allowances, shiftid);
            if (allowance == null) {
                // There is no Allowance data of the shift, initiate one.
                // Save it to the database, too.
                AllowanceDao.saveAllowance(this, shiftid, 0.0);
                // The in-memory entry matches the row just saved, with a zero amount.
                allowance = new AllowanceEntry(shiftid, 0.0);
            }

            allowancesRet.add(allowance);
        }
        return allowancesRet;
    }

    /**
     * Linear search by shift id that returns the first match. Null means no allowance is stored
     * for that shift.
     */
    private AllowanceEntry findAllowance(ArrayList<AllowanceEntry> allowances, int shiftId) {

        for (int i = 0; i < allowances.size(); i++) {
            if (allowances.get(i).shift == shiftId)
                return allowances.get(i);
        }

        return null;
    }

    /**
     * Only the dark theme changes anything: the column headings and the currency label turn gray,
     * and the cyan divider is shown. Any other theme keeps the layout's own colors.
     */
    private void applyTheme(int theme) {

        TextView tvShiftName = (TextView) findViewById(R.id.tv_col_shift);
        TextView tvAllowance = (TextView) findViewById(R.id.tv_col_allowance);
        TextView tvCurrencySymbol = (TextView) findViewById(R.id.tv_currency);

        // Apply theme to colors, black or white
        if (theme == Constant.BACKGROUND_DARKTHEME) {

            // Legend color(gray)
            tvShiftName.setTextColor(Color.GRAY);
            tvAllowance.setTextColor(Color.GRAY);
            tvCurrencySymbol.setTextColor(Color.GRAY);
            findViewById(R.id.costunit_cyanline).setVisibility(View.VISIBLE);
        }
    }

    private void fillShiftNames(ArrayList<AllowanceEntry> allowances) {

        for (int i = 0; i < allowances.size(); i++) {
            fillShiftName(allowances.get(i));
        }
    }

    /**
     * Sets the entry's note to the matching shift's name; the adapter shows the note as the row
     * label and as the dialog title. If no shift matches, the note is left as it was.
     */
    private void fillShiftName(AllowanceEntry allowance) {

        for (int i = 0; i < shifts.size(); i++) {
            ShiftEntry shift = shifts.get(i);
            if (shift.id == allowance.shift) {
                allowance.note = shift.name;
                break;
            }
        }
    }

    /**
     * Deletes from the database each stored allowance whose shift id is not in shifts; the passed
     * list itself is not changed. Example: stored ids 2 and 7 with shifts 2 and 4 delete only 7.
     */
    private void removeStaleAllowances(ArrayList<AllowanceEntry> allowances) {

        for (int i = 0; i < allowances.size(); i++) {
            AllowanceEntry payItem = allowances.get(i);
            // Search all shifts whether this id exists
            boolean isFind = false;
            for (int j = 0; j < shifts.size(); j++) {
                ShiftEntry shift = shifts.get(j);
                if (payItem.shift == shift.id) {
                    // Item exists
                    isFind = true;
                    break;
                }
            }

            if (!isFind) {
                AllowanceDao.deleteAllowance(this, payItem.shift);
            }
        }
    }

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        hasActionBar = false;
        // getActionBar exists only from API 11, hence the version check and the NewApi
        // suppression.
        if (Build.VERSION.SDK_INT >= 11) {
			ActionBar bar = getActionBar();
			if(bar != null) {
				hasActionBar = true;
				bar.setDisplayHomeAsUpEnabled(true);
				bar.setDisplayShowHomeEnabled(false);
			}
		} 

        // Same preference file the adapter and the calendar dialog read. The theme falls back to 3
        // when it is unset.
        prefs = getSharedPreferences("PREF_FILE", 0);
        theme = prefs.getInt("PREF_BACKGROUND", 3);
        ShiftUtils.applyOrientation(this, prefs);
        setContentView(R.layout.activity_allowance);

        listView = (ListView) findViewById(R.id.lv_shiftpaylist);
        tvEmpty = (TextView) findViewById(R.id.tv_empty);
        // Get all shift items
        shifts = ShiftEntryDao.getShifts(AllowanceActivity.this);

        // Create a pay table including shift full name and allowance
        ArrayList<AllowanceEntry> allowances = buildAllowanceList();
        // fill shift full name for this view.
        fillShiftNames(allowances);

        // Fill the allowance list
        if (allowances.size() == 0) {
            // If the allowance list is empty, show empty list view
            listView.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            // If the allowance list is not empty, fill the list
            listView.setVisibility(View.VISIBLE);
            tvEmpty.setVisibility(View.GONE);
            AllowanceAdapter listAdapter = new AllowanceAdapter(this, allowances, theme);
            listView.setAdapter(listAdapter);
        }

        // The spinner's item layout follows the theme so the selected symbol matches the screen
        // colors.
        int spinnerItemLayout = R.layout.spinner_item;
        if (theme == Constant.BACKGROUND_DARKTHEME) {
            // Use the dark theme spinner layout
            spinnerItemLayout = R.layout.spinner_item_darktheme;
        }

        // Used as the initial spinner position, so it must be a valid index into currencySymbols.
        int costUnit = ShiftUtils.getCostUnit(prefs);
        currencySpinner = (Spinner) findViewById(R.id.sp_currency);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, spinnerItemLayout,
                CalendarConstants.currencySymbols);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        currencySpinner.setAdapter(adapter);
        // Set initialized value
        currencySpinner.setSelection(costUnit);

        // Attach save event to the spinner
        currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {

                // Item is selected
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("PREF_COSTUNIT", position);
                // commit writes synchronously, so an edit dialog opened afterwards reads the new
                // cost unit from the same preference file.
                edit.commit();
            }
        });

        // Background and colors are applied after setContentView because both look up views of the
        // inflated layout.
        mainLayout = (LinearLayout) findViewById(R.id.alarmclock_mainscreen);
        ShiftUtils.setBackgroundTheme(mainLayout, theme);
        applyTheme(theme);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

		if(!hasActionBar) 
			// Add a save menu item when there is no action bar.
			menu.addSubMenu(0, saveMenuItemId, 0, R.string.saveandreturn);

        // Returning true lets the menu show even when no item was added.
        return true;
    }

    // Close this activity when the save menu or home is selected.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The save item and home both just finish, since each amount was saved when its dialog was
        // confirmed.
        switch (item.getItemId()) {
            case saveMenuItemId:
                this.finish();
                break;
            case android.R.id.home:
				// Home is acted on only when an action bar was found in onCreate.
				if(hasActionBar)
                	this.finish();
                break;
            default:
                break;
        }

        // Returns true for every item, handled or not.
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

}
