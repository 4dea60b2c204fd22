/*
 * Builds the app's settings screen as rows appended to a caller's LinearLayout and keeps each row
 * in step with stored values. Most choices live in the private "PREF_FILE" SharedPreferences,
 * while the decimal symbol and backup medium go through SettingDao. buildSettings must run first:
 * it creates every view, reads the stored choices into the index fields and captures the default
 * text colors. applyTheme must follow it, since only there do the spinners get adapters and their
 * saved selection. Throughout, a default choice is usually stored by removing its key, so a later
 * read falls back to the default given to the getter.
 */
package dormerix.shifttable.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import dormerix.shifttable.Constant;
import dormerix.shifttable.R;
import dormerix.shifttable.AdManager;
import dormerix.shifttable.backuprecover.BackupRecoverActivity;
import dormerix.shifttable.cipher.PasswordCipher;
import dormerix.shifttable.database.Setting;
import dormerix.shifttable.database.SettingDao;
import dormerix.shifttable.database.ShiftDao;
import dormerix.shifttable.ShiftUtils;

public class SettingsPanel {
	private Activity activity;
	private Button resetPasswordButton, backupRecoverButton, adsButton, clearPaydaysButton;
	private Spinner languageSpinner, dateFormatSpinner, pointFormatSpinner, backupMediaSpinner, screenOrientationSpinner;
	private CheckBox usageHintCheckBox, autoDeleteCheckBox, copyPasteCheckBox, securityCheckBox;
	private TextView usageHintLabel, autoDeleteLabel, languageLabel, dateFormatLabel, pointFormatLabel;
	private TextView screenOrientationLabel, backupRecoverLabel, clearPaydaysLabel, copyPasteLabel, securityLabel, adsLabel;
	private SharedPreferences preferences;
	/**
	 * Default label and button text colors, captured in buildSettings before any theme is applied.
	 * applyTheme uses them to undo the dark theme's gray and white colors.
	 */
	private ColorStateList labelColors, buttonColors; 
	/**
	 * Spinner positions that mirror the stored choices. buildSettings loads them, applyTheme
	 * passes them to setSelection, and the listeners update them after each write.
	 */
	private int languageIndex, dateFormatIndex, pointFormatIndex, screenOrientationIndex, backupMediaIndex;

	/**
	 * Only keeps the activity and opens the preferences. No view exists until buildSettings runs.
	 */
	SettingsPanel(Activity act) {
		activity = act;
		preferences = activity.getSharedPreferences("PREF_FILE", Context.MODE_PRIVATE);
	}
	
	/**
	 * Shows the set/reset password dialog. It decrypts the stored value to learn whether a
	 * password exists. If decrypt throws, password stays "" and the dialog behaves as for a
	 * first-time setup. On success the new password is encrypted with PasswordCipher and written
	 * to PREF_PASSWORD.
	 */
	private void showPasswordDialog() {
		View view = View.inflate(activity, R.layout.dialog_setpassword, null);
		String oldPassword = preferences.getString("PREF_PASSWORD", "");
		int index = preferences.getInt("PREF_LANGUAGE", 0);
		// The language code only decides how message parts are joined: "zh" joins them with no
		// space, any other code with one space.
		final String code = ShiftUtils.getLanguageCode(activity, index);
		String password = "";
		try{
			password = PasswordCipher.decrypt("ShiftCalendar", oldPassword);
		} catch(Exception ex){			
		}
		// Final copy so the anonymous listeners below can read the decrypted password.
		final String old = password;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The dialog's built-in button only closes it. When no password existed yet, it also
		// unchecks the security box, and that box's listener then writes "" to PREF_PASSWORD and
		// hides the reset button.
		builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
         	@Override
        	public void onClick(DialogInterface dialog, int which) {
         		if(old.length() == 0)
         			securityCheckBox.setChecked(false);
         	}
        });
		// Created before the custom view is attached, so the button listener below can call
		// dismiss on it. The view is set just before show.
		final AlertDialog dialog = builder.create();
		final LinearLayout ll_oldpwd = (LinearLayout)view.findViewById(R.id.ll_oldpwd);
		final EditText et_old = (EditText)view.findViewById(R.id.et_password);
		final EditText et_new = (EditText)view.findViewById(R.id.et_newpassword);
		final EditText et_confirm = (EditText)view.findViewById(R.id.et_confirm);
		TextView tv_new = (TextView)view.findViewById(R.id.tv_newpwd);
		Button btn = (Button)view.findViewById(R.id.btn_setpassword);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String old_pwd = et_old.getEditableText().toString(); 
				String new_pwd = et_new.getEditableText().toString(); 
				String confirm = et_confirm.getEditableText().toString(); 
				// Checks run in a fixed order: old password, then non-empty new password, then
				// confirmation. For example, stored "1234" with "123" typed in the old field shows
				// the incorrect-password toast and saves nothing.
				if(old.length() > 0) { 
					if(!old.equals(old_pwd)) {
						String space = (code.equalsIgnoreCase("zh")) ? "" : " ";
			        	String errmsg = activity.getString(R.string.passwordincorrect) + space + activity.getString(R.string.failresetpwd);
			        	Toast.makeText(activity, errmsg, Toast.LENGTH_SHORT).show();
			        	return;
					}
				}
				if(new_pwd.length() == 0) {
					String errmsg = activity.getString(R.string.emptypassword);
		        	Toast.makeText(activity, errmsg, Toast.LENGTH_SHORT).show();
					return;
				}
				else if(!new_pwd.equals(confirm)) {
					String space = (code.equalsIgnoreCase("zh")) ? "" : " ";
					String w_pwd = activity.getString(R.string.password);
					// Uses the same word as the field label set further down: "new password" when
					// one already exists, plain "password" otherwise.
					String prefix = (old.length() > 0) ? activity.getString(R.string.newpassword) : w_pwd; 
		        	String errmsg = prefix + space + activity.getString(R.string.failmatch);
		        	Toast.makeText(activity, errmsg, Toast.LENGTH_SHORT).show();
					return;
				}
				else {
					String scrambledPassword = "";
					try{
						scrambledPassword = PasswordCipher.encrypt("ShiftCalendar", new_pwd);
					} catch(Exception ex){			
					}
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("PREF_PASSWORD", scrambledPassword);
					// commit writes synchronously, so the stored password is in place before the
					// toast and dismiss.
					editor.commit();
					String errmsg = activity.getString(R.string.pwdhasset);
					if(old.length() > 0) 
						errmsg = activity.getString(R.string.pwdhasreset);
		        	Toast.makeText(activity, errmsg, Toast.LENGTH_SHORT).show();
		        	// After a successful save the reset button is shown and the security box keeps
		        	// its checked state.
		        	resetPasswordButton.setVisibility(Button.VISIBLE);
		        	dialog.dismiss();
				}
			}
		});
		int wordId = R.string.password;
		// Reveals the old-password row and relabels the new field only when a password is already
		// stored.
		if(password.length() > 0) {					//有旧密码
			ll_oldpwd.setVisibility(LinearLayout.VISIBLE);
			wordId = R.string.newpassword;
		}
		tv_new.setText(wordId);
		dialog.setView(view);
		dialog.show();
	}
	
	/**
	 * Asks for confirmation, then clears shift ids through ShiftDao and deletes the payday keys
	 * for suffixes 0 and 1. Cancel does nothing.
	 */
	private void showClearAllDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.clearallpaydays_desc);
		builder.setPositiveButton(R.string.clear, new DialogInterface.OnClickListener() {
         	@Override
        	public void onClick(DialogInterface dialog, int which) {
         		ShiftDao.clearShiftIds(activity);
         		for(int i=0;i < 2; i++) {
             		// Suffixes are appended directly to the key: i=0 and i=1 give
             		// "PAYDAY_AUTOTYPE0", "PAYDAY_AUTOTYPE1", "PAYDAY_AUTOVALUE10",
             		// "PAYDAY_AUTOVALUE11" and so on.
             		SettingDao.deleteByKey(activity, "PAYDAY_AUTOTYPE" + i);
             		SettingDao.deleteByKey(activity, "PAYDAY_AUTOVALUE1" + i);
             		SettingDao.deleteByKey(activity, "PAYDAY_STARTDATE" + i);
         		}
         	}
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        	}
        });
        builder.show();
	}
	
	/**
	 * Restyles labels, buttons and checkboxes for the dark theme or restores the captured defaults
	 * otherwise. It then rebuilds all five spinner adapters using the matching collapsed-item
	 * layout and reapplies each stored position. Every view and color field it touches is created
	 * in buildSettings.
	 */
	public void applyTheme(int theme) {
		int resId;
		if(theme == Constant.BACKGROUND_DARKTHEME) {
			resId = R.layout.spinner_item_darktheme;
			languageLabel.setTextColor(Color.GRAY);
			dateFormatLabel.setTextColor(Color.GRAY);
			pointFormatLabel.setTextColor(Color.GRAY);
			autoDeleteLabel.setTextColor(Color.GRAY);
			screenOrientationLabel.setTextColor(Color.GRAY);
			backupRecoverLabel.setTextColor(Color.GRAY);
			clearPaydaysLabel.setTextColor(Color.GRAY);
			copyPasteLabel.setTextColor(Color.GRAY);
			securityLabel.setTextColor(Color.GRAY);
			usageHintLabel.setTextColor(Color.GRAY);
			adsLabel.setTextColor(Color.GRAY);
			backupRecoverButton.setTextColor(Color.WHITE);
			adsButton.setTextColor(Color.WHITE);		
			clearPaydaysButton.setTextColor(Color.WHITE);	
			copyPasteCheckBox.setBackgroundResource(R.drawable.checkbox_background);
			autoDeleteCheckBox.setBackgroundResource(R.drawable.checkbox_background);
			securityCheckBox.setBackgroundResource(R.drawable.checkbox_background);
			usageHintCheckBox.setBackgroundResource(R.drawable.checkbox_background);
		}
		else {
			languageLabel.setTextColor(labelColors);
			dateFormatLabel.setTextColor(labelColors);
			pointFormatLabel.setTextColor(labelColors);
			autoDeleteLabel.setTextColor(labelColors);
			screenOrientationLabel.setTextColor(labelColors);
			backupRecoverLabel.setTextColor(labelColors);
			clearPaydaysLabel.setTextColor(labelColors);
			copyPasteLabel.setTextColor(labelColors);
			securityLabel.setTextColor(labelColors);
			usageHintLabel.setTextColor(labelColors);
			adsLabel.setTextColor(labelColors);
			backupRecoverButton.setTextColor(buttonColors);
			clearPaydaysButton.setTextColor(buttonColors);
			adsButton.setTextColor(buttonColors);
			copyPasteCheckBox.setBackgroundColor(Color.TRANSPARENT);			
			autoDeleteCheckBox.setBackgroundColor(Color.TRANSPARENT);
			securityCheckBox.setBackgroundColor(Color.TRANSPARENT);
			usageHintCheckBox.setBackgroundColor(Color.TRANSPARENT);
			resId = android.R.layout.simple_spinner_item;
		}
		// A position here is the value saved under PREF_LANGUAGE and passed to
		// ShiftUtils.getLanguageCode, with 0 meaning follow the system. Reordering or inserting
		// entries would change what existing saved values select.
		String[] strings = new String[] {	
				activity.getString(R.string.basedonsystem),
				activity.getString(R.string.english),
				activity.getString(R.string.ukrainian),
				activity.getString(R.string.spanish),
				activity.getString(R.string.hungarian),
				activity.getString(R.string.portuguese),
				activity.getString(R.string.russian),
				activity.getString(R.string.czech),
				activity.getString(R.string.indonesia),
				activity.getString(R.string.traditionalchinese)
		};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, resId, strings); 
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		languageSpinner.setAdapter(adapter);
		languageSpinner.setSelection(languageIndex);
		
		int dateKey = ShiftUtils.getTodayKey();
		String language = ShiftUtils.getLanguageCode(activity, languageIndex);
		// Each entry shows today's date in the format whose index equals its position. Position 1
		// shows a label instead, because it stands for the system date format.
		String[] dateStrings = new String[] {	
				ShiftUtils.formatDate(activity, dateKey, language, 0),
				activity.getString(R.string.basedonsystem),
				ShiftUtils.formatDate(activity, dateKey, language, 2),
				ShiftUtils.formatDate(activity, dateKey, language, 3),
				ShiftUtils.formatDate(activity, dateKey, language, 4),
				ShiftUtils.formatDate(activity, dateKey, language, 5),
				ShiftUtils.formatDate(activity, dateKey, language, 6),
				ShiftUtils.formatDate(activity, dateKey, language, 7)
		};
		adapter = new ArrayAdapter<String>(activity, resId, dateStrings); 
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		dateFormatSpinner.setAdapter(adapter);
		dateFormatSpinner.setSelection(dateFormatIndex);

		// Position 0 is the dot and 1 the comma, matching the POINT_SYMBOL handling in
		// buildSettings.
		String[] pointStrings = new String[] {	
				activity.getString(R.string.dot),
				activity.getString(R.string.comma)
		};
		adapter = new ArrayAdapter<String>(activity, resId, pointStrings); 
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		pointFormatSpinner.setAdapter(adapter);
		pointFormatSpinner.setSelection(pointFormatIndex);
		
		// Positions 0, 1 and 2 are the values stored under PREF_SCREENORIENTATION, with 0 stored
		// by removing the key.
		String[] orientationItem = new String[] {
				activity.getString(R.string.screen_portrait),
				activity.getString(R.string.screen_landscape),
				activity.getString(R.string.basedonsystem)				
		};
		adapter = new ArrayAdapter<String>(activity, resId, orientationItem);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		screenOrientationSpinner.setAdapter(adapter);
		screenOrientationSpinner.setSelection(screenOrientationIndex);
		
		// Position 1 is stored as BACKUPMEDIA "1". Position 0 removes the key.
		String[] strings_backupmedia = new String[] {	
				activity.getString(R.string.googledrive),
				activity.getString(R.string.sdcard)
		};
		adapter = new ArrayAdapter<String>(activity, resId, strings_backupmedia); 
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		backupMediaSpinner.setAdapter(adapter);
		backupMediaSpinner.setSelection(backupMediaIndex);
	}
	
	/**
	 * Appends the rows in a fixed order. Each row is inflated, labelled, given its stored state
	 * and wired to a listener that persists changes at once. Spinners receive no adapter here, so
	 * applyTheme has to be called afterwards.
	 */
	public void buildSettings(LinearLayout layout) {
		View btn_layout = View.inflate(activity, R.layout.setting_checkbox, null);
		usageHintLabel = (TextView)btn_layout.findViewById(R.id.tv_setting);
		usageHintLabel.setText(R.string.usagehints_title);
		usageHintCheckBox = (CheckBox)btn_layout.findViewById(R.id.cb_setting);
		// Defaults to true. The key is written only when hints are turned off, and removed again
		// when they are turned back on.
		usageHintCheckBox.setChecked(preferences.getBoolean("PREF_USAGEHINT", true));
		usageHintCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() { 
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				SharedPreferences.Editor editor = preferences.edit();
				if(checked)
					editor.remove("PREF_USAGEHINT");
				else
					editor.putBoolean("PREF_USAGEHINT", false);
				editor.commit();
				usageHintCheckBox.setChecked(checked);
			}  
		});
		layout.addView(btn_layout);	
		
		languageIndex = preferences.getInt("PREF_LANGUAGE", 0);
		View spinner_layout = View.inflate(activity, R.layout.setting_spinner, null);
		languageLabel = (TextView)spinner_layout.findViewById(R.id.tv_setting);
		languageLabel.setText(R.string.language);
		languageSpinner = (Spinner)spinner_layout.findViewById(R.id.spinner_setting);
		languageSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			@SuppressLint("NewApi")
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
		        // Skips the position already in effect. The selection made in applyTheme reaches
		        // this listener too, and without this guard it would restart the app on every
		        // build.
		        if(position == languageIndex) 
        			return;
		        SharedPreferences.Editor editor = preferences.edit();
		        // Position 0 is stored by removing the key, since getInt falls back to 0.
		        if(position == 0)
		        	editor.remove("PREF_LANGUAGE");
		        else
		        	editor.putInt("PREF_LANGUAGE", position);
        		editor.commit();
        		languageIndex = position;
        		// Restarts the app so the new language applies. languageIndex is updated first.
        		ShiftUtils.restartApp(activity);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) 	{
			}
		});
		layout.addView(spinner_layout);
		
		dateFormatIndex = preferences.getInt("PREF_DATEFORMAT", 0);
		spinner_layout = View.inflate(activity, R.layout.setting_spinner, null);
		dateFormatLabel = (TextView)spinner_layout.findViewById(R.id.tv_setting);
		dateFormatLabel.setText(R.string.dateformat);
		dateFormatSpinner = (Spinner)spinner_layout.findViewById(R.id.spinner_setting);
		dateFormatSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
		        // Position 1 follows the system date format. If the system gives null or an empty
		        // string, a toast is shown and the choice reverts to 0, so the code below removes
		        // PREF_DATEFORMAT instead of storing 1.
		        if(position == 1) {
		    		String customFormatString = Settings.System.getString(activity.getContentResolver(),Settings.System.DATE_FORMAT);
		        	if(customFormatString == null || customFormatString.length() == 0) {
		    			Toast.makeText(activity, R.string.failtogetdateformat, Toast.LENGTH_LONG).show();
		    			dateFormatIndex = 0;
		    			position = dateFormatIndex;
		    			dateFormatSpinner.setSelection(dateFormatIndex);
		    		}
		    	} 
		    	SharedPreferences.Editor editor = preferences.edit();
		    	if(position == 0)
		    		editor.remove("PREF_DATEFORMAT");
		    	else
		    		editor.putInt("PREF_DATEFORMAT", position);
		    	editor.commit();
				dateFormatIndex = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		layout.addView(spinner_layout);

		// Read from SettingDao rather than preferences. Only a stored "," selects position 1; a
		// missing row or any other value gives 0.
		pointFormatIndex = 0;
		Setting setting = SettingDao.getByKey(activity, "POINT_SYMBOL");
		if(setting != null && setting.value.equals(",")) 
			pointFormatIndex = 1;
		spinner_layout = View.inflate(activity, R.layout.setting_spinner, null);
		pointFormatLabel = (TextView)spinner_layout.findViewById(R.id.tv_setting);
		pointFormatLabel.setText(R.string.pointformat);
		pointFormatSpinner = (Spinner)spinner_layout.findViewById(R.id.spinner_setting);
		pointFormatSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
		        if(position == 0) 
		    		SettingDao.deleteByKey(activity, "POINT_SYMBOL");
		    	else
		    		SettingDao.saveValue(activity, "POINT_SYMBOL", ",");
				pointFormatIndex = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) 	{
			}
		});
		layout.addView(spinner_layout);
		
		btn_layout = View.inflate(activity, R.layout.setting_checkbox, null);
		autoDeleteLabel = (TextView)btn_layout.findViewById(R.id.tv_setting);
		autoDeleteLabel.setText(R.string.autodelete);
		// Captured before applyTheme can recolor the label, so it holds the layout's own default
		// color.
		labelColors = autoDeleteLabel.getTextColors();
		autoDeleteCheckBox = (CheckBox)btn_layout.findViewById(R.id.cb_setting);
		// Defaults to false. True is written only when the box is checked, and the key is removed
		// when it is cleared.
		autoDeleteCheckBox.setChecked(preferences.getBoolean("PREF_AUTODELETE", false));
		autoDeleteCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() { 
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				SharedPreferences.Editor editor = preferences.edit();
				if(checked)
					editor.putBoolean("PREF_AUTODELETE", true);
				else
					editor.remove("PREF_AUTODELETE");
				editor.commit();
				autoDeleteCheckBox.setChecked(checked);
			}  
		});
		layout.addView(btn_layout);			
		
		// Stored as an int that defaults to 1, and any positive value checks the box. The listener
		// always writes 1 or 0 rather than removing the key.
		int copyPasteOption = preferences.getInt("PREF_CPOPTION", 1);
		boolean checked = false;
		if(copyPasteOption > 0)
			checked = true;
		btn_layout = View.inflate(activity, R.layout.setting_checkbox, null);
		copyPasteLabel = (TextView)btn_layout.findViewById(R.id.tv_setting);
		copyPasteLabel.setText(R.string.copypaste);
		copyPasteCheckBox = (CheckBox)btn_layout.findViewById(R.id.cb_setting);
		copyPasteCheckBox.setChecked(checked);
		copyPasteCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() { 
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				int option = checked? 1 : 0; 
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("PREF_CPOPTION", option);
				editor.commit();
				copyPasteCheckBox.setChecked(option > 0);
			}  
		});
		layout.addView(btn_layout);
		
		btn_layout = View.inflate(activity, R.layout.setting_security, null);
		securityLabel = (TextView)btn_layout.findViewById(R.id.tv_security);
		// The box starts checked only when the stored password decrypts to a non-empty string. A
		// decrypt failure counts as no password.
		String oldPassword = preferences.getString("PREF_PASSWORD", "");
		String password = "";
		try{
			password = PasswordCipher.decrypt("ShiftCalendar", oldPassword);
		} catch(Exception ex){			
		}
		if(password.length() > 0) {
			checked = true;
		}
		else {
			checked = false;
		}
		securityCheckBox = (CheckBox)btn_layout.findViewById(R.id.cb_security);
		securityCheckBox.setChecked(checked);
		securityCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() { 
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				securityCheckBox.setChecked(checked);
				// Checking only opens the dialog; nothing is saved until it succeeds. Unchecking
				// writes "" to PREF_PASSWORD at once and hides the reset button.
				if(checked) {
					showPasswordDialog();
				}
				else {
					resetPasswordButton.setVisibility(Button.GONE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("PREF_PASSWORD", "");
					editor.commit();
				}
			}  
		});
		resetPasswordButton = (Button)btn_layout.findViewById(R.id.resetpwd);
		resetPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPasswordDialog();
			}
		});
		// Reuses the checked value computed from the stored password, so the reset button is
		// visible only while a password is stored.
		if(checked) {
			resetPasswordButton.setVisibility(Button.VISIBLE);
		}
		else {
			resetPasswordButton.setVisibility(Button.GONE);
		}
		layout.addView(btn_layout);
		
		screenOrientationIndex = preferences.getInt("PREF_SCREENORIENTATION", 0);
		spinner_layout = View.inflate(activity, R.layout.setting_spinner, null);
		screenOrientationLabel = (TextView)spinner_layout.findViewById(R.id.tv_setting);
		screenOrientationLabel.setText(R.string.screen_orientation_title);
		screenOrientationSpinner = (Spinner)spinner_layout.findViewById(R.id.spinner_setting);
		screenOrientationSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				SharedPreferences.Editor editor = preferences.edit();
				if(position == 0)
					editor.remove("PREF_SCREENORIENTATION");
				else
					editor.putInt("PREF_SCREENORIENTATION", position);
				editor.commit();
				screenOrientationIndex = position;
				// Called after the commit so it reads the new orientation from preferences.
				ShiftUtils.applyOrientation(activity, preferences);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		layout.addView(spinner_layout);
		
		btn_layout = View.inflate(activity, R.layout.setting_button_spinner, null);
		backupRecoverLabel = (TextView)btn_layout.findViewById(R.id.tv_setting);
		backupRecoverLabel.setText(R.string.backuprecover);		
		backupRecoverButton = (Button)btn_layout.findViewById(R.id.btn_setting);
		backupRecoverButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the backup/restore screen and finishes the current activity.
				Intent intent = new Intent();
				intent.setClass(activity, BackupRecoverActivity.class);
	    		activity.startActivity(intent);
	    		activity.finish();
			}
		});
		// Default button text color, captured from this button before any theme is applied.
		buttonColors = backupRecoverButton.getTextColors();
		backupMediaIndex = 0;
		// Only a stored "1" selects the second medium. A missing row gives position 0.
		setting = SettingDao.getByKey(activity, "BACKUPMEDIA");
		if(setting != null && setting.value.equals("1")) 
			backupMediaIndex = 1;
		backupMediaSpinner = (Spinner)btn_layout.findViewById(R.id.spinner_setting);
		backupMediaSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
		        if(position == 0) 
		    		SettingDao.deleteByKey(activity, "BACKUPMEDIA");
		    	else
		    		SettingDao.saveValue(activity, "BACKUPMEDIA", "1");
		        backupMediaIndex = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) 	{
			}
		});		
		layout.addView(btn_layout);
		
		btn_layout = View.inflate(activity, R.layout.setting_button, null);
		clearPaydaysLabel = (TextView)btn_layout.findViewById(R.id.tv_setting);
		clearPaydaysLabel.setText(R.string.clearallpaydays);
		clearPaydaysButton = (Button)btn_layout.findViewById(R.id.btn_setting);
		clearPaydaysButton.setText(R.string.clear);
		clearPaydaysButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showClearAllDialog();
			}
		});
		layout.addView(btn_layout);
		
		btn_layout = View.inflate(activity, R.layout.setting_button, null);
		adsLabel = (TextView)btn_layout.findViewById(R.id.tv_setting);
		adsLabel.setText(R.string.adstype);
		adsButton = (Button)btn_layout.findViewById(R.id.btn_setting);
		adsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click builds a new consent form, stores it in AdManager's static field and
				// loads it.
				AdManager.consentForm = AdManager.createConsentForm(activity);
				AdManager.consentForm.load();
			}
		});
		// The ads row is attached only when AdManager.nonPersonalizedAds is true. Its label and
		// button are still created either way, so applyTheme can style them without a null check.
		if(AdManager.nonPersonalizedAds)
			layout.addView(btn_layout);		
	}
}
