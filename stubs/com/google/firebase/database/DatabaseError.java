// Stand-in for Firebase Realtime Database (com.google.firebase.database.DatabaseError): the in-memory tree
// never fails, so none is ever made; it is the type the listeners are given (null = no error).
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
