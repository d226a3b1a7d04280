// Stand-in for Firebase Storage's StorageReference: one gs:// object, read from the local file
// FirebaseStorage maps it to.
package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class StorageReference {
    private final String _url;
    private final File _file;

    StorageReference(String url, File file) {
        _url = url;
        _file = file;
    }

    /** Succeeds with a stream over the object, or fails when there is no such object. */
    public StreamDownloadTask getStream() {
        StreamDownloadTask task = new StreamDownloadTask();
        try {
            if (_file == null || !_file.isFile()) throw new FileNotFoundException("object does not exist: " + _url);
            task.complete(new StreamDownloadTask.TaskSnapshot(new FileInputStream(_file)), null);
        } catch (FileNotFoundException e) {
            task.complete(null, e);
        }
        return task;
    }
}
