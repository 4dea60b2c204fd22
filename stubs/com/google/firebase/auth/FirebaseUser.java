// Stand-in for Firebase Auth (com.google.firebase.auth.FirebaseUser): the user of a Google account; the uid is
// derived from the account name, so the same account always gets the same uid.
package com.google.firebase.auth;

import java.util.UUID;

public class FirebaseUser {
    private final String email;

    FirebaseUser(String email) {
        this.email = email;
    }

    public String getUid() {
        return UUID.nameUUIDFromBytes(email.getBytes()).toString().replace("-", "");
    }

    public String getEmail() {
        return email;
    }
}
