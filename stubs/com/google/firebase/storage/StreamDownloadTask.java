// Stand-in for Firebase Storage's StreamDownloadTask: a Task (backed by a TaskCompletionSource,
// listeners on the main looper) whose result hands out the object's stream.
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.InputStream;
import java.util.concurrent.Executor;

/**
 * The task is already settled when StorageReference hands it out, unlike Firebase's, whose
 * download runs in the background; it lacks StorageTask's pause, resume, cancel and progress
 * listeners, so isCanceled is never true here.
 */
public class StreamDownloadTask extends Task<StreamDownloadTask.TaskSnapshot> {
    public static class TaskSnapshot {
        private final InputStream _stream;

        TaskSnapshot(InputStream stream) {
            _stream = stream;
        }

        /** The same stream on every call. */
        public InputStream getStream() {
            return _stream;
        }
    }

    private final TaskCompletionSource<TaskSnapshot> _source = new TaskCompletionSource<>();
    private final Task<TaskSnapshot> _task = _source.getTask();

    void complete(TaskSnapshot snapshot, Exception e) {
        if (e == null) _source.setResult(snapshot); else _source.setException(e);
    }

    @Override public boolean isComplete() { return _task.isComplete(); }
    @Override public boolean isSuccessful() { return _task.isSuccessful(); }
    @Override public boolean isCanceled() { return _task.isCanceled(); }
    @Override public TaskSnapshot getResult() { return _task.getResult(); }
    @Override public <X extends Throwable> TaskSnapshot getResult(Class<X> type) throws X { return _task.getResult(type); }
    @Override public Exception getException() { return _task.getException(); }

    @Override public StreamDownloadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> l) { _task.addOnSuccessListener(l); return this; }
    @Override public StreamDownloadTask addOnSuccessListener(Executor e, OnSuccessListener<? super TaskSnapshot> l) { _task.addOnSuccessListener(e, l); return this; }
    @Override public StreamDownloadTask addOnSuccessListener(Activity a, OnSuccessListener<? super TaskSnapshot> l) { _task.addOnSuccessListener(a, l); return this; }
    @Override public StreamDownloadTask addOnFailureListener(OnFailureListener l) { _task.addOnFailureListener(l); return this; }
    @Override public StreamDownloadTask addOnFailureListener(Executor e, OnFailureListener l) { _task.addOnFailureListener(e, l); return this; }
    @Override public StreamDownloadTask addOnFailureListener(Activity a, OnFailureListener l) { _task.addOnFailureListener(a, l); return this; }
}
