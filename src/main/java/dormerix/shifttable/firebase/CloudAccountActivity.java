/*
 * Shows the signed-in cloud account's email, user id and nickname, and lets the user register a
 * user id and edit the nickname. onCreate binds the views and wires the click handlers. onResume
 * reads the Account parcel from the launching intent, registers a local broadcast receiver and
 * draws the id panel. Requests go through CloudDatabase, and their outcomes come back as
 * broadcasts on "shifttable.FIREBASE.OPERATION" carrying an action code and a key. The receiver
 * updates the shared account object and the views. Registering an id takes two steps: a lookup
 * answered under action 3, then, if the id is free, saveAccount, whose outcome is handled under
 * action 1.
 */
package dormerix.shifttable.firebase;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;

public class CloudAccountActivity extends Activity {

    /**
     * Menu id for the fallback "return" item, which is added only when the window has no action
     * bar.
     */
    private final int returnMenuId = Menu.FIRST;
    /**
     * Set once in onCreate; it decides whether the return menu item is added and whether the home
     * button closes the screen.
     */
    private boolean hasActionBar;
    private SharedPreferences prefs;
    private LocalBroadcastManager broadcastManager;
    /**
     * Active only between onResume and onPause. A missing EXTRA_ACTION reads as 0, which matches
     * no branch, and any action other than 4, 1 or 3 is ignored.
     */
    private final BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int action = intent.getIntExtra("EXTRA_ACTION", 0);
            String key = intent.getStringExtra("EXTRA_KEY");
            if (action == 4) {  // nickname update result
                // The progress row is hidden whatever the outcome; a null key means the update
                // failed.
                nicknameStateLayout.setVisibility(View.GONE);
                if (key != null) {
                    account.nickname = key;
                    if (account.nickname.length() > 0) {
                        nicknameButton.setText(account.nickname);
                    } else {
                        nicknameButton.setText(R.string.notsetyet);
                    }
                } else {
                    Toast.makeText(CloudAccountActivity.this, R.string.failupdatenickname, Toast.LENGTH_SHORT).show();
                }
            }
            else if (action == 1) {  // user id creation result
                // On success the displayed id comes from account.userId, which the create button
                // set before the lookup, not from the broadcast key.
                if (key != null) {  // userId exists
                    showRegisteredUserId();
                } else {
                    // Clearing userId returns the screen to the unregistered state, so the
                    // nickname button keeps refusing to open its dialog.
                    account.userId = "";
                    showError(getString(R.string.failcreateuserid));
                }
            }
            else if (action == 3) {  // lookup of the requested user id
                // A non-null key means public info already exists for this id, so registration
                // stops here.
                if (key != null) {  // userId exists, but not belongs this account, it is created by other account.
                    account.userId = "";
                    showError(getString(R.string.usedid));
                } else {
                    // write current userId to database.
                    CloudDatabase.getInstance().saveAccount(CloudAccountActivity.this, account);
                }
            }
        }
    };

    private LinearLayout userIdStateLayout;
    private LinearLayout userIdUnregisteredLayout;
    private LinearLayout nicknameStateLayout;
    private ScrollView scrollView;
    private TextView emailLabel, emailContent;
    private TextView nicknameLabel, nicknameHelp;
    private TextView userIdLabel, userIdHelp;
    private TextView userIdContent;
    private TextView userIdStateText, nicknameStateText;
    private TextView userIdErrorText;

    private Button createButton, nicknameButton;
    private EditText userIdInput;

    /**
     * Replaced from the intent on every onResume and then changed in place by the click handlers
     * and the receiver. The intent must carry EXTRA_ACCOUNT with a non-null email, or onResume
     * throws.
     */
    private Account account;

    /**
     * The dialog is prefilled with the current nickname. Confirming stores the trimmed text in
     * account, shows the nickname progress row and sends the update; the row stays visible until
     * the action 4 broadcast arrives. Cancel does nothing.
     */
    private void showNicknameDialog() {
        final EditText input = new EditText(this);
        input.setText(account.nickname);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.nickname);
        dialog.setView(input);
        dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String nickname = ShiftUtils.trimLeadingSpaces(input.getEditableText().toString());
                account.nickname = nickname;
                nicknameStateLayout.setVisibility(View.VISIBLE);
                CloudDatabase.getInstance().updateNickname(CloudAccountActivity.this, account, nickname);
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    /**
     * Accepts only the characters a–z and 0–9. For example, "abc9" passes, while "Abc" fails
     * because 'A' is neither in 'a'..'z' nor in '0'..'9'. An empty string returns true, so the
     * caller rejects empty input first.
     */
    private boolean isValidId(String id) {
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if ((c > 'z' || c < 'a') && (c > '9' || c < '0')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only for background theme 4. It must run after every view field is bound.
     */
    private void applyTextColors() {
        userIdInput.setTextColor(Color.WHITE);
        userIdLabel.setTextColor(Color.GRAY);
        emailLabel.setTextColor(Color.GRAY);
        nicknameLabel.setTextColor(Color.GRAY);
        userIdHelp.setTextColor(Color.parseColor("#B0E2FF"));
        nicknameHelp.setTextColor(Color.parseColor("#B0E2FF"));
        createButton.setTextColor(Color.WHITE);
        nicknameButton.setTextColor(Color.WHITE);
        userIdContent.setTextColor(Color.WHITE);
        emailContent.setTextColor(Color.WHITE);
        userIdStateText.setTextColor(Color.GRAY);
        nicknameStateText.setTextColor(Color.GRAY);
    }

    /**
     * Hides the progress row and brings back the id input form, with msg shown in place of the
     * registered id.
     */
    private void showError(String msg) {
        userIdStateLayout.setVisibility(View.GONE);
        userIdUnregisteredLayout.setVisibility(View.VISIBLE);
        userIdContent.setVisibility(View.GONE);
        userIdErrorText.setVisibility(View.VISIBLE);
        userIdErrorText.setText(msg);
    }

    /**
     * A non-empty userId counts as registered. Otherwise the input form is shown with the
     * idcannotbechanged text as a standing notice.
     */
    private void refreshUserIdState() {
        if (account.userId.length() > 0) {
            showRegisteredUserId();
        } else {
            userIdStateLayout.setVisibility(View.GONE);
            userIdUnregisteredLayout.setVisibility(View.VISIBLE);
            userIdContent.setVisibility(View.GONE);
            userIdErrorText.setVisibility(View.VISIBLE);
            userIdErrorText.setText(R.string.idcannotbechanged);
        }
    }

    /**
     * Also refreshes the nickname button, because a nickname can be edited only once an id exists.
     */
    private void showRegisteredUserId() {
        userIdStateLayout.setVisibility(View.GONE);
        userIdUnregisteredLayout.setVisibility(View.GONE);
        userIdContent.setText(account.userId);
        userIdContent.setVisibility(View.VISIBLE);
        userIdErrorText.setVisibility(View.GONE);
        if (account.nickname.length() > 0) {
            nicknameButton.setText(account.nickname);
        } else {
            nicknameButton.setText(R.string.notsetyet);
        }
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
        // Background defaults to 3. The value 4 also switches the text to white and gray at the
        // end of onCreate.
        int background = prefs.getInt("PREF_BACKGROUND",3);
        ShiftUtils.applyOrientation(this, prefs);

        setContentView(R.layout.activity_firebase_cloudaccount);

        emailLabel = (TextView)findViewById(R.id.tv_email);
        emailContent = (TextView)findViewById(R.id.tv_email_content);

        // One SpannableString serves as the text of both help labels.
        SpannableString helpStr = new SpannableString(getString(R.string.whatthisisfor));

        nicknameLabel = (TextView)findViewById(R.id.tv_nickname);
        nicknameHelp = (TextView)findViewById(R.id.tv_nickname_help);
        nicknameHelp.setText(helpStr);
        nicknameHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShiftUtils.showMessageById(CloudAccountActivity.this, R.string.nickname, R.string.nickname_desc);
            }
        });

        nicknameStateLayout = (LinearLayout)findViewById(R.id.ll_nickname_state);
        nicknameStateText = (TextView)findViewById(R.id.tv_nickname_state);

        nicknameButton = (Button)findViewById(R.id.btn_nickname);
        nicknameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The nickname depends on a registered id, so without one only a toast is shown.
                if (account.userId.length() == 0) {
                    Toast.makeText(CloudAccountActivity.this, R.string.registeranidfirst, Toast.LENGTH_SHORT).show();
                } else {
                    showNicknameDialog();
                }
            }
        });

        userIdLabel = (TextView)findViewById(R.id.tv_userid);
        userIdHelp = (TextView)findViewById(R.id.tv_userid_help);
        userIdHelp.setText(helpStr);
        userIdHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShiftUtils.showMessageById(CloudAccountActivity.this, R.string.userid, R.string.userid_desc);
            }
        });

        userIdContent = (TextView)findViewById(R.id.tv_userid_content);

        userIdStateLayout = (LinearLayout)findViewById(R.id.ll_userid_state);
        userIdUnregisteredLayout = (LinearLayout)findViewById(R.id.ll_userid_notregister);
        userIdStateText = (TextView)findViewById(R.id.tv_userid_state);
        userIdErrorText = (TextView)findViewById(R.id.tv_userid_errmsg);

        userIdInput = (EditText)findViewById(R.id.et_userid);

        createButton = (Button)findViewById(R.id.btn_create);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = userIdInput.getEditableText().toString();

                if (id.length() == 0) {
                    Toast.makeText(CloudAccountActivity.this, R.string.emptyid, Toast.LENGTH_SHORT).show();
                }
                else if (isValidId(id)) {
                    // The id is stored in account before the lookup so the receiver can save it or
                    // show it. It is cleared again if the id is taken or creation fails.
                    userIdStateLayout.setVisibility(View.VISIBLE);
                    account.userId = id;
                    // The 3 matches the receiver's action 3 branch, which handles the answer to
                    // this lookup.
                    CloudDatabase.getInstance().loadPublicInfo(CloudAccountActivity.this, account.userId, 3);
                } else {
                    Toast.makeText(CloudAccountActivity.this, R.string.onlylettersnumbers, Toast.LENGTH_SHORT).show();
                }
            }
        });

        scrollView = (ScrollView)findViewById(R.id.cloudaccount);
        ShiftUtils.setBackgroundTheme(scrollView, background);
        if (background == 4) {
            applyTextColors();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!hasActionBar) {
            menu.addSubMenu(Menu.NONE, returnMenuId, Menu.NONE, R.string.returntopreviouspage);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // && binds tighter than ||, so the return item always closes the screen, and home closes
        // it only when an action bar exists. Every item is reported as handled.
        if (id == returnMenuId || id == android.R.id.home && hasActionBar) {
            finish();
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering here pairs with the registration in onResume, so broadcasts that arrive
        // while the screen is paused are dropped.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(accountReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(accountReceiver,
                new IntentFilter("shifttable.FIREBASE.OPERATION"));

        Intent intent = getIntent();

        // Re-read from the launching intent on every resume before the panel is redrawn.
        account = intent.getParcelableExtra("EXTRA_ACCOUNT");
        if (account.email.length() > 0) {
            emailContent.setText(account.email);
        } else {
            // finish() does not return early, so refreshUserIdState still runs below.
            finish();
        }

        refreshUserIdState();
    }

}
