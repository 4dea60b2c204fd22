/*
 * Drives the cloud account screen: Google sign-in exchanged for a Firebase login, the account
 * email, an editable nickname and registration of a user id. onCreate loads the stored profile
 * through CloudFriendViews.loadAccount, treats an empty stored email as signed out, builds the
 * views and starts a CloudAccountTask when signed in. The sign-in button launches Google's intent.
 * onActivityResult passes the account to signInWithGoogle, whose result goes to
 * updateAccountViews, which sets signedIn and restarts the task. The userProfile, the signedIn
 * flag and the shared prefs are the state shared between these callbacks and the background tasks
 * they start.
 */
package dormerix.shifttable.cloud;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import dormerix.shifttable.Constant;
import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;

public class CloudAccountActivity extends Activity {

    /**
     * These fields are package-private rather than private, so other classes in this package, such
     * as the tasks started here, can reach them.
     */
    LinearLayout useridStateLayout;
    LinearLayout useridNotRegisteredLayout;
    LinearLayout nicknameStateLayout;
    TextView useridContentText;
    TextView useridStateText;
    TextView nicknameStateText;
    Button nicknameButton;
    CloudUser userProfile;
    /**
     * Set to false in onCreate; onCreateOptionsMenu and the refresh item read it to decide whether
     * a refresh may start.
     */
    boolean loading;
    // for prefs
    private SharedPreferences prefs;
    // Root
    private ScrollView scrollView;
    private TextView useridText, useridHelpText;
    private TextView emailText, emailHelpText, emailContentText;
    private TextView nicknameText, nicknameHelpText;
    private EditText useridEditText;
    private Button createButton;
    private SignInButton signInButton;
    private Button signOutButton;
    /**
     * True only while a usable account is known: first from the stored email in onCreate, then
     * from the Firebase user in updateAccountViews; every server task in this class is gated on
     * it.
     */
    private boolean signedIn;
    // Actionbar
    private boolean hasActionBar;
    /**
     * Ids for menu items added with addSubMenu; onOptionsItemSelected switches on them next to
     * android.R.id.home.
     */
    private final int RETURN_MENU_ID = 1;
    private final int REFRESH_MENU_ID = 2;
    // Google 登入用戶端
    private com.google.android.gms.auth.api.signin.GoogleSignInClient googleSignInClient;
    private FirebaseAuth firebaseAuth;

    /**
     * Builds a dialog whose edit box is pre-filled with the current nickname; cancelling leaves
     * userProfile untouched.
     */
    private void showNicknameDialog() {
        // 取得原暱稱
        final EditText nicknameEdit = new EditText(this);
        nicknameEdit.setText(userProfile.nickname);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.nickname_hint);
        dialog.setView(nicknameEdit);
        // OK
        dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // 去除前面空白字元
                String nickname = ShiftUtils.trimLeadingSpaces(nicknameEdit.getEditableText().toString());
                userProfile.nickname = nickname;
                nicknameStateLayout.setVisibility(View.VISIBLE);
                // The new nickname is kept in userProfile even when signed out, but it is sent to
                // the server only while signedIn is true.
                if (signedIn) {
                    // 送給伺服器更新暱稱
                    new CloudAccountTask(CloudAccountActivity.this, prefs, userProfile, 3).start();
                }
            }
        });
        // Cancel
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dialog.show();
    }

    /**
     * Request code passed to startActivityForResult for the Google sign-in intent and matched
     * again in onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;

    // 登入 google firebase
    private void signInWithGoogle(GoogleSignInAccount account) {
        // 取得認證
        com.google.firebase.auth.AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        // 登入
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.auth.AuthResult>() {
                    // The Google ID token becomes a Firebase credential with no access token; the
                    // listener is registered with this activity, so the Tasks API detaches it when
                    // the activity stops.
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.auth.AuthResult> task) {
                        // On success the Firebase current user is passed on; any failure is
                        // reported as null, which updateAccountViews treats as signed out.
                        if (task.isSuccessful()) {
                            // 登入成功
                            com.google.firebase.auth.FirebaseUser user = firebaseAuth.getCurrentUser();
                            updateAccountViews(user);
                        } else {
                            // 如果登入失敗
                            updateAccountViews(null);
                        }
                    }
                });
    }

    // null 表示登入失敗
    private void updateAccountViews(com.google.firebase.auth.FirebaseUser user) {
        // A null user switches the screen to its signed-out state and clears userProfile.email; a
        // non-null user copies the Firebase email into the profile and shows it.
        if (user != null) {
            signedIn = true;
            // 顯示登出按鈕
            signOutButton.setVisibility(View.VISIBLE);
            // 隱藏登入按鈕
            signInButton.setVisibility(View.GONE);
            // 設定
            userProfile.email = user.getEmail();
            emailContentText.setText(userProfile.email);
        } else {
            // 登入失敗
            signedIn = false;
            // 隱藏登出按鈕
            signOutButton.setVisibility(View.GONE);
            // 顯示登入按鈕
            signInButton.setVisibility(View.VISIBLE);
            // 設定
            userProfile.email = "";
            // The email row shows a sign-in prompt instead of an address while signed out.
            emailContentText.setText(R.string.signinfirst);
        }
        // nickname
        nicknameButton.setText(R.string.notsetyet);
        // 先不能編輯
        nicknameButton.setEnabled(false);
        // The nickname button is reset to "not set yet" and disabled before this point, so an old
        // nickname is not shown while a new account load is starting.
        if (signedIn) {
            new CloudAccountTask(this, prefs, userProfile, false).start();
        } else {
            // 隱藏狀態佈局
            useridStateLayout.setVisibility(View.GONE);
            // 顯示帳號失敗訊息
            useridContentText.setVisibility(View.VISIBLE);
            useridContentText.setText(R.string.emailfail);
        }
    }

    // 檢查是否為有效識別碼
    private boolean isValidUserId(String userid) {
        // 小寫與數字
        for (int i = 0; i < userid.length(); ++i) {
            // Accepts only 'a' to 'z' and '0' to '9'. "ab12" passes. "Ab1" fails on 'A', which is
            // below 'a' and above '9'. An empty string returns true, so callers must test
            // emptiness first.
            char c = userid.charAt(i);
            if ((c > 'z' || c < 'a') && (c > '9' || c < '0')) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are ignored here after the superclass has seen them.
        if (requestCode == RC_SIGN_IN) {
            // getResult throws ApiException when Google sign-in failed or was cancelled; the catch
            // then resets the views to signed out.
            com.google.android.gms.tasks.Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // 等有結果
                GoogleSignInAccount account = task.getResult(com.google.android.gms.common.api.ApiException.class);
                // login firebase
                signInWithGoogle(account);
            } catch (com.google.android.gms.common.api.ApiException e) {
                updateAccountViews(null);
            }
        }
    }

    // 顏色設定為黑色系
    private void applyTextColors() {
        // Called from onCreate only when the dark background theme is chosen, so text stays
        // readable on it.
        useridEditText.setTextColor(Color.WHITE);
        // 設定標題
        useridText.setTextColor(Color.GRAY);
        emailText.setTextColor(Color.GRAY);
        nicknameText.setTextColor(Color.GRAY);
        // 說明
        useridHelpText.setTextColor(Color.parseColor("#B0E2FF"));
        emailHelpText.setTextColor(Color.parseColor("#B0E2FF"));
        nicknameHelpText.setTextColor(Color.parseColor("#B0E2FF"));
        // 按鈕
        createButton.setTextColor(Color.WHITE);
        // Text
        nicknameButton.setTextColor(Color.WHITE);
        useridContentText.setTextColor(Color.WHITE);
        emailContentText.setTextColor(Color.WHITE);
        // 狀態
        useridStateText.setTextColor(Color.GRAY);
        nicknameStateText.setTextColor(Color.GRAY);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 設定為沒有載入
        loading = false;
        hasActionBar = false;
        // 取得標題動作列物件
        ActionBar actionbar = getActionBar();
        if (actionbar != null) {
            hasActionBar = true;
            // 顯示Home健為返回鍵
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowHomeEnabled(false);
        }
        // for prefs
        prefs = getSharedPreferences("PREF_FILE", Activity.MODE_PRIVATE);
        // With no saved background, theme 3 is used.
        int theme = prefs.getInt("PREF_BACKGROUND", 3);
        // Device UI
        ShiftUtils.applyOrientation(this, prefs);
        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.activity_cloudaccount);

        // 載入使用者
        userProfile = CloudFriendViews.loadAccount(this, prefs);
        // Starts as true and is cleared below when the stored profile has no email.
        signedIn = true;

        // 登入
        signInButton = (SignInButton) findViewById(R.id.btn_signin);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent signInIntent = googleSignInClient.getSignInIntent();
                // googleSignInClient is built at the end of onCreate with requestIdToken, which
                // supplies the ID token that signInWithGoogle needs.
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });

        // 登出
        signOutButton = (Button) findViewById(R.id.btn_signout);
        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 移除資料
                SharedPreferences.Editor editor = prefs.edit();
                // Sign-out removes the same four account keys that onCreate clears; commit writes
                // them synchronously before the sign-out calls run.
                editor.remove("PREF_CLOUD_USERID");
                editor.remove("PREF_NICKNAME");
                editor.remove("PREF_EMAIL");
                editor.remove("PREF_CLOUD_USERTYPE");
                editor.commit();
                // 登出firebase
                if (firebaseAuth != null) {
                    // Firebase is signed out first. Once Google sign-out completes,
                    // updateAccountViews(null) redraws the screen as signed out.
                    firebaseAuth.signOut();
                }
                // 登出 Google
                googleSignInClient.signOut()
                        .addOnCompleteListener(CloudAccountActivity.this, new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                                updateAccountViews(null);
                            }
                        });
            }
        });

        // An empty stored email means no usable account, so the stored id, nickname, email and
        // user type are dropped. The email field is then filled with the failure text, which is
        // what the email row will show.
        if (userProfile.email.length() == 0) {
            signedIn = false;
            userProfile.email = getString(R.string.emailfail);
            // 刪除id 與帳戶
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("PREF_CLOUD_USERID");
            editor.remove("PREF_NICKNAME");
            editor.remove("PREF_EMAIL");
            editor.remove("PREF_CLOUD_USERTYPE");
            editor.commit();
        }

        // Email text
        emailText = (TextView) findViewById(R.id.tv_email);
        // Email help text
        emailHelpText = (TextView) findViewById(R.id.tv_email_help);
        // 具有超聯結
        SpannableString emailHelpWords =
                new SpannableString(getString(R.string.whatthisisfor));
        // Underlines the whole help string so it reads as a link; the same spannable is reused for
        // the nickname and user id help texts.
        emailHelpWords.setSpan(new UnderlineSpan(), 0, emailHelpWords.length(), 0);
        emailHelpText.setText(emailHelpWords);
        // 設定點選
        emailHelpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShiftUtils.showMessageById(CloudAccountActivity.this,
                        R.string.email, R.string.email_desc);
            }
        });
        // 狀態資訊
        emailContentText = (TextView) findViewById(R.id.tv_email_content);
        // 設定email
        emailContentText.setText(userProfile.email);

        // Nickname text
        nicknameText = (TextView) findViewById(R.id.tv_nickname);
        nicknameHelpText = (TextView) findViewById(R.id.tv_nickname_help);
        // Each help text opens its own message, with titles and bodies taken from string
        // resources.
        nicknameHelpText.setText(emailHelpWords);
        nicknameHelpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShiftUtils.showMessageById(CloudAccountActivity.this,
                        R.string.nickname, R.string.nickname_desc);
            }
        });
        // 狀態佈局
        nicknameStateLayout = (LinearLayout) findViewById(R.id.ll_nickname_state);
        // 狀態 text
        nicknameStateText = (TextView) findViewById(R.id.tv_nickname_state);
        // 暱稱按鈕
        nicknameButton = (Button) findViewById(R.id.btn_nickname);
        // 資料不為空
        if (userProfile.nickname.length() > 0) {
            // With an empty nickname the button keeps its layout text.
            nicknameButton.setText(userProfile.nickname);
        }
        nicknameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 顯示暱稱對話盒
                showNicknameDialog();
            }
        });
        // 先不能編輯
        nicknameButton.setEnabled(false);

        // Userid text
        useridText = (TextView) findViewById(R.id.tv_userid);
        // Userid Help text
        useridHelpText = (TextView) findViewById(R.id.tv_userid_help);
        // 具有超聯結
        useridHelpText.setText(emailHelpWords);
        // 設定點選
        useridHelpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShiftUtils.showMessageById(CloudAccountActivity.this,
                        R.string.userid, R.string.userid_desc);
            }
        });
        // 狀態資訊
        useridContentText = (TextView) findViewById(R.id.tv_userid_content);
        // 狀態佈局
        useridStateLayout = (LinearLayout) findViewById(R.id.ll_userid_state);
        // 無註冊狀態
        useridNotRegisteredLayout = (LinearLayout) findViewById(R.id.ll_userid_notregister);
        // 狀態 text
        useridStateText = (TextView) findViewById(R.id.tv_userid_state);

        // Identity edittext
        useridEditText = (EditText) findViewById(R.id.et_userid);
        // Create button
        createButton = (Button) findViewById(R.id.btn_create);
        // Registration rejects an empty id and anything outside lowercase letters and digits, with
        // a toast each time, before building a FREE CloudUser from the typed id and the current
        // nickname and email.
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 讀取資料
                String userid = useridEditText.getEditableText().toString();
                // 檢查是否有值
                if (userid.length() == 0) {
                    // 警示
                    Toast.makeText(CloudAccountActivity.this,
                            R.string.emptyid, Toast.LENGTH_SHORT).show();
                    return;
                } else if (!isValidUserId(userid)) {
                    // 只能英文/數字組合
                    // 警示
                    Toast.makeText(CloudAccountActivity.this,
                            R.string.onlylettersnumbers, Toast.LENGTH_SHORT).show();
                    return;
                }
                // 新的使用者
                CloudUser user = new CloudUser(userid, userProfile.nickname, userProfile.email, UserType.FREE);
                // 顯示狀態佈局
                useridStateLayout.setVisibility(View.VISIBLE);
                // 送給伺服器註冊
                if (signedIn) {
                    // The status layout is shown first, but the registration is sent only while
                    // signedIn is true.
                    new CloudAccountTask(CloudAccountActivity.this, prefs, user, 2).start();
                }
            }
        });
        // 帳號有效才連線
        if (signedIn) {
            // The first account load from the server happens only with a usable stored account;
            // otherwise the status area is hidden and the failure message is shown.
            new CloudAccountTask(this, prefs, userProfile, false).start();
        } else {
            // 隱藏狀態佈局
            useridStateLayout.setVisibility(View.GONE);
            // 顯示帳號失敗訊息
            useridContentText.setVisibility(View.VISIBLE);
            useridContentText.setText(R.string.emailfail);
        }

        // Scrollview
        scrollView = (ScrollView) findViewById(R.id.cloudaccount);
        // The saved theme is applied to the root scroll view; only the dark theme also needs the
        // text colour changes.
        ShiftUtils.setBackgroundTheme(scrollView, theme);
        if (theme == Constant.BACKGROUND_DARKTHEME) {
            // 套用黑色背景
            applyTextColors();
        }

        // Google 登入用戶端
        googleSignInClient = GoogleSignIn.getClient(this, // use 'this' for Activity
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.default_web_client_id))
                        .requestEmail()
                        .build());

        // 登入 google
        firebaseAuth = FirebaseAuth.getInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 沒有動作列則顯示返回選項目
        if (!hasActionBar) {
            // Without an action bar there is no up button, so a return item stands in for it.
            menu.addSubMenu(0, RETURN_MENU_ID, 0, R.string.returntopreviouspage);
        }
        // 沒有跑同步工作才顯示
        if (!loading) {
            // The refresh item is left out while loading is true.
            menu.addSubMenu(0, REFRESH_MENU_ID, 0, R.string.refresh);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 取得項目 id
        int id = item.getItemId();
        switch (id) {
            case RETURN_MENU_ID:
                finish();
                break;
            case android.R.id.home:
                // Without an action bar the home id is swallowed and the activity stays open.
                if (!hasActionBar) {
                    return true;
                }
                finish();
                break;
            // While loading is true a refresh is refused with a toast; otherwise the status row is
            // shown and both the id text and the not-registered row are hidden before the reload.
            case REFRESH_MENU_ID:
                // 是否在跑同步工作
                if (loading) {
                    // 表示不需要同步
                    Toast.makeText(this, R.string.dontneedrefresh, Toast.LENGTH_SHORT).show();
                } else {
                    // 狀態可見
                    useridStateLayout.setVisibility(View.VISIBLE);
                    useridContentText.setVisibility(View.GONE);
                    // 隱藏未註冊字眼
                    useridNotRegisteredLayout.setVisibility(View.GONE);
                    // The true argument starts a reload from the server; when signed out, the
                    // status area is switched back to the failure message instead.
                    if (signedIn) {
                        // 重新向伺服器取得資料
                        new CloudAccountTask(this, prefs, userProfile, true).start();
                    } else {
                        // 隱藏狀態佈局
                        useridStateLayout.setVisibility(View.GONE);
                        // 顯示帳號失敗訊息
                        useridContentText.setVisibility(View.VISIBLE);
                        useridContentText.setText(R.string.emailfail);
                    }
                }
                break;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also follows onCreate, so on first display the cached Firebase user, not the
        // stored email, finally decides the signed-in state and may start another account load.
        if (firebaseAuth != null) {
            updateAccountViews(firebaseAuth.getCurrentUser());
        }
    }

}
