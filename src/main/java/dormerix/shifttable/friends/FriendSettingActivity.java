/*
 * Lists friends of the FRIEND and OFFLINE types in one list. A tap toggles a friend's hidden flag
 * and a long press opens a delete dialog. Every change is written through FriendDao and then calls
 * refreshList. refreshList rereads both types, shows the empty message when none are found, and
 * installs a fresh FriendArrayAdapter over the friends field. The click handlers index friends by
 * list position, so that field must be the list the current adapter was built from. The static
 * delete dialog is also used by OfflineFriendActivity.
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
import android.widget.AdapterView;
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
 * Cloud (type 1) and offline (type 5) friends: show or hide in the calendar list, delete.
 * @see {@link FriendArrayAdapter}
 */
public class FriendSettingActivity extends Activity {
    /**
     * True only when a HONEYCOMB or later device supplies an ActionBar; it decides between the Up
     * arrow and the menu's Save & Return item.
     */
    private boolean hasActionBar;
    private SharedPreferences prefs;
    /**
     * Theme id from PREF_BACKGROUND, default 3; compared with BACKGROUND_DARKTHEME here and handed
     * to the adapter for row colours.
     */
    private int background;
    /**
     * Replaced on every refreshList together with the adapter, so a row position always maps to
     * the same entry here.
     */
    private ArrayList<FriendEntry> friends;
    private ListView listView;
    private TextView emptyView;
    /**
     * Menu item id for Save & Return, which is added only when there is no ActionBar.
     */
    private final int saveItemId = 1;

    private void refreshList() {
        friends = FriendDao.getFriendsByType(this, FriendType.FRIEND, false);
        // OFFLINE entries are appended after the FRIEND entries, so cloud friends come first in
        // the list.
        friends.addAll(FriendDao.getFriendsByType(this, FriendType.OFFLINE, false));
        // An empty result hides the list and shows tv_empty instead, and vice versa.
        if (friends.size() == 0) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        listView.setAdapter(new FriendArrayAdapter(this, friends, background));
    }

    /** Asks before deleting the friend (and its shifts), then runs refresh; shared with OfflineFriendActivity. */
    static void showDeleteDialog(final Activity activity, final FriendEntry friend, final Runnable refresh) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(friend.toString());
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // removes the friend's shifts too
                FriendDao.deleteFriend(activity, friend.friendid);
                // refresh runs only after the delete; Cancel leaves both the data and the list
                // untouched.
                refresh.run();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog deleteDialog = builder.create();
        deleteDialog.setView(View.inflate(activity, R.layout.dialog_deletewarning, null));
        deleteDialog.show();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hasActionBar = false;
        // getActionBar exists only from HONEYCOMB on; this check keeps older devices away from it,
        // which is why NewApi is suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                hasActionBar = true;
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(false);
            }
        }

        // Mode 0 is private; the same PREF_FILE is read by the other screens in this package.
        prefs = this.getSharedPreferences("PREF_FILE", 0);
        background = prefs.getInt("PREF_BACKGROUND", 3);
        ShiftUtils.applyOrientation(this, prefs);
        setContentView(R.layout.activity_friendsetting);

        listView = (ListView) findViewById(R.id.lv_friendlist);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // show <-> hide in the calendar list
                FriendEntry friend = friends.get(position);
                // Toggles between the two states: HIDDEN becomes 0, and 0 or any other value
                // becomes HIDDEN.
                int flag = friend.friendflag == FriendFlag.HIDDEN ? 0 : FriendFlag.HIDDEN;
                // The id, nickname and type are passed back unchanged, so only the flag differs
                // from the stored entry.
                FriendDao.saveFriend(FriendSettingActivity.this, friend.friendid, friend.friendnickname,
                        friend.friendtype, flag);
                // Rereads from the database instead of editing the entry in place, so the rows
                // show what was stored.
                refreshList();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showDeleteDialog(FriendSettingActivity.this, friends.get(position), new Runnable() {
                    @Override
                    public void run() {
                        refreshList();
                    }
                });
                // Returning true consumes the long press, so the item click does not also toggle
                // the flag.
                return true;
            }
        });
        // Must be found before refreshList, which sets its visibility.
        emptyView = (TextView) findViewById(R.id.tv_empty);
        refreshList();

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.ll_friendsettingmain);
        ShiftUtils.setBackgroundTheme(mainLayout, background);
        // The empty message turns gray only under the dark theme.
        if (background == Constant.BACKGROUND_DARKTHEME) {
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
