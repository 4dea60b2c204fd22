/*
 * Shows a six-by-seven month grid of shifts for the user or a chosen friend, and lets the user
 * change those shifts by dragging across cells while in edit mode. Touches reach onTouchEvent,
 * which sends them either to handleEditTouch (select a cell range, then open the range dialog with
 * shift buttons, delete, copy/paste, repeat and pattern paste) or to handleNavTouch (swipe to
 * change month, tap to open a day's notes). Shared state includes the month Calendar, the 42
 * dayViews, rangeStart/rangeEnd, editTable, the copied and repeat lists and selectedFriendId.
 * Writes go through ShiftDao and are then redrawn by CalendarRenderer, while refreshCalendar
 * reloads a whole month on a CalendarLoader thread. updateCellBounds must have measured the grid
 * before touches can be mapped to cells.
 */
package dormerix.shifttable;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

import dormerix.shifttable.alarmclock.AlarmClockActivity;
import dormerix.shifttable.alarmclock.AlarmScheduleThread;
import dormerix.shifttable.backuprecover.AutoBackupThread;
import dormerix.shifttable.backuprecover.BackupRecoverActivity;
import dormerix.shifttable.cloud.CloudNoticeActivity;
import dormerix.shifttable.cloud.CloudRetrieveThread;
import dormerix.shifttable.database.AutoRepeatDao;
import dormerix.shifttable.database.FriendDao;
import dormerix.shifttable.database.FriendEntry;
import dormerix.shifttable.database.NoteDao;
import dormerix.shifttable.database.PatternDao;
import dormerix.shifttable.database.PatternData;
import dormerix.shifttable.database.Setting;
import dormerix.shifttable.database.SettingDao;
import dormerix.shifttable.database.ShiftDao;
import dormerix.shifttable.database.ShiftEntryDao;
import dormerix.shifttable.database.ShiftEntry;
import dormerix.shifttable.database.ShiftRecord;
import dormerix.shifttable.friends.FriendSettingActivity;
import dormerix.shifttable.friends.FriendType;
import dormerix.shifttable.friends.OfflineFriendActivity;
import dormerix.shifttable.holiday.HolidayListFetcher;
import dormerix.shifttable.note.NoteActivity;
import dormerix.shifttable.cipher.PasswordCipher;
import dormerix.shifttable.setting.SettingActivity;
import dormerix.shifttable.share.SendOption;
import dormerix.shifttable.share.SendSelectionAdapter;
import dormerix.shifttable.share.ShareIntentBuilder;
import dormerix.shifttable.shiftpattern.PatternAdapter;
import dormerix.shifttable.shiftpattern.PatternCalculator;
import dormerix.shifttable.shiftpattern.PatternItem;
import dormerix.shifttable.shiftpattern.PatternSyncThread;
import dormerix.shifttable.shiftpattern.ShiftPatternActivity;
import dormerix.shifttable.stat.StatActivity;
import dormerix.shifttable.text.MessageTemplate;
import dormerix.shifttable.update.UpdateChecker;

public class MainActivity extends BaseActivity {
	/**
	 * Raw coordinates of a navigation gesture; the down-minus-up differences go to
	 * ShiftUtils.compareOutlier to decide whether a swipe happened.
	 */
	private float downX = 0;
	private float downY = 0;
	private float upX = 0;
	private float upY = 0;
	/**
	 * EDITMODE_NONE (0), EDITMODE_TABLE_1 (1) or the literal 2 used for the second table;
	 * onTouchEvent only checks whether it differs from EDITMODE_NONE.
	 */
	private int editMode = EDITMODE_NONE;
	/**
	 * Which of a day's two shift records edits act on, 1 or 2; every use indexes DayCell.shifts
	 * with editTable - 1.
	 */
	private int editTable = 1;
	/**
	 * Read from PREF_SHIFTSPERDAY in onResume; setEditMode and resetEditMode pick their labels
	 * from it, so it must be set before they run.
	 */
	private int shiftsPerDay = 1;
	/**
	 * Builds the range dialog's content. It returns null after a toast when no range is selected,
	 * and showRangeDialog then skips showing the dialog.
	 */
	private View buildRangeDialogView(AlertDialog alertDialog) {
		if (rangeStart == -1 || rangeEnd == -1) {
			Toast.makeText(this, R.string.error_range, Toast.LENGTH_SHORT)
					.show();
			return null;
		}
		View view = View.inflate(context, R.layout.dialog_shiftselect, null);
		TextView tvEmpty = (TextView) view.findViewById(R.id.tv_empty);
		LinearLayout llShiftSelect = (LinearLayout) view
				.findViewById(R.id.ll_shiftselect);
		LinearLayout llPasteAndPattern = (LinearLayout) view
				.findViewById(R.id.ll_pastepattern);
		LinearLayout llCopyAndPaste = (LinearLayout) view
				.findViewById(R.id.ll_copypaste);
		LinearLayout llRepeat = (LinearLayout) view.findViewById(R.id.ll_repeat);
		LinearLayout llSetting = (LinearLayout) view
				.findViewById(R.id.ll_setting);

		// With no visible shifts only the empty text and the settings row stay visible; the
		// rest-button row is still added below, but inside the hidden container.
		int shiftCount = visibleShifts.size();
		if (shiftCount == 0) {
			tvEmpty.setVisibility(View.VISIBLE);
			llShiftSelect.setVisibility(View.GONE);
			llPasteAndPattern.setVisibility(View.GONE);
			llCopyAndPaste.setVisibility(View.GONE);
			llRepeat.setVisibility(View.GONE);
		}
		// Build shift buttons in two-button rows.
		int pairCount = shiftCount / 2;
		int index = 0;

		for (int row = 0; row < pairCount; row++) {
			ShiftEntry leftEntry = visibleShifts.get(index);
			ShiftEntry rightEntry = visibleShifts.get(index + 1);
			llShiftSelect.addView(buildShiftItemView(leftEntry, rightEntry));
			index += 2;
		}
		// Handle leftover single entry if odd count.
		if (shiftCount % 2 == 0) {
			llShiftSelect.addView(buildShiftItemView(null, null));
		} else {
			ShiftEntry lastEntry = visibleShifts.get(index);
			llShiftSelect.addView(buildShiftItemView(lastEntry, null));
		}

		// Setting menu item.
		llSetting.setVisibility(View.VISIBLE);
		// Opens SettingActivity with a flag asking it to go straight to shift settings; this row
		// stays visible even when the list is empty.
		Button btnShifts = (Button) view.findViewById(R.id.btn_shifts);
		btnShifts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Open the shift settings page.
				Intent intent = new Intent();
				intent.putExtra("EXTRA_OPENSHIFTSETTING", true);
				intent.setClass(MainActivity.this, SettingActivity.class);
				startActivity(intent);
			}
		});

		// Delete button.
		Button btnDelete = (Button) view.findViewById(R.id.btn_delete);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteDialog();
			}
		});

		// Paste-pattern button.
		setupPastePatternButton(view);

		// Copy and paste buttons.
		setupCopyPasteButtons(view);

		// Repeat button.
		setupRepeatButton(view);

		return view;
	}

	/**
	 * Fills one row from up to two entries. The caller never passes a null left with a non-null
	 * right. Color.parseColor throws on a malformed color string, so each entry's color must be a
	 * parseable value.
	 */
	private View buildShiftItemView(ShiftEntry leftEntry, ShiftEntry rightEntry) {
		View view = View.inflate(context, R.layout.listitem_shiftselect, null);
		Button btnLeft = (Button) view.findViewById(R.id.btn_customizedshift1);
		Button btnRight = (Button) view.findViewById(R.id.btn_customizedshift2);
		if (leftEntry == null && rightEntry == null) {
			// Only the rest button in this row.
			btnLeft.setText(R.string.shift_rest);
			btnLeft.setOnClickListener(new ShiftClickListener(Constant.SHIFT_REST));
			// INVISIBLE, not GONE, keeps the right slot's space, so the lone rest button stays in
			// the left position like the other rows.
			btnRight.setVisibility(View.INVISIBLE);
		} else if (rightEntry == null) {
			btnLeft.setText(leftEntry.name);
			btnLeft.setBackgroundColor(Color.parseColor(leftEntry.color));
			btnLeft.setOnClickListener(new ShiftClickListener(leftEntry.id));
			btnRight.setText(R.string.shift_rest);
			btnRight.setOnClickListener(new ShiftClickListener(Constant.SHIFT_REST));
		} else {
			btnLeft.setText(leftEntry.name);
			btnLeft.setBackgroundColor(Color.parseColor(leftEntry.color));
			btnLeft.setOnClickListener(new ShiftClickListener(leftEntry.id));
			btnRight.setText(rightEntry.name);
			btnRight.setBackgroundColor(Color.parseColor(rightEntry.color));
			btnRight.setOnClickListener(new ShiftClickListener(rightEntry.id));
		}
		return view;
	}

	/**
	 * Marks the table being edited by showing the save icon and a red "complete" label on its
	 * button, restores the other button's theme color, stores the mode and re-measures the grid.
	 * The click listener sets editTable before calling this, and the labels depend on it.
	 */
	@SuppressLint("NewApi")
	private void setEditMode(int mode) {
		String editModeText = getString(R.string.editmode);
		if (shiftsPerDay == 1) {
			edit1Icon.setImageResource(R.drawable.save);
			editModeView.setText(editModeText);
			edit1Button.setText(R.string.editcomplete);
			edit1Button.setTextColor(0xFFFF0000);
		} else if (editTable == 1) {
			edit1Icon.setImageResource(R.drawable.save);
			edit2Icon.setImageResource(R.drawable.edit2);
			editModeView.setText(editModeText + " (1)");
			edit1Button.setText(R.string.editcomplete);
			edit1Button.setTextColor(0xFFFF0000);
			edit2Button.setText(R.string.edit2);
			if (backgroundStyle != Constant.BACKGROUND_DARKTHEME) {
				edit2Button.setTextColor(buttonTextColors);
			} else {
				edit2Button.setTextColor(0xFFFFFFFF);
			}
		} else {
			edit1Icon.setImageResource(R.drawable.edit);
			edit2Icon.setImageResource(R.drawable.save);
			editModeView.setText(editModeText + " (2)");
			edit2Button.setText(R.string.editcomplete);
			edit2Button.setTextColor(0xFFFF0000);
			edit1Button.setText(R.string.edit1);
			if (backgroundStyle != Constant.BACKGROUND_DARKTHEME) {
				edit1Button.setTextColor(buttonTextColors);
			} else {
				edit1Button.setTextColor(0xFFFFFFFF);
			}
		}
		editModeView.setVisibility(View.VISIBLE);
		// While PREF_USAGEHINT is true, entering edit mode creates the swipe hint image once, at
		// 1.5 cells right and 1.5 rows down from the grid's origin. A grid at (10, 200) sized 700
		// by 600 puts it at x = 10 + 100 * 1.5 = 160 and y = 200 + 100 * 1.5 = 350.
		if (prefs.getBoolean("PREF_USAGEHINT", true)) {
			if (usageHintView == null) {
				// Swipe hint image placed over the calendar grid.
				usageHintView = new ImageView(this);
				usageHintView.setImageResource(R.drawable.usage_swipe);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				float x = calendarLayout.getX();
				float y = calendarLayout.getY();
				float width = calendarLayout.getWidth();
				float height = calendarLayout.getHeight();
				// A zero x or y is treated as "grid not laid out yet". The view is then dropped so
				// the next call to setEditMode tries again.
				if (x != 0 && y != 0) {
					usageHintView.setX((float) (x + width / 7.0 * 1.5));
					usageHintView.setY((float) (y + height / 6.0 * 1.5));
					addContentView(usageHintView, params);
					// Added invisible; showcaseListener makes it visible only while the swipe
					// showcase is on screen.
					usageHintView.setVisibility(View.INVISIBLE);
					showSwipeHint();
				} else {
					usageHintView = null;
				}
			}
			// Shown every time edit mode is entered while the hint preference stays on, unlike the
			// single-shot showcase.
			Toast.makeText(this, R.string.usagehint2, Toast.LENGTH_SHORT).show();
		}
		editMode = mode;
		// Edit touches need fresh columnBounds and rowBounds; the boolean result is not needed
		// here.
		updateCellBounds();
	}

	/**
	 * The positive button does nothing itself. The check runs in onDismiss, so every way of
	 * closing the dialog (button, back key, outside tap) compares the input. A wrong or empty
	 * entry finishes the activity.
	 */
	private void askPassword(Context ctx, final String password) {
		final EditText input = new EditText(ctx);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		AlertDialog dialog = builder.create();
		// The password is checked whenever the dialog goes away.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface di) {
				String entered = input.getEditableText().toString();
				if (!password.equals(entered)) {
					Toast.makeText(MainActivity.this, R.string.passwordincorrect,
							Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
		dialog.setTitle(R.string.password);
		dialog.setView(input);
		dialog.show();
	}

	/**
	 * firstDay is 1-based and the index wraps at 7. With firstDay 2 the labels get weekdayNames[1]
	 * through [6], then [0]. A firstDay outside 1..7 would index out of bounds.
	 */
	private void setWeekdayLabels(TextView[] titles, int firstDay) {
		// Offset index to map locale weekday numbers to array.
		int offset = firstDay - 1;
		for (int i = 0; i < 7; i++) {
			titles[i].setText(CalendarConstants.weekdayNames[offset]);

			offset++;
			if (offset == 7) offset = 0;
		}
	}

	/**
	 * Restores the idle labels, icons and theme colors and sets editMode back to NONE, so touches
	 * return to navigation. rangeStart and rangeEnd are not touched here; the range dialog's
	 * dismiss listener clears them.
	 */
	private void resetEditMode() {
		if (usageHintView != null)
			usageHintView.setVisibility(View.GONE);
		if (shiftsPerDay == 1) {
			edit1Button.setText(R.string.edittable);
		} else {
			edit1Button.setText(R.string.edit1);
			edit2Button.setText(R.string.edit2);
		}
		edit1Icon.setImageResource(R.drawable.edit);
		edit2Icon.setImageResource(R.drawable.edit2);
		if(backgroundStyle == Constant.BACKGROUND_DARKTHEME)
		{
			edit1Button.setTextColor(0xFFFFFFFF);
			edit2Button.setTextColor(0xFFFFFFFF);
		} else {
			edit1Button.setTextColor(buttonTextColors);
			edit2Button.setTextColor(buttonTextColors);
		}
		editModeView.setVisibility(View.GONE);
		editModeView.clearAnimation();
		editMode = EDITMODE_NONE;
	}

	/**
	 * Position 0 is the user's own calendar and the last position is the friend-manager entry.
	 * Every position in between maps to calendarList[itemNumber - 1], because navItems has the own
	 * calendar in front. Offline friends are editable like the own calendar, while other friends
	 * show the download bar and hide the edit buttons.
	 */
	private void selectNavItem(int itemNumber) {
		if (itemNumber == 0) {
			titleText = ShiftUtils.getNickname(prefs);
			selectedFriendId = "";
			downloadLayout.setVisibility(View.GONE);
			if (pageStyle == 0) {
				ivButtonsLayout.setVisibility(View.VISIBLE);
			} else {
				buttonsLayout.setVisibility(View.VISIBLE);
			}
		} else {
			// Check for the add-friend item.
			if (itemNumber == navItems.size() - 1) {
				showFriendDialog();
				return;
			}
			if (itemNumber <= 0 || itemNumber >= navItems.size()) {
				return;
			}
			// Get the friend by navigation index.
			FriendEntry entry = calendarList.get(itemNumber - 1);
			titleText = entry.toString();
			selectedFriendId = entry.friendid;
			if (entry.friendtype == FriendType.OFFLINE) {
				downloadLayout.setVisibility(View.GONE);
				if (pageStyle == 0) {
					ivButtonsLayout.setVisibility(View.VISIBLE);
				} else {
					buttonsLayout.setVisibility(View.VISIBLE);
				}
			} else {
				// Friend with a downloadable shared table.
				downloadLayout.setVisibility(View.VISIBLE);
				if (pageStyle == 0) {
					ivButtonsLayout.setVisibility(View.GONE);
				} else {
					buttonsLayout.setVisibility(View.GONE);
				}
			}
		}
		refreshCalendar();
	}

	/**
	 * Wires paste and copy in the range dialog. Copied data lives in copiedShifts and stays there
	 * across ranges until the next copy.
	 */
	private void setupCopyPasteButtons(View view) {
		// Paste button.
		Button btnPaste = (Button) view.findViewById(R.id.btn_paste);
		btnPaste.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Paste only needs a start cell; the pasted length is the copied length, not the
				// selected range. pasteShifts asks for confirmation before writing.
				if (copiedShifts.size() == 0 || rangeStart == -1) {
					Toast.makeText(MainActivity.this, R.string.paste_error,
							Toast.LENGTH_SHORT).show();
				} else {
					pasteShifts(rangeStart);
				}
				// pasteShifts has already read rangeStart, which matters because this dismissal
				// fires the range dialog's onDismiss and resets the range to -1.
				rangeDialog.dismiss();
			}
		});

		// Copy button.
		Button btnCopy = (Button) view.findViewById(R.id.btn_copy);
		btnCopy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stores one shift type per selected day from the table being edited. Days without
				// a record are stored as SHIFT_REST, so pasting them writes rest over the target
				// days.
				copiedShifts = new ArrayList<Integer>();
				for (int i = rangeStart; i <= rangeEnd; i++) {
					int shiftType = Constant.SHIFT_REST;
					ShiftRecord record = dayViews[i].shifts[editTable - 1];
					if (record != null) {
						shiftType = record.shift;
					}
					copiedShifts.add(shiftType);
				}
				rangeDialog.dismiss();

				int dayCount = copiedShifts.size();
				// Build message.
				String dayUnit = getString(R.string.dayunitmultiple);
				if (dayCount == 1) {
					dayUnit = getString(R.string.dayunitsingle);
				}
				// Three days give "3-" plus the plural unit; Chinese wraps the count and unit in
				// corner brackets with no hyphen.
				String copyDays = dayCount + "-" + dayUnit;
				if (language.equalsIgnoreCase("zh")) {
					copyDays = "\u300c" + dayCount + dayUnit + "\u300d";
				}
				CharSequence message = MessageTemplate.from(
						getString(R.string.copydesc)).put("days", copyDays)
						.format();
				Toast.makeText(MainActivity.this, message,
						Toast.LENGTH_SHORT).show();
			}
		});

		// PREF_CPOPTION defaults to 1; only CP_DISABLE hides the row. The listeners above are
		// attached either way.
		int copyPasteOption = prefs.getInt("PREF_CPOPTION", 1);
		// Hide copy-paste menu when option is "never show".
		if (copyPasteOption == Constant.CP_DISABLE) {
			LinearLayout llCopyAndPaste = (LinearLayout) view
					.findViewById(R.id.ll_copypaste);
			llCopyAndPaste.setVisibility(View.GONE);
		}
	}


	/**
	 * "Not now" saves the current time as PREF_LASTDRIVEBACKUPTIME, which onCreate compares
	 * against a fourteen-day gap before reminding again. "Backup" opens the backup page without
	 * saving a time.
	 */
	private void showBackupReminder() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Build message view.
		View view = View.inflate(context, R.layout.dialog_singletextview, null);
		// Set message text.
		TextView tvMessage = (TextView) view.findViewById(R.id.dialog_tv);
		tvMessage.setText(R.string.backupremind);
		ImageView iv = (ImageView) view.findViewById(R.id.dialog_iv);
		iv.setVisibility(View.GONE);
		builder.setView(view);
		builder.setPositiveButton(R.string.backup,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setClass(context, BackupRecoverActivity.class);
						startActivity(intent);
					}
				});
		builder.setNegativeButton(R.string.notnow,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						long currentTime = Calendar.getInstance()
								.getTimeInMillis();
						SharedPreferences.Editor editor = prefs.edit();
						editor.putLong("PREF_LASTDRIVEBACKUPTIME",
								currentTime);
						editor.commit();
					}
				});
		builder.show();
	}

	/**
	 * Offers text or screenshot sharing. The order of items must match the switch positions 0 and
	 * 1 in the click handler.
	 */
	private void showSendTableDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		View view = View.inflate(context, R.layout.dialog_listview, null);
		ListView lv = (ListView) view.findViewById(R.id.dialog_lv);
		ArrayList<SendOption> items = new ArrayList<SendOption>();

		items.add(new SendOption(R.drawable.share_text,
				getString(R.string.send_text)));
		items.add(new SendOption(R.mipmap.appicon,
				getString(R.string.send_screenshot)));

		SendSelectionAdapter shareAdapter = new SendSelectionAdapter(this, items);
		lv.setAdapter(shareAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dialog.dismiss();
				switch (position) {
				case 0:
					// Builds the text from the month currently loaded in calendarState and
					// dayViews; any exception becomes a "send text failed" toast.
					try {
						new ShareIntentBuilder(MainActivity.this, calendarState, dayViews)
								.createShareIntent();
					} catch (Exception e) {
						Toast.makeText(MainActivity.this, R.string.sendtextfail, Toast.LENGTH_SHORT).show();
					}
					break;
				case 1:
					checkStoragePermissionAndShare();
					break;
				}
			}
		});
		dialog.setTitle(R.string.sendtype_title);
		dialog.setView(view);
		dialog.show();
	}

	/**
	 * The dark theme uses fixed gray and white. Other themes restore the ColorStateLists that
	 * onCreate captured from the layout, so those captures must happen before any color is
	 * changed. The loading text is only recolored for the dark theme.
	 */
	private void updateTextColors() {
		if (backgroundStyle == Constant.BACKGROUND_DARKTHEME) {
			TextView tvLoading = (TextView) findViewById(R.id.tv_loading);
			tvLoading.setTextColor(0xFF888888);
			for (int i = 0; i < weekdayLabels.length; i++) {
				weekdayLabels[i].setTextColor(0xFF888888);
			}
			for (int i = 0; i < dateLabels.length; i++) {
				dateLabels[i].setTextColor(0xFF888888);
			}
			titleView.setTextColor(0xFF888888);
			edit1Button.setTextColor(0xFFFFFFFF);
			edit2Button.setTextColor(0xFFFFFFFF);
			sendTableButton.setTextColor(0xFFFFFFFF);
			statButton.setTextColor(0xFFFFFFFF);
			downloadButton.setTextColor(0xFFFFFFFF);
			arrowLeft.setImageResource(R.drawable.arrow_left_white);
			arrowRight.setImageResource(R.drawable.arrow_right_white);
		} else {
			for (int i = 0; i < weekdayLabels.length; i++) {
				weekdayLabels[i]
						.setTextColor(normalTextColors);
			}
			for (int i = 0; i < dateLabels.length; i++) {
				dateLabels[i].setTextColor(normalTextColors);
			}
			titleView.setTextColor(0xFF000000);
			edit1Button.setTextColor(buttonTextColors);
			edit2Button.setTextColor(buttonTextColors);
			sendTableButton.setTextColor(buttonTextColors);
			statButton.setTextColor(buttonTextColors);
			downloadButton.setTextColor(buttonTextColors);
			arrowLeft.setImageResource(R.drawable.arrow_left);
			arrowRight.setImageResource(R.drawable.arrow_right);
		}
	}

	/**
	 * PREF_MAINPAGESTYLE 0 shows the icon bar and 1 shows the text-button bar; any other value
	 * leaves both as they are. It is also called after a screenshot to bring back the bars hidden
	 * for capture.
	 */
	private void updatePageStyle() {
		pageStyle = prefs.getInt("PREF_MAINPAGESTYLE", 0);
		switch (pageStyle) {
		case 0:
			buttonsLayout.setVisibility(View.GONE);
			ivButtonsLayout.setVisibility(View.VISIBLE);
			break;
		case 1:
			buttonsLayout.setVisibility(View.VISIBLE);
			ivButtonsLayout.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Appears only when an interstitial ad object exists, and at most once at a time thanks to the
	 * mLoadingDialog guard. (int)(10 * random) gives 0..9, and even values pick the first image.
	 */
	private void showLoadingDialog() {
		if (AdState.interstitialAd == null) return;
		if (mLoadingDialog != null) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.dialog_loading, null);
		ImageView ivLoading = (ImageView) view.findViewById(R.id.iv_loading);
		if ((int)(10 * Math.random()) % 2 == 0) {
			ivLoading.setImageResource(R.drawable.loading_nurse);	
		} else {
			ivLoading.setImageResource(R.drawable.loading_doctor);	
		}
		
		builder.setView(view);
		mLoadingDialog = builder.create();
		mLoadingDialog.show();
	}

	/**
	 * Clearing mLoadingDialog lets the next refresh create a new dialog.
	 */
	private void hideLoadingDialog() {
		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
			mLoadingDialog = null;
		}
		loadingLayout.setVisibility(View.GONE);
		titleView.setVisibility(View.VISIBLE);
	}

	/**
	 * Each call counts toward refreshCount, shows the loading state and hides the title and today
	 * button. It then starts a CalendarLoader for the current month, friend and shift list. The
	 * listener decides when the loading state is removed.
	 */
	private void refreshCalendar() {
		this.refreshCount++;
		showLoadingDialog();
		loadingLayout.setVisibility(View.VISIBLE);
		titleView.setVisibility(View.GONE);
		todayButton.setVisibility(View.GONE);
		// Fill in calendar cells from loading thread.
		DayIndexListener listener = new DayIndexListener() {
			@Override
			public void onIndexChanged(int dayIndex) {
				boolean adShown = false;
				// Show an interstitial ad on the third refresh.
				try {
					if (AdState.interstitialAd != null
							&& refreshCount == 3
							&& mLoadingDialog != null && handler != null
							&& consentRunnable != null) {
						if (AdState.interstitialAd.isLoaded()) {
							handler.postDelayed(consentRunnable, 800);
							adShown = true;
						} else {
							refreshCount = 2;
						}
					}
				} catch (Exception e) {
				}
				// Without a scheduled ad the loading dialog goes away right away.
				if (!adShown) hideLoadingDialog();
			}
		};

		CalendarLoader loadingThread = new CalendarLoader(this, prefs,
				calendar, blinkAnimation, 
				calendarState, dayViews, selectedFriendId, titleView, todayButton, 
				titleText, shiftList, false, listener, Integer.MAX_VALUE, dateLabels);
		loadingThread.start();
	}

	/**
	 * The subject is the app name, with the installed version name in parentheses when PackageInfo
	 * is available. Any failure, such as no app handling the mail intent, ends in a toast.
	 */
	private void sendFeedbackMail() {
		try {
			Uri uri = Uri.parse("mailto:feedback@mail.example");
			Intent intent = new Intent(Intent.ACTION_SENDTO,
					uri);
			String versionName = "";
			PackageInfo info = ShiftUtils.getPackageInfo(this);
			if (info != null) {
				versionName = info.versionName;
			}
			String subject = getString(R.string.app_name);
			if (versionName.length() > 0) {
				subject = subject + " (" + versionName + ")";
			}
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this, R.string.mailfail, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The title is one formatted date for a single cell, or "start ~ end" for a range. The range
	 * uses month names outside Chinese and m/d inside it, with the day taken as date % 100. In
	 * Chinese, a range from the 5th of month 3 to the 2nd of month 4 reads "3/5 ~ 4/2".
	 */
	private void showRangeDialog() {
		if (rangeStart == -1 || rangeEnd == -1) {
			Toast.makeText(this, R.string.error_range, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// Build the title string.
		String rangeString = "";
		if (rangeStart == rangeEnd) {
			rangeString = ShiftUtils.formatDate(this, dayViews[rangeStart].date,
					language, dateFormat);
		} else {
			int [] startValue = ShiftUtils.splitDateKey(dayViews[rangeStart].date);
			int [] endValue = ShiftUtils.splitDateKey(dayViews[rangeEnd].date);
			String startMonthName = "";
			String endMonthName = "";
			StringBuilder sb = new StringBuilder();
			if (!language.equalsIgnoreCase("zh")) {
				startMonthName = ShiftUtils.getMonthName(this, startValue[1]);
				endMonthName = ShiftUtils.getMonthName(this, endValue[1]);
				sb.append(startMonthName)
					.append(" ").append(dayViews[rangeStart].date % 100)
					.append(" ~ ")
					.append(endMonthName).append(" ")
					.append(dayViews[rangeEnd].date % 100);
			} else {
				// For Chinese, show date as m/d.
				startMonthName = startValue[1] + "";
				endMonthName = endValue[1] + "";
				sb.append(startMonthName).append("/")
					.append(dayViews[rangeStart].date % 100)
					.append(" ~ ")
					.append(endMonthName).append("/")
					.append(dayViews[rangeEnd].date % 100);
			}
			rangeString = sb.toString();
		}
		// Assigned before the view is built because the listeners created there dismiss
		// rangeDialog.
		rangeDialog = new AlertDialog.Builder(this).create();
		rangeDialog.setTitle(rangeString);
		// Inflate the shift items dynamically.
		View view = buildRangeDialogView(rangeDialog);
		if (view == null) return;
		rangeDialog.setView(view);
		// Refresh the calendar when the dialog is closed.
		rangeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface di) {
				CalendarRenderer renderer = new CalendarRenderer();
				renderer.fillCalendar(MainActivity.this, prefs, dayViews, shiftList, selectedFriendId, Integer.MAX_VALUE);
				rangeStart = -1;
				rangeEnd = -1;
			}
		});
		rangeDialog.show();
	}

	/**
	 * The confirmation sits on top of the range dialog. It deletes, for the table being edited
	 * only, the notes linked to each shift id and then the shift; days without a record are
	 * skipped. Afterwards it closes the range dialog and reloads the month.
	 */
	private void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(R.string.delete,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The range may already be cleared if the range dialog was closed first; the
					// error path still dismisses it.
					if (rangeStart == -1 || rangeEnd == -1) {
						Toast.makeText(MainActivity.this, R.string.error_range,
								Toast.LENGTH_SHORT).show();
						rangeDialog.dismiss();
						return;
					}
					for (int i = rangeStart; i <= rangeEnd; i++) {
						ShiftRecord record = dayViews[i].shifts[editTable - 1];
						if (record != null) {
							long id = record.shiftId;
							NoteDao.deleteByShiftId(MainActivity.this, id);
							ShiftDao.deleteShift(MainActivity.this, id);
						}
					}
					dataChanged = true;
					rangeDialog.dismiss();
					// Update calendar.
					refreshCalendar();
				}
			});
		builder.setNegativeButton(R.string.cancel,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
			});

		AlertDialog deleteDialog = builder.create();
		View view = View.inflate(this, R.layout.dialog_deletewarning, null);
		deleteDialog.setView(view);
		deleteDialog.show();
	}

	/**
	 * The three list positions map in order to offline friend, cloud friend and friend settings.
	 * On dismiss the action bar spinner goes back to position 0, so it does not stay on the
	 * manager entry that opened this dialog.
	 */
	@SuppressLint("NewApi")
	private void showFriendDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		// Build view.
		View view = LayoutInflater.from(MainActivity.this).inflate(
				R.layout.dialog_listview, null);
		ListView lv = (ListView) view.findViewById(R.id.dialog_lv);

		ArrayList<String> items = new ArrayList<String>();
		items.add(getString(R.string.addofflinefriend));
		items.add(getString(R.string.addcloudfriend));
		items.add(getString(R.string.settings));
		AddFriendAdapter userAdapter = new AddFriendAdapter(MainActivity.this,
				items);
		lv.setAdapter(userAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dialog.dismiss();

				Intent i = null;
				switch (position) {
				case 0:
					i = new Intent();
					i.setClass(MainActivity.this, OfflineFriendActivity.class);
					break;
				case 1:
					i = new Intent();
					i.setClass(MainActivity.this, CloudNoticeActivity.class);
					i.putExtra("EXTRA_VIEWTERMS", false);
					break;
				case 2:
					i = new Intent();
					i.setClass(MainActivity.this, FriendSettingActivity.class);
					break;
				}
				if (i != null) {
					startActivity(i);
				}
			}
		});
		dialog.setTitle(R.string.friendmgr);
		dialog.setView(view);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			@SuppressLint("NewApi")
			public void onDismiss(DialogInterface di) {
				if (hasActionBar)
					actionBar.setSelectedNavigationItem(0);
			}
		});
		dialog.show();
	}

	/**
	 * The dialog is shown empty and PatternLoader fills it. rangeStart is read here, which is why
	 * the paste-pattern button calls this before dismissing the range dialog.
	 */
	private void showPastePatternDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_patternselect, null);
		alertDialog.setTitle(R.string.selectpattern);
		alertDialog.setView(view);
		alertDialog.show();
		new PatternLoader(alertDialog, view, rangeStart).start();
	}

	/**
	 * Measures screen coordinates: columnBounds holds the left edges of the seven columns plus the
	 * right edge of the last one, and rowBounds holds the tops of six rows plus the bottom. Cells
	 * at x 0,100,...,600 with width 100 give [0,100,...,600,700]. It returns false when either
	 * array is all zeros, meaning the grid is not laid out.
	 */
	private boolean updateCellBounds() {
		columnBounds = new int[8];
		rowBounds = new int[7];
		/// For column 8, the x value should be equal to
		/// x value of column 7 plus width of cell 7.
		final int X = 0;
		int []location= new int[2];
		for (int i = 0; i < 7; i++) {
			dayViews[i].root.getLocationOnScreen(location);
			columnBounds[i] = location[X];
		}
		columnBounds[7] = columnBounds[6] + dayViews[6].root.getWidth();
		/// Walk through the first cell of each of the 6 rows.
		/// Indices are listed as follow.
		/// 0, 7, 14, 21, 28, 35.
		final int Y = 1;
		for (int i = 0; i < 6; i++) {
			dayViews[7 * i].root.getLocationOnScreen(location);
			rowBounds[i] = location[Y];
		}
		// Index 42 - 7 = 35 is the first cell of the last row; its height closes the bottom edge.
		rowBounds[6] = rowBounds[5] + dayViews[42 - 7].root.getHeight();
		// Check if we got the correct parameters.
		// The zero value means we didn't get the location.
		boolean hasColumnData = false;
		for (int i = 0; i < columnBounds.length; i++) {
			if (columnBounds[i] != 0) {
				hasColumnData = true;
				break;
			}
		}
		boolean hasRowData = false;
		for (int i = 0; i < rowBounds.length; i++) {
			if (rowBounds[i] != 0) {
				hasRowData = true;
				break;
			}
		}
		if (!hasColumnData || !hasRowData) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Only the year and month are picked. The day spinner is found by the system resource name
	 * "day", and any failure to find or hide it is swallowed, leaving the picker usable. getMonth
	 * is 0-based and goes straight to Calendar.MONTH.
	 */
	@SuppressLint("NewApi")
	private void showGoToDateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(context, R.layout.dialog_gotodate, null);
		final DatePicker picker = (DatePicker) view
				.findViewById(R.id.datepicker);
		// Don't show the calendar view.
		picker.setCalendarViewShown(false);
		// Only year and month are picked; hide the day spinner.
		try {
			int daySpinnerId = Resources.getSystem().getIdentifier("day", "id",
					"android");
			View daySpinner = picker.findViewById(daySpinnerId);
			daySpinner.setVisibility(View.GONE);
		} catch (Exception ex) {
		}

		builder.setView(view);
		builder.setPositiveButton(R.string.go,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int year = picker.getYear();
						int month = picker.getMonth();
						setCalendarMonth(year, month);
						refreshCalendar();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}

	/**
	 * gotoYear -1 means "today". Day 1 and hour 1 are set so every month the grid shows starts on
	 * a fixed day, and the arrows' month steps never fall on a short month's end. With
	 * PREF_FIRSTDAY 25 and today the 10th, the previous month is shown, because today's period
	 * began on the 25th of that month. This shift applies only to the today case.
	 */
	private void setCalendarMonth(int gotoYear, int gotoMonth) {
		// Reset calendar to today.
		calendar = Calendar.getInstance();
		int dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		// Set the given year / month.
		if (gotoYear != -1) {
			calendar.set(Calendar.YEAR, gotoYear);
			calendar.set(Calendar.MONTH, gotoMonth);
		}
		// Calendar instance may jump to wrong month.
		// Set the calendar date manually.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 1);
		// Check if the first day of the month is passed.
		int firstDay = prefs.getInt("PREF_FIRSTDAY", 1);
		// Before the configured first day, today still belongs to the previous month.
		if (gotoYear == -1 && dayOfMonth < firstDay) {
			calendar.add(Calendar.MONTH, -1);
		}
	}

	private void resetToToday() {
		setCalendarMonth(-1, -1);
	}
	
	/**
	 * Points the showcase at the first edit icon; onCreate calls it only on the very first open.
	 */
	private void showEditHint() {
		ViewTarget target = new ViewTarget(R.id.iv_edit1, this);
		new ShowcaseView.Builder(this, true)
        	.setTarget(target)
        	.setContentTitle(R.string.sv_usagehint_edit)
        	.setStyle(R.style.CustomShowcaseTheme)
        	.build();
	}

	/**
	 * singleShot with id 2 lets the showcase library show this hint only once across launches. The
	 * listener toggles the hint image with it.
	 */
	private void showSwipeHint() {
		ViewTarget target = new ViewTarget(this.usageHintView);
		new ShowcaseView.Builder(this, true)
        	.setTarget(target)
			.setContentTitle(R.string.usagehint2)
        	.setStyle(R.style.CustomShowcaseTheme)
        	.singleShot(2L)
        	.setShowcaseEventListener(this.showcaseListener)
        	.build();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With adsEnabled false the screenshot share leaves out the extra promotional text.
		AdState.adsEnabled = false;
		// Show action bar if supported.
		if (actionBar != null) {
			hasActionBar = true;
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			actionBar.setDisplayShowTitleEnabled(false);
		}
		// Set date format option.
		dateFormat = prefs.getInt("PREF_DATEFORMAT", 0);
		// Check if password is correct.
		String key = "ShiftCalendar";
		String defPwd = "";
		String password = prefs.getString("PREF_PASSWORD", defPwd);
		String realPassword = "";
		try {
			realPassword = PasswordCipher.decrypt(key, password);
		} catch (Exception e) {
		}
		if (realPassword.length() > 0) {
			askPassword(this, realPassword);
		}

		selectedFriendId = "";
		titleText = ShiftUtils.getNickname(prefs);
		dataChanged = false;
		// Check extra data.
		Intent intent = getIntent();
		String action = intent.getAction();
		if (action == null) {
			action = "";
		}

		setContentView(R.layout.activity_main);
		// =========================================
		// Initialize member fields.
		// Copied shifts list.
		copiedShifts = new ArrayList<Integer>();
		// Repetition shift type list.
		repeatShifts = new ArrayList<Integer>();
		// Reset calendar date to today.
		resetToToday();
		// Initialize layout widgets.
		titleView = (TextView) findViewById(R.id.tv_calendartitle);
		editModeView = (TextView) findViewById(R.id.tv_editmode);
		// Button bar.
		buttonsLayout = (LinearLayout) findViewById(R.id.ll_btns);
		ivButtonsLayout = (RelativeLayout) findViewById(R.id.rl_ivbtns);
		// Layout to hold download button.
		this.downloadLayout = (LinearLayout) findViewById(R.id.ll_download);
		// Loading layout.
		loadingLayout = (LinearLayout) findViewById(R.id.ll_loadcalendar);
		
		// Download new cloud schedule button.
		downloadButton = (Button) findViewById(R.id.btn_download);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disable download button.
				downloadButton.setEnabled(false);
				// Show progress bar.
				downloadProgress.setVisibility(ProgressBar.VISIBLE);
				// Retrieve temporary shift schedule.
				CloudRetrieveThread thread = new CloudRetrieveThread(
						MainActivity.this, prefs, calendar, blinkAnimation, calendarState, 
						dayViews, selectedFriendId, titleView, todayButton, 
						titleText, downloadButton, downloadProgress, dateLabels);
				thread.start();
			}
		});

		downloadProgress = (ProgressBar) findViewById(R.id.pb_download);
		// Alpha 0 to 1 over 888 ms, reversing forever. The same instance goes to CalendarLoader
		// and CloudRetrieveThread.
		blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
		blinkAnimation.setDuration(888);
		blinkAnimation.setStartOffset(20);
		blinkAnimation.setRepeatMode(Animation.REVERSE);
		blinkAnimation.setRepeatCount(Animation.INFINITE);
		calendarLayout = (LinearLayout) findViewById(R.id.ll_calendar);
		// Re-measures after every layout change, such as a rotation or resize, so touch-to-cell
		// mapping follows the grid.
		calendarLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				updateCellBounds();
			}
		});
		// Construct the calendar view.
		dayViews = new DayCell[42];
		CalendarViewBuilder viewBuilder = new CalendarViewBuilder(this);
		dateLabels = viewBuilder.buildCalendarRows(dayViews, calendarLayout);

		calendarState = new CalendarState();

		// Button listeners.
		View.OnClickListener editListener = new View.OnClickListener() {
			public void onClick(View v) {
				int viewId = v.getId();
				if (viewId == R.id.iv_edit2 || viewId == R.id.btn_edit2) {
					editTable = 2;
				} else {
					editTable = 1;
				}
				if (viewId == R.id.iv_edit1 || viewId == R.id.btn_edit1) {
					if (editMode != EDITMODE_TABLE_1) {
						setEditMode(EDITMODE_TABLE_1);
					} else {
						resetEditMode();
					}
				} else {
					if (editMode != 2) {
						setEditMode(2);
					} else {
						resetEditMode();
					}
				}
			}
		};

		edit1Button = (Button) findViewById(R.id.btn_edit1);
		edit2Button = (Button) findViewById(R.id.btn_edit2);
		edit1Button.setOnClickListener(editListener);
		edit2Button.setOnClickListener(editListener);
		// Taken from the layout before any recoloring; resetEditMode and updateTextColors restore
		// it for non-dark themes.
		buttonTextColors = edit1Button.getTextColors();
		edit1Icon = (ImageView) findViewById(R.id.iv_edit1);
		edit1Icon.setOnClickListener(editListener);
		edit2Icon = (ImageView) findViewById(R.id.iv_edit2);
		edit2Icon.setOnClickListener(editListener);

		// Sends the loaded month and the dates of its first and last cells to the statistics page.
		// If calendarState's indexes are not usable yet, the exception leaves -1 and a toast
		// appears.
		View.OnClickListener statListener = new View.OnClickListener() {
			public void onClick(View v) {
				int firstDate = -1;
				int lastDate = -1;
				try {
					firstDate = dayViews[calendarState.firstIndex].date;
					lastDate = dayViews[calendarState.lastIndex].date;
				} catch (Exception e) {
				}
				if (firstDate == -1 || lastDate == -1) {
					Toast.makeText(MainActivity.this, R.string.somethingwrong,
							Toast.LENGTH_SHORT).show();
				} else {
					Intent i = new Intent();
					i.setClass(MainActivity.this, StatActivity.class);
					i.putExtra("EXTRA_MONTH", calendarState.month);
					i.putExtra("EXTRA_YEAR", calendarState.year);
					i.putExtra("EXTRA_STARTDATE", firstDate);
					i.putExtra("EXTRA_ENDDATE", lastDate);
					startActivity(i);
				}
			}
		};
		statButton = (Button) findViewById(R.id.btn_stat);
		statButton.setOnClickListener(statListener);
		statIcon = (ImageView) findViewById(R.id.iv_stat);
		statIcon.setOnClickListener(statListener);

		// Leaves edit mode first so the send dialog does not open while a selection is in
		// progress.
		View.OnClickListener sendListener = new View.OnClickListener() {
			public void onClick(View v) {
				resetEditMode();
				showSendTableDialog();
			}
		};
		sendTableButton = (Button) findViewById(R.id.btn_sendtable);
		sendTableButton.setOnClickListener(sendListener);
		shareButton = (ImageView) findViewById(R.id.iv_share);
		shareButton.setOnClickListener(sendListener);

		// Go-to-today button.
		todayButton = (ImageView) findViewById(R.id.iv_gototoday);
		todayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resetToToday();
				refreshCalendar();
			}
		});
		// Go-to-date button.
		gotoButton = (ImageView) findViewById(R.id.iv_goto);
		gotoButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View v) {
				showGoToDateDialog();
			}
		});
		// Toggle-month arrows.
		arrowLeft = (ImageView) findViewById(R.id.iv_arrowleft);
		// Steps one month back; setCalendarMonth keeps the day at 1, so the step never clamps.
		arrowLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				calendar.add(Calendar.MONTH, -1);
				refreshCalendar();
			}
		});
		arrowRight = (ImageView) findViewById(R.id.iv_arrowright);
		arrowRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				calendar.add(Calendar.MONTH, 1);
				refreshCalendar();
			}
		});
		// Root layout.
		rootLayout = (RelativeLayout) findViewById(R.id.rootview);
		// Initialize weekday titles.
		weekdayLabels = new TextView[7];
		weekdayLabels[0] = (TextView) findViewById(R.id.week1);
		weekdayLabels[1] = (TextView) findViewById(R.id.week2);
		weekdayLabels[2] = (TextView) findViewById(R.id.week3);
		weekdayLabels[3] = (TextView) findViewById(R.id.week4);
		weekdayLabels[4] = (TextView) findViewById(R.id.week5);
		weekdayLabels[5] = (TextView) findViewById(R.id.week6);
		weekdayLabels[6] = (TextView) findViewById(R.id.week7);
		// Default label colors, captured before updateTextColors can change them.
		normalTextColors = weekdayLabels[0].getTextColors();
		// Week number label.
		weekNumberView = (TextView) findViewById(R.id.tv_weeknumber);

		// Check if a detailed month is assigned.
		int gotoYear = -1;
		int gotoMonth = -1;
		int gotoDay = -1;
		int gotoShift = Constant.SHIFT_REST;
		if (intent != null) {
			gotoYear = intent.getIntExtra("EXTRA_YEAR", -1);
			gotoMonth = intent.getIntExtra("EXTRA_MONTH", -1);
			gotoDay = intent.getIntExtra("EXTRA_DAY", -1);
			gotoShift = intent.getIntExtra("EXTRA_SHIFT", Constant.SHIFT_REST);
		}

		if (gotoYear != -1 && gotoMonth != -1) {
			calendar.set(Calendar.MONTH, gotoMonth - 1);
			calendar.set(Calendar.YEAR, gotoYear);
		}

		/// Open the alarm clock activity if started from notification.
		if (intent.getBooleanExtra("EXTRA_FROM_NOTIFICATION", false)) {
			Intent i = new Intent();
			i.setClass(MainActivity.this, AlarmClockActivity.class);
			startActivity(i);
		}
		
		// MAIN_EDITMODE only sets the mode here; onResume applies it through setEditMode.
		// MAIN_SENDTABLE opens the send dialog. Any other non-empty action with EXTRA_DAY opens
		// that day's note page.
		editMode = MainActivity.EDITMODE_NONE;
		if (action.equals("dormerix.shiftschedule.MAIN_EDITMODE")) {
			editMode = MainActivity.EDITMODE_TABLE_1;
		} else if (action.equals("dormerix.shiftschedule.MAIN_SENDTABLE")) {
			// Open the send table dialog.
			showSendTableDialog();
		} else if (action.length() > 0) {
			// Open the note editing page.
			if (gotoDay != -1) {
				Intent i = new Intent();
				i.setClass(MainActivity.this, NoteActivity.class);
				i.putExtra("EXTRA_DATE",
						ShiftUtils.toDateKey(
								gotoYear, gotoMonth, gotoDay));
				i.putExtra("EXTRA_SHIFT", gotoShift);
				startActivity(i);
			}
		}
		
		/// Show proper dialogs based on application usage.
		int openCount = prefs.getInt("PREF_OPENCOUNT", 0);
		SharedPreferences.Editor editor = prefs.edit();
		openCount++;
		editor.putInt("PREF_OPENCOUNT", openCount);
		
		long startTime = prefs.getLong("PREF_STARTTIME", 0);
		if (startTime == 0) {
			startTime = Calendar.getInstance().getTimeInMillis();
			editor.putLong("PREF_STARTTIME", startTime);
		}
		
		editor.commit();

		// No stored version code means the version notes were never shown. The rating dialog is
		// then flagged as pending by the presence of the setting key; its value is empty.
		int registeredCode = prefs.getInt("PREF_VERSIONCODE", -1);
		if(registeredCode == -1) {
			// First launch: mark the rating dialog as pending.
			SettingDao.saveValue(this, "SHOWRATINGDIALOG", "");
		}
		
		PackageInfo info = ShiftUtils.getPackageInfo(this);
		int currentCode = -1;
		if (info != null) currentCode = info.versionCode;
		
		// Launches through the two special actions skip the version, rating and backup dialogs.
		boolean fromSpecialAction = action.equals("dormerix.shiftschedule.MAIN_SENDTABLE")
				|| action.equals("dormerix.shiftschedule.MAIN_EDITMODE");
		
		if (!fromSpecialAction) {
			// After an upgrade the version notes are shown, and showNewVersion stores currentCode.
			// If at least 362880000 ms have passed since the start time, it moves to four days ago
			// (345600000 ms), so shouldShowRating's 355000000 ms threshold is reached 9400000 ms
			// later.
			if (registeredCode < currentCode) {
				long currentTime = Calendar.getInstance().getTimeInMillis();
				if (currentTime - startTime >= 362880000L) {
					editor = prefs.edit();
					editor.putLong("PREF_STARTTIME", currentTime - 4 * 24 * 60 * 60 * 1000);
					editor.commit();
				}
				try {
					showNewVersion(currentCode);
				} catch (Exception ex) {
				}
			} else {
				// Without an upgrade, the rating dialog wins when due. Otherwise the backup
				// reminder appears after fourteen days since its last "Not now", or since the
				// start time if it was never dismissed.
				try {
					if (this.shouldShowRating()) {
						showRatingDialog();		
					} else {
						long lastShowTime = prefs.getLong(
								"PREF_LASTDRIVEBACKUPTIME", 0);
						if (lastShowTime == 0) {
							lastShowTime = startTime;
						}
						long currentTime = Calendar.getInstance().getTimeInMillis();
						if (currentTime - lastShowTime > 14 * 24 * 60 * 60 * 1000) {
							showBackupReminder();
						}
					}
				} catch (Exception ex) {

				}
			}
		}

		new UpdateChecker(this, currentCode).start();

		// Show hint if application is opened the first time.
		boolean showUsageHint = prefs.getBoolean("PREF_USAGEHINT", true);
		// openCount was just incremented, so 1 means the very first open.
		if (openCount == 1 && showUsageHint)
			showEditHint();

		// Create consent form.
		String publisherId = "pub-0000000000000000";
		String [] tempPublisherIds = new String[] {publisherId};
		final MainActivity self = this;
		try {
			// Consent info is only created for non-ad-free use, and any failure is ignored so the
			// activity still opens.
			if (!AdManager.adFree) {
				AdManager.createConsentInfo(this, new ConsentUpdateHandler(self, prefs));
			}
		} catch (Exception e) {
			// Don't crash the app.
		}
		
		// refreshCalendar only schedules this runnable when handler and consentRunnable are set.
		// When consent is unknown and non-personalized ads apply, it loads the consent form;
		// otherwise it shows the interstitial. It always hides the loading dialog afterwards.
		handler = new Handler();
		consentRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					if (AdState.interstitialAd != null) {
						if (AdManager.consentStatus == ConsentStatus.UNKNOWN
								&& AdManager.nonPersonalizedAds) {
							AdManager.consentForm 
								= AdManager.createConsentForm(self);
							AdManager.consentForm.load();
						} else {
							AdManager.showInterstitialAd(self, 
									AdState.interstitialAd, prefs);
						}
					}
				} catch (Exception ex) {
					// ignore exception
				}
				hideLoadingDialog();
			}
		};
		
		// The result lands in AdManager's static fields for the runnable above; a failed update
		// leaves them unchanged.
		ConsentInformation.getInstance(this).requestConsentInfoUpdate(tempPublisherIds, 
			new ConsentInfoUpdateListener() {
			@Override
			public void onConsentInfoUpdated(ConsentStatus consentStatus) {
				AdManager.consentStatus = consentStatus;
				AdManager.nonPersonalizedAds 
					= ConsentInformation.getInstance(self).isRequestLocationInEeaOrUnknown();
			}
	
			@Override
			public void onFailedToUpdateConsentInfo(String errorDescription) { }
		});
	}

	/**
	 * Item ids here must match the cases in onOptionsItemSelected.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int groupId = 0;
		SubMenu subMenu = menu.addSubMenu(R.string.menu);
		subMenu.add(groupId, 1, 0, R.string.settings);
		subMenu.add(groupId, 2, 0, R.string.mailtodeveloper);
		subMenu.add(groupId, 3, 0, R.string.newversion_title);
		subMenu.add(groupId, 4, 0, R.string.fanspage);
		subMenu.add(groupId, 8, 0, R.string.onlinemanual);
		subMenu.add(groupId, 9, 0, R.string.cloudshift);
		subMenu.add(groupId, 11, 0, R.string.backuprecover);
		subMenu.add(groupId, 12, 0, R.string.shiftpattern);
		subMenu.add(groupId, 13, 0, R.string.supportedlanguages);
		subMenu.add(groupId, 14, 0, R.string.purchase);
		subMenu.getItem().setShowAsAction(
				MenuItem.SHOW_AS_ACTION_WITH_TEXT
						| MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	/**
	 * The banner ad is destroyed before super. Any auto-repeat rule removes PREF_AUTODELETE, so
	 * old shifts are only cleared when no repetition exists. The prefs removed at the end last
	 * only for this session.
	 */
	@Override
	public void onDestroy() {
		if (AdState.bannerAd != null) {
			AdState.bannerAd.destroy();
		}
		super.onDestroy();
		// Check if shifts should be deleted automatically.
		// Deleting old shifts is only allowed when no repetition is set.
		if (AutoRepeatDao.getAll(this).size() != 0) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("PREF_AUTODELETE");
			editor.commit();
		} else {
			boolean autoDelete = prefs.getBoolean(
					"PREF_AUTODELETE", false);
			if (autoDelete) {
				// Delete old shifts.
				ShiftDao.clearOldShifts(this);
			}
		}
		// Clear temporary data.
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("PREF_COPYPASTE");
		editor.remove("PREF_USERID");
		editor.remove("PREF_ID");
		editor.remove("PREF_USERTYPE");
		editor.remove("PREF_USERCREATEDATE");
		editor.remove("PREF_RESUMECOUNT");
		editor.remove("PREF_ADSHOWCOUNT");
		editor.commit();
	}

	/**
	 * Back first leaves edit mode, then returns from a friend's calendar to the user's own. Only
	 * after that does the default handling run, so a friend view in edit mode needs two presses
	 * before leaving.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Turn off the edit mode when pressing back key.
		if (keyCode == KeyEvent.KEYCODE_BACK && editMode != EDITMODE_NONE) {
			resetEditMode();
			return true;
		}
		// Return to default mode when pressing back key.
		if (keyCode == KeyEvent.KEYCODE_BACK && selectedFriendId.length() > 0) {
			downloadLayout.setVisibility(View.GONE);
			if (pageStyle == 0) {
				ivButtonsLayout.setVisibility(View.VISIBLE);
			} else {
				buttonsLayout.setVisibility(View.VISIBLE);
			}
			selectedFriendId = "";
			titleText = ShiftUtils.getNickname(prefs);
			refreshCalendar();
			// Change action bar item to default.
			if (hasActionBar) {
				actionBar.setSelectedNavigationItem(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Cases either start their intent inline and return, or break to the shared startActivity at
	 * the end. Ids without a case are consumed without action.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
		case 1:
			intent = new Intent();
			intent.setClass(this, SettingActivity.class);
			break;
		case 2:
			sendFeedbackMail();
			return true;
		case 3:
			try {
				showNewVersion(-1);
			} catch (Exception e) {
			}
			return true;
		case 4:
			String facebookPage = "http://fanpage.example/en";
			if (this.language.equalsIgnoreCase("zh")) {
				facebookPage = "http://fanpage.example/zh";
			}
			Uri uri = Uri.parse(facebookPage);
			intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			return true;
		case 7:
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.myad));
			intent = Intent.createChooser(sendIntent,
					getString(R.string.shareshiftcalendar));
			break;
		case 8:
			String manualUrl = "https://manual.example/onlinemanual-en.html";
			if (this.language.equalsIgnoreCase("zh")) {
				manualUrl = "https://manual.example/onlinemanual-zh.html";
			}
			uri = Uri.parse(manualUrl);
			intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			return true;
		case 9:
			intent = new Intent();
			intent.setClass(this, CloudNoticeActivity.class);
			break;
		case 11:
			intent = new Intent();
			intent.setClass(this, BackupRecoverActivity.class);
			break;
		case 12:
			intent = new Intent();
			intent.setClass(this, ShiftPatternActivity.class);
			break;
		case 13:
			uri = Uri.parse("https://manual.example/language.html");
			intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			return true;
		case 14:
			intent = new Intent(this, ProductsActivity.class);
			break;
		default:
			return true;
		}
		startActivity(intent);
		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public void onPause() {
		if (AdState.bannerAd != null) {
			AdState.bannerAd.pause();
		}
		super.onPause();
	}

	/**
	 * Code 101 matches the request in checkStoragePermissionAndShare. Both write and read must be
	 * granted; the message then switches to the failure text, shown only if the capture throws. A
	 * denial shows the permission message.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 101:
			// Message for user.
			int permissionMessage = R.string.storagepermission;
			// Check if all permissions are granted.
			if (grantResults.length > 1
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				// All permissions are granted.
				permissionMessage = R.string.sendscreenshotfail;
				try {
					this.captureAndShare();
					return;
				} catch (Exception ex) {
				}
			}
			// Show result for user.
			Toast.makeText(this, permissionMessage, Toast.LENGTH_LONG).show();
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	/**
	 * Rebuilds the navigation list each time the page returns: own calendar, cloud friends,
	 * offline friends, then the manager entry. calendarList follows the same order minus the ends.
	 * Two cloud friends and one offline friend give navItems [mine, c1, c2, o1, manager] and
	 * calendarList [c1, c2, o1].
	 */
	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		// Update page style.
		updatePageStyle();
		// Build navigation adapter.
		calendarList = FriendDao.getFriendsByType(this, FriendType.FRIEND, true);
		ArrayList<FriendEntry> offlineFriends = FriendDao.getFriendsByType(this,
				FriendType.OFFLINE, true);
		// Create navigation strings.
		navItems = new ArrayList<String>();
		// Add user's own schedule.
		navItems.add(getString(R.string.mycalendar));
		// Add cloud friends.
		for (int i = 0; i < calendarList.size(); i++) {
			navItems.add(calendarList.get(i).toString());
		}
		// Add offline friends.
		for (int i = 0; i < offlineFriends.size(); i++) {
			calendarList.add(offlineFriends.get(i));
			navItems.add(offlineFriends.get(i).toString());
		}
		// Add settings for user to add more.
		navItems.add(getString(R.string.friendmgr));
		
		if (hasActionBar) {
			navAdapter = new ArrayAdapter<String>(this,
					R.layout.actionbar_spinner_item, navItems);
			navAdapter.setDropDownViewResource(R.layout.actionbar_spinner_dropdown_item);
			actionBar.setListNavigationCallbacks(navAdapter, new ActionBar.OnNavigationListener() {
				public boolean onNavigationItemSelected(int position, long id) {
					selectNavItem(position);
					return false;
				}
			});
		}
		
		// Retrieve background style.
		backgroundStyle = prefs.getInt("PREF_BACKGROUND", 3);
		// Update text colors.
		updateTextColors();
		// Set background resource.
		ShiftUtils.setBackgroundTheme(rootLayout, backgroundStyle);
		// Set screen orientation.
		ShiftUtils.applyOrientation(this, prefs);
		// shiftList (all shifts) feeds rendering; visibleShifts drops entries with a nonzero hide
		// flag and only feeds the range dialog's buttons.
		shiftList = ShiftEntryDao.getShifts(this);
		// Create second shift list.
		visibleShifts = new ArrayList<ShiftEntry>();
		for (int i = 0; i < shiftList.size(); i++) {
			ShiftEntry entry = shiftList.get(i);
			if (entry.hide == 0) {
				visibleShifts.add(entry);
			}
		}
		// Set weekday from Sunday / Monday.
		int weekStart = prefs.getInt("PREF_WEEKSTART", 1);
		setWeekdayLabels(weekdayLabels, weekStart);
		// Display week number option.
		int weekNumberOption = prefs.getInt("PREF_WEEKNUMBER", 0);
		if (weekNumberOption != 0) {
			weekNumberView.setVisibility(View.VISIBLE);
		} else {
			weekNumberView.setVisibility(View.GONE);
		}
		// Refresh calendar.
		refreshCalendar();
		// Check shifts per day option.
		shiftsPerDay = prefs.getInt("PREF_SHIFTSPERDAY", 1);
		// The second edit button adds a fourth weighted slot to the text-button bar.
		if (shiftsPerDay == 2) {
			edit2Icon.setVisibility(View.VISIBLE);
			edit1Button.setText(R.string.edit1);
			edit2Button.setText(R.string.edit2);
			edit2Button.setVisibility(View.VISIBLE);
			buttonsLayout.setWeightSum(4);
		} else {
			edit2Icon.setVisibility(View.GONE);
			edit1Button.setText(R.string.edittable);
			edit2Button.setVisibility(View.GONE);
			buttonsLayout.setWeightSum(3);
		}
		// Re-applies the current mode, such as one set by the MAIN_EDITMODE action, so labels
		// follow the shiftsPerDay value just read.
		if (editMode == MainActivity.EDITMODE_NONE) {
			resetEditMode();
		} else {
			setEditMode(editMode);
		}

		// The old PREF_BUTTONS flag migrates to GOTOOPTION value 2. Because setting was read
		// before the save, that first run uses the local value. Only value 1 hides the go-to
		// button.
		int visibilityOption = 0;
		Setting setting = SettingDao.getByKey(context, "GOTOOPTION");
		if (prefs.getInt("PREF_BUTTONS", 0) != 0) {
			// Upgrade prefs for button visibility to settings.
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("PREF_BUTTONS");
			editor.commit();
			visibilityOption = 2;
			SettingDao.saveValue(this, "GOTOOPTION", visibilityOption + "");
		}
		if (setting != null) {
			visibilityOption = Integer.parseInt(setting.value);
		}
		
		if (visibilityOption == 1) {
			gotoButton.setVisibility(View.GONE);
		}
		// Resume ad when going back from other activity.
		if (AdState.bannerAd != null)
			AdState.bannerAd.resume();
	}

	/**
	 * Each stop reschedules alarms, updates widgets, fetches holidays, clears the cache and syncs
	 * patterns on their own threads. Auto backup only runs when an edit set dataChanged. Hiding
	 * the loading state here undoes the one shown when a day's note page opens.
	 */
	@Override
	public void onStop() {
		super.onStop();
		/// Hide the loading indicator.
		loadingLayout.setVisibility(View.GONE);
		titleView.setVisibility(View.VISIBLE);
		// Update alarm clock.
		new AlarmScheduleThread(this).start();
		// Update widgets.
		ShiftUtils.updateWidgets(this);
		// Retrieve holiday list.
		new HolidayListFetcher(this, this.language).start();
		// Do auto backup.
		if (dataChanged) {
			new AutoBackupThread(this).start();
		}
		try {
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("PREF_ALARMWARNING");
			editor.commit();
		} catch (Exception ex) {
			
		}
		
		clearCache(this);
		// Sync pattern shifts.
		new PatternSyncThread(this).start();
	}

	/**
	 * Activity.onTouchEvent only gets touches no child view consumed. The handlers' results are
	 * not used and super decides the return value.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (editMode != MainActivity.EDITMODE_NONE) {
			handleEditTouch(event);
		} else {
			handleNavTouch(event);
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Re-measures whenever focus changes; an unmeasured grid shows a long warning toast.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (!updateCellBounds()) {
			Toast.makeText(this, R.string.checker1, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Fills the pattern dialog for a paste starting at the cell index taken at creation. run posts
	 * all work to the UI thread, so pattern loading only waits until after the dialog is shown.
	 */
	protected class PatternLoader extends Thread {
		View dialogView;
		AlertDialog dialog;
		int index;

		PatternLoader(AlertDialog alertDialog, View view, int startIndex) {
			dialogView = view;
			dialog = alertDialog;
			index = startIndex;
		}

		@Override
		public synchronized void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int startDate = dayViews[index].date;
					int[] dateParts = ShiftUtils.splitDateKey(startDate);
					final Calendar startCal 
						= ShiftUtils.createCalendar(dateParts[0], dateParts[1], dateParts[2]);
					LinearLayout loadingLayout = (LinearLayout) dialogView
							.findViewById(R.id.ll_loading);
					TextView tvStartDate = (TextView) dialogView
							.findViewById(R.id.tv_pastestartdate);
					TextView tvEmpty = (TextView) dialogView
							.findViewById(R.id.tv_nopattern);
					ListView lv = (ListView) dialogView
							.findViewById(R.id.lv_patternlist);
					// Build message.
					MessageTemplate
							.from(getString(R.string.pastefrom))
							.put(
									"startdate",
									ShiftUtils.formatDate(MainActivity.this,
											startDate, language, dateFormat))
							.into(tvStartDate);
					loadingLayout.setVisibility(View.VISIBLE);
					tvEmpty.setVisibility(View.GONE);
					// Build pattern adapter.
					patternShifts = new ArrayList<ArrayList<PatternItem>>();
					patterns = PatternDao.getAll(MainActivity.this);
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							ArrayList<PatternItem> shifts = patternShifts
									.get(position);
							// Count 1 pastes the pattern once from the start cell's date, then
							// PatternRepeatThread repaints and closes this dialog.
							new PatternRepeatThread(dialog, 1, startCal, shifts).start();
						}
					});
					PatternCalculator calculator = PatternCalculator.getInstance();
					for (int i = 0; i < patterns.size(); i++) {
						PatternData pattern = patterns.get(i);
						ArrayList<PatternItem> items = calculator.getItems(
								MainActivity.this, pattern, true);
						patternShifts.add(items);
					}
					PatternAdapter adapter = new PatternAdapter(
							MainActivity.this, patterns, patternShifts,
							language, 3, shiftsPerDay);
					loadingLayout.setVisibility(View.GONE);
					if (patterns.size() == 0) {
						tvEmpty.setVisibility(View.VISIBLE);
					}
					lv.setAdapter(adapter);
				}
			});
		}
	}

	/**
	 * Writes items to consecutive days count times from the given calendar, on a background
	 * thread, then repaints and closes the dialog on the UI thread. Three items with count 1
	 * starting on day D write D, D+1 and D+2. The calendar passed in is advanced in place.
	 */
	class PatternRepeatThread extends Thread {
		AlertDialog dialog;
		int count;
		Calendar calendar;
		ArrayList<PatternItem> items;

		PatternRepeatThread(AlertDialog alertDialog, int repeatCount,
				Calendar cal, ArrayList<PatternItem> patternItems) {
			dialog = alertDialog;
			count = repeatCount;
			calendar = cal;
			items = patternItems;
		}

		@Override
		public void run() {
			// Calendar.MONTH is 0-based, so + 1 gives the month expected by toDateKey.
			for (int i = 0; i < count; i++) {
				for (int j = 0; j < items.size(); j++) {
					PatternItem item = items.get(j);
					int year = calendar.get(Calendar.YEAR);
					int month = calendar.get(Calendar.MONTH) + 1;
					int date = calendar.get(Calendar.DAY_OF_MONTH);
					int shift = item.shift;
					int shiftDate = ShiftUtils.toDateKey(year, month, date);
					ShiftDao.saveOrUpdateShift(MainActivity.this, shiftDate,
							shift, selectedFriendId, editTable);
					calendar.add(Calendar.DAY_OF_YEAR, 1);
				}
			}
			/// Refresh calendar cells on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CalendarRenderer renderer = new CalendarRenderer();
					renderer.fillCalendar(MainActivity.this, prefs, dayViews, shiftList, selectedFriendId, Integer.MAX_VALUE);
					// Dismiss this dialog.
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * Writes repeatShifts back-to-back count times from the calendar's day, for the selected
	 * friend and table. A 7-day selection repeated 10 times writes 70 days.
	 */
	class RepeatThread extends Thread {
		AlertDialog dialog;
		int count;
		Calendar calendar;

		RepeatThread(AlertDialog alertDialog, int repeatCount, Calendar cal) {
			dialog = alertDialog;
			count = repeatCount;
			calendar = cal;
		}

		@Override
		public void run() {
			for (int i = 0; i < count; i++) {
				for (int j = 0; j < repeatShifts.size(); j++) {
					int shift = repeatShifts.get(j);
					int year = calendar.get(Calendar.YEAR);
					int month = calendar.get(Calendar.MONTH) + 1;
					int date = calendar.get(Calendar.DAY_OF_MONTH);
					int shiftDate = ShiftUtils.toDateKey(year, month, date);
					ShiftDao.saveOrUpdateShift(MainActivity.this, shiftDate,
							shift, selectedFriendId, editTable);
					calendar.add(Calendar.DAY_OF_YEAR, 1);
				}
			}
			/// Refresh calendar cells on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CalendarRenderer renderer = new CalendarRenderer();
					renderer.fillCalendar(MainActivity.this, prefs, dayViews, shiftList, selectedFriendId, Integer.MAX_VALUE);
					// Dismiss this dialog.
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * All three repeat buttons share one dialog, one processing layout and one Calendar object.
	 * Disabling every button on the first click keeps a second thread from advancing that shared
	 * calendar again.
	 */
	class RepeatClickListener implements View.OnClickListener {
		AlertDialog dialog;
		int count;
		Calendar calendar;
		Button button10;
		Button button20;
		Button button30;
		LinearLayout layout;

		RepeatClickListener(AlertDialog alertDialog, int repeatCount,
				Calendar cal, Button btn10, Button btn20, Button btn30,
				LinearLayout linearLayout) {
			dialog = alertDialog;
			count = repeatCount;
			calendar = cal;
			button10 = btn10;
			button20 = btn20;
			button30 = btn30;
			layout = linearLayout;
		}

		@Override
		public void onClick(View v) {
			button10.setEnabled(false);
			button20.setEnabled(false);
			button30.setEnabled(false);
			layout.setVisibility(View.VISIBLE);
			dataChanged = true;
			new RepeatThread(dialog, count, calendar).start();
		}
	}

	/**
	 * Assigns one shift type to every selected day in the table being edited. Existing records
	 * keep their id, text color and special id. Empty days pass id -1 and a fresh ShiftRecord's
	 * defaults. Closing the range dialog then repaints the grid.
	 */
	class ShiftClickListener implements View.OnClickListener {
		int shiftType;

		ShiftClickListener(int type) {
			shiftType = type;
		}

		public void onClick(View v) {
			dataChanged = true;
			if (rangeStart == -1 || rangeEnd == -1) {
				Toast.makeText(MainActivity.this, R.string.error_range,
						Toast.LENGTH_SHORT).show();
				return;
			}
			for (int i = rangeStart; i <= rangeEnd; i++) {
				long shiftId = -1;
				ShiftRecord record = dayViews[i].shifts[editTable - 1];
				if (record != null) {
					shiftId = record.shiftId;
				} else {
					record = new ShiftRecord();
				}
				ShiftDao.saveShift(MainActivity.this, shiftId,
						dayViews[i].date, shiftType, selectedFriendId, 
						record.textColor, record.specialId, editTable);
			}
			rangeDialog.dismiss();
		}
	}
	
	/**
	 * Scans from the right and bottom for the largest boundary strictly below the coordinate.
	 * Column 7 or row 6 means past the right or bottom edge; a negative value means left or above.
	 * With columns [0,100,...,700] and rows [200,300,...,800], x=250 gives column 2, y=450 gives
	 * row 2, so the index is 16; x=750 gives -1.
	 */
	private int getCellIndex(int x, int y) {
		if (columnBounds == null || rowBounds == null) return -1;
		int currentColumn;
		int currentRow;
		for (currentColumn = 7; currentColumn >= 0; --currentColumn) {
			if (x > columnBounds[currentColumn]) {
				break;
			}
		}
		for (currentRow = 6; currentRow >= 0; --currentRow) {	
			if (y > rowBounds[currentRow]) {
				break;
			}
		}
		// Outside the grid on any side.
		if (currentColumn < 0 || currentColumn == 7
				|| currentRow < 0 || currentRow == 6) {
			return -1;
		}
		return currentRow * 7 + currentColumn;
	}
	
	/**
	 * Deleting the pending flag first means the dialog appears once. The start time is reset as
	 * well. "Rate" tries the store app link and falls back to the web details page when no app
	 * handles it.
	 */
	private void showRatingDialog() {
		SettingDao.deleteByKey(this, "SHOWRATINGDIALOG");
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("PREF_STARTTIME", 
				Calendar.getInstance().getTimeInMillis());
		editor.commit();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Build message view.
		LayoutInflater inflater = LayoutInflater.from(context);
		View infoView = inflater.inflate(R.layout.dialog_singletextview, null);
		// Set message text.
		TextView tvMessage = (TextView) infoView.findViewById(R.id.dialog_tv);
		tvMessage.setTextSize(18);
		tvMessage.setText(R.string.ratemessage);
		ImageView iv = (ImageView) infoView.findViewById(R.id.dialog_iv);
		iv.setVisibility(View.GONE);
		builder.setView(infoView);
		builder.setPositiveButton(R.string.rate,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						final Uri uri = Uri.parse("market://details?id="
								+ getPackageName());
						final Intent rateAppIntent = new Intent(
								Intent.ACTION_VIEW, uri);
						rateAppIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
								| Intent.FLAG_ACTIVITY_NEW_DOCUMENT
								| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						try {
							startActivity(rateAppIntent);
						} catch (ActivityNotFoundException e) {
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id="
											+ getPackageName())));
						}
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.show();
	}
	
	/**
	 * Requires the pending flag, at least 6 opens, and at least 355000000 ms since PREF_STARTTIME.
	 */
	private boolean shouldShowRating() {
		if (SettingDao.getByKey(this, "SHOWRATINGDIALOG") == null) return false;
		int openCount = prefs.getInt("PREF_OPENCOUNT", 0);
		long startTime = prefs.getLong("PREF_STARTTIME", 0);
		// The user needs to open the application more than 5 times.
		if (openCount < 6) return false;
		// The user might be able to rate the application now.
		long currentTime = Calendar.getInstance().getTimeInMillis();	
		return (currentTime - startTime >= 355000000);
	}
	
	/**
	 * DOWN inside the grid starts a selection. MOVE repaints all 42 cells, highlighting from start
	 * to the current cell in either direction. UP uses the last cell inside the grid, orders the
	 * ends and opens the range dialog. A drag from 20 to 15 ends with rangeStart 15 and rangeEnd
	 * 20; a tap on 10 gives 10 to 10.
	 */
	private boolean handleEditTouch(MotionEvent event) {
		int x = (int)event.getX();
		int y = (int)event.getY();
		int index = getCellIndex(x, y);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (index == -1) {
				return false;
			}
			rangeStart = index;
			ShiftUtils.applyDayColors(dayViews[rangeStart], Constant.COLOR_SELECT, false);
			return true;
		case MotionEvent.ACTION_MOVE:
			// Abort if outside the calendar area.
			if (index == -1) {
				return false;
			}
			// A DOWN outside the grid leaves rangeStart at -1, so the first MOVE inside the grid
			// starts the selection there.
			if (rangeStart == -1) {
				rangeStart = index;
			}
			// Highlight the selected range.
			int start = rangeStart;
			int end = index;
			if (index < rangeStart) {
				start = index;
				end = rangeStart;
			}
			for (int i = 0; i < dayViews.length; i++) {
				if (i < start || i > end) {
					ShiftUtils.applyDayColors(dayViews[i], null, false);
				} else {
					ShiftUtils.applyDayColors(dayViews[i], Constant.COLOR_SELECT, false);
				}
			}
			rangeEnd = index;
			return true;
		case MotionEvent.ACTION_UP:
			// Releasing outside the grid with no complete range clears every highlight and opens
			// nothing.
			if (index == -1 && (rangeStart == -1 || rangeEnd == -1)) {
				for (int i = 0; i < dayViews.length; i++) {
					ShiftUtils.applyDayColors(dayViews[i], null, false);
				}
				return false;
			}
			if (index != -1) {
				rangeEnd = index;
			}
			if (rangeStart > rangeEnd) {
				// Flip selection when the selection was dragged backwards.
				int tempDay = rangeStart;
				rangeStart = rangeEnd;
				rangeEnd = tempDay;
			}
			showRangeDialog();
			break;
		}
		return false;
	}
	
	/**
	 * A release outside the grid or on a different cell than the press counts as a swipe:
	 * compareOutlier result 1 goes back a month, 2 goes forward, anything else is ignored. A
	 * release on the same cell opens that day's notes, but only on the user's own calendar.
	 */
	private void handleNavTouch(MotionEvent event) {
		int x = (int)event.getX();
		int y = (int)event.getY();
		int index = getCellIndex(x, y);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			downIndex = index;
			break;
		case MotionEvent.ACTION_UP:
			upIndex = index;
			if (index == -1 || (downIndex != upIndex)) {
				upX = event.getX();
				upY = event.getY();
				int compareResult = ShiftUtils.compareOutlier(downX - upX, downY - upY);
				switch (compareResult) {
				case 1:
					calendar.add(Calendar.MONTH, -1);
					refreshCalendar();
					break;
				case 2:
					calendar.add(Calendar.MONTH, 1);
					refreshCalendar();
					break;
				default:
					// Don't handle.
				}
			} else if (selectedFriendId.length() == 0) {
				// View info for the selected day.
				DayCell dayCell = dayViews[downIndex];
				Intent i = new Intent();
				i.setClass(this, NoteActivity.class);
				i.putExtra("EXTRA_DATE", dayCell.date);
				// The loading state stays until onStop hides it after the note page takes over.
				loadingLayout.setVisibility(View.VISIBLE);
				titleView.setVisibility(View.GONE);
				startActivity(i);
			}
			break;
		}
	}
	
	/**
	 * The pattern dialog must open before the range dialog is dismissed, since dismissal resets
	 * rangeStart, which showPastePatternDialog reads.
	 */
	private void setupPastePatternButton(View view) {
		Button btnPastePattern = (Button) view
				.findViewById(R.id.btn_pastepattern);
		btnPastePattern.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPastePatternDialog();
				rangeDialog.dismiss();
			}
		});
	}
	
	/**
	 * Days 7 and times 10 give "10" + " times" + " (70 " + single day unit + ")"; Chinese drops
	 * both spaces. The single day unit is used whatever the total.
	 */
	private String formatRepeatTimes(int days, int times, String language) {
		String timesWord = " " + getString(R.string.times);
		String space = " ";
		if (language.equalsIgnoreCase("zh")) {
			timesWord = getString(R.string.times);
			space = "";
		}
		return times + timesWord + " (" + days * times + space + getString(R.string.dayunitsingle) + ")";
	}
	
	/**
	 * The description names a date range only when more than one day is repeated. The three
	 * buttons offer 10, 20 or 30 repetitions and share this dialog, the processing layout and the
	 * calendar.
	 */
	private void showRepeatDialog(String startDateString, String endDateString, Calendar calendar) {
		AlertDialog repeatDialog = new AlertDialog.Builder(this).create();
		View view = View.inflate(context, R.layout.dialog_repeat, null);
		
		int dayNumber = repeatShifts.size();
		String dayUnit = getString(R.string.dayunitmultiple);
		if (dayNumber == 1) {
			dayUnit = getString(R.string.dayunitsingle);
		}
		CharSequence dateString = startDateString;
		if (dayNumber > 1) {
			// Build message.
			MessageTemplate tMessage = MessageTemplate
					.from(getString(R.string.fromstartdatetoenddate));
			dateString = tMessage.put("startdate", dateString).put("enddate", endDateString).format();
		}
		String days = dayNumber + "-" + dayUnit;
		if (this.language.equalsIgnoreCase("zh")) {
			days = dayNumber + dayUnit;
		}
		// Build message.
		TextView tvRepeat = (TextView) view.findViewById(R.id.tv_repeat);
		MessageTemplate tMessage = MessageTemplate.from(getString(R.string.repeatdesc));
		tMessage.put("days", days).put("daterange", dateString).into(tvRepeat);

		LinearLayout processingLayout = (LinearLayout) view.findViewById(R.id.ll_processing);
		
		// Repeat count buttons.
		Button btn10 = (Button) view.findViewById(R.id.btn_10times);
		Button btn20 = (Button) view.findViewById(R.id.btn_20times);
		Button btn30 = (Button) view.findViewById(R.id.btn_30times);

		btn10.setText(formatRepeatTimes(dayNumber, 10, language));
		btn10.setOnClickListener(new RepeatClickListener(repeatDialog, 10, calendar, btn10, btn20, btn30, processingLayout));

		btn20.setText(formatRepeatTimes(dayNumber, 20, language));
		btn20.setOnClickListener(new RepeatClickListener(repeatDialog, 20, calendar, btn10, btn20, btn30, processingLayout));

		btn30.setText(formatRepeatTimes(dayNumber, 30, language));
		btn30.setOnClickListener(new RepeatClickListener(repeatDialog, 30, calendar, btn10, btn20, btn30, processingLayout));

		repeatDialog.setTitle(R.string.repeat);
		repeatDialog.setView(view);
		repeatDialog.show();
	}
	
	/**
	 * Copies the selected days' shift types and labels the span from start to start + size - 1. It
	 * then moves one more day, so repetition begins the day after the selection. A 3-day selection
	 * from the 10th is labeled up to the 12th, and ten repeats write 30 days from the 13th.
	 */
	private void setupRepeatButton(View view) {
		// Repeat button.
		Button btnRepeat = (Button) view.findViewById(R.id.btn_repeat);
		btnRepeat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Copy shifts to repeat.
				repeatShifts = new ArrayList<Integer>();
				for (int i = rangeStart; i <= rangeEnd; i++) {
					int shiftType = Constant.SHIFT_REST;
					ShiftRecord record = dayViews[i].shifts[editTable - 1];
					if (record != null) {
						shiftType = record.shift;
					}
					repeatShifts.add(shiftType);
				}

				int [] dateParts = ShiftUtils.splitDateKey(dayViews[rangeStart].date);
				Calendar startCal 
					= ShiftUtils.createCalendar(dateParts[0], dateParts[1], dateParts[2]);
				startCal.add(Calendar.DAY_OF_YEAR, repeatShifts.size() - 1);
				String startDateString = ShiftUtils.formatDate(MainActivity.this, 
						dayViews[rangeStart].date, language, dateFormat);
				int endDate = ShiftUtils.toDateKey(startCal
						.get(Calendar.YEAR),
						startCal.get(Calendar.MONTH) + 1,
						startCal.get(Calendar.DATE));
				String endDateString = ShiftUtils.formatDate(MainActivity.this, 
						endDate, language, dateFormat);
				startCal.add(Calendar.DAY_OF_YEAR, 1);
				// Start the repetition setting dialog.
				showRepeatDialog(startDateString, endDateString, startCal);
				rangeDialog.dismiss();
			}
		});
	}

	/**
	 * Confirms, then writes each copied type to consecutive days from the start cell's date in the
	 * table being edited, and repaints. dateParts is read instead of rangeStart because the range
	 * is cleared before the user confirms. Five copied days from the 28th of a 30-day month land
	 * on the 28th through the 2nd of the next month.
	 */
	private void pasteShifts(int startIndex) {
		// Show confirmation message.
		int[] dateParts = ShiftUtils.splitDateKey(dayViews[startIndex].date);
		Calendar endCal 
			= ShiftUtils.createCalendar(dateParts[0], dateParts[1], dateParts[2]);
		endCal.add(Calendar.DAY_OF_YEAR, copiedShifts.size() - 1);
		CharSequence startDate = ShiftUtils.formatDate(MainActivity.this,
				dayViews[startIndex].date, language, dateFormat);
		String endDate = ShiftUtils.formatDate(MainActivity.this,
				ShiftUtils.toDateKey(endCal.get(Calendar.YEAR),
						endCal.get(Calendar.MONTH) + 1,
						endCal.get(Calendar.DATE)), language, dateFormat);
		String shiftWord = this.getString(R.string.shift_low);
		if (copiedShifts.size() > 1) {
			// Build message.
			MessageTemplate tMessage = MessageTemplate
					.from(getString(R.string.fromstartdatetoenddate));
			startDate = tMessage.put("startdate", startDate)
					.put("enddate", endDate).format();
			shiftWord = this.getString(R.string.shifts_low);
		}
		MessageTemplate tMessage = MessageTemplate
				.from(this.getString(R.string.pastedesc));
		CharSequence message = tMessage.put("shift", shiftWord)
				.put("daterange", startDate).format();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.paste, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dataChanged = true;
						// Paste shifts from start date.
						Calendar cal 
							= ShiftUtils.createCalendar(dateParts[0], dateParts[1], dateParts[2]);
						for (int i = 0; i < copiedShifts.size(); i++) {
							int shift = copiedShifts.get(i);
							int shiftDate = ShiftUtils.toDateKey(cal
									.get(Calendar.YEAR),
									cal.get(Calendar.MONTH) + 1,
									cal.get(Calendar.DATE));

							ShiftDao.saveOrUpdateShift(MainActivity.this,
									shiftDate, shift, selectedFriendId, editTable);
							cal.add(Calendar.DAY_OF_YEAR, 1);
						}
						// Refresh the calendar when done.
						CalendarRenderer renderer = new CalendarRenderer();
						renderer.fillCalendar(MainActivity.this, prefs, dayViews, shiftList, selectedFriendId, Integer.MAX_VALUE);
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}

	/**
	 * Hides the edit label, arrows and both button bars, then copies the root layout's drawing
	 * cache. The bitmap is copied before the cache is turned off, because turning it off discards
	 * the cached image. The label, if it was visible, and the arrows come back here; the bars come
	 * back through the caller's updatePageStyle.
	 */
	private void captureAndShare() {
		// Hide the edit-mode label and the arrows for the screenshot.
		int editVisibility = editModeView.getVisibility();
		editModeView.setVisibility(View.GONE);
		arrowLeft.setVisibility(View.GONE);
		arrowRight.setVisibility(View.GONE);
		// Make the bottom buttons hidden.
		buttonsLayout.setVisibility(View.GONE);
		ivButtonsLayout.setVisibility(View.GONE);
		// Get the screenshot.
		rootLayout.setDrawingCacheEnabled(true);
		Bitmap bitmap = rootLayout.getDrawingCache();
		Bitmap bitmapArea = Bitmap.createBitmap(bitmap);
		rootLayout.setDrawingCacheEnabled(false);
		// Restore the edit-mode label and the arrows.
		if (editVisibility == View.VISIBLE) {
			editModeView.setVisibility(View.VISIBLE);
		}
		arrowLeft.setVisibility(View.VISIBLE);
		arrowRight.setVisibility(View.VISIBLE);

		// A missing or read-only external directory ends with the storage-failure toast before any
		// file is written.
		File path = ShiftUtils.getExternalStorageDir();
		if (path == null) {
			Toast.makeText(this, R.string.sdcardfail, Toast.LENGTH_SHORT)
					.show();
			return;
		} else if (!path.canWrite()) {
			Toast.makeText(this, R.string.sdcardfail, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// Persist the captured data.
		String fileName = String.format("%04d_%02d_", calendarState.year, calendarState.month) + selectedFriendId
				+ "_" + System.currentTimeMillis();
		fileName += ".jpg";

		String folderPath = path.getPath() + "/ShiftScheduleCalendar";
		File folder = new File(folderPath);
		boolean isDirExist = true;
		if(!folder.exists())
		{
			isDirExist = folder.mkdirs();
		}
		if (!isDirExist) {
			Toast.makeText(this, R.string.sdcardfail, Toast.LENGTH_SHORT).show();
			return;
		}

		FileOutputStream outputStream = null;
		String filePath = folderPath + "/" + fileName;
		File file = new File(filePath);
		try {
			outputStream = new FileOutputStream(file);
			bitmapArea.compress(Bitmap.CompressFormat.JPEG, 90,
					outputStream);
			outputStream.flush();
			outputStream.close();
		} catch (Exception ex) {
			// Closing runs in its own try so that any failure there, including a stream that never
			// opened, still ends in the toast.
			try {
				outputStream.close();
			} catch (Exception e) {
			}
			Toast.makeText(this, R.string.sdcardfail, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// The file is shared through the app's FileProvider authority rather than a raw file path.
		Uri uri = FileProvider.getUriForFile(this, "dormerix.shifttable.fileprovider", file);
		if (uri == null) {
			Toast.makeText(this, R.string.sdcardfail, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// Share screenshot with other applications.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.setType("image/*");
		if (AdState.adsEnabled)
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.myad));
		startActivity(Intent.createChooser(intent,
				getString(R.string.send_screenshot_title)));
	}

	/**
	 * From API 23 on, a missing write permission triggers a request for write and read with code
	 * 101 and a return; onRequestPermissionsResult continues from there. On this path
	 * updatePageStyle restores the button bars whether the capture succeeded, failed or returned
	 * early.
	 */
	private void checkStoragePermissionAndShare() {
		if (Build.VERSION.SDK_INT >= 23) {
			if (!ShiftUtils.isPermissionGranted(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				Toast.makeText(this, R.string.storagepermission,
						Toast.LENGTH_SHORT).show();
				ShiftUtils.requestPermissions(this, new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE }, 101);
				return;
			}
		}
		try {
			captureAndShare();
		} catch (Exception e) {
			Toast.makeText(this, R.string.sendscreenshotfail,
					Toast.LENGTH_LONG).show();
		}
		// Bring the bottom buttons back, also when no share was started.
		updatePageStyle();
	}
	
	/**
	 * Deletes the whole app cache directory tree, the directory itself included. Failures are
	 * ignored.
	 */
	private void clearCache(Context ctx) {
		// Delete image cache.
		try {
			File dir = ctx.getCacheDir();
			if (dir != null && dir.isDirectory()) {
				deleteRecursive(dir);
			}
		} catch (Exception e) {
			// Failing to delete the cache is OK.
		}
	}

	/**
	 * Depth-first: children go first, and the first failure stops the walk and returns false. A
	 * null file returns false.
	 */
	private boolean deleteRecursive(File file) {
		if (file != null && file.isDirectory()) {
			String[] children = file.list();
			for (int i = 0; i < children.length; i++) {
				if (!deleteRecursive(new File(file, children[i]))) {
					return false;
				}
			}
		}
		return file != null && file.delete();
	}
	
	/**
	 * A real version code is stored so the notes do not show again for that version; the menu
	 * passes -1 to show them without storing. The message is the start text, the installed version
	 * name and three more resource strings joined in order.
	 */
	private int showNewVersion(int versionCode) {
		if (versionCode != -1) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("PREF_VERSIONCODE", versionCode);
			editor.commit();
		} else {
			versionCode = -1;
		}

		StringBuilder sb = new StringBuilder(
				getString(R.string.newversion_message_start1));
		PackageInfo info = ShiftUtils.getPackageInfo(this);
		String versionName = "";
		if (info != null)
			versionName = info.versionName;
		sb.append(" ").append(versionName)
				.append(getString(R.string.newversion_message_start2))
				.append(getString(R.string.newversion_message))
				.append(getString(R.string.newversion_message_end));

		ShiftUtils.showDialog(this, R.string.newversion_title, sb.toString(),
				0, null);
		return versionCode;
	}
	
	/**
	 * Null until the first updateCellBounds; getCellIndex returns -1 while they are null.
	 */
	private int[] columnBounds;
	private int[] rowBounds;
	private static final int EDITMODE_TABLE_1 = 1;
	private static final int EDITMODE_NONE = 0;
	/**
	 * The currently open range dialog. Its buttons' listeners dismiss it, and its dismiss listener
	 * clears the range.
	 */
	private AlertDialog rangeDialog;
		
	private Animation blinkAnimation;

	private Button downloadButton;
	
	private ImageView gotoButton;
	private ImageView edit1Icon;
	private ImageView edit2Icon;
	private ImageView statIcon;
	private ImageView shareButton;
	/**
	 * Created on first entry into edit mode and left null when the grid was not yet laid out.
	 */
	private ImageView usageHintView;
	private ProgressBar downloadProgress;
	
	/**
	 * 0 means the icon bar and any other value the text bar; selectNavItem and onKeyDown use it to
	 * pick which bar to show again.
	 */
	private int pageStyle;

	private int backgroundStyle;
	
	private RelativeLayout rootLayout;
	private RelativeLayout ivButtonsLayout;
	
	private LinearLayout loadingLayout;
	private LinearLayout calendarLayout;
	private LinearLayout buttonsLayout;
	
	// Data structures.
	// Copied shifts.
	private ArrayList<Integer> copiedShifts;
	// Shifts for repetition.
	private ArrayList<Integer> repeatShifts;
	// Determine if actions are taken and shift database is changed.
	private boolean dataChanged;

	private ArrayAdapter<String> navAdapter;
	// Layout for download data list.
	private LinearLayout downloadLayout;
	// Navigation refs.
	private ArrayList<String> navItems;
	/**
	 * Cloud friends then offline friends; entry i matches navItems[i + 1].
	 */
	private ArrayList<FriendEntry> calendarList;
	
	// Internal usage status.
	private String titleText;
	/**
	 * An empty string means the user's own calendar. Any other value blocks the note page on tap
	 * and goes to every shift write.
	 */
	private String selectedFriendId;
	
	private int dateFormat;

	// Calendar state.
	private Calendar calendar;
	private DayCell[] dayViews;
	private CalendarState calendarState;
	public ArrayList<ShiftEntry> shiftList;
	private ArrayList<ShiftEntry> visibleShifts;
	private ArrayList<PatternData> patterns;
	private ArrayList<ArrayList<PatternItem>> patternShifts;

	// Text refs.
	private TextView titleView;
	private TextView editModeView;
	private TextView weekNumberView;
	private TextView[] weekdayLabels;
	private TextView[] dateLabels;
	private ColorStateList normalTextColors;
	private ColorStateList buttonTextColors;

	// Button refs.
	private Button edit1Button;
	private Button edit2Button;
	private Button sendTableButton;
	private Button statButton;

	private ImageView arrowLeft;
	private ImageView arrowRight;

	// Selected cell range in edit mode.
	private int rangeStart = -1;
	private int rangeEnd = -1;

	/**
	 * Cells under the press and release of a navigation gesture; equal valid values mean a tap.
	 */
	private int downIndex = -1;
	private int upIndex = -1;
	
	private ImageView todayButton;

	// Loading dialog for ads.
	private AlertDialog mLoadingDialog;

	/**
	 * Counts refreshCalendar calls; the ad is only tried when it equals 3, and it is rolled back
	 * to 2 when the ad is not ready.
	 */
	private int refreshCount = 0;

	/**
	 * Both are created at the end of onCreate; refreshCalendar skips the ad while either is null.
	 */
	private Runnable consentRunnable;
	private Handler handler;

	// ShowcaseView event listener.
	private OnShowcaseEventListener showcaseListener
		= new SimpleShowcaseEventListener() {
		@Override
		public void onShowcaseViewHide(ShowcaseView showcaseView) {
			if (usageHintView != null) {
				usageHintView.setVisibility(View.GONE);
			}
		}

		@Override
		public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

		}

		@Override
		public void onShowcaseViewShow(ShowcaseView showcaseView) {
			if (usageHintView != null) {
				usageHintView.setVisibility(View.VISIBLE);
			}
		}
	};
}
