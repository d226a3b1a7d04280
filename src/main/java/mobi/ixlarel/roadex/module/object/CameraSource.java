package mobi.ixlarel.roadex.module.object;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StreamDownloadTask;

import java.io.FileOutputStream;
import java.util.concurrent.Executor;

import mobi.ixlarel.roadex.module.ModApp;
import mobi.ixlarel.roadex.module.R;

public class CameraSource {
    public interface OnSourceDownloadListener {
        void onDownloadCompleted();
    }

    public static String PREF_KEY_CAMERA_SOURCE_VERSION = "PREF_KEY_CAMERA_SOURCE_VERSION";

    /***
     * Check existence of camera source file in the app data folder.
     * @param context The context.
     * @return True if the source is available in the app data folder.
     */
    public static boolean isSourceExist(Context context) {
        return context.getFileStreamPath(context.getString(R.string.key_camera_source_file_name)).exists();
    }

    /**
     * Compares the remote camera_source version with the stored one and downloads the source file
     * when they differ. The listener is called only in that case, once the file is written; with
     * equal versions or a failed download nothing is called back.
     */
    public static void check(Context context, OnSourceDownloadListener listener) {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // Developer mode is on only in debug builds, where it lifts Remote Config fetch
        // throttling.
        remoteConfig.setConfigSettings(new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(ModApp.IsDebug).build());
        remoteConfig.fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    // Fetched values stay invisible to getLong until they are activated.
                    remoteConfig.activateFetched();
                }
            }
        });
        // An absent key reads as 0, and the stored version also defaults to 0, so a fresh install
        // with no remote value skips the download.
        final long remoteVersion = remoteConfig.getLong("camera_source");
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final long localVersion = prefs.getLong(PREF_KEY_CAMERA_SOURCE_VERSION, 0);
        // Any difference triggers a download, whether the remote number is higher or lower.
        if (remoteVersion != localVersion) {
            final String fileName = context.getString(R.string.key_camera_source_file_name);
            String cameraBucket = context.getString(R.string.key_remote_config_camera_source_folder);
            // Joins base URL, folder and file name with slashes, as base/folder/file.
            String sourceUrl = String.format("%s/%s/%s", context.getString(R.string.key_remote_config_camera_source_url), cameraBucket, fileName);
            new AsyncTask<String, Integer, Boolean>() {

                @Override
                protected Boolean doInBackground(String... url) {
                    // getStream returns at once. The success listener copies the stream as soon
                    // as the download ends, and await returns after it, so onPostExecute follows
                    // the copy. A failed download or copy cancels this task instead, so nothing is
                    // stored and the next check tries again.
                    Executor direct = new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            command.run();
                        }
                    };
                    Task<StreamDownloadTask.TaskSnapshot> download = FirebaseStorage.getInstance().getReferenceFromUrl(url[0]).getStream().addOnSuccessListener(direct, new OnSuccessListener<StreamDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(StreamDownloadTask.TaskSnapshot taskSnapshot) {
                            // MODE_PRIVATE without append replaces any earlier copy of the file.
                            try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                                byte[] bytes = new byte[1024];
                                int len = 0;
                                // Copies in chunks of up to 1024 bytes. read returns -1 at end of
                                // stream, which ends the loop.
                                while ((len = taskSnapshot.getStream().read(bytes)) > 0) {
                                    out.write(bytes, 0, len);
                                }
                            } catch (Exception ex) {
                                // A part-written file is not left to be read as the source.
                                context.deleteFile(fileName);
                                cancel(false);
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                        }
                    });
                    try {
                        Tasks.await(download);
                    } catch (Exception ex) {
                        cancel(false);
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // Stores the remote version so the next check with unchanged config does
                    // nothing. commit writes synchronously before the listener is told.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong(PREF_KEY_CAMERA_SOURCE_VERSION, remoteVersion);
                    editor.commit();
                    listener.onDownloadCompleted();
                }
            }.execute(sourceUrl);
        }
    }
}
