/*
 * Shows the user's cloud friends in three lists by relation, and searches for another user id.
 * onResume registers a local broadcast receiver and asks CloudDatabase for the friend list.
 * Broadcast action 6 delivers that list, and action 7 delivers the answer to a remote id search.
 * The retrieved list is kept in friends and checked first when searching, so known ids skip the
 * remote lookup. createFriendView builds one row per friend and uses the relation code to pick its
 * icon and visible controls. showFriendList places those rows in the matching container.
 */
package dormerix.shifttable.firebase;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;

public class CloudFriendActivity extends Activity {

    /**
     * The return item is added only without an action bar. The refresh item is always added.
     */
    private final int backMenuId = Menu.FIRST;
    private final int refreshMenuId = Menu.FIRST + 1;

    private boolean hasActionBar;
    private SharedPreferences prefs;
    private LocalBroadcastManager broadcastManager;
    /**
     * EXTRA_VALUE changes meaning with the action: under 7 it is read as a string holding a name
     * or id, and under 6 as a parcelable list of CloudFriend. Actions other than 6 and 7 are
     * ignored.
     */
    private final BroadcastReceiver friendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int action = intent.getIntExtra("EXTRA_ACTION", 0);
            String key = intent.getStringExtra("EXTRA_KEY");
            String friendName = intent.getStringExtra("EXTRA_VALUE");

            if (action == 6) {  // friend list retrieved
                // On failure the progress row stays visible and the search button stays disabled.
                if (key != null) {
                    stateLayout.setVisibility(View.GONE);
                    // Replaces the cached list that findLocalFriend searches.
                    friends = intent.getParcelableArrayListExtra("EXTRA_VALUE");
                    showFriendList(friends);
                    searchButton.setEnabled(true);
                } else {
                    Toast.makeText(CloudFriendActivity.this, R.string.failtoretrievefriendlist, Toast.LENGTH_SHORT).show();
                }
            }
            else if (action == 7) {  // search result for an id
                if (key != null) {
                    // Built with relation 0, so its row shows the send-invitation button and hides
                    // the response panel and the name.
                    CloudFriend friend = new CloudFriend(key, 0, friendName);
                    View view = createFriendView(friend, language, true);
                    stateLayout.setVisibility(View.GONE);
                    searchResultText.setVisibility(View.GONE);
                    searchResultLayout.addView(view);
                } else {
                    // When nothing is found, the EXTRA_VALUE string begins the message.
                    String msg = friendName + " " + getString(R.string.notregisteryet);
                    showMessage(msg);
                }
            }

        }
    };

    private Account account;

    private ScrollView scrollView;
    private LinearLayout stateLayout;
    private LinearLayout searchResultLayout;
    private LinearLayout friendListLayout, waitYouListLayout, waitFriendListLayout;
    private TextView searchResultText;
    private TextView emptyFriendText, emptyWaitYouText, emptyWaitFriendText;

    private Button searchButton;
    private EditText searchInput;

    /**
     * Stays null until the first successful action 6. findLocalFriend treats null as no match.
     */
    private ArrayList<CloudFriend> friends;

    /**
     * Derived in onCreate from the PREF_LANGUAGE index.
     */
    private String language;

    /**
     * Inflates a new row on every call, with no parent. Relation codes outside 0–3 match no case,
     * so every control stays visible.
     */
    private View createFriendView(CloudFriend friend, String lang, boolean isSearchResult) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.listitem_friend, null);
        ImageView relationIcon = (ImageView)view.findViewById(R.id.iv_icon);
        TextView friendIdText = (TextView)view.findViewById(R.id.tv_friendid);
        Button inviteButton = (Button)view.findViewById(R.id.btn_invite);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        LinearLayout responseLayout = (LinearLayout)view.findViewById(R.id.ll_response);
        Button acceptButton = (Button)view.findViewById(R.id.btn_accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        Button declineButton = (Button)view.findViewById(R.id.btn_decline);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        Button removeButton = (Button)view.findViewById(R.id.btn_remove);
        TextView nicknameText = (TextView)view.findViewById(R.id.tv_retrievenickname);

        friendIdText.setText(friend.id);

        // Relation 0 shows only the invite button. Relation 1 shows the name and the remove
        // button. Relation 2 shows the accept/decline panel and nothing else. Relation 3 shows a
        // resend button.
        switch (friend.relation) {
        case 0:   // no relation
            relationIcon.setImageResource(R.drawable.cloud_norelation);
            // hide response panel
            responseLayout.setVisibility(View.GONE);
            // hide name
            nicknameText.setVisibility(View.GONE);
            // button to send an invitation
            inviteButton.setText(R.string.sendinvitation);
            break;
        case 1:    // those whose status is friend connect
            relationIcon.setImageResource(R.drawable.cloud_friendconnect);
            // hide response panel
            responseLayout.setVisibility(View.GONE);
            // hide invite button
            inviteButton.setVisibility(View.GONE);
            break;
        case 2:    // others have invited you
            relationIcon.setImageResource(R.drawable.cloud_waityou);
            // hide invite button
            inviteButton.setVisibility(View.GONE);
            // hide your friend name
            nicknameText.setVisibility(View.GONE);
            // hide remove button
            removeButton.setVisibility(View.GONE);
            break;
        case 3:    // waiting for friend response
            relationIcon.setImageResource(R.drawable.cloud_waitfriend);
            // hide response panel
            responseLayout.setVisibility(View.GONE);
            // hide name
            nicknameText.setVisibility(View.GONE);
            // button to resend an invitation
            inviteButton.setText(R.string.resendinvitation);
            break;
        }

        return view;
    }

    /**
     * Looks up the section titles by id and recolors them with the bound fields, so it must run
     * after all fields are assigned. onCreate calls it last.
     */
    private void applyTextColors() {
        TextView titleText;
        titleText = (TextView)findViewById(R.id.tv_state);
        titleText.setTextColor(Color.GRAY);
        titleText = (TextView)findViewById(R.id.tv_searchfriend);
        titleText.setTextColor(Color.GRAY);
        searchResultText.setTextColor(Color.parseColor("#EEAEEE"));
        searchInput.setTextColor(Color.GRAY);
        searchButton.setTextColor(Color.WHITE);
        titleText = (TextView)findViewById(R.id.tv_friends);
        titleText.setTextColor(Color.GRAY);
        emptyFriendText.setTextColor(Color.GRAY);
        titleText = (TextView)findViewById(R.id.tv_waityou);
        titleText.setTextColor(Color.GRAY);
        emptyWaitYouText.setTextColor(Color.GRAY);
        titleText = (TextView)findViewById(R.id.tv_waitfriend);
        titleText.setTextColor(Color.GRAY);
        emptyWaitFriendText.setTextColor(Color.GRAY);
    }

    /**
     * Replaces the progress row with a text message in the search area.
     */
    private void showMessage(String msg) {
        stateLayout.setVisibility(View.GONE);
        searchResultText.setVisibility(View.VISIBLE);
        searchResultText.setText(msg);
    }

    /**
     * Makes every empty-list label visible again. showFriendList then hides each label once a row
     * lands in its list.
     */
    private void clearFriendLists() {
        emptyFriendText.setVisibility(View.VISIBLE);
        emptyWaitYouText.setVisibility(View.VISIBLE);
        emptyWaitFriendText.setVisibility(View.VISIBLE);
        friendListLayout.removeAllViews();
        waitYouListLayout.removeAllViews();
        waitFriendListLayout.removeAllViews();
    }

    /**
     * Rows with relation 0 are built but not added anywhere, because layout stays null. For
     * example, relations [1, 3, 0] add one row to the friend list and one to the
     * waiting-for-friend list, while the waiting-for-you list keeps its empty label.
     */
    private void showFriendList(ArrayList<CloudFriend> friends) {
        clearFriendLists();
        for (int i = 0; i < friends.size(); i++) {
            View view;
            CloudFriend friend = friends.get(i);
            LinearLayout layout = null;

            view = createFriendView(friend, language, false);

            switch (friend.relation) {
            case 1:    // friends
                emptyFriendText.setVisibility(View.GONE);
                layout = friendListLayout;
                break;
            case 2:    // others have invited you
                emptyWaitYouText.setVisibility(View.GONE);
                layout = waitYouListLayout;
                break;
            case 3:    // waiting for friend
                emptyWaitFriendText.setVisibility(View.GONE);
                layout = waitFriendListLayout;
                break;
            }

            if (layout != null) {
                layout.addView(view);
            }
        }
    }

    /**
     * Uses an exact, case-sensitive match on id. On the first hit the row is shown as the search
     * result and true is returned, so no remote lookup follows.
     */
    private boolean findLocalFriend(String userId) {
        if (friends != null) {
            for (int i = 0; i < friends.size(); i++) {
                CloudFriend friend = friends.get(i);
                if (friend.id.equals(userId)) {
                    View view = createFriendView(friend, language, true);
                    stateLayout.setVisibility(View.GONE);
                    searchResultText.setVisibility(View.GONE);
                    searchResultLayout.addView(view);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hasActionBar = false;
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            hasActionBar = true;
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
        }

        prefs = getSharedPreferences("PREF_FILE", Context.MODE_PRIVATE);
        int background = prefs.getInt("PREF_BACKGROUND",3);
        // The language index defaults to 0 and is turned into a code by ShiftUtils.
        int index = prefs.getInt("PREF_LANGUAGE", 0);
        language = ShiftUtils.getLanguageCode(this, index);
        ShiftUtils.applyOrientation(this, prefs);

        setContentView(R.layout.activity_firebase_cloudfriend);

        stateLayout = (LinearLayout)findViewById(R.id.ll_state);
        searchInput = (EditText)findViewById(R.id.et_search);
        searchButton = (Button)findViewById(R.id.btn_search);
        // The checks run in order: empty input, the user's own id, the cached list, the
        // allowed-character pattern, and only then a remote lookup. The earlier checks all answer
        // locally.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the previous result and shows the progress row before a new search
                // starts.
                searchResultText.setVisibility(View.GONE);
                searchResultLayout.removeAllViews();
                stateLayout.setVisibility(View.VISIBLE);
                String friendId = searchInput.getEditableText().toString();
                if (friendId.length() == 0) {
                    stateLayout.setVisibility(View.GONE);
                    searchResultText.setVisibility(View.VISIBLE);
                    searchResultText.setText(R.string.emptyid);
                } else if (friendId.equals(account.userId)) {
                    stateLayout.setVisibility(View.GONE);
                    searchResultText.setVisibility(View.VISIBLE);
                    searchResultText.setText(R.string.searchhint);
                    Toast.makeText(CloudFriendActivity.this, R.string.searchhint, Toast.LENGTH_SHORT).show();
                } else if (findLocalFriend(friendId)) {
                    // already shown from the local friend list
                } else if (!friendId.matches("[a-z0-9]+")) {
                    // ids are registered with lowercase letters and digits only
                    showMessage(friendId + " " + getString(R.string.notregisteryet));
                } else {
                    // The 7 matches the receiver's action 7 branch, which handles this result.
                    CloudDatabase.getInstance().loadPublicInfo(CloudFriendActivity.this, friendId, 7);
                }
            }
        });
        // Stays disabled until the friend list arrives under action 6, so searches run with the
        // cached list in place.
        searchButton.setEnabled(false);

        // Bound after the search listener is set, which is fine because clicks arrive only after
        // onCreate has finished.
        searchResultText = (TextView)findViewById(R.id.tv_searchresult);
        searchResultLayout = (LinearLayout)findViewById(R.id.ll_searchresult);
        friendListLayout = (LinearLayout)findViewById(R.id.ll_friendlist);
        waitYouListLayout = (LinearLayout)findViewById(R.id.ll_waityoulist);
        waitFriendListLayout = (LinearLayout)findViewById(R.id.ll_waitfriendlist);
        emptyFriendText = (TextView)findViewById(R.id.tv_empty_friend);
        emptyWaitYouText = (TextView) findViewById(R.id.tv_empty_waityou);
        emptyWaitFriendText = (TextView)findViewById(R.id.tv_empty_waitfriend);

        scrollView = (ScrollView)findViewById(R.id.cloudfriend);
        ShiftUtils.setBackgroundTheme(scrollView, background);
        if (background == 4) {
            applyTextColors();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!hasActionBar) {
            menu.addSubMenu(Menu.NONE, backMenuId, Menu.NONE, R.string.returntopreviouspage);
        }
        menu.addSubMenu(Menu.NONE, refreshMenuId, Menu.NONE, R.string.refresh);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The menu id fields are final ints initialised with constants, so they are compile-time
        // constants and can serve as case labels.
        switch(id)
        {
            case android.R.id.home:
                if (hasActionBar) {
                    finish();
                }
                break;
            case backMenuId:
                finish();
                break;
            case refreshMenuId:
                // Refresh shows the progress row and empties the lists, then reloads. The search
                // button is not disabled again during the reload.
                stateLayout.setVisibility(View.VISIBLE);
                clearFriendLists();
                CloudDatabase.getInstance().loadFriends(this, account.userId);
                break;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering here pairs with the registration in onResume, so results that arrive while
        // the screen is paused are dropped.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(friendReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(friendReceiver,
                new IntentFilter("shifttable.FIREBASE.OPERATION"));

        Intent intent = getIntent();
        account = intent.getParcelableExtra("EXTRA_ACCOUNT");

        // Reloads the friend list on every resume, using the id from the freshly read account.
        CloudDatabase.getInstance().loadFriends(this, account.userId);
    }

}
