/*
 * A map fragment that adds a driving "cruise" mode on top of the base map. Cruise starts once the
 * map has loaded, or when the cruise button is tapped. It swaps the my-location dot for a flat
 * arrow marker, tilts the camera and then, on every fix, moves the marker and recentres the camera
 * with a zoom picked from speed. A user gesture that ends in a camera idle stops cruise and brings
 * back the cruise button. Around each tilt animation, location updates are stopped and then
 * restarted from the animation callbacks.
 */
package mobi.ixlarel.library.map.fragment;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import mobi.ixlarel.library.core.utils.Utils;
import mobi.ixlarel.library.location.component.LocationSystem;
import mobi.ixlarel.library.map.R;

public class BaseCruiseMap extends BaseMap {
    protected FloatingActionButton _btnCruiseMode;
    /**
     * Arrow icon for the cruise marker: grey from onCreate until the first real fix, then tinted
     * with the cruise colour in onInitLocationReady.
     */
    Bitmap _activeIconBitmap;
    Marker _cruiseMarker;
    /**
     * Guards startCruise and stopCruise so each acts only on a real change of mode; it also gates
     * marker and camera work in onLocationUpdated.
     */
    boolean _cruiseMode;
    /**
     * Set when a camera move is started by a gesture and cleared by the idle listener, so only
     * user-driven moves can end cruise.
     */
    boolean _userGesture;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _activeIconBitmap = Utils.tintColor(this.getContext(), R.drawable.ic_navigation_white_48dp, ResourcesCompat.getColor(getResources(), android.R.color.darker_gray, null));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cruise layout must also hold every view id that BaseMap.onViewCreated looks up,
        // since super runs first and calls methods on each result.
        return inflater.inflate(R.layout.map_cruise, container, false);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        _btnCruiseMode = root.findViewById(R.id.fabCruiseMode);
        // Hidden while cruising; stopCruise shows it again.
        _btnCruiseMode.setVisibility(View.GONE);
        _btnCruiseMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCruise();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // super.onResume has already started updates at the base rates; while cruising, this call
        // asks again with zero intervals and high accuracy.
        if (!LocationSystem.isLocationPermissionDenied(getContext()) && _cruiseMode) {
            _locationSystem.startUpdates(0, 0, true, this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        // Clears the top padding BaseMap.onMapReady set; startCruise applies its own padding.
        _map.setPadding(0, 0, 0, 0);
    }

    @Override
    protected void onInitLocationReady(LatLng cur) {
        super.onInitLocationReady(cur);
        // Recolours the arrow once a non-default fix exists, including on a marker already on the
        // map.
        _activeIconBitmap = Utils.tintColor(this.getContext(), R.drawable.ic_navigation_white_48dp, ResourcesCompat.getColor(getContext().getResources(), R.color.cruise_pointer, null));
        if (_cruiseMarker != null) {
            _cruiseMarker.setIcon(BitmapDescriptorFactory.fromBitmap(_activeIconBitmap));
        }
        _map.animateCamera(CameraUpdateFactory.newLatLngZoom(cur, DEFAULT_ZOOM));
    }

    @Override
    protected void OnMapLoaded() {
        super.OnMapLoaded();
        // Runs after BaseMap has either asked for permission or started location, so cruise begins
        // at once on load.
        startCruise();
    }

    @Override
    protected void OnCameraMoveStarted(int i) {
        super.OnCameraMoveStarted(i);
        // Camera animations started by this class are not gestures, so they never set the flag or
        // end cruise.
        if (i == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            _userGesture = true;
        }
    }

    @Override
    public void onLocationUpdated(Location location) {
        super.onLocationUpdated(location);
        if (_cruiseMode) {
            // startCruise sets _cruiseMode and creates the marker in one step, so the marker
            // exists here.
            _cruiseMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
            _cruiseMarker.setRotation(location.getBearing());
            if (location.hasSpeed() && location.hasBearing()) {
                CameraPosition preCamPosition = _map.getCameraPosition();
                float newZoomLevel = preCamPosition.zoom;
                float newBearing = location.getBearing();
                // Metres per second times 3.6, truncated: 12 m/s gives 43.2, so 43 km/h, which
                // picks zoom 15.5.
                int speed = (int) (location.getSpeed() * 3.6f); //km/h
                // Below 30 km/h zoom 16.5, from 30 to 69 zoom 15.5, and from 70 up zoom 15.0; the
                // zoom read from the camera is always replaced.
                if (speed < 30) {
                    newZoomLevel = 16.5f;
                } else if (speed < 70) {
                    newZoomLevel = 15.5f;
                } else {
                    newZoomLevel = 15.0f;
                }

                // _currentLocation was just set from this fix by super.onLocationUpdated; tilt is
                // kept and the camera turns to the heading.
                _map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(_currentLocation, newZoomLevel, preCamPosition.tilt, newBearing)));
            } else {
                // Without speed and bearing, the camera only recentres and keeps its zoom, tilt
                // and bearing.
                _map.animateCamera(CameraUpdateFactory.newLatLng(_currentLocation));
            }
        }
    }

    protected void startCruise() throws SecurityException {
        if (!_cruiseMode) {
            _cruiseMode = true;
            _map.setMyLocationEnabled(false);
            // Top padding is half the root height minus the action bar height. With a 1600 px root
            // and a 150 px bar, the padding is 650, so the map centre, and the marker, sits at
            // 1125 px, low on screen.
            _map.setPadding(0, (_rootView.getHeight() / 2) - _padding, 0, 0);
            _btnLocation.setVisibility(View.GONE);

            // Centre anchor and flat, so setRotation turns the arrow about its middle, relative to
            // the map.
            _cruiseMarker = _map.addMarker(new MarkerOptions().position(_currentLocation)
                    .icon(BitmapDescriptorFactory.fromBitmap(_activeIconBitmap))
                    .anchor(0.5f, 0.5f).flat(true));

            // Updates stay stopped during the tilt animation and restart when it finishes or is
            // cancelled.
            _locationSystem.stopUpdates();

            // Zoom 15 with a 70 degree tilt, keeping the current bearing.
            _map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(_currentLocation,
                    15f, 70f, _map.getCameraPosition().bearing)), new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    // The idle listener is only put in place once the tilt animation ends or is
                    // cancelled.
                    setOnCameraIdleListener();
                    if (!LocationSystem.isLocationPermissionDenied(getContext())) {
                        _locationSystem.startUpdates(0, 0, true, BaseCruiseMap.this);
                    }
                }

                @Override
                public void onCancel() {
                    // A cancelled animation still restarts updates, so cruise never stays without
                    // fixes.
                    onFinish();
                }
            });
            _btnCruiseMode.setVisibility(View.GONE);
        }
    }

    private void setOnCameraIdleListener() {
        _map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // stopCruise does nothing when cruise is already off; the flag is cleared on every
                // idle, so a later programmatic move cannot reuse it.
                if (_userGesture) {
                    stopCruise();
                }
                _userGesture = false;
            }
        });
    }

    protected void stopCruise() throws SecurityException {
        if (_cruiseMode) {
            _cruiseMode = false;
            // Brings back the my-location layer, which BaseMap feeds through its LocationSource.
            _map.setMyLocationEnabled(true);
            _map.setPadding(0, 0, 0, 0);
            _btnLocation.setVisibility(View.VISIBLE);

            // The marker is only removed here; startCruise creates a new one each time.
            _cruiseMarker.remove();

            _locationSystem.stopUpdates();

            CameraPosition pre = _map.getCameraPosition();
            // Flattens the tilt to 0 and keeps target, zoom and bearing.
            _map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(pre.target, pre.zoom, 0, pre.bearing)), new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    if (!LocationSystem.isLocationPermissionDenied(getContext())) {
                        // Restarts with the same zero-interval, high-accuracy settings used in
                        // cruise.
                        _locationSystem.startUpdates(0, 0, true, BaseCruiseMap.this);
                    }
                }

                @Override
                public void onCancel() {
                    onFinish();
                }
            });
            _btnCruiseMode.setVisibility(View.VISIBLE);
        }
    }
}
