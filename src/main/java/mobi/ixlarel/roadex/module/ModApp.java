/*
 * Application base that, on start, prepares driving detection, opens the favorites database,
 * initialises the traffic system and loads camera sources, loading them again after a newer source
 * download completes. It also listens for driving: when driving begins and an auto-launch drawer
 * id is stored, it starts the main activity with the auto-launch action. The inherited Prefs and
 * MainActivityClass tie it to the rest of the app.
 */
package mobi.ixlarel.roadex.module;

import android.content.Intent;

import mobi.ixlarel.library.aware.Aware;
import mobi.ixlarel.library.core.component.BaseApp;
import mobi.ixlarel.roadex.module.object.CameraSource;
import mobi.ixlarel.roadex.module.object.TrafficSystem;

public abstract class ModApp extends BaseApp implements Aware.OnDrivingListener {
    public static ModDatabase DB;

    @Override
    public void onCreate() {
        super.onCreate();

        Aware.init(this);
        Aware.get().addDrivingListener(this);

        // Detection starts at launch only when a non-zero drawer id is stored under the key
        // ModAutoLaunch writes; 0 means auto launch is off.
        if (Prefs.getInt("pref_key_auto_launch_drawer_id", 0) != 0)
            Aware.get().startDrivingDetection();

        DB = new ModDatabase(this);

        TrafficSystem.init(this);
        loadCameraSource();
        CameraSource.check(this, new CameraSource.OnSourceDownloadListener() {
            @Override
            public void onDownloadCompleted() {
                // Existing regions are cleared first, so after the reload only the regions that
                // loadCameraSource adds are present.
                TrafficSystem.get().Regions.clear();
                loadCameraSource();
            }
        });
    }

    @Override
    public void onTerminate() {
        Aware.get().removeDrivingListener(this);
        super.onTerminate();
    }

    @Override
    public void onDriving(boolean isDriving) {
        if (isDriving)
            implementAutoLaunch();
    }

    private void implementAutoLaunch() {
        // The pref is read again at drive time because it may have changed since detection
        // started.
        if (Prefs.getInt("pref_key_auto_launch_drawer_id", 0) == 0)
            return;

        Intent i = new Intent(this, MainActivityClass);
        // NEW_TASK is required to start an activity from an application context;
        // EXCLUDE_FROM_RECENTS keeps this task out of the recents list.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        i.setAction(ModMainActivity.ACTION_AUTO_LAUNCH);
        startActivity(i);
    }

    /**
     * Called once during onCreate and again after each completed camera source download.
     */
    protected abstract void loadCameraSource();
}
