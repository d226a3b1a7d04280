// Stand-in for the Google Maps SDK (gms.maps) class GoogleMap; the real SDK needs the Google Play
// services app and a renderer. A map that keeps its state (camera, markers, polylines, type,
// traffic, padding, style, my-location layer, listeners) and draws nothing. Camera updates apply at
// once: the move-started listener, the new camera, the update's callback, then the change and idle
// listeners. getMarkers, getPolylines and the click and drag methods at the end are for tests and
// the start launcher: they read back state and play the user's part.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    private final SupportMapFragment _fragment;
    private final Context _context;
    private final UiSettings _uiSettings = new UiSettings();
    private final List<Marker> _markers = new ArrayList<>();
    private final List<Polyline> _polylines = new ArrayList<>();
    private volatile CameraPosition _camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    final int[] _padding = new int[4];
    private int _mapType = MAP_TYPE_NORMAL;
    private boolean _trafficEnabled, _myLocationEnabled, _loaded;
    private MapStyleOptions _style;
    private LocationSource _locationSource;
    private Location _myLocation;
    private final LocationSource.OnLocationChangedListener _myLocationListener = location -> _myLocation = location;

    private OnMapLoadedCallback _onMapLoaded;
    private OnMapClickListener _onMapClick;
    private OnMapLongClickListener _onMapLongClick;
    private OnCameraMoveStartedListener _onCameraMoveStarted;
    private OnCameraChangeListener _onCameraChange;
    private OnCameraIdleListener _onCameraIdle;
    private OnMarkerClickListener _onMarkerClick;
    private OnPolylineClickListener _onPolylineClick;
    private InfoWindowAdapter _infoWindowAdapter;

    GoogleMap(SupportMapFragment fragment, Context context) {
        _fragment = fragment;
        _context = context.getApplicationContext();
    }

    /** Called by SupportMapFragment after the first onMapReady: the map has "loaded". */
    void load() {
        if (!_loaded) {
            _loaded = true;
            fireLoaded();
        }
    }

    private void fireLoaded() {
        OnMapLoadedCallback callback = _onMapLoaded;
        _onMapLoaded = null;
        if (callback != null) {
            callback.onMapLoaded();
        }
    }

    /** The map view's size in pixels; the screen's until the view is laid out. */
    int width() {
        View view = _fragment.getView();
        return view != null && view.getWidth() > 0 ? view.getWidth() : _context.getResources().getDisplayMetrics().widthPixels;
    }

    int height() {
        View view = _fragment.getView();
        return view != null && view.getHeight() > 0 ? view.getHeight() : _context.getResources().getDisplayMetrics().heightPixels;
    }

    float density() {
        return _context.getResources().getDisplayMetrics().density;
    }

    // Camera

    public CameraPosition getCameraPosition() {
        return _camera;
    }

    public void moveCamera(CameraUpdate update) {
        move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, null);
    }

    public void animateCamera(CameraUpdate update) {
        move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, null);
    }

    /** Applied at once, so the callback always gets onFinish. */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, callback);
    }

    private void move(CameraUpdate update, int reason, CancelableCallback callback) {
        CameraPosition next = update._move.apply(this);
        if (_onCameraMoveStarted != null) {
            _onCameraMoveStarted.onCameraMoveStarted(reason);
        }
        _camera = new CameraPosition(next.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom)), next.tilt, next.bearing);
        if (callback != null) {
            callback.onFinish();
        }
        if (_onCameraChange != null) {
            _onCameraChange.onCameraChange(_camera);
        }
        if (_onCameraIdle != null) {
            _onCameraIdle.onCameraIdle();
        }
    }

    public Projection getProjection() {
        return new Projection(_camera, width(), height(), _padding.clone(), density());
    }

    /** Insets in pixels; the camera target is the centre of the area inside them. */
    public void setPadding(int left, int top, int right, int bottom) {
        _padding[0] = left;
        _padding[1] = top;
        _padding[2] = right;
        _padding[3] = bottom;
    }

    // Look

    public int getMapType() {
        return _mapType;
    }

    public void setMapType(int type) {
        _mapType = type;
    }

    public boolean isTrafficEnabled() {
        return _trafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        _trafficEnabled = enabled;
    }

    /** Returns false, keeping the current style, when the JSON is not an array of style objects. */
    public boolean setMapStyle(MapStyleOptions style) {
        if (style != null) {
            try {
                JSONArray rules = new JSONArray(style.getJson());
                for (int i = 0; i < rules.length(); i++) {
                    rules.getJSONObject(i);
                }
            } catch (JSONException | NullPointerException e) {
                return false;
            }
        }
        _style = style;
        return true;
    }

    public UiSettings getUiSettings() {
        return _uiSettings;
    }

    // My location

    /** Enabling needs a location permission; the location source is active while enabled. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && _context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && _context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        if (enabled != _myLocationEnabled && _locationSource != null) {
            if (enabled) {
                _locationSource.activate(_myLocationListener);
            } else {
                _locationSource.deactivate();
            }
        }
        _myLocationEnabled = enabled;
    }

    public void setLocationSource(LocationSource source) {
        if (_myLocationEnabled && _locationSource != null) {
            _locationSource.deactivate();
        }
        _locationSource = source;
        if (_myLocationEnabled && source != null) {
            source.activate(_myLocationListener);
        }
    }

    /** The last location the source pushed, or null. */
    public Location getMyLocation() {
        return _myLocation;
    }

    // Markers and shapes

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, _markers);
        _markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, _polylines);
        _polylines.add(polyline);
        return polyline;
    }

    /** Removes every marker and polyline; listeners stay. */
    public void clear() {
        _markers.clear();
        _polylines.clear();
    }

    // Listeners

    /** Called once, after the map is ready; at once (posted) if the map has already loaded. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        _onMapLoaded = callback;
        if (_loaded && callback != null) {
            new Handler(Looper.getMainLooper()).post(this::fireLoaded);
        }
    }

    public void setOnMapClickListener(OnMapClickListener listener) { _onMapClick = listener; }
    public void setOnMapLongClickListener(OnMapLongClickListener listener) { _onMapLongClick = listener; }
    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) { _onCameraMoveStarted = listener; }
    public void setOnCameraChangeListener(OnCameraChangeListener listener) { _onCameraChange = listener; }
    public void setOnCameraIdleListener(OnCameraIdleListener listener) { _onCameraIdle = listener; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { _onMarkerClick = listener; }
    public void setOnPolylineClickListener(OnPolylineClickListener listener) { _onPolylineClick = listener; }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { _infoWindowAdapter = adapter; }

    // For tests and the start launcher (not in the real API)

    /** The markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(_markers));
    }

    /** The polylines on the map, oldest first. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(_polylines));
    }

    /**
     * The user taps a shown marker: the marker click listener, and unless it returns true, the
     * default of centring the camera on the marker.
     */
    public void clickMarker(Marker marker) {
        if (!_markers.contains(marker) || !marker.isVisible()) {
            throw new IllegalArgumentException("not a shown marker of this map: " + marker);
        }
        if (_onMarkerClick == null || !_onMarkerClick.onMarkerClick(marker)) {
            move(CameraUpdateFactory.newLatLng(marker.getPosition()), OnCameraMoveStartedListener.REASON_API_ANIMATION, null);
        }
    }

    /** The user taps the map where no marker or clickable shape is. */
    public void clickMap(LatLng point) {
        if (_onMapClick != null) {
            _onMapClick.onMapClick(point);
        }
    }

    public void longClickMap(LatLng point) {
        if (_onMapLongClick != null) {
            _onMapLongClick.onMapLongClick(point);
        }
    }

    /** The user taps a shown, clickable polyline. */
    public void clickPolyline(Polyline polyline) {
        if (!_polylines.contains(polyline) || !polyline.isVisible() || !polyline.isClickable()) {
            throw new IllegalArgumentException("not a shown, clickable polyline of this map: " + polyline);
        }
        if (_onPolylineClick != null) {
            _onPolylineClick.onPolylineClick(polyline);
        }
    }

    /** The user drags or pinches the map to the update's camera (reason REASON_GESTURE). */
    public void dragCamera(CameraUpdate update) {
        move(update, OnCameraMoveStartedListener.REASON_GESTURE, null);
    }

    @Override
    public String toString() {
        return "GoogleMap{" + _camera + ", type=" + _mapType + ", traffic=" + _trafficEnabled + ", padding=" + java.util.Arrays.toString(_padding)
                + ", styled=" + (_style != null) + ", myLocation=" + _myLocationEnabled + ", " + _markers.size() + " markers, "
                + _polylines.size() + " polylines, " + _uiSettings + "}";
    }

    // Callbacks and listeners

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    /** Return true to stop the default behaviour. */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
