// Stand-in for Firebase Auth (com.google.firebase.auth.FirebaseAuth): signs in the Google account named by the
// credential's ID token ("idtoken:" + account name, see the GoogleSignInAccount stand-in), remembers it as the
// current user until signOut.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String token = credential.idToken;
        if (token == null || !token.startsWith("idtoken:") || token.length() == 8)
            return Tasks.forException(new IllegalArgumentException("The supplied auth credential is malformed"));
        currentUser = new FirebaseUser(token.substring(8));
        return Tasks.forResult(new AuthResult());
    }

    public void signOut() {
        currentUser = null;
    }
}
