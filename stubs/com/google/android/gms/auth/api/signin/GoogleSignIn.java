// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin.GoogleSignIn). The sign-in Intent is
// started for a result; the result Intent names the account in android.accounts.AccountManager.KEY_ACCOUNT_NAME
// (no name: the sign-in failed, ApiException 12501). The signed-in account is remembered until signOut.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;

public final class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static GoogleSignInOptions pending = GoogleSignInOptions.DEFAULT_SIGN_IN;
    static GoogleSignInAccount current;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return current;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null || name.length() == 0)
            return Tasks.forException(new ApiException(new Status(12501, "sign-in cancelled")));
        // Here the ID token is "idtoken:" plus the account name, not a signed JWT as Google
        // Sign-In returns.
        current = new GoogleSignInAccount(name, pending.serverClientId == null ? null : "idtoken:" + name, pending.scopes);
        return Tasks.forResult(current);
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.grantedScopes.containsAll(Arrays.asList(scopes));
    }

    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, Scope... scopes) {
        // This stub grants the scopes at once, even if the user cancels; Google Sign-In grants
        // them only on consent.
        account.grantedScopes.addAll(Arrays.asList(scopes));
        activity.startActivityForResult(new Intent(ACTION_SIGN_IN), requestCode);
    }
}
