// Stand-in for Firebase Storage: a gs://bucket/path object is the file <folder>/bucket/path, where
// the folder is named by the system property stub.firebase.storage.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    public static final String PROPERTY = "stub.firebase.storage";

    private static FirebaseStorage _instance;

    public static synchronized FirebaseStorage getInstance() {
        if (_instance == null) _instance = new FirebaseStorage();
        return _instance;
    }

    /** url is gs://bucket/path; anything else is refused. */
    public StorageReference getReferenceFromUrl(String url) {
        if (url == null || !url.startsWith("gs://") || url.length() == "gs://".length())
            throw new IllegalArgumentException("not a gs:// url: " + url);
        String folder = System.getProperty(PROPERTY);
        return new StorageReference(url, folder == null ? null : new File(folder, url.substring("gs://".length())));
    }
}
