/*
 * Hosts one Google Map in a child SupportMapFragment and, once the map is ready, feeds it the
 * device's last known location through a custom LocationSource. When both location permissions are
 * granted and a last location exists, the camera moves there at zoom 13. The OnMapReadyListener
 * then gets the map with a key taken from this fragment's container id, and every later camera
 * change goes to the OnMapChangeListener with the same key. Without permission or a location,
 * neither callback fires. The listeners are read only when those events happen, so they should be
 * set before the map becomes ready.
 */
package mobi.ixlarel.library.map.multimap;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import mobi.ixlarel.library.location.component.LocationSystem;
import mobi.ixlarel.library.map.R;

public class SingleMapFragment extends Fragment
{
    public interface OnMapReadyListener {
        void onMapReady(String key, GoogleMap map);
    }

    public interface OnMapChangeListener {
        void onMapChange(String key, CameraPosition cameraPosition);
    }

    LocationSystem _locationSystem;
    /**
     * Set when the map activates this location source and cleared on deactivate; the last known
     * location is only pushed while it is set.
     */
    LocationSource.OnLocationChangedListener _locationSourceListener;
    OnMapReadyListener _mapReadyListener;
    OnMapChangeListener _mapChangeListener;

    public void setOnMapReadyListener(OnMapReadyListener onMapReadyListener) {
        _mapReadyListener = onMapReadyListener;
    }
    public void setOnMapChangeListener(OnMapChangeListener onMapChangeListener) {
        _mapChangeListener = onMapChangeListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.single_map, container, false);
        SupportMapFragment fragment = SupportMapFragment.newInstance();
        FragmentManager fm = getChildFragmentManager();
        fm.beginTransaction().add(R.id.fragment, fragment).commit();
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap map) {
                map.getUiSettings().setMyLocationButtonEnabled(false);
                map.setTrafficEnabled(true);
                // With this source set, the map's my-location layer shows only the fixes pushed
                // through _locationSourceListener, not its default provider.
                map.setLocationSource(new LocationSource() {
                    @Override
                    public void activate(OnLocationChangedListener onLocationChangedListener) {
                        _locationSourceListener = onLocationChangedListener;
                    }

                    @Override
                    public void deactivate() {
                        _locationSourceListener = null;
                    }
                });

                // Both fine and coarse permission must be granted; otherwise the map stays without
                // location, and this pane never reports ready or camera changes.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    map.setMyLocationEnabled(true);
                }
                else {
                    return;
                }

                _locationSystem = new LocationSystem(getActivity());
                _locationSystem.getLastKnownLocation(new LocationSystem.LastKnownLocationListener() {
                    @Override
                    public void onLastKnownLocationUpdated(Location location) {
                        // A null location or an inactive source also ends here, so the pane is
                        // never handed to the owner and its camera is never saved.
                        if (location != null && _locationSourceListener != null) {
                            _locationSourceListener.onLocationChanged(location);
                        }
                        else {
                            return;
                        }

                        // Move camera to your location
                        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                        float zoom = 13;
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));

                        // Get resource id without prefix, for example: "com.ixlarel.MapFragment:id/fragment1" to "fragment1"
                        String res_name = getResources().getResourceName(getId());
                        final String key = res_name.substring(res_name.indexOf("/") + 1);

                        // The ready listener runs after the camera has moved to the device
                        // location, so a position the owner restores replaces that view.
                        if (_mapReadyListener != null) {
                            _mapReadyListener.onMapReady(key, map);
                        }

                        // Registered only after the ready callback, and reusing the same key, so
                        // the owner stores changes under the pane it just restored.
                        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                            @Override
                            public void onCameraChange(CameraPosition cameraPosition) {
                                if (_mapChangeListener != null) {
                                    _mapChangeListener.onMapChange(key, cameraPosition);
                                }
                            }
                        });
                    }
                });
            }
        });
        return view;
    }
}
