/*
 * Signs the user in with a Google account, then into Firebase with that account's ID token.
 * updateUi shows the sign-out panel and email when a Firebase user exists, and the sign-in button
 * when not. Unless the screen was opened with EXTRA_VIEWTERMS, a signed-in user is forwarded to
 * the cloud menu and this screen closes. The GoogleApiClient is connected in onResume and
 * disconnected in onPause, and onResume also rechecks the current user, so someone already signed
 * in passes straight through.
 */
package dormerix.shifttable.firebase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;

public class GoogleLoginActivity extends Activity {

    private final int returnMenuId = Menu.FIRST;
    /**
     * viewTerms comes from EXTRA_VIEWTERMS; when true, the screen stays open after sign-in so the
     * terms can be read.
     */
    private boolean hasActionBar = false, viewTerms = false;
    private LinearLayout signOutLayout, mainLayout;
    private FirebaseAuth auth;
    private TextView emailText, privacyText;
    private TextView[] termsTexts;
    private Button signOutButton, continueButton;
    private SignInButton signInButton;
    /**
     * Ten terms paragraph ids, recolored together by styleTerms.
     */
    private int termsIds[] = new int[]{R.id.tv_1_1, R.id.tv_1_2, R.id.tv_2_1, R.id.tv_2_2, R.id.tv_3_1, R.id.tv_3_2,
            R.id.tv_4_1, R.id.tv_4_2, R.id.tv_5_1, R.id.tv_5_2};
    private GoogleApiClient apiClient;
    private SharedPreferences preferences;

    /**
     * Starts the CloudMenuActivity class in the dormerix.shifttable.cloud package and finishes
     * this screen, so Back from the menu doesn't return here.
     */
    private void openCloudMenu() {
        Intent intent = new Intent();
        intent.setClass(this, dormerix.shifttable.cloud.CloudMenuActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Turns the Google ID token into a Firebase credential; the null argument means no access
     * token is supplied. The listener is tied to this activity, and both outcomes end in updateUi,
     * with null on failure.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount account) {
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        auth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    updateUi(auth.getCurrentUser());
                } else
                    updateUi(null);
            }
        });
    }

    /**
     * A non-null user switches to the signed-in view and, unless viewTerms is set, opens the menu;
     * null shows the sign-in button again.
     */
    private void updateUi(FirebaseUser firebaseUser) {
        if (firebaseUser != null) {
            signOutLayout.setVisibility(View.VISIBLE);
            signInButton.setVisibility(View.GONE);
            emailText.setText(firebaseUser.getEmail());
            if (!viewTerms)
                openCloudMenu();
            return;
        }
        signOutLayout.setVisibility(View.GONE);
        signInButton.setVisibility(View.VISIBLE);
    }

    /**
     * Called only for background value 4: grays the ten terms paragraphs and the title, and tints
     * the privacy link.
     */
    private void styleTerms() {
        termsTexts = new TextView[termsIds.length];
        for(int i = 0; i < termsIds.length; i++) {
            termsTexts[i] = findViewById(termsIds[i]);
            termsTexts[i].setTextColor(Color.GRAY);
        }
        TextView titleText = findViewById(R.id.tv_termstitle);
        titleText.setTextColor(Color.GRAY);
        privacyText.setTextColor(Color.parseColor("#B0E2FF"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the Google sign-in screen
        if (requestCode == 9001) {
            // 9001 must match the request code passed to startActivityForResult in the sign-in
            // button's listener; other request codes are ignored here.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // A failed or cancelled Google sign-in shows the sign-in button again without touching
            // Firebase.
            if (result.isSuccess())
                firebaseAuthWithGoogle(result.getSignInAccount());
            else
                updateUi(null);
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
        int background = preferences.getInt("PREF_BACKGROUND", 3);
        ShiftUtils.applyOrientation(this, preferences);
        Intent intent = getIntent();
        // Read before the layout is set; when true, updateUi keeps the user on this screen.
        viewTerms = intent.getBooleanExtra("EXTRA_VIEWTERMS", false);
        setContentView(R.layout.activity_firebase_googlelogin);
        signInButton = findViewById(R.id.btn_signin);
        signInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
                // The request code here is the one onActivityResult checks.
                startActivityForResult(intent, 9001);
            }
        });
        signOutLayout = findViewById(R.id.ll_signout);
        signOutButton = findViewById(R.id.btn_signout);
        signOutButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (auth != null)
                    auth.signOut();
                // Firebase is signed out first; the UI resets only when the Google sign-out result
                // arrives.
                Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        updateUi(null);
                    }
                });
            }
        });
        continueButton = findViewById(R.id.btn_continue);
        continueButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continue opens the menu even when the screen was opened to view the terms.
                openCloudMenu();
            }
        });
        privacyText = findViewById(R.id.tv_privacypolicy);
        SpannableString policyText = new SpannableString(getString(R.string.privacypolicy));
        policyText.setSpan(new UnderlineSpan(), 0, policyText.length(), 0);
        privacyText.setText(policyText);
        privacyText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the privacy policy page in whatever app handles web links.
                final String privacyURL = "http://docs.example/privacypolicy.html";
                Uri webURL = Uri.parse(privacyURL);
                Intent webIntent = new Intent(Intent.ACTION_VIEW, webURL);
                startActivity(webIntent);
            }
        });
        emailText = findViewById(R.id.tv_email);
        mainLayout = findViewById(R.id.cloudagree_mainscreen);
        ShiftUtils.setBackgroundTheme(mainLayout, background);
        if (background == 4)
            styleTerms();
        // Requesting the ID token for the web client id is what gives firebaseAuthWithGoogle a
        // token to build its credential from.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id)).requestEmail().build();
        apiClient = new GoogleApiClient.Builder(this).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
        auth = FirebaseAuth.getInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The return item is added only when there is no action bar to offer the home button.
        if (!hasActionBar)
            menu.addSubMenu(Menu.NONE, returnMenuId, Menu.NONE, R.string.returntopreviouspage);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == returnMenuId || (id == android.R.id.home && hasActionBar)) {
            this.finish();
            return true;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with connect in onResume, so the client is connected only while the screen is in
        // front.
        apiClient.disconnect();
    }

    @Override
    public void onResume() {
        super.onResume();
        apiClient.connect();
        // Rechecks on every resume, so a user already signed in is sent on to the menu unless the
        // terms are being viewed.
        if (auth != null)
            updateUi(auth.getCurrentUser());
    }
}
