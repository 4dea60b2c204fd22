/*
 * Manages friends of the OFFLINE type. A name typed into the edit field is stored as a new friend,
 * a tap on a row opens a rename dialog, and a long press opens the delete dialog shared with
 * FriendSettingActivity. Each change is written through FriendDao and followed by refreshList.
 * refreshList rereads the OFFLINE entries, shows the empty message when there are none, and builds
 * a new adapter over the friends field. The click handlers index friends by position, so that
 * field and the adapter must come from the same reread. The theme from preferences colours the
 * layout, the edit field and the row text.
 */
package dormerix.shifttable.friends;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import dormerix.shifttable.Constant;
import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;
import dormerix.shifttable.database.FriendDao;
import dormerix.shifttable.database.FriendEntry;

/**
 * Offline friends (type 5): calendars kept on this device only. Add, rename, remove.
 */
public class OfflineFriendActivity extends Activity {
    private boolean hasActionBar;
    private SharedPreferences prefs;
    private int background;
    /**
     * Replaced with the adapter on each refreshList; positions from the list index into it.
     */
    private ArrayList<FriendEntry> friends;
    private ListView listView;
    private TextView emptyView;
    /**
     * Source of new names; cleared only after a name is saved.
     */
    private EditText nameEdit;
    /**
     * Menu item id for Save & Return, added only when there is no ActionBar.
     */
    private final int saveItemId = 1;

    private void refreshList() {
        friends = FriendDao.getFriendsByType(this, FriendType.OFFLINE, false);
        // No offline friends hides the list and shows tv_empty; any entry reverses this.
        if (friends.size() == 0) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        // ArrayAdapter fills each row's TextView with the friend's toString(). The override only
        // sets the colour: white on the dark theme, black otherwise. It sets the colour on every
        // call, so a recycled row never keeps a stale colour.
        listView.setAdapter(new ArrayAdapter<FriendEntry>(this, R.layout.listitem_offlinefriend, friends) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // This cast works only while listitem_offlinefriend has a TextView as its root,
                // which this ArrayAdapter constructor also needs.
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setTextColor(background == Constant.BACKGROUND_DARKTHEME ? Color.WHITE : Color.BLACK);
                return tv;
            }
        });
    }

    private void addFriend() {
        String name = nameEdit.getEditableText().toString().trim();
        // Input made only of whitespace trims to empty and is ignored, so no nameless friend is
        // stored.
        if (name.length() == 0) {
            return;
        }
        // the id names the friend's shifts in shifttable
        FriendDao.saveFriend(this, "offline" + System.currentTimeMillis(), name, FriendType.OFFLINE, 0);
        // Runs only after a save; the early return for an empty name leaves the field as it was
        // typed.
        nameEdit.setText("");
        refreshList();
    }

    private void showRenameDialog(final FriendEntry friend) {
        // Reuses the shift-note dialog layout only for its et_note edit field.
        View view = View.inflate(this, R.layout.dialog_shiftnote, null);
        final EditText et = (EditText) view.findViewById(R.id.et_note);
        // Prefilled with the current nickname so the user edits it instead of retyping.
        et.setText(friend.friendnickname);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(friend.toString());
        builder.setView(view);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = et.getEditableText().toString().trim();
                // A blank new name is ignored and the old nickname kept; the dialog still closes.
                if (name.length() > 0) {
                    // The same id, type and flag are passed back, so only the nickname changes.
                    FriendDao.saveFriend(OfflineFriendActivity.this, friend.friendid, name,
                            friend.friendtype, friend.friendflag);
                    refreshList();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // show() both creates the dialog and displays it.
        builder.show();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hasActionBar = false;
        // getActionBar exists only from HONEYCOMB on; older devices skip it and fall back to the
        // menu item.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                hasActionBar = true;
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(false);
            }
        }

        // Mode 0 is private; the same PREF_FILE and theme key as the other screens.
        prefs = this.getSharedPreferences("PREF_FILE", 0);
        background = prefs.getInt("PREF_BACKGROUND", 3);
        ShiftUtils.applyOrientation(this, prefs);
        setContentView(R.layout.activity_offlinefriend);

        // Assigned before the button listener can fire, because addFriend reads it.
        nameEdit = (EditText) findViewById(R.id.et_friendname);
        Button addButton = (Button) findViewById(R.id.btn_addfriend);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFriend();
            }
        });

        listView = (ListView) findViewById(R.id.lv_friendlist);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's position indexes friends, which belongs to the adapter currently
                // shown.
                showRenameDialog(friends.get(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the delete dialog of FriendSettingActivity; its callback rereads the
                // OFFLINE list here.
                FriendSettingActivity.showDeleteDialog(OfflineFriendActivity.this, friends.get(position), new Runnable() {
                    @Override
                    public void run() {
                        refreshList();
                    }
                });
                // Returning true consumes the long press, so the rename dialog does not also open.
                return true;
            }
        });
        // Must be found before refreshList, which sets its visibility.
        emptyView = (TextView) findViewById(R.id.tv_empty);
        refreshList();

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.ll_offlinefriendmain);
        ShiftUtils.setBackgroundTheme(mainLayout, background);
        if (background == Constant.BACKGROUND_DARKTHEME) {
            // Under the dark theme the edit field gets a white background and the empty message
            // turns gray.
            nameEdit.setBackgroundColor(Color.WHITE);
            emptyView.setTextColor(Color.GRAY);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // without an ActionBar, make "Save & Return"
        if (!hasActionBar)
            menu.addSubMenu(0, saveItemId, 0, R.string.saveandreturn);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // "Save & Return" or "Up"
        if (id == saveItemId || (id == android.R.id.home && hasActionBar)) {
            finish();
        }
        return true;
    }
}
