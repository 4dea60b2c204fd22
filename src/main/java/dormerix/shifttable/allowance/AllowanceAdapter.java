/*
 * Shows each allowance entry as a row with the shift name and a button labelled with the amount to
 * two decimals. Tapping the button opens a dialog prefilled with that amount. Confirming parses
 * the input, updates the entry in memory, relabels the button and saves that single entry through
 * AllowanceDao. When the POINT_SYMBOL setting is a comma, amounts are shown with a comma, and
 * commas are always accepted when parsing. The row layout follows the theme passed in by
 * AllowanceActivity.
 */
package dormerix.shifttable.allowance;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import dormerix.shifttable.CalendarConstants;
import dormerix.shifttable.Constant;
import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;
import dormerix.shifttable.database.AllowanceDao;
import dormerix.shifttable.database.AllowanceEntry;
import dormerix.shifttable.database.Setting;
import dormerix.shifttable.database.SettingDao;

// Custom adapter for displaying an array of AllowanceEntry objects.
public class AllowanceAdapter extends ArrayAdapter<AllowanceEntry> {

    LayoutInflater inflater;
    AllowanceActivity activity;
    int theme;
    SharedPreferences prefs;
    String language;

    public AllowanceAdapter(AllowanceActivity context, ArrayList<AllowanceEntry> list, int theme) {
        super(context, 0, list);
        inflater = LayoutInflater.from(context);
        this.activity = context;
        this.theme = theme;
        // Same preference file AllowanceActivity writes the currency choice to.
        prefs = activity.getSharedPreferences("PREF_FILE", 0);
        language = ShiftUtils.getLanguageCode(activity, prefs.getInt("PREF_LANGUAGE", 0));
    }

    /**
     * Bound to one row's button; it keeps that row's entry and button so the dialog edits and
     * relabels exactly that row.
     */
    class AllowanceEditListener implements View.OnClickListener {

        AllowanceEntry curAllowance;
        Button btnAllowanceAmount;

        AllowanceEditListener(AllowanceEntry salary, Button button) {
            this.curAllowance = salary;
            this.btnAllowanceAmount = button;
        }

        private void showEditDialog() {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The note holds the shift name that AllowanceActivity filled in before building the
            // adapter.
            builder.setTitle(curAllowance.note + " (" + activity.getString(R.string.basicpay) + ")");
            View view = inflater.inflate(R.layout.dialog_allowance, null);
            final EditText etAllowance = (EditText) view.findViewById(R.id.et_allowance);
            // Example: 12.5 formats as 12.50 and becomes 12,50 when the setting is a comma.
            String amount = String.format("%.2f", curAllowance.allowance);
            Setting setting = SettingDao.getByKey(activity, "POINT_SYMBOL");
            if (setting != null && setting.value.equals(",")) {
                amount = amount.replace('.', ',');
            }
            etAllowance.setText(amount);
            // Move cursor to the end of text
            etAllowance.setSelection(amount.length());
            TextView tvCostUnit = (TextView) view.findViewById(R.id.tv_currency);
            // Read each time the dialog opens, so a currency picked on the activity's spinner
            // shows here.
            int idx = ShiftUtils.getCostUnit(prefs);
            tvCostUnit.setText(CalendarConstants.currencySymbols[idx]);
            builder.setView(view);
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    double allowance;
                    try {
                        // Commas are turned into points before parsing, so both separators are
                        // accepted: 7,5 parses as 7.5. Empty or non-numeric text goes to the catch
                        // and becomes 0.0.
                        allowance = Double.parseDouble(etAllowance.getEditableText().toString()
                                .replace(',', '.'));
                    } catch (Exception e) {
                        allowance = 0.0;
                    }
                    // Formatted from the parsed value, so the button shows the amount that was
                    // saved rather than the raw input.
                    String amount = String.format("%.2f", allowance);
                    Setting setting = SettingDao.getByKey(activity, "POINT_SYMBOL");
					if(setting != null && setting.value.equals(",")) {
						amount = amount.replace('.', ',');
                    }
                    btnAllowanceAmount.setText(amount);
                    // Set the allowance of the item under clicking
                    curAllowance.allowance = allowance;
                    // Save only the changed item
                    AllowanceDao.saveAllowance(activity, curAllowance.shift, curAllowance.allowance);
                }
            });

            // Cancel leaves the entry, the button and the database as they were.
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing
                }
            });

            builder.show();
        }

        @Override
        public void onClick(View arg0) {
            showEditDialog();
        }

    }

    /**
     * Looks up the views inside the row passed as parent. A new listener is attached on every
     * bind, so a recycled row edits the entry it now shows and not an earlier one.
     */
    private void bindRow(Context context, ViewGroup parent, AllowanceEntry entry) {

        TextView shiftName = (TextView) parent.findViewById(R.id.tv_shift);
        shiftName.setText(entry.note);
        Button btnAllowance = (Button) parent.findViewById(R.id.btn_setallowance);
        String amount = String.format("%.2f", entry.allowance);
        // The setting is fetched from the database once per bound row.
        Setting setting = SettingDao.getByKey(activity, "POINT_SYMBOL");
        if (setting != null && setting.value.equals(",")) {
            amount = amount.replace('.', ',');
        }
        btnAllowance.setText(amount);
        btnAllowance.setOnClickListener(new AllowanceEditListener(entry, btnAllowance));
    }

    /**
     * Reuses the given row when there is one, otherwise inflates the layout for the theme. The
     * theme is fixed for the adapter's lifetime, so reused rows already have the right layout.
     */
    @Override
    public View getView(int index, View view, ViewGroup parent) {

        int resId = R.layout.listitem_allowancelist;
        if (theme == Constant.BACKGROUND_DARKTHEME) {
            // Set black or white theme
            resId = R.layout.listitem_allowancelist_darktheme;
        }

        LinearLayout shiftLayout = null;

        if (view == null) {
            // Inflate a new view
            shiftLayout = (LinearLayout) inflater.inflate(resId, null);
        } else {
            // Recycle a existing view
            shiftLayout = (LinearLayout) view;
        }

        AllowanceEntry entry = getItem(index);

        // Bind the data to the row
        bindRow(getContext(), shiftLayout, entry);

        // Return the completed view to render on screen
        return shiftLayout;
    }

}
