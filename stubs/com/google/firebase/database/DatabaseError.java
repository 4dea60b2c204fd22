// Stand-in for Firebase Realtime Database (com.google.firebase.database.DatabaseError): the in-memory tree
// never fails, so none is ever made; it exists for the listener signatures.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
