// Stand-in for Firebase Realtime Database's ValueEventListener: told the node at a path, or that
// reading it was cancelled.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError error);
}
