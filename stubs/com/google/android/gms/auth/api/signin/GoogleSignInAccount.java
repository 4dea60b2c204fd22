// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin.GoogleSignInAccount): the account named
// by the sign-in result; its ID token (when one was asked for) is "idtoken:" + the account name.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount {
    private final String email;
    private final String idToken;
    final Set<Scope> grantedScopes;

    GoogleSignInAccount(String email, String idToken, Set<Scope> grantedScopes) {
        this.email = email;
        this.idToken = idToken;
        this.grantedScopes = new HashSet<Scope>(grantedScopes);
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }

    public Set<Scope> getGrantedScopes() {
        return new HashSet<Scope>(grantedScopes);
    }
}
