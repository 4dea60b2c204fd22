/*
 * Shows the cloud menu for the signed-in Firebase user: an account row, a sync row that expands an
 * upload/download panel, a friends row, and links for usage and terms. onCreate builds the rows
 * into cloudLayout. Each onResume registers accountReceiver, rebuilds the Account from the current
 * Firebase user and asks CloudDatabase.loadAccount for the stored record. The receiver then fills
 * in userId and nickname, swaps the processing view for the menu and unregisters itself. The sync
 * and friend rows won't act until userId is non-empty, and with no signed-in user the screen
 * closes.
 */
package dormerix.shifttable.firebase;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;

public class CloudMenuActivity extends Activity {

    /**
     * Id for a return menu item; onOptionsItemSelected checks it, though this activity's options
     * menu adds no items.
     */
    private final int returnMenuId = Menu.FIRST;

    private ScrollView mainScreen;
    private View accountItem, syncItem, friendItem, uploadDownloadView;
    private LinearLayout processingLayout, cloudLayout, stateLayout;
    private TextView usageView, termsView, messageText, stateText, noticeText;
    private Button downloadButton, uploadButton;
    /**
     * Built in the constructor so the same instance can be registered in onResume and unregistered
     * in onPause.
     */
    private BroadcastReceiver accountReceiver;
    private LocalBroadcastManager bcManager;
    private FirebaseAuth auth;
    /**
     * Replaced on every onResume; the account and friend rows pass it to other screens as
     * EXTRA_ACCOUNT.
     */
    private Account account;
    /**
     * uploadExpanded records whether the upload/download panel under the sync row is open.
     */
    private boolean hasActionBar, uploadExpanded;
    private SharedPreferences preferences;

    public CloudMenuActivity() {
        // Handles the account lookup result once, then stops listening
        accountReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // EXTRA_ACTION isn't checked, so the first broadcast with the shared action after
                // registration is handled as the account result.
                processingLayout.setVisibility(View.GONE);
                cloudLayout.setVisibility(View.VISIBLE);
                String key = intent.getStringExtra("EXTRA_KEY");
                String value = intent.getStringExtra("EXTRA_VALUE");
                // A non-null key means accounts/<uid> exists; its userid and nickname become the
                // account's, which enables the sync and friend rows. A missing record leaves
                // userId as it was and shows the account-required message.
                if (key != null) {
                    messageText.setVisibility(View.GONE);
                    account.userId = key;
                    account.nickname = value;

                } else {
                    messageText.setVisibility(View.VISIBLE);
                    messageText.setText(R.string.cloudaccountisrequired);
                }
                if (bcManager != null)
                    bcManager = LocalBroadcastManager.getInstance(CloudMenuActivity.this);
                // Once removed, later broadcasts from other operations with the same action are no
                // longer read as account results while this screen stays resumed.
                bcManager.unregisterReceiver(this);
            }
        };
    }

    /**
     * Inflates the upload/download panel, wires its two buttons and keeps references to its state
     * views; onCreate adds the returned view to cloudLayout.
     */
    private View bindUploadDownload(int layoutId) {
        View view = LayoutInflater.from(this).inflate(layoutId, null);
        uploadButton = view.findViewById(R.id.btn_upload);
        uploadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                upload();
            }
        });
        downloadButton = view.findViewById(R.id.btn_download);
        downloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                download();
            }
        });
        stateText = view.findViewById(R.id.tv_state);
        stateLayout = view.findViewById(R.id.ll_state);
        return view;
    }

    /**
     * Inflates one menu row from menuItem's icon, title and subtitle. The state image stays
     * visible unless menuItem.state is -1; for the sync row the click handler swaps that image on
     * each toggle.
     */
    private View bindMenuItem(CloudMenuItem menuItem, int layoutId) {
        View view = LayoutInflater.from(this).inflate(layoutId, null);
        ImageView icon = view.findViewById(R.id.iv_icon);
        icon.setImageResource(menuItem.iconRes);
        TextView title = view.findViewById(R.id.tv_title);
        title.setText(menuItem.title);
        TextView subtitle = view.findViewById(R.id.tv_subtitle);
        subtitle.setText(menuItem.subtitle);
        ImageView state = view.findViewById(R.id.iv_state);
        if (menuItem.state == -1)
            state.setVisibility(View.GONE);
        return view;
    }

    private void upload() {

    }

    private void download() {

    }

    /**
     * Recolors the processing, terms, usage and notice texts. Only background value 4 changes
     * anything; any other value keeps the layout's colors.
     */
    private void applyTextColors(int background) {
        if (background == 4) {
            TextView processingView = findViewById(R.id.tv_processing);
            processingView.setTextColor(Color.GRAY);
            termsView.setTextColor(Color.parseColor("#B0E2FF"));
            usageView.setTextColor(Color.parseColor("#B0E2FF"));
            noticeText.setTextColor(Color.parseColor("#EEAEEE"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasActionBar = false;
        android.app.ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            hasActionBar = true;
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
        }
        preferences = this.getSharedPreferences("PREF_FILE", Context.MODE_PRIVATE);
        // finish() only schedules the close, so the rest of onCreate still runs after this check
        // fails.
        if (!ShiftUtils.isDeveloperSigned(this))
            finish();
        // Background theme index from preferences, 3 when unset; GoogleLoginActivity reads the
        // same key.
        int background = preferences.getInt("PREF_BACKGROUND", 3);
        ShiftUtils.applyOrientation(this, preferences);
        setContentView(R.layout.activity_firebase_cloudmenu);
        mainScreen = findViewById(R.id.cloudmenu_mainscreen);
        ShiftUtils.setBackgroundTheme(mainScreen, background);
        cloudLayout = findViewById(R.id.ll_cloudmenu);
        processingLayout = findViewById(R.id.ll_processing);
        messageText = findViewById(R.id.tv_message);

        // Each row comes from the same row layout and is appended to cloudLayout in the order
        // account, sync, panel, friends.
        accountItem = bindMenuItem(new CloudMenuItem(R.drawable.cloud_account, getString(R.string.accountsetting), getString(R.string.betatesting), "", 0), R.layout.listitem_cloudmenulist);
        accountItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(CloudMenuActivity.this, CloudAccountActivity.class);
                // Passes the account as loaded so far; its userId and nickname are filled only
                // once the lookup broadcast has arrived.
                intent.putExtra("EXTRA_ACCOUNT", account);
                startActivity(intent);
            }
        });
        cloudLayout.addView(accountItem);

        syncItem = bindMenuItem(new CloudMenuItem(R.drawable.cloud_sync, getString(R.string.cloudshift), getString(R.string.betatesting), "", 0), R.layout.listitem_cloudmenulist);
        syncItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty userId means no account record has been found for this Firebase user
                // yet.
                if (account.userId.length() == 0)
                    Toast.makeText(CloudMenuActivity.this, R.string.cloudaccountisrequired, Toast.LENGTH_SHORT).show();
                else {
                    // Toggle the upload/download panel
                    ImageView imgState = syncItem.findViewById(R.id.iv_state);
                    if (uploadExpanded) {
                        uploadDownloadView.setVisibility(View.GONE);
                        imgState.setImageResource(R.drawable.list_close);
                        uploadExpanded = false;
                    } else {
                        uploadDownloadView.setVisibility(View.VISIBLE);
                        imgState.setImageResource(R.drawable.list_open);
                        uploadExpanded = true;
                    }
                }
            }
        });
        // The panel starts hidden and is added right after syncItem, so it opens directly beneath
        // that row.
        uploadExpanded = false;
        uploadDownloadView = bindUploadDownload(R.layout.view_clouduploaddownload);
        uploadDownloadView.setVisibility(View.GONE);
        cloudLayout.addView(syncItem);
        cloudLayout.addView(uploadDownloadView);

        friendItem = bindMenuItem(new CloudMenuItem(R.drawable.cloud_friend, getString(R.string.friendmgr), getString(R.string.betatesting), "", 0), R.layout.listitem_cloudmenulist);
        friendItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (account.userId.length() == 0)
                    Toast.makeText(CloudMenuActivity.this, R.string.cloudaccountisrequired, Toast.LENGTH_SHORT).show();
                else {
                    Intent intent = new Intent();
                    intent.setClass(CloudMenuActivity.this, CloudFriendActivity.class);
                    intent.putExtra("EXTRA_ACCOUNT", account);
                    startActivity(intent);
                }
            }
        });
        cloudLayout.addView(friendItem);
        usageView = findViewById(R.id.tv_cloudusage);
        SpannableString usageText = new SpannableString(getString(R.string.howtouse));
        usageText.setSpan(new UnderlineSpan(), 0, usageText.length(), 0);
        usageView.setText(usageText);
        // The usage link is hidden, and its click does nothing.
        usageView.setVisibility(View.GONE);
        usageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        termsView = findViewById(R.id.tv_terms);
        SpannableString termsText = new SpannableString(getString(R.string.cloud_terms));
        termsText.setSpan(new UnderlineSpan(), 0, termsText.length(), 0);
        termsView.setText(termsText);
        // Opens the login screen with EXTRA_VIEWTERMS set, which keeps that screen open instead of
        // it forwarding straight back to the menu.
        termsView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(CloudMenuActivity.this, GoogleLoginActivity.class);
                intent.putExtra("EXTRA_VIEWTERMS", true);
                startActivity(intent);
            }
        });
        noticeText = findViewById(R.id.tv_notice);
        if (background == 4)
            applyTextColors(background);
        // Taken last; onResume reads it to find the signed-in user.
        auth = FirebaseAuth.getInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the return item is never offered; only the
        // action-bar home button closes the screen from the menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == returnMenuId || (id == android.R.id.home && hasActionBar)) {
            this.finish();
            return true;
        }
        // Any selected item returns true, whether or not it closed the screen.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        bcManager.unregisterReceiver(accountReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration comes before loadAccount so the reply can't arrive before the receiver is
        // listening.
        bcManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter("shifttable.FIREBASE.OPERATION");
        bcManager.registerReceiver(accountReceiver, intentFilter);
        if (auth != null) {
            FirebaseUser firebaseUser = auth.getCurrentUser();
            if (firebaseUser != null) {
                // Rebuilt from the Firebase uid and email on each resume; the lookup result then
                // fills userId and nickname, so returning from another screen reloads the stored
                // record.
                account = new Account(firebaseUser.getUid(), "", firebaseUser.getEmail(), "", 1);
                CloudDatabase.getInstance().loadAccount(this, account.uid);
                return;
            }
        }
        // Reached only when there is no FirebaseAuth instance or no signed-in user; the menu
        // closes.
        this.finish();
    }
}
