/*
 * Runs the app's long-lived service and keeps it in the foreground with an ongoing notification
 * that opens the main activity when tapped. The static helpers start, stop and detect the concrete
 * service class that BaseApp resolved, so BaseApp.onCreate must have run first. start tags the
 * intent with whether foreground mode is wanted, and onStartCommand reads that flag back.
 */
package mobi.ixlarel.library.core.component;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import mobi.ixlarel.library.core.R;
import mobi.ixlarel.library.core.utils.Utils;

public class BaseService extends Service {
    private static final String EXTRA_FOREGROUND_SERVICE = "EXTRA_FOREGROUND_SERVICE";
    protected final int NOTIFICATION_FOREGROUND_ID = 98804;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // From Android O on, a service launched with startForegroundService must call
            // startForeground, so the flag is ignored there. Below O the flag decides and defaults
            // to true when absent. A null intent skips the notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(NOTIFICATION_FOREGROUND_ID, getNotification("", "").build());
            } else if (intent.getBooleanExtra(EXTRA_FOREGROUND_SERVICE, true)) {
                startForeground(NOTIFICATION_FOREGROUND_ID, getNotification("", "").build());
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, which can
        // deliver a null intent.
        return START_STICKY;
    }

    protected NotificationCompat.Builder getNotification(String Channel, String ChannelName) {
        Intent tapIntent = new Intent(this, BaseApp.MainActivityClass);
        PendingIntent tapPendingIntent = PendingIntent.getActivity(this, 0, tapIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String AppName = getString(R.string.app_name);
        // Null or blank values fall back to fixed defaults. The channel id is trimmed for the
        // check but the name is not, so a name made only of spaces is kept.
        Channel = (Channel == null || Channel.trim().equals("") ? "foreground_service_channel_id" : Channel);
        ChannelName = (ChannelName == null || ChannelName.equals("") ? "Foreground Service" : ChannelName);

        return Utils.getOreoCompatibleNotificationBuilder(this, Channel, ChannelName)
                .setContentIntent(tapPendingIntent)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(AppName)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(AppName)
                .setWhen(System.currentTimeMillis());
    }

    public static void start(Context context, boolean isForegroundServiceEnabled) {
        Intent serviceIntent = new Intent(context, BaseApp.AppServiceClass);
        start(context, serviceIntent, isForegroundServiceEnabled);
    }

    public static void start(Context context, Intent serviceIntent, boolean isForegroundServiceEnabled) {
        serviceIntent.putExtra(EXTRA_FOREGROUND_SERVICE, isForegroundServiceEnabled);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    public static void stop(Context context) {
        Intent serviceIntent = new Intent(context, BaseApp.AppServiceClass);
        context.stopService(serviceIntent);
    }

    public static boolean isRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Scans every running service the system reports and matches on the fully qualified name
        // of AppServiceClass.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (BaseApp.AppServiceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only, so binding to it yields no interface.
        return null;
    }

}
