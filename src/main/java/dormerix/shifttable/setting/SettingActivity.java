/*
 * Builds and runs the settings screen: a list of editable shift rows, plus collapsible sections
 * for calendar, general, widget and system settings. Each of those sections is filled by a panel
 * object built the first time it is opened. Shift rows are inflated from a layout and paired with
 * their ShiftEntry in ShiftRow objects. shiftRows keeps them in the same order as the children of
 * shiftContainer, and every add, remove and move keeps the two in step. Edits to names, colors,
 * visibility and times stay in memory until onPause writes every row through ShiftEntryDao.
 * onResume reloads language, orientation and clock format, rebuilds the rows from storage and
 * starts an AlarmScheduleThread, while simple preferences are written to PREF_FILE at once.
 */
package dormerix.shifttable.setting;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;

import dormerix.shifttable.Constant;
import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;
import dormerix.shifttable.alarmclock.AlarmClockActivity;
import dormerix.shifttable.alarmclock.AlarmScheduleThread;
import dormerix.shifttable.allowance.AllowanceActivity;
import dormerix.shifttable.colorpicker.ColorPickerDialog;
import dormerix.shifttable.colorpicker.ColorSelectListener;
import dormerix.shifttable.database.ShiftEntryDao;
import dormerix.shifttable.database.ShiftEntry;
import dormerix.shifttable.shifthour.ShifthourActivity;
import dormerix.shifttable.shiftnote.ShiftnoteActivity;

public class SettingActivity extends Activity {
    public TextView nextTimeText;

    // behaviors
    private View.OnClickListener addShiftListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Appends a blank row with a fresh ShiftEntry. The view is added to shiftContainer and
            // a matching ShiftRow to shiftRows, so both grow in step. refreshArrows runs so the
            // former last row gets its down arrow back.
            ShiftEntry shiftEntry = new ShiftEntry();
            LinearLayout addedShiftRow = (LinearLayout) createShiftRow(shiftEntry);
            shiftContainer.addView(addedShiftRow);
            refreshArrows();
            shiftRows.add(new ShiftRow(addedShiftRow, shiftEntry));
        }
    };

    private View.OnClickListener modeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles between the two row layouts. The button label is switched to name the mode
            // the next press leads to, then applyMode updates every existing row.
            if (currentMode == basicMode) {
                currentMode = moveMode;
                ((Button) v).setText(R.string.basicsetting);
            } else if (currentMode == moveMode) {
                currentMode = basicMode;
                ((Button) v).setText(R.string.changeorder);
            }
            applyMode(currentMode);
        }
    };

    private View.OnClickListener timeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clock icon sits three layouts below the row root in listitem_shift. Three
            // getParent calls reach the LinearLayout that indexOfRow can match against shiftRows.
            LinearLayout row = (LinearLayout) (v.getParent().getParent().getParent());
            openTimeDialogFor(row);
        }
    };

    private View.OnClickListener timeTextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The time-text container is two levels below the row root, one fewer than the clock
            // icon.
            LinearLayout row = (LinearLayout) (v.getParent().getParent());
            openTimeDialogFor(row);
        }
    };

    private View.OnClickListener removeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The remove icon's parent's parent is the row root. If that row is not in shiftRows,
            // idx is -1 and the click is ignored.
            LinearLayout row = (LinearLayout) (((LinearLayout) (v.getParent())).getParent());
            int idx = indexOfRow(row);
            if (idx == -1)
                return;
            ShiftEntry shiftEntry = shiftRows.get(idx).shift;
            // An id of -1 marks a row that was never saved; it is dropped from the list and the
            // screen without touching storage or asking. A saved row is also deleted through
            // ShiftEntryDao, after a confirmation unless the warning has been turned off.
            if (shiftEntry.id != -1) {
                // PREF_REMOVESHIFTHINT reads as true when the key is missing. confirmDelete stores
                // false when its don't-ask box is ticked.
                boolean showWarning = prefs.getBoolean("PREF_REMOVESHIFTHINT",
                        true);
                if (showWarning)
                    confirmDelete(row, idx, shiftEntry.id);
                else {
                    shiftRows.remove(idx);
                    ShiftEntryDao.deleteShift(SettingActivity.this,
                            shiftEntry.id);
                    shiftContainer.removeView(row);
                }
            } else {
                shiftRows.remove(idx);
                shiftContainer.removeView(row);
            }
        }
    };

    /**
     * Open or closed state of the five collapsible sections. Each header click flips its flag, the
     * body visibility and the arrow image together.
     */
    private boolean shiftExpanded;
    private boolean calendarExpanded;
    private boolean uiExpanded;
    private boolean widgetExpanded;
    private boolean sysExpanded;
    private LinearLayout shiftBody, uiBody, widgetBody, calendarBody, sysBody;
    private RelativeLayout shiftHeader, uiHeader, widgetHeader, calendarHeader,
            sysHeader;
    private ImageView shiftArrow, calendarArrow, uiArrow, widgetArrow, sysArrow;

    public ScrollView rootScroll;
    /**
     * Theme id read from PREF_BACKGROUND, default 3. It is compared with
     * Constant.BACKGROUND_DARKTHEME to pick dark or light colors, and passed to each panel's
     * applyTheme.
     */
    public int background;
    private String nickname;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActionBar needs API 11. On older versions, or when no action bar is present,
        // hasActionBar stays false and onCreateOptionsMenu adds its own return item instead.
        if (Build.VERSION.SDK_INT >= 11) {
            hasActionBar = false;
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                hasActionBar = true;
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                // The home-as-up press is handled in onOptionsItemSelected, which finishes the
                // activity.
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(false);
            }
        } else {
            hasActionBar = false;
        }
        prefs = getSharedPreferences("PREF_FILE",
                MODE_PRIVATE);

        setContentView(R.layout.activity_setting);

        defaultLanguageButton = (Button) findViewById(R.id.btn_defaultlanguage);
        defaultLanguageButton
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removing PREF_LANGUAGE makes onResume read the default 0 on the next
                        // run, and restartApp reloads the app so the change takes effect.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove("PREF_LANGUAGE");
                        editor.commit();
                        ShiftUtils.restartApp(SettingActivity.this);
                    }
                });

        nickname = prefs.getString("PREF_NICKNAME", "");
        background = prefs.getInt("PREF_BACKGROUND", 3);
        // Tablets default to spinner position 1 (name with time) and phones to 0 (name only),
        // matching the entries built in refreshTheme. A stored PREF_SHIFTTIME overrides this
        // default.
        int shiftTimeDef = ShiftUtils.isTabletScreen(this) ? 1 : 0;
        shiftTimeMode = prefs.getInt("PREF_SHIFTTIME",
                shiftTimeDef);

        shiftHeader = (RelativeLayout) findViewById(R.id.rl_shiftsetting);
        shiftBody = (LinearLayout) findViewById(R.id.ll_shiftsetting);
        shiftArrow = (ImageView) findViewById(R.id.iv_shiftsetting);
        // A caller can pass EXTRA_OPENSHIFTSETTING to open the screen with the shift section
        // already expanded. Otherwise it starts closed like the other sections.
        boolean preopenShift = getIntent().getBooleanExtra(
                "EXTRA_OPENSHIFTSETTING", false);
        shiftExpanded = false;
        if (preopenShift) {
            shiftExpanded = true;
            shiftBody.setVisibility(View.VISIBLE);
            shiftArrow.setImageResource(R.drawable.list_open);
        }
        shiftHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shiftExpanded) {
                    shiftBody.setVisibility(View.GONE);
                    shiftArrow.setImageResource(R.drawable.list_close);
                    shiftExpanded = false;
                } else {
                    shiftBody.setVisibility(View.VISIBLE);
                    shiftArrow.setImageResource(R.drawable.list_open);
                    shiftExpanded = true;
                }
            }
        });

        // calendar
        calendarExpanded = false;
        calendarHeader = (RelativeLayout) findViewById(R.id.rl_calendarsetting);
        calendarBody = (LinearLayout) findViewById(R.id.ll_calendarsetting);
        calendarArrow = (ImageView) findViewById(R.id.iv_calendarsetting);
        calendarHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (calendarExpanded) {
                    calendarBody.setVisibility(View.GONE);
                    calendarArrow.setImageResource(R.drawable.list_close);
                    calendarExpanded = false;
                } else {
                    // The calendar panel is created, attached and themed only on the first expand.
                    // Later toggles reuse it, and refreshTheme re-themes it only once it exists.
                    if (calendarPanel == null) {
                        calendarPanel = new CalendarSettingPanel(
                                SettingActivity.this);
                        calendarPanel.attach(calendarBody);
                        calendarPanel.applyTheme(background);
                    }
                    calendarBody.setVisibility(View.VISIBLE);
                    calendarArrow.setImageResource(R.drawable.list_open);
                    calendarExpanded = true;
                }
            }
        });

        // ui setting
        uiExpanded = false;
        uiHeader = (RelativeLayout) findViewById(R.id.rl_uisetting);
        uiBody = (LinearLayout) findViewById(R.id.ll_uisetting);
        uiArrow = (ImageView) findViewById(R.id.iv_uisetting);
        uiHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (uiExpanded) {
                    uiBody.setVisibility(View.GONE);
                    uiArrow.setImageResource(R.drawable.list_close);
                    uiExpanded = false;
                } else {
                    // Same lazy build as the calendar section: the general panel fills uiBody
                    // once, then only visibility changes.
                    if (uiPanel == null) {
                        uiPanel = new GeneralSettingsPanel(SettingActivity.this);
                        uiPanel.buildViews(uiBody);
                        uiPanel.applyTheme(background);
                    }
                    uiBody.setVisibility(View.VISIBLE);
                    uiArrow.setImageResource(R.drawable.list_open);
                    uiExpanded = true;
                }
            }
        });

        // widget
        widgetExpanded = false;
        widgetHeader = (RelativeLayout) findViewById(R.id.rl_widgetsetting);
        widgetBody = (LinearLayout) findViewById(R.id.ll_widgetsetting);
        widgetArrow = (ImageView) findViewById(R.id.iv_widgetsetting);
        widgetHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (widgetExpanded) {
                    widgetBody.setVisibility(View.GONE);
                    widgetArrow.setImageResource(R.drawable.list_close);
                    widgetExpanded = false;
                } else {
                    // Built lazily like the other panels, but the widget notice dialog is shown on
                    // every expand, not just the first.
                    if (widgetPanel == null) {
                        widgetPanel = new WidgetSettingsPanel(SettingActivity.this);
                        widgetPanel.buildViews(widgetBody);
                        widgetPanel.applyTheme(background);
                    }
                    widgetBody.setVisibility(View.VISIBLE);
                    widgetArrow.setImageResource(R.drawable.list_open);
                    widgetExpanded = true;
                    ShiftUtils.showMessageById(
                            SettingActivity.this,
                            R.string.notice,
                            R.string.widgetwarning);
                }
            }
        });

        // system
        sysExpanded = false;
        sysHeader = (RelativeLayout) findViewById(R.id.rl_syssetting);
        sysBody = (LinearLayout) findViewById(R.id.ll_syssetting);
        sysArrow = (ImageView) findViewById(R.id.iv_syssetting);
        sysHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sysExpanded) {
                    sysBody.setVisibility(View.GONE);
                    sysArrow.setImageResource(R.drawable.list_close);
                    sysExpanded = false;
                } else {
                    // The system panel is built into sysBody on first expand and themed with the
                    // current background.
                    if (sysPanel == null) {
                        sysPanel = new SettingsPanel(SettingActivity.this);
                        sysPanel.buildSettings(sysBody);
                        sysPanel.applyTheme(background);
                    }
                    sysBody.setVisibility(View.VISIBLE);
                    sysArrow.setImageResource(R.drawable.list_open);
                    sysExpanded = true;
                }
            }
        });

        // show shift usage hint
        showShiftUsage = (TextView) findViewById(R.id.tv_shiftcbusage);
        // The hint label is underlined over its whole length. Tapping it shows the description
        // through showMessageById, with 0 passed as the title id.
        SpannableString sp = new SpannableString(
                getString(R.string.showshift_title));
        sp.setSpan(new UnderlineSpan(), 0, sp.length(),
                0);
        showShiftUsage.setText(sp);
        showShiftUsage
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShiftUtils.showMessageById(SettingActivity.this,
                                0,
                                R.string.showshift_desc);

                    }
                });

        // shifttype
        shiftTypeTitle = (TextView) findViewById(R.id.tv_shifttype_title);
        // The title's original colors are kept before any theming, so refreshTheme can restore
        // them on the light theme after the dark theme has set gray.
        defaultTextColors = shiftTypeTitle.getTextColors();
        shiftContainer = (LinearLayout) findViewById(R.id.ll_shifts);
        // This first build runs before refreshTheme sets clockIcon and before onResume reads the
        // clock format. onResume rebuilds the rows once both are in place.
        reloadShifts();

        // shift time mode
        shiftNameTimeSpinnerLabel = (TextView) findViewById(R.id.tv_shiftnametime);
        shiftNameTimeSpinner = (Spinner) findViewById(R.id.sp_shiftnametime);
        shiftNameTimeSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                            View view, int pos, long id) {
                        SharedPreferences.Editor editor = prefs.edit();
                        // The selected position is stored as is (0 name only, 1 name with time).
                        // The order of the array built in refreshTheme must therefore keep that
                        // meaning.
                        editor.putInt("PREF_SHIFTTIME", pos);
                        editor.commit();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // do nothing
                    }
                });

        // nickname
        nicknameTitle = (TextView) findViewById(R.id.tv_nicknametitle);
        nicknameButton = (Button) findViewById(R.id.btn_nickname);
        // Leading spaces are trimmed before the empty check. A nickname made only of spaces
        // therefore leaves the layout's default button text.
        nickname = ShiftUtils.trimLeadingSpaces(nickname);
        if (nickname.length() != 0)
            nicknameButton.setText(nickname);
        nicknameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNicknameDialog();
            }
        });

        // alarm
        alarmTitle = (TextView) findViewById(R.id.tv_alarmclock_title);
        alarmButton = (Button) findViewById(R.id.btn_alarmclock);
        alarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SettingActivity.this, AlarmClockActivity.class);
                startActivity(intent);
            }
        });

        // allowance
        allowanceTitle = (TextView) findViewById(R.id.tv_allowance_title);
        allowanceButton = (Button) findViewById(R.id.btn_allowance);
        allowanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SettingActivity.this, AllowanceActivity.class);
                startActivity(intent);
            }
        });

        // shifthour
        shifthourTitle = (TextView) findViewById(R.id.tv_shifthour_title);
        shifthourButton = (Button) findViewById(R.id.btn_shifthour);
        shifthourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SettingActivity.this, ShifthourActivity.class);
                startActivity(intent);
            }
        });

        // shiftnote
        shiftnoteTitle = (TextView) findViewById(R.id.tv_shiftnote_title);
        shiftnoteButton = (Button) findViewById(R.id.btn_shiftnote);
        shiftnoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SettingActivity.this, ShiftnoteActivity.class);
                startActivity(intent);
            }
        });

        nextTimeText = (TextView) findViewById(R.id.tv_nexttime);

        // add shift
        addShiftButton = (Button) findViewById(R.id.btn_addshift);
        // Kept for the same reason as defaultTextColors: refreshTheme restores these button colors
        // on the light theme.
        defaultButtonColors = addShiftButton.getTextColors();
        addShiftButton.setOnClickListener(addShiftListener);

        // swap order mode
        settingModeButton = (Button) findViewById(R.id.btn_settingmode);
        settingModeButton.setOnClickListener(modeListener);

        sysPanel = null;
        widgetPanel = null;
        uiPanel = null;
        calendarPanel = null;
        rootScroll = (ScrollView) findViewById(R.id.rootview);
        ShiftUtils.setBackgroundTheme(rootScroll, background);
        // Runs last, after every title, button and the spinner has been looked up, because
        // refreshTheme touches all of them.
        refreshTheme();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without an action bar, item id 1 is the way back; onOptionsItemSelected treats it the
        // same as home.
        if (!hasActionBar)
            menu.addSubMenu(0, 1, 0, R.string.saveandreturn);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both paths only finish the activity. The shifts are written by saveShifts in onPause,
        // which runs as the activity leaves.
        if (id == 1 || (id == android.R.id.home && hasActionBar)) {
            finish();
        }
        return true;
    }

    /**
     * Linear search of shiftRows by row view. It returns the position, which equals the row's
     * child index in shiftContainer, or -1 when the row is absent.
     */
    private int indexOfRow(LinearLayout row) {
        for (int i = 0; i < shiftRows.size(); i++) {
            if (shiftRows.get(i).row.equals(row))
                return i;
        }
        return -1;
    }

    // set the text of time
    private void showTextTime(View shiftRow, ShiftEntry entry) {
        // Replaces the row's clock icon with the start and end text, colored white on the dark
        // theme and black otherwise.
        LinearLayout clock = (LinearLayout) shiftRow
                .findViewById(R.id.ll_shifttime_clock);
        LinearLayout time = (LinearLayout) shiftRow
                .findViewById(R.id.ll_shifttime_text);
        clock.setVisibility(View.GONE);
        time.setVisibility(View.VISIBLE);
        TextView tv = (TextView) time.findViewById(R.id.tv_starttime);
        if (background == Constant.BACKGROUND_DARKTHEME)
            tv.setTextColor(Color.WHITE);
        else
            tv.setTextColor(Color.BLACK);
        // formatTimeValue receives the packed hour-and-minute int stored in the entry, for example
        // 930 for 9:30.
        tv.setText(ShiftUtils.formatTimeValue(entry.startTime, use24Hour));
        // The single-argument setTextSize also uses sp, so 12-hour text is 10sp and 24-hour text
        // is 15sp.
        if (!use24Hour)
            tv.setTextSize(10);
        else
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tv = (TextView) time.findViewById(R.id.tv_endtime);
        if (background == Constant.BACKGROUND_DARKTHEME)
            tv.setTextColor(Color.WHITE);
        else
            tv.setTextColor(Color.BLACK);
        tv.setText(ShiftUtils.formatTimeValue(entry.endTime, use24Hour));
        if (!use24Hour)
            tv.setTextSize(10);
        else
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    }

    // reverse
    private void showClockTime(View view) {
        // Undoes showTextTime; used when a shift's times are cleared.
        LinearLayout clock = (LinearLayout) view
                .findViewById(R.id.ll_shifttime_clock);
        LinearLayout time = (LinearLayout) view
                .findViewById(R.id.ll_shifttime_text);
        clock.setVisibility(View.VISIBLE);
        time.setVisibility(View.GONE);
    }

    // apply the dark or light theme colors
    public void refreshTheme() {
        int arrayId;
        // The dark theme uses gray titles, white buttons, a light-blue hint and a dark spinner
        // item layout. The light theme restores the colors saved in onCreate.
        if (background == Constant.BACKGROUND_DARKTHEME) {
            // clockIcon only affects rows that createShiftRow builds afterwards. Existing rows
            // keep their icon until the list is rebuilt.
            clockIcon = R.drawable.clock_white;
            shiftTypeTitle.setTextColor(Color.GRAY);
            nicknameTitle.setTextColor(Color.GRAY);
            alarmTitle.setTextColor(Color.GRAY);
            allowanceTitle.setTextColor(Color.GRAY);
            shifthourTitle.setTextColor(Color.GRAY);
            shiftnoteTitle.setTextColor(Color.GRAY);
            shiftNameTimeSpinnerLabel.setTextColor(Color.GRAY);

            addShiftButton.setTextColor(Color.WHITE);
            settingModeButton.setTextColor(Color.WHITE);
            nicknameButton.setTextColor(Color.WHITE);
            alarmButton.setTextColor(Color.WHITE);
            allowanceButton.setTextColor(Color.WHITE);
            shifthourButton.setTextColor(Color.WHITE);
            shiftnoteButton.setTextColor(Color.WHITE);
            showShiftUsage.setTextColor(Color.parseColor("#B0E2FF"));

            arrayId = R.layout.spinner_item_darktheme;
        } else {
            clockIcon = R.drawable.clock_black;
            shiftTypeTitle.setTextColor(defaultTextColors);
            nicknameTitle.setTextColor(defaultTextColors);
            alarmTitle.setTextColor(defaultTextColors);
            allowanceTitle.setTextColor(defaultTextColors);
            shifthourTitle.setTextColor(defaultTextColors);
            shiftnoteTitle.setTextColor(defaultTextColors);
            shiftNameTimeSpinnerLabel.setTextColor(defaultTextColors);

            addShiftButton.setTextColor(defaultButtonColors);
            settingModeButton.setTextColor(defaultButtonColors);
            nicknameButton.setTextColor(defaultButtonColors);
            alarmButton.setTextColor(defaultButtonColors);
            allowanceButton.setTextColor(defaultButtonColors);
            shifthourButton.setTextColor(defaultButtonColors);
            shiftnoteButton.setTextColor(defaultButtonColors);
            showShiftUsage.setTextColor(Color.parseColor("#4876FF"));

            arrayId = android.R.layout.simple_spinner_item;
        }

        // The adapter is rebuilt on each call so the spinner item layout follows the theme. The
        // stored shiftTimeMode is selected again after setAdapter.
        String ary[] = { getString(R.string.nameonly),
                getString(R.string.namewithtime), };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, arrayId,
                ary);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        shiftNameTimeSpinner.setAdapter(adapter);
        shiftNameTimeSpinner.setSelection(shiftTimeMode);

        // Panels not yet opened are still null; they are themed when first built instead.
        if (calendarPanel != null)
            calendarPanel.applyTheme(background);
        if (uiPanel != null)
            uiPanel.applyTheme(background);
        if (widgetPanel != null)
            widgetPanel.applyTheme(background);
        if (sysPanel != null)
            sysPanel.applyTheme(background);
    }

    private void moveShiftUp(View shiftRow) {
        // rowIndexOf returns -1 for an unknown row and 0 for the top row, and both cases stop
        // here.
        int idx = rowIndexOf(shiftRow);
        if (idx <= 0)
            return;
        // The view and its ShiftRow move by the same step, so index i in shiftRows still matches
        // child i of shiftContainer. Example: moving idx 2 up puts both at 1, and the old entry at
        // 1 shifts to 2.
        View moveUpView = shiftContainer.getChildAt(idx);
        shiftContainer.removeViewAt(idx);
        shiftContainer.addView(moveUpView, idx - 1);
        ShiftRow changeShiftRow = shiftRows.get(idx);
        shiftRows.remove(idx);
        shiftRows.add(idx - 1, changeShiftRow);
        refreshArrows();
    }

    private void moveShiftDown(View shiftRow) {
        int idx = rowIndexOf(shiftRow);
        // the last row cannot move further down
        if (idx >= shiftContainer.getChildCount() - 1)
            return;
        // Mirrors moveShiftUp: the view and its ShiftRow both move from idx to idx + 1.
        View moveDownView = shiftContainer.getChildAt(idx);
        shiftContainer.removeViewAt(idx);
        shiftContainer.addView(moveDownView, idx + 1);
        ShiftRow changeShiftRow = shiftRows.get(idx);
        shiftRows.remove(idx);
        shiftRows.add(idx + 1, changeShiftRow);
        refreshArrows();
    }

    /**
     * Shows both arrows on every row, then hides the up arrow on the first row and the down arrow
     * on the last. INVISIBLE keeps the arrows' space so rows stay aligned. A single row gets
     * neither arrow.
     */
    private void refreshArrows() {
        int len = shiftContainer.getChildCount();
        for (int i = 0; i < len; i++) {
            View viewRow = shiftContainer.getChildAt(i);
            LinearLayout ll_up = (LinearLayout) viewRow
                    .findViewById(R.id.ll_up);
            LinearLayout ll_down = (LinearLayout) viewRow
                    .findViewById(R.id.ll_down);
            ll_up.setVisibility(View.VISIBLE);
            ll_down.setVisibility(View.VISIBLE);
            if (i == 0) {
                ll_up.setVisibility(View.INVISIBLE);
            }
            if (i == len - 1) {
                ll_down.setVisibility(View.INVISIBLE);
            }
        }
    }

    // get the index of shift row
    private int rowIndexOf(View view) {
        // The up or down container is two levels below the row root. Unlike indexOfRow, this
        // lookup compares by reference.
        LinearLayout row = (LinearLayout) view.getParent().getParent();
        for (int i = 0; i < shiftRows.size(); i++) {
            if (row == shiftRows.get(i).row)
                return i;
        }
        return -1;
    }

    /**
     * Shared by the clock icon listener and the time-text listener; a row missing from shiftRows
     * is ignored.
     */
    private void openTimeDialogFor(LinearLayout row) {
        int idx = indexOfRow(row);
        if (idx == -1)
            return;
        ShiftRow changedShiftRow = shiftRows.get(idx);
        showTimeDialog(changedShiftRow);
    }

    // rebuild the shift rows from the saved shifts
    public void reloadShifts() {
        // Discards all on-screen rows and any unsaved edits, then rebuilds them from ShiftEntryDao
        // in stored order. A new shiftRows list replaces the old one.
        shiftContainer.removeAllViews();
        ArrayList<ShiftEntry> entries = ShiftEntryDao
                .getShifts(SettingActivity.this);
        shiftRows = new ArrayList<ShiftRow>();
        for (int i = 0; i < entries.size(); i++) {
            ShiftEntry entry = entries.get(i);
            LinearLayout sr = (LinearLayout) createShiftRow(entry);
            shiftContainer.addView(sr);
            refreshArrows();
            shiftRows.add(new ShiftRow(sr, entry));
        }
        // A blank row is always appended, so a new shift can be typed without pressing add.
        ShiftEntry shiftEntry = new ShiftEntry(); // the last shift entry
        LinearLayout addedShiftRow = (LinearLayout) createShiftRow(shiftEntry);
        shiftContainer.addView(addedShiftRow);
        refreshArrows();
        shiftRows.add(new ShiftRow(addedShiftRow, shiftEntry));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every row is written on each pause, so edits survive leaving the screen. Passing false
        // keeps the views attached.
        saveShifts(false);

        // shouldReset is public and only read here. When it is true, the app restarts after the
        // save.
        if (shouldReset)
            ShiftUtils.restartApp(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A missing PREF_LANGUAGE reads as 0, which hides the reset-language button.
        int langMode = prefs.getInt("PREF_LANGUAGE", 0);
        if (langMode == 0)
            defaultLanguageButton.setVisibility(View.GONE);
        ShiftUtils.applyLanguage(SettingActivity.this, langMode);
        ShiftUtils.applyOrientation(this, prefs);
        // use24Hour is derived from the chosen language before reloadShifts. The rebuilt rows and
        // any later time dialog therefore use that format.
        use24Hour = ShiftUtils.use24HourClock(this,
                ShiftUtils.getLanguageCode(this, langMode));
        // Rebuilding here shows the rows as onPause saved them, in the order passed to saveShift.
        reloadShifts();
        // A new AlarmScheduleThread is created and started on every resume.
        AlarmScheduleThread controllerThread = new AlarmScheduleThread(this);
        controllerThread.start();
    }

    /**
     * Switches each row between its basic section and its move section. In move mode the arrows
     * are refreshed so the end rows hide theirs.
     */
    private void applyMode(int mode) {
        int len = shiftContainer.getChildCount();
        for (int i = 0; i < len; i++) {
            View viewRow = shiftContainer.getChildAt(i);
            LinearLayout basicrl = (LinearLayout) viewRow
                    .findViewById(R.id.ll_shiftsetting_basic);
            LinearLayout moverl = (LinearLayout) viewRow
                    .findViewById(R.id.ll_shiftsetting_move);
            if (mode == basicMode) {
                moverl.setVisibility(View.GONE);
                basicrl.setVisibility(View.VISIBLE);
            } else if (mode == moveMode) {
                basicrl.setVisibility(View.GONE);
                moverl.setVisibility(View.VISIBLE);
                refreshArrows();
            }
        }
    }

    // edit the start and end time of a shift
    private void showTimeDialog(final ShiftRow changedShiftRow) {
        // The builder is used only to create the dialog. The title, buttons and view are then set
        // on the dialog itself before show.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dlg = builder.create();
        dlg.setTitle(changedShiftRow.shift.name);

        LayoutInflater factory = LayoutInflater.from(this);
        final View inflaterView;
        // The 12-hour and 24-hour pickers come from separate layout resources.
        if (!use24Hour) {
            inflaterView = factory.inflate(R.layout.dialog_shifttime_12hour,
                    null);
        } else {
            inflaterView = factory.inflate(R.layout.dialog_shifttime, null);
        }

        TextView tv = (TextView) inflaterView.findViewById(R.id.tv_starttime);
        // A time of -1 is unset and is shown as an empty label.
        tv.setText(changedShiftRow.shift.startTime != -1 ? ShiftUtils
                .formatTimeValue(changedShiftRow.shift.startTime, use24Hour) : "");
        final TimePicker tpstart = (TimePicker) inflaterView
                .findViewById(R.id.tp_start);
        tpstart.setIs24HourView(use24Hour);

        // Stored times are packed ints: 1745 splits into hour 17 (1745 / 100) and minute 45 (1745
        // % 100). An unset time starts the picker at 00:00.
        if (changedShiftRow.shift.startTime != -1) {
            tpstart.setCurrentHour(changedShiftRow.shift.startTime / 100);
            tpstart.setCurrentMinute(changedShiftRow.shift.startTime % 100);
        } else {
            tpstart.setCurrentHour(0);
            tpstart.setCurrentMinute(0);
        }
        tpstart
                .setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker view,
                            int hourOfDay, int minute) {
                        // Each picker keeps its label up to date while it turns. The label is
                        // found through the picker's parent, so both must share one LinearLayout.
                        TextView tv = (TextView) ((LinearLayout) view
                                .getParent())
                                .findViewById(R.id.tv_starttime);
                        tv.setText(ShiftUtils.formatTime(hourOfDay, minute,
                                use24Hour));
                    }
                });

        tv = (TextView) inflaterView.findViewById(R.id.tv_endtime);
        tv
                .setText(changedShiftRow.shift.endTime != -1 ? ShiftUtils
                        .formatTimeValue(changedShiftRow.shift.endTime, use24Hour)
                        : "");
        final TimePicker tpend = (TimePicker) inflaterView
                .findViewById(R.id.tp_end);
        tpend.setIs24HourView(use24Hour);
        if (changedShiftRow.shift.endTime != -1) {
            tpend.setCurrentHour(changedShiftRow.shift.endTime / 100);
            tpend.setCurrentMinute(changedShiftRow.shift.endTime % 100);
        } else {
            tpend.setCurrentHour(0);
            tpend.setCurrentMinute(0);
        }
        tpend.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay,
                    int minute) {
                TextView tv = (TextView) ((LinearLayout) view.getParent())
                        .findViewById(R.id.tv_endtime);
                tv
                        .setText(ShiftUtils.formatTime(hourOfDay, minute,
                                use24Hour));
            }
        });

        DialogInterface.OnClickListener clearClockDlgListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clear sets both times back to -1 and brings back the clock icon. Like Set, it
                // only changes the in-memory entry until onPause saves it.
                changedShiftRow.shift.startTime = -1;
                changedShiftRow.shift.endTime = -1;
                showClockTime(changedShiftRow.row);
            }
        };

        DialogInterface.OnClickListener setClockDlgListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int hour, min;
                hour = tpstart.getCurrentHour();
                min = tpstart.getCurrentMinute();
                // Packs the picked time as hour * 100 + minute, so 8:05 becomes 805, the same form
                // the dialog decodes when it opens.
                changedShiftRow.shift.startTime = hour * 100 + min;
                hour = tpend.getCurrentHour();
                min = tpend.getCurrentMinute();
                changedShiftRow.shift.endTime = hour * 100 + min;
                showTextTime(changedShiftRow.row, changedShiftRow.shift);
            }
        };

        DialogInterface.OnClickListener cancelClockDlgListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        };

        dlg.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.set), setClockDlgListener);
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.cancel), cancelClockDlgListener);
        dlg.setButton(DialogInterface.BUTTON_NEUTRAL,
                getString(R.string.clear), clearClockDlgListener);
        dlg.setView(inflaterView);
        dlg.show();
    }

    // add shift row
    private View createShiftRow(ShiftEntry entry) {
        // Inflates one row and wires its controls. The caller must add the returned view to
        // shiftContainer and a matching ShiftRow to shiftRows.
        View shiftRow = View.inflate(this, R.layout.listitem_shift, null);
        final EditText et = (EditText) shiftRow.findViewById(R.id.et_name);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.setBackgroundResource(hasFocus ? R.drawable.edittext_focus
                        : R.drawable.edittext_notfocus);
            }
        });
        et.setText(entry.name);

        final TextView tv = (TextView) shiftRow
                .findViewById(R.id.tv_colorpicker);
        // entry.color must be a string that Color.parseColor accepts, otherwise it throws
        // IllegalArgumentException.
        tv.setBackgroundColor(Color.parseColor(entry.color));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // colorTarget holds the tapped swatch for the listener below and is cleared after
                // a pick. A callback that finds it null returns early.
                colorTarget = (TextView) v;
                ColorPickerDialog colorPanel = new ColorPickerDialog();
                ColorSelectListener csl = new ColorSelectListener() {
                    @Override
                    public void onColorSelected(View view, int color) {
                        if (colorTarget == null)
                            return;
                        // The swatch sits three layouts below the row root; the root is used to
                        // find the row's ShiftRow.
                        LinearLayout parent1 = (LinearLayout) colorTarget.getParent();
                        LinearLayout parent2 = (LinearLayout) parent1.getParent();
                        LinearLayout row = (LinearLayout) parent2.getParent();
                        int idx = indexOfRow(row);
                        colorTarget.setBackgroundColor(color);
                        // The color is saved as 8-digit ARGB hex, so 0xFF3366CC gives "#FF3366CC".
                        // It goes into ShiftRow.colorHex, which saveShifts writes, not into the
                        // entry's color.
                        if (idx != -1)
                            shiftRows.get(idx).colorHex = String.format("#%08X",
                                    color);
                        colorTarget = null;
                    }
                };
                colorPanel.showColorPanel(SettingActivity.this, false, true, csl);
            }
        });

        CheckBox cbShiftUsage = (CheckBox) shiftRow
                .findViewById(R.id.cb_showshift);
        // A checked box means shown: it is checked unless hide is 1, and saveShifts turns an
        // unchecked box back into 1.
        cbShiftUsage.setChecked(entry.hide != 1); // reverse

        final ImageView ivClock = (ImageView) shiftRow
                .findViewById(R.id.iv_shifttime);
        ivClock.setImageResource(clockIcon);
        ivClock.setOnClickListener(timeClickListener);

        LinearLayout timeTextContainer = (LinearLayout) shiftRow
                .findViewById(R.id.ll_shifttime_text);
        timeTextContainer.setOnClickListener(timeTextListener);

        ImageView removeView = (ImageView) shiftRow
                .findViewById(R.id.iv_removeshift);
        removeView.setOnClickListener(removeListener);

        // Either time being set switches the row to the text form. Rows with both times unset keep
        // the clock icon.
        if (entry.startTime != -1 || entry.endTime != -1) {
            showTextTime(shiftRow, entry);
        }

        LinearLayout up = (LinearLayout) shiftRow.findViewById(R.id.ll_up);
        up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveShiftUp(v);
            }
        });
        LinearLayout down = (LinearLayout) shiftRow.findViewById(R.id.ll_down);
        down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveShiftDown(v);
            }
        });

        // refresh the layout
        LinearLayout moverl = (LinearLayout) shiftRow
                .findViewById(R.id.ll_shiftsetting_move);
        LinearLayout basicrl = (LinearLayout) shiftRow
                .findViewById(R.id.ll_shiftsetting_basic);
        // A new row follows the current mode, so a row added while reordering shows its arrows.
        // Which arrows are visible is settled by the caller's refreshArrows.
        if (currentMode == basicMode) {
            moverl.setVisibility(View.GONE);
            basicrl.setVisibility(View.VISIBLE);
        } else if (currentMode == moveMode) {
            basicrl.setVisibility(View.GONE);
            moverl.setVisibility(View.VISIBLE);
        }
        return shiftRow;
    }

    // save
    private void saveShifts(boolean clear) {
        // When clear is true, the views are detached first. The loop still reads names and boxes
        // through the row views held in shiftRows.
        if (clear)
            shiftContainer.removeAllViews();
        // shiftRows is first assigned in reloadShifts.
        if (shiftRows == null)
            return;
        for (int i = 0; i < shiftRows.size(); i++) {
            ShiftRow shiftRow = shiftRows.get(i);
            LinearLayout row = shiftRow.row;
            EditText et = (EditText) row.findViewById(R.id.et_name);
            String name = et.getEditableText().toString();
            CheckBox cb = (CheckBox) row.findViewById(R.id.cb_showshift);
            // Holds 1 when the box is unchecked, the same meaning as entry.hide.
            int showShift = !cb.isChecked() ? 1 : 0;
            int id = shiftRow.shift.id;
            // Rows whose name is empty and whose color string equals "#00000000" are skipped and
            // not saved.
            if (name.length() == 0 && shiftRow.colorHex.equals("#00000000"))
                continue;
            // The list position i is passed along with the id, and since shiftRows mirrors the
            // container, this is the order on screen.
            ShiftEntryDao.saveShift(this, name, shiftRow.colorHex, id, showShift,
                    shiftRow.shift.startTime, shiftRow.shift.endTime, i);
        }
    }

    // show/edit nickname
    private void showNicknameDialog() {
        // The field starts with the current nickname. Confirm trims leading spaces, stores the
        // result under PREF_NICKNAME and shows it on the button, or notsetyet when it is empty.
        // Cancel changes nothing.
        final EditText editText = new EditText(this);
        editText.setText(nickname);
        final AlertDialog.Builder dlg = new AlertDialog.Builder(SettingActivity.this);
        dlg.setTitle(R.string.nickname_hint).setView(editText)
                .setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                nickname = editText.getEditableText().toString();
                                nickname = ShiftUtils.trimLeadingSpaces(nickname);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("PREF_NICKNAME",
                                        nickname);
                                if (nickname.length() == 0)
                                    nicknameButton.setText(R.string.notsetyet);
                                else
                                    nicknameButton.setText(nickname);
                                editor.commit();
                            }
                        }).setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // do nothing
                            }
                        }).show();
    }

    // delete
    private void confirmDelete(final LinearLayout row, final int idx,
            final int shiftId) {
        // Confirm removes the shift from storage, from shiftRows and from the screen, using the
        // index and row captured when the dialog opened.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ShiftEntryDao.deleteShift(SettingActivity.this, shiftId);
                shiftRows.remove(idx);
                shiftContainer.removeView(row);
            }
        };
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        };
        builder.setPositiveButton(R.string.confirm, clickListener);
        builder.setNegativeButton(R.string.cancel, cancelListener);
        AlertDialog dlg = builder.create();
        final View ck = View.inflate(SettingActivity.this,
                R.layout.dialog_deletewarning_withcb, null);
        TextView cbmsg = (TextView) ck.findViewById(R.id.tv_cbmsg);
        cbmsg.setText(R.string.dontasknexttime);
        final CheckBox cb = (CheckBox) ck.findViewById(R.id.cb_dontshowagain);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // Ticking the box stores false so later removals skip this dialog. Unticking
                // removes the key, which the remove listener then reads as the default true.
                SharedPreferences.Editor editor = prefs.edit();
                if (!isChecked)
                    editor.remove("PREF_REMOVESHIFTHINT");
                else
                    editor.putBoolean("PREF_REMOVESHIFTHINT",
                            false);
                editor.commit();
                cb.setChecked(isChecked);
            }
        });
        dlg.setView(ck);
        dlg.show();
    }

    /**
     * Pairs an inflated row with its ShiftEntry. colorHex starts as the entry's color and takes
     * picker changes, while times are written straight into shift.
     */
    class ShiftRow {
        LinearLayout row;
        ShiftEntry shift;
        String colorHex;

        ShiftRow(LinearLayout row, ShiftEntry shift) {
            this.row = row;
            this.shift = shift;
            this.colorHex = shift.color;
        }
    }

    public boolean shouldReset;
    private boolean hasActionBar;
    private SharedPreferences prefs;
    private TextView colorTarget;

    private Button addShiftButton, settingModeButton, nicknameButton,
            alarmButton, allowanceButton, shifthourButton, shiftnoteButton,
            defaultLanguageButton;
    private TextView nicknameTitle, alarmTitle, allowanceTitle, shifthourTitle,
            shiftTypeTitle, shiftnoteTitle, shiftNameTimeSpinnerLabel,
            showShiftUsage;
    private Spinner shiftNameTimeSpinner;
    /**
     * Same order as shiftContainer's children: index i describes child i.
     */
    private ArrayList<ShiftRow> shiftRows;
    private LinearLayout shiftContainer;
    private SettingsPanel sysPanel;
    private WidgetSettingsPanel widgetPanel;
    private GeneralSettingsPanel uiPanel;
    private CalendarSettingPanel calendarPanel;

    /**
     * The two row layouts. currentMode picks between them in applyMode and createShiftRow, and
     * modeListener toggles it.
     */
    private final int moveMode = 2, basicMode = 1;
    private int currentMode = basicMode;

    private ColorStateList defaultTextColors, defaultButtonColors;
    /**
     * shiftTimeMode is the spinner position loaded from PREF_SHIFTTIME. clockIcon is the drawable
     * that refreshTheme picks for the clock on newly created rows.
     */
    private int shiftTimeMode, clockIcon;
    /**
     * Set in onResume from the language. It decides the time text format, the text size and which
     * dialog layout is inflated.
     */
    private boolean use24Hour;
    private final int defaultMode = basicMode;

}
