/*
 * Builds the widget section of the settings screen from two rows: a checkbox for widget buttons
 * and a spinner for widget background, both read from and written to the "PREF_FILE" shared
 * preferences. buildViews must run before applyTheme, which recolours the labels and installs the
 * background spinner adapter. Each listener removes its key when the default is chosen, so an
 * absent key means default.
 */
package dormerix.shifttable.setting;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import dormerix.shifttable.Constant;
import dormerix.shifttable.R;

public class WidgetSettingsPanel {

	private Activity activity;
	private SharedPreferences prefs;
	private TextView widgetButtonsLabel;
	private Spinner widgetBackgroundSpinner;
	private TextView widgetBackgroundLabel;
	private LayoutInflater inflater;
	/**
	 * Spinner index read in buildViews and updated by the listener, so applyTheme can re-select it
	 * after replacing the adapter.
	 */
	private int widgetBackground;
	private CheckBox widgetButtonsCheckBox;
	/**
	 * Label colours saved in buildViews and restored for non-dark themes.
	 */
	private ColorStateList textColors;
	
	WidgetSettingsPanel(Activity activity){
		this.activity = activity;
		prefs = activity.getSharedPreferences("PREF_FILE", Activity.MODE_PRIVATE);
		inflater = LayoutInflater.from(activity);
	}
	
	public void applyTheme(int theme)
	{
		final int spinnerItemLayout;
		if(theme == Constant.BACKGROUND_DARKTHEME)
		{
			spinnerItemLayout = R.layout.spinner_item_darktheme;
			widgetButtonsLabel.setTextColor(Color.GRAY);
			widgetBackgroundLabel.setTextColor(Color.GRAY);
			widgetButtonsCheckBox.setBackgroundResource(R.drawable.checkbox_background);
		}
		else
		{
			widgetButtonsLabel.setTextColor(textColors);
			widgetBackgroundLabel.setTextColor(textColors);
			widgetButtonsCheckBox.setBackgroundColor(0);
			spinnerItemLayout = android.R.layout.simple_spinner_item;
		}
		
		// Five entries in the order of the stored PREF_WIDGETBG index; index 0, semi-transparent,
		// is the default.
		String semitransparent = activity.getString(R.string.semitransparent);
		String solidwhite = activity.getString(R.string.solidwhite);
		
		// Background Theme
		
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(activity, spinnerItemLayout,
		new String[]{
			semitransparent,
			activity.getString(R.string.golden),
			activity.getString(R.string.pink),
			activity.getString(R.string.blue),
			solidwhite,
			});
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		widgetBackgroundSpinner.setAdapter(spinnerAdapter);
		widgetBackgroundSpinner.setSelection(widgetBackground);
	}
	
	public void buildViews(LinearLayout parentView)
	{
		View v;
		
		v = inflater.inflate(R.layout.setting_checkbox, null);
		widgetButtonsLabel = (TextView) v.findViewById(R.id.tv_setting);
		widgetButtonsLabel.setText(R.string.showwidgetbuttons);
		textColors = widgetButtonsLabel.getTextColors();
		widgetButtonsCheckBox = (CheckBox) v.findViewById(R.id.cb_setting);
		// Buttons are shown by default: a missing PREF_WIDGETBUTTON reads as true.
		widgetButtonsCheckBox.setChecked(prefs.getBoolean("PREF_WIDGETBUTTON", true));
		widgetButtonsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				SharedPreferences.Editor editor = prefs.edit();
				// Checked is the default, so the key is removed; only false is ever written.
				if(isChecked)
					editor.remove("PREF_WIDGETBUTTON");
				else
					editor.putBoolean("PREF_WIDGETBUTTON", false);
				
				editor.commit();
				
				widgetButtonsCheckBox.setChecked(isChecked);
			}
			
		});
		parentView.addView(v);
		
		// Background Theme

		widgetBackground = prefs.getInt("PREF_WIDGETBG", 0);
		
		// Index 0 is the default and is removed from storage rather than saved; other positions
		// are stored as the index.
		v = inflater.inflate(R.layout.setting_spinner, null);
		widgetBackgroundLabel = (TextView) v.findViewById(R.id.tv_setting);
		widgetBackgroundLabel.setText(R.string.widgetbackground);
		
		widgetBackgroundSpinner = (Spinner) v.findViewById(R.id.spinner_setting);
		widgetBackgroundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int selection, long arg3) {
				SharedPreferences.Editor editor = prefs.edit();
				if(selection == 0)//default
					editor.remove("PREF_WIDGETBG");
				else
					editor.putInt("PREF_WIDGETBG", selection);
				
				editor.commit();
				
				widgetBackground = selection;
			}
	
			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
				
			}
			
		});
		
		
		parentView.addView(v);
	}
	
}
