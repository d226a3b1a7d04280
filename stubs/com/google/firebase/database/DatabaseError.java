// Stand-in for Firebase Realtime Database's DatabaseError: why FirebaseDatabase cancelled a
// listener (its file could not be read as JSON).
package com.google.firebase.database;

public class DatabaseError {
    private final String _message;

    DatabaseError(String message) {
        _message = message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + _message;
    }
}
