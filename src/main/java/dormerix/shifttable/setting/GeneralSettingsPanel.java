/*
 * Builds the general section of the settings screen as a column of inflated rows. Each row shows
 * one stored option and writes the user's change straight back to storage. buildViews must run
 * first: it reads each value from the "PREF_FILE" shared preferences or from SettingDao, inflates
 * a row into the given parent, keeps the label and control in fields and attaches the saving
 * listener. applyTheme then recolours those labels and rebuilds most spinner adapters,
 * re-selecting the index held in each field; called earlier, it would reach null views.
 * Throughout, a value equal to its default is removed from storage instead of written, so each
 * default read and each removal test must agree.
 */
package dormerix.shifttable.setting;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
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
import dormerix.shifttable.ShiftUtils;
import dormerix.shifttable.colorpicker.ColorPickerDialog;
import dormerix.shifttable.colorpicker.ColorSelectListener;
import dormerix.shifttable.database.Setting;
import dormerix.shifttable.database.SettingDao;

public class GeneralSettingsPanel {
    
	/**
	 * Opened privately on "PREF_FILE"; most options live here, while icons-on-top, off-day
	 * background colour and goto option go through SettingDao instead.
	 */
	private SharedPreferences prefs;
	/**
	 * Owning screen; the listeners below read and set its background, shouldReset and rootScroll
	 * fields and call its refresh methods directly.
	 */
	private SettingActivity activity;
	
    private TextView highlightLabel;
	private Spinner highlightSpinner;
	/**
	 * Holds the current spinner index so applyTheme can re-select it after swapping in a new
	 * adapter; todayCircle, mainPageStyle and paydaySymbol work the same way.
	 */
	private int highlightStyle;
	private TextView todayCircleLabel;
	private Spinner todayCircleSpinner;
	private int todayCircle;
	private TextView mainPageStyleLabel;
	private Spinner mainPageStyleSpinner;
	private int mainPageStyle;
	/**
	 * Kept as 1 to 3, one more than the spinner index, so "small" at index 1 is saved as 2.
	 */
	private int fontSize;
	private int paydaySymbol;
	private Spinner paydaySpinner;
	private TextView paydayLabel;
	
	private TextView fontSizeLabel;
	private Spinner fontSizeSpinner;
	
	private TextView fontColorLabel;
	private TextView fontColorSwatch;
	
	private TextView backgroundLabel;
	private Spinner backgroundSpinner;
	
	private TextView asteriskColorLabel;
	private TextView asteriskColorSwatch;
	
	private TextView asteriskSizeLabel;
	private Spinner asteriskSizeSpinner;
	/**
	 * Same 1-to-3 scheme as fontSize, one above the spinner position.
	 */
	private int asteriskSize;
	
	/**
	 * Label colours captured in buildViews before any theming, reapplied by applyTheme for
	 * non-dark themes because the dark branch overwrites them with gray.
	 */
	private ColorStateList textColors;
	
	private TextView offBgColorLabel;
	private TextView offBgColorSwatch;
	
	private TextView gotoOptionsLabel;
	private Spinner gotoSpinner;
	private int gotoOption;
	
	private TextView iconsOnTopLabel, iconsOnTopDesc;
	private CheckBox iconsOnTopCheckBox;
	/**
	 * True when the ICONSTOP setting existed at build time; the checkbox listener compares against
	 * it to decide whether the activity must reset.
	 */
	private boolean iconsOnTop;

	
	GeneralSettingsPanel(SettingActivity activity){
		this.activity = activity;
		prefs = activity.getSharedPreferences("PREF_FILE", Activity.MODE_PRIVATE);
	}
	
	/**
	 * Recolours the rows for the given theme and rebuilds the spinner adapters with a matching
	 * item layout. The adapters are replaced rather than recoloured because an ArrayAdapter takes
	 * its item layout only when it is constructed. The background spinner is not touched here; it
	 * keeps the adapter set in buildViews.
	 */
	public void applyTheme(int theme)
	{
		final int spinnerItemLayout;
		if(theme == Constant.BACKGROUND_DARKTHEME)
		{
			spinnerItemLayout = R.layout.spinner_item_darktheme;
			highlightLabel.setTextColor(Color.GRAY);
			todayCircleLabel.setTextColor(Color.GRAY);
			backgroundLabel.setTextColor(Color.GRAY);
			fontSizeLabel.setTextColor(Color.GRAY);
			fontColorLabel.setTextColor(Color.GRAY);
			offBgColorLabel.setTextColor(Color.GRAY);
			mainPageStyleLabel.setTextColor(Color.GRAY);
			paydayLabel.setTextColor(Color.GRAY);
			asteriskSizeLabel.setTextColor(Color.GRAY);
			asteriskColorLabel.setTextColor(Color.GRAY);
			gotoOptionsLabel.setTextColor(Color.GRAY);
			iconsOnTopLabel.setTextColor(Color.GRAY);
			// In dark theme the description gets a light tint and the checkbox a drawable
			// background; the other branch sets a darker tint and a transparent (0) background.
			iconsOnTopDesc.setTextColor(Color.parseColor("#EEAEEE"));
			iconsOnTopCheckBox.setBackgroundResource(R.drawable.checkbox_background);
		}
		else
		{
			highlightLabel.setTextColor(textColors);
			todayCircleLabel.setTextColor(textColors);
			backgroundLabel.setTextColor(textColors);
			fontSizeLabel.setTextColor(textColors);
			fontColorLabel.setTextColor(textColors);
			offBgColorLabel.setTextColor(textColors);
			mainPageStyleLabel.setTextColor(textColors);
			paydayLabel.setTextColor(textColors);
			asteriskSizeLabel.setTextColor(textColors);
			asteriskColorLabel.setTextColor(textColors);
			gotoOptionsLabel.setTextColor(textColors);
			iconsOnTopLabel.setTextColor(textColors);
			iconsOnTopDesc.setTextColor(Color.parseColor("#CD2990"));
			iconsOnTopCheckBox.setBackgroundColor(0);
			spinnerItemLayout = android.R.layout.simple_spinner_item;
		}
		
		// Entry order must match the stored PREF_TODAYSTYLE values, because the listener saves the
		// position itself; index 3 is the default.
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(activity, spinnerItemLayout,
		new String[]{
				activity.getString(R.string.highlighttodaystyle_none),
				activity.getString(R.string.highlighttodaystyle_noblink),
				activity.getString(R.string.highlighttodaystyle_blink),
				activity.getString(R.string.highlighttodaystyle_circle),
				activity.getString(R.string.highlighttodaystyle_circle_only),
				});
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		highlightSpinner.setAdapter(spinnerAdapter);
		highlightSpinner.setSelection(highlightStyle);
		
		spinnerAdapter = new ArrayAdapter<String>(activity, spinnerItemLayout,
		new String[]{
			activity.getString(R.string.blue),
			activity.getString(R.string.orange),
			activity.getString(R.string.green),
			activity.getString(R.string.red)
			});
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		todayCircleSpinner.setAdapter(spinnerAdapter);
		todayCircleSpinner.setSelection(todayCircle);
		
		// The position is saved directly as PREF_PAYDAYSYMBOL, so inserting or reordering entries
		// would change which symbol an already saved index selects.
		spinnerAdapter = new ArrayAdapter<String>(activity, spinnerItemLayout,
		new String[]{
				activity.getString(R.string.payday_dollar),
				activity.getString(R.string.payday_pound),
				activity.getString(R.string.payday_euro),
				activity.getString(R.string.payday_rm),
				activity.getString(R.string.payday_ft),
				activity.getString(R.string.payday_uah),
				activity.getString(R.string.payday_polish),
				activity.getString(R.string.payday_indian),
				activity.getString(R.string.payday_zar),
				activity.getString(R.string.payday_czk),
				activity.getString(R.string.payday_rp),
				activity.getString(R.string.payday_ruble),
				activity.getString(R.string.payday_ron),
				activity.getString(R.string.payday_br),
				activity.getString(R.string.payday_kr),
				activity.getString(R.string.payday_aed),
				activity.getString(R.string.payday_bhd),
				activity.getString(R.string.payday_rs),
				}
			);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		paydaySpinner.setAdapter(spinnerAdapter);
		paydaySpinner.setSelection(paydaySymbol);
		
		
		spinnerAdapter = new ArrayAdapter<String>(activity, spinnerItemLayout,
		new String[]{
			activity.getString(R.string.normal),
			activity.getString(R.string.fontsize_small),
			activity.getString(R.string.fontsize_big),
			});
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		fontSizeSpinner.setAdapter(spinnerAdapter);
		// fontSize holds 1 to 3, so one is subtracted to get the index: a stored 3 selects "big"
		// at index 2.
		fontSizeSpinner.setSelection(fontSize - 1);
		
		spinnerAdapter = new ArrayAdapter<String>(activity, spinnerItemLayout,
		new String[]{
			activity.getString(R.string.normal),
			activity.getString(R.string.asterisksize_large),
			activity.getString(R.string.asterisksize_extralarge),
			});
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		asteriskSizeSpinner.setAdapter(spinnerAdapter);
		// Same offset as font size: asteriskSize 2 selects "large" at index 1.
		asteriskSizeSpinner.setSelection(asteriskSize - 1);
		
		spinnerAdapter = new ArrayAdapter<String>(activity, spinnerItemLayout,
		new String[]{
			activity.getString(R.string.imgbtns),
			activity.getString(R.string.textbtns),
			});
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		mainPageStyleSpinner.setAdapter(spinnerAdapter);
		mainPageStyleSpinner.setSelection(mainPageStyle);
		
		// Order matches the GOTOOPTION values, with index 0 as the default.
		spinnerAdapter = new ArrayAdapter<String>(activity, spinnerItemLayout,
		new String[]{
			activity.getString(R.string.gotoonly),
			activity.getString(R.string.gototodayonly),
			activity.getString(R.string.gotoboth)
			});
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		gotoSpinner.setAdapter(spinnerAdapter);
		gotoSpinner.setSelection(gotoOption);
	}
	
	/**
	 * Creates every row in display order and appends it to mainParent; rows are inflated without a
	 * parent and added afterwards. Each row reads its current value before anything else, so the
	 * fields are ready for applyTheme's setSelection calls.
	 */
	public void buildViews(LinearLayout mainParent)
	{
		//Icons On Top
		Setting setting = SettingDao.getByKey(activity, "ICONSTOP");
		// The option counts as on whenever the ICONSTOP key exists; its stored value is never
		// read.
		iconsOnTop = setting != null;
		View v = View.inflate(activity, R.layout.setting_checkbox, null);
		iconsOnTopLabel = (TextView) v.findViewById(R.id.tv_setting);
		iconsOnTopLabel.setText(R.string.puticonsontop);
		iconsOnTopDesc = (TextView) v.findViewById(R.id.tv_desc);
		iconsOnTopDesc.setVisibility(View.VISIBLE);
		iconsOnTopDesc.setText(R.string.puticonsontop_desc);
		iconsOnTopCheckBox = (CheckBox) v.findViewById(R.id.cb_setting);
		iconsOnTopCheckBox.setChecked(iconsOnTop);
		iconsOnTopCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Checking stores "1" and unchecking deletes the key, which keeps the presence
				// test above valid.
				if(isChecked)
					SettingDao.saveValue(activity, "ICONSTOP", "1");
				else
					SettingDao.deleteByKey(activity, "ICONSTOP");
				
				iconsOnTopCheckBox.setChecked(isChecked);
				
				// shouldReset is true only while the box differs from its state at build time;
				// toggling on and then off again sets it back to false.
				activity.shouldReset = (isChecked != iconsOnTop);
			}
			
		});
		
		mainParent.addView(v);
		
		// Highlight today

		highlightStyle = prefs.getInt("PREF_TODAYSTYLE", 3);
		
		// PREF_TODAYSTYLE defaults to 3, the fourth entry; the listener removes the key when 3 is
		// chosen, so an absent key and an explicit default read the same.
		v = View.inflate(activity, R.layout.setting_spinner, null);
		highlightLabel = (TextView) v.findViewById(R.id.tv_setting);
		highlightLabel.setText(R.string.highlighttodaystyle);
		// Taken before applyTheme runs, so it holds the layout's own colours rather than gray.
		textColors = highlightLabel.getTextColors();

		highlightSpinner = (Spinner) v.findViewById(R.id.spinner_setting);
		highlightSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				SharedPreferences.Editor editor = prefs.edit();
				
				if(pos == 3)//default
					editor.remove("PREF_TODAYSTYLE");
				else
					editor.putInt("PREF_TODAYSTYLE", pos);
				
				editor.commit();
				
				highlightStyle = pos;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		mainParent.addView(v);
		
		//Today circle color
		
		todayCircle = prefs.getInt("PREF_TODAYCICLE", 0);
		
		// PREF_TODAYCICLE defaults to 0, the first colour; choosing index 0 removes the key, other
		// positions are stored as the index.
		v = View.inflate(activity, R.layout.setting_spinner, null);
		todayCircleLabel = (TextView) v.findViewById(R.id.tv_setting);
		todayCircleLabel.setText(R.string.todaycircle);
		
		todayCircleSpinner = (Spinner) v.findViewById(R.id.spinner_setting);
		todayCircleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				SharedPreferences.Editor editor = prefs.edit();
				
				if(pos == 0)//default
					editor.remove("PREF_TODAYCICLE");
				else
					editor.putInt("PREF_TODAYCICLE", pos);
				
				editor.commit();
				
				todayCircle = pos;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		mainParent.addView(v);
		
		//Payday icon
		
		paydaySymbol = prefs.getInt("PREF_PAYDAYSYMBOL", ShiftUtils.isUkLocale());
		
		// The default index is the result of ShiftUtils.isUkLocale(). Unlike the other spinners,
		// every choice is written, including that default.
		v = View.inflate(activity, R.layout.setting_spinner, null);
		paydayLabel = (TextView) v.findViewById(R.id.tv_setting);
		paydayLabel.setText(R.string.paydayicon);
		
		paydaySpinner = (Spinner) v.findViewById(R.id.spinner_setting);
		paydaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("PREF_PAYDAYSYMBOL", pos);
				editor.commit();
				paydaySymbol = pos;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		mainParent.addView(v);
		
		// Font size
		
		fontSize = prefs.getInt("PREF_FONTSIZE", 1);

		// PREF_FONTSIZE defaults to 1, stored size rather than spinner index.
		v = View.inflate(activity, R.layout.setting_spinner, null);
		fontSizeLabel = (TextView) v.findViewById(R.id.tv_setting);
		fontSizeLabel.setText(R.string.fontsize_title);
		
		fontSizeSpinner = (Spinner) v.findViewById(R.id.spinner_setting);
		fontSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				
				// Positions 0, 1, 2 map to sizes 1, 2, 3; any other position leaves fontSize
				// unchanged and re-saves its previous value.
				switch(pos)
				{
				case 0:
					fontSize = 1;
					break;
				case 1:
					fontSize = 2;
					break;
				case 2:
					fontSize = 3;
					break;
				}
				
				SharedPreferences.Editor editor = prefs.edit();
				
				// Size 1 is the default read above, so it is removed instead of stored.
				if(fontSize == 1)
					editor.remove("PREF_FONTSIZE");
				else
					editor.putInt("PREF_FONTSIZE", fontSize);
				
				editor.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		mainParent.addView(v);
		
		// Font color
		
		int fontColor = prefs.getInt("PREF_FONTCOLOR", Color.BLACK);

		// The swatch starts at the saved PREF_FONTCOLOR, or black when the key is absent.
		v = View.inflate(activity, R.layout.setting_tvcolor, null);
		fontColorLabel = (TextView) v.findViewById(R.id.tv_setting);
		fontColorLabel.setText(R.string.fontcolor);
		fontColorSwatch = (TextView) v.findViewById(R.id.tv_color);
		fontColorSwatch.setBackgroundColor(fontColor);
		fontColorSwatch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0)
			{
				new ColorPickerDialog().showColorPanel(activity, true, false, new ColorSelectListener() {
					
					@Override
					public void onColorSelected(View broadcaster, int selectedPointColor)
					{
						SharedPreferences.Editor editor = prefs.edit();
						fontColorSwatch.setBackgroundColor(selectedPointColor);
						// Pure black is the read default, so picking it removes the key; any other
						// colour, alpha included, is stored as the int.
						if(selectedPointColor == Color.BLACK)
							editor.remove("PREF_FONTCOLOR");
						else
							editor.putInt("PREF_FONTCOLOR", selectedPointColor);
						
						editor.commit();
					}
				});
			}
		});
		mainParent.addView(v);
		
		// Background Theme
		
		v = View.inflate(activity, R.layout.setting_spinner, null);
		backgroundLabel = (TextView) v.findViewById(R.id.tv_setting);
		backgroundLabel.setText(R.string.mainpagebackground);
		
		backgroundSpinner = (Spinner) v.findViewById(R.id.spinner_setting);
		
		String none = activity.getString(R.string.none);
		String golden = activity.getString(R.string.golden);
		String pink = activity.getString(R.string.pink);
		String blue = activity.getString(R.string.blue);
		String blackTheme = activity.getString(R.string.blacktheme);
		String [] items;
		
		// The dark theme entry at index 4 is offered only from Ice Cream Sandwich on; older
		// devices get four entries, indices 0 to 3.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			items = new String[5];
		}
		else
			items = new String[4];
		
		items[0] = none;
		items[1] = golden;
		items[2] = pink;
		items[3] = blue;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			items[4] = blackTheme;
		
		// This spinner keeps a fixed gray item layout; applyTheme never rebuilds its adapter.
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(activity, R.layout.spinner_item_gray, items);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		backgroundSpinner.setAdapter(spinnerAdapter);
		// The starting selection comes from the activity's background field, not from the
		// preferences.
		backgroundSpinner.setSelection(activity.background);
		backgroundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int selection, long arg3) {
				SharedPreferences.Editor editor = prefs.edit();
				// Index 3 (blue) is the default, so it is removed rather than stored.
				if(selection == 3)//the default is blue
					editor.remove("PREF_BACKGROUND");
				else
					editor.putInt("PREF_BACKGROUND", selection);
				
				editor.commit();
				
				// The activity field is set before the refresh calls, so they run while it already
				// holds the new index; the scroll container then receives the same background.
				activity.background = selection;
				activity.refreshTheme();
				activity.reloadShifts();
				
				ShiftUtils.setBackgroundTheme(activity.rootScroll, selection);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
				
			}
			
		});
		
		mainParent.addView(v);

		//Asterisk color
		
		int asteriskColor = prefs.getInt("PREF_ASTERISKCOLOR", Color.BLACK);

		// Same scheme as font colour: black is both the default and the value that removes
		// PREF_ASTERISKCOLOR.
		v = View.inflate(activity, R.layout.setting_tvcolor, null);
		asteriskColorLabel = (TextView) v.findViewById(R.id.tv_setting);
		asteriskColorLabel.setText(R.string.asteriskcolor);
		asteriskColorSwatch = (TextView) v.findViewById(R.id.tv_color);
		asteriskColorSwatch.setBackgroundColor(asteriskColor);
		asteriskColorSwatch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0)
			{
				new ColorPickerDialog().showColorPanel(activity, true, false, new ColorSelectListener() {
					
					@Override
					public void onColorSelected(View broadcaster, int selectedPointColor)
					{
						SharedPreferences.Editor editor = prefs.edit();
						asteriskColorSwatch.setBackgroundColor(selectedPointColor);
						if(selectedPointColor == Color.BLACK)
							editor.remove("PREF_ASTERISKCOLOR");
						else
							editor.putInt("PREF_ASTERISKCOLOR", selectedPointColor);
						
						editor.commit();
					}
				});
			}
		});
		mainParent.addView(v);

		//Asterisk size
		
		asteriskSize = prefs.getInt("PREF_ASTERISKSIZE", 1);

		// Same scheme as font size: positions 0 to 2 become sizes 1 to 3, and size 1 is removed as
		// the default.
		v = View.inflate(activity, R.layout.setting_spinner, null);
		asteriskSizeLabel = (TextView) v.findViewById(R.id.tv_setting);
		asteriskSizeLabel.setText(R.string.asterisksize_title);
		
		asteriskSizeSpinner = (Spinner) v.findViewById(R.id.spinner_setting);
		asteriskSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				
				switch(pos)
				{
				case 0:
					asteriskSize = 1;
					break;
				case 1:
					asteriskSize = 2;
					break;
				case 2:
					asteriskSize = 3;
					break;
				}
				
				SharedPreferences.Editor editor = prefs.edit();
				
				if(asteriskSize == 1)
					editor.remove("PREF_ASTERISKSIZE");
				else
					editor.putInt("PREF_ASTERISKSIZE", asteriskSize);
				
				editor.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		mainParent.addView(v);

		//Main page style
		
		mainPageStyle = prefs.getInt("PREF_MAINPAGESTYLE", 0);
		// PREF_MAINPAGESTYLE defaults to 0; choosing index 0 removes the key.
		v = View.inflate(activity, R.layout.setting_spinner, null);
		mainPageStyleLabel = (TextView) v.findViewById(R.id.tv_setting);
		mainPageStyleLabel.setText(R.string.mainpagestyle);
		
		mainPageStyleSpinner = (Spinner) v.findViewById(R.id.spinner_setting);
		mainPageStyleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				SharedPreferences.Editor editor = prefs.edit();
				
				if(pos == 0)//default
					editor.remove("PREF_MAINPAGESTYLE");
				else
					editor.putInt("PREF_MAINPAGESTYLE", pos);
				
				editor.commit();
				
				mainPageStyle = pos;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		mainParent.addView(v);
		
		//Off background color
		
		int offBgColor;
		// The off-day background colour is kept by SettingDao as a colour string and read back
		// with Color.parseColor; when absent, semi-transparent white is used.
		setting = SettingDao.getByKey(activity, "OFFBGCOLOR");
		int defaultColor = Color.parseColor("#A0FFFFFF");
		offBgColor = (setting != null) ? Color.parseColor(setting.value) : defaultColor;

		v = View.inflate(activity, R.layout.setting_tvcolor, null);
		offBgColorLabel = (TextView) v.findViewById(R.id.tv_setting);
		offBgColorLabel.setText(R.string.offbgcolor);
		offBgColorSwatch = (TextView) v.findViewById(R.id.tv_color);
		offBgColorSwatch.setBackgroundColor(offBgColor);
		offBgColorSwatch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0)
			{
				new ColorPickerDialog().showColorPanel(activity, false, true, new ColorSelectListener() {
					
					@Override
					public void onColorSelected(View broadcaster, int selectedPointColor)
					{
						int defaultColor = Color.parseColor("#A0FFFFFF");
						offBgColorSwatch.setBackgroundColor(selectedPointColor);
						// Any other colour is saved as eight hex digits, alpha first. For example,
						// 0x80FF0000 becomes "#80FF0000", which parseColor above turns back into
						// the same int. Matching the default deletes the key instead.
						if(selectedPointColor == defaultColor)
							SettingDao.deleteByKey(activity, "OFFBGCOLOR");
						else
							SettingDao.saveValue(activity, "OFFBGCOLOR", String.format("#%08X", selectedPointColor));
					}
				});
			}
		});
		mainParent.addView(v);
		
		//Goto options
		
		setting = SettingDao.getByKey(activity, "GOTOOPTION");
		// GOTOOPTION is stored as decimal text and parsed here; a missing key gives 0.
		gotoOption = (setting != null) ? Integer.parseInt(setting.value) : 0;

		v = View.inflate(activity, R.layout.setting_spinner, null);
		gotoOptionsLabel = (TextView) v.findViewById(R.id.tv_setting);
		gotoOptionsLabel.setText(R.string.gotooptions);
		
		gotoSpinner = (Spinner) v.findViewById(R.id.spinner_setting);
		gotoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int selection, long arg3) {
				// Position 0 is the default and deletes the key; other positions are saved as
				// decimal text, e.g. 2 as "2".
				if(selection == 0)
					SettingDao.deleteByKey(activity, "GOTOOPTION");
				else
					SettingDao.saveValue(activity, "GOTOOPTION", "" + selection);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
				
			}
			
		});
		
		mainParent.addView(v);
	}
}
