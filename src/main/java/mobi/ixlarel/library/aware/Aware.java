package mobi.ixlarel.library.aware;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import mobi.ixlarel.library.location.component.LocationSystem;

/**
 * Process-wide driving detection. init must run before get, and calling init again replaces the
 * instance along with its listeners. While detection runs, every location fix at or above
 * DRIVING_SPEED_KMH means driving and every slower fix means not driving; listeners hear only the
 * changes.
 */
public class Aware implements LocationSystem.LocationUpdatedListener {
    public static final float DRIVING_SPEED_KMH = 20;
    private static final long UPDATE_INTERVAL_MILLIS = 5000;
    private static Aware _instance;
    private LocationSystem _locationSystem;
    private List<OnDrivingListener> _drivingListeners = new ArrayList<>();
    private boolean _isDriving;

    public static void init(Context context) {
        _instance = new Aware(context);
    }

    public static Aware get() {
        if (_instance != null) {
            return _instance;
        }
        throw new RuntimeException("Aware must be initialized");
    }

    private Aware(Context context) {
        _locationSystem = new LocationSystem(context);
    }

    public void addDrivingListener(OnDrivingListener listener) {
        _drivingListeners.add(listener);
    }

    public void removeDrivingListener(OnDrivingListener listener) {
        _drivingListeners.remove(listener);
    }

    /**
     * Starts from not driving, so the first fast fix is announced. Must run on a thread with a
     * Looper, where the fixes then arrive. Without the location permission detection stays off.
     */
    public void startDrivingDetection() {
        _isDriving = false;
        try {
            _locationSystem.startUpdates(UPDATE_INTERVAL_MILLIS, UPDATE_INTERVAL_MILLIS, true, this);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public void stopDrivingDetection() {
        _locationSystem.stopUpdates();
        _isDriving = false;
    }

    @Override
    public void onLocationUpdated(Location location) {
        // getSpeed is in metres per second, and 0 when the fix has no speed.
        boolean isDriving = location.getSpeed() * 3.6f >= DRIVING_SPEED_KMH;
        if (isDriving == _isDriving) {
            return;
        }
        _isDriving = isDriving;
        // A copy, so a listener may remove itself while being told.
        for (OnDrivingListener listener : new ArrayList<>(_drivingListeners)) {
            listener.onDriving(isDriving);
        }
    }

    public interface OnDrivingListener {
        void onDriving(boolean isDriving);
    }
}
