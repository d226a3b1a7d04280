package mobi.ixlarel.roadex;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.android.vending.billing.StoreService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, for the start and the tests: the user grants location, the device has a GPS
 * fix, the store app is there to bind, and ActivityManager lists running services. For the start,
 * also the system's part in creating services, and the clock.
 */
public class Host {
    private static final Map<ComponentName, Service> _services = new LinkedHashMap<>();
    private static final AtomicInteger _pending = new AtomicInteger();
    private static final ExecutorService _thread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "AsyncTask");
        thread.setDaemon(true);
        return thread;
    });
    private static int _startId;

    /** AsyncTask's background thread (one task after another, as on a device), counted so that the start can wait for it. */
    public static final Executor BACKGROUND = task -> {
        _pending.incrementAndGet();
        _thread.execute(() -> {
            try {
                task.run();
            } finally {
                _pending.decrementAndGet();
            }
        });
    };

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void prepare() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fix(22.3193, 114.1694, 0);
        Intent store = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ServiceController<StoreService> service = Robolectric.buildService(StoreService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(store,
                new ComponentName("com.android.vending", StoreService.class.getName()), service.get().onBind(store));
    }

    public static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A GPS fix at the given place and speed (metres a second). */
    public static void fix(double lat, double lng, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(speed);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
    }

    public static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * As the system does: each service that the app has started since the last call is created
     * (once) and given its start command with the app's intent, and is listed as running.
     */
    @SuppressWarnings("unchecked")
    public static void runServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // bindings, such as the store's, are listed here too
            if (intent.getComponent() == null)
                continue;
            ComponentName name = intent.getComponent();
            if (!_services.containsKey(name))
                _services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name.getClassName()), intent).create().get());
            _services.get(name).onStartCommand(intent, 0, ++_startId);
        }
        listRunning(_services.keySet().toArray(new ComponentName[0]));
    }

    /** The services that ActivityManager reports as running. */
    public static void listRunning(ComponentName... services) {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (ComponentName service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = service;
            running.add(info);
        }
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /**
     * The host's clock runs on by the given time, a second at a time; after each second the
     * started services run, and background tasks end and their results reach the main thread.
     */
    public static void pass(Duration time) throws Exception {
        for (long second = 0; second <= time.getSeconds(); second++) {
            if (second > 0)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            do {
                runServices();
                while (_pending.get() > 0)
                    Thread.sleep(10);
                settle();
            } while (_pending.get() > 0 || shadowOf(app()).peekNextStartedService() != null);
        }
    }
}
