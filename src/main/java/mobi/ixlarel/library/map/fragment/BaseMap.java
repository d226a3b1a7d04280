/*
 * Base map fragment that hosts a Google Maps child fragment with a floating menu for location,
 * traffic, satellite, style and place search. The map loads asynchronously: onMapReady sets up
 * padding, UI settings, a custom LocationSource and marker clustering, and sends map events to
 * protected hooks that subclasses override. Once the map has loaded, it either asks for location
 * permission or starts location, and each fix, from last-known or from updates, goes through
 * processLocation. Updates start in onResume when permission allows and stop in onPause, and the
 * LocationSystem is destroyed on detach.
 */
package mobi.ixlarel.library.map.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.maps.android.clustering.ClusterManager;

import mobi.ixlarel.library.core.activity.BaseDrawerActivity;
import mobi.ixlarel.library.core.control.floatingmenu.ActionButton;
import mobi.ixlarel.library.core.control.floatingmenu.ActionsMenu;
import mobi.ixlarel.library.core.fragment.BaseFragment;
import mobi.ixlarel.library.core.utils.Utils;
import mobi.ixlarel.library.location.component.LocationSystem;
import mobi.ixlarel.library.map.R;
import mobi.ixlarel.library.map.object.ClusterMarker;
import mobi.ixlarel.library.map.object.ClusterMarkerManager;

public class BaseMap extends BaseFragment implements OnMapReadyCallback, LocationSystem.LocationUpdatedListener {
    protected ActionsMenu _mainMenu;
    protected ActionButton _btnLocation;
    protected FloatingActionButton _btnSearch;
    protected ActionButton _btnTraffic;
    protected ActionButton _btnSatelliteView;
    protected ActionButton _btnLayer;
    protected ProgressBar _progressBar;
    protected SupportMapFragment _mapFragment;
    protected LocationSystem _locationSystem;
    protected GoogleMap _map;
    /**
     * Begins as the LocationSystem default location, so it is never null, and is replaced on every
     * fix.
     */
    protected LatLng _currentLocation;
    protected ClusterMarkerManager _clusterManager;
    /**
     * Given by the map while its my-location layer is active, and null after deactivate.
     */
    protected LocationSource.OnLocationChangedListener _locationSourceListener;
    /**
     * Action bar height in pixels, used as the map's top padding.
     */
    protected int _padding;

    /**
     * Permission request code that is checked in onRequestPermissionsResult.
     */
    private final int PERMISSION_REQ_CODE = 2248;

    /**
     * Update intervals in milliseconds (10000 each); subclasses can change them before onResume.
     */
    protected int _locationUpdatesInterval = 10 * 1000;//10s
    protected int _locationUpdatesFastestInterval = 10 * 1000;//10s
    protected boolean _locationUpdatesHighAccuracy = false;
    protected final float DEFAULT_ZOOM = 13.0f;
    /**
     * The Layer button toggles this between the default and road styles.
     */
    private int _mapStyle = R.raw.map_style_default;
    /**
     * Makes onInitLocationReady fire only once per fragment instance.
     */
    private boolean _initLocationReady;
    /**
     * Request code that is checked in onActivityResult for the place picker.
     */
    private final int REQUEST_PLACE_PICKER = 2249;

    public LatLng getCurrentLocation() {
        return _currentLocation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _padding = Utils.getActionBarHeight(this.getContext());
        _locationSystem = new LocationSystem(this.getContext());
        // Until a fix arrives, the default location is used; onMapReady frames it at zoom 5.
        _currentLocation = new LatLng(_locationSystem.getDefaultLocation().getLatitude(), _locationSystem.getDefaultLocation().getLongitude());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.map, container, false);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        // The map layout draws its own title, so BaseFragment's title bar is hidden.
        if (_titleBar != null) {
            _titleBar.hide();
        }

        root.findViewById(R.id.btnToggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle only acts inside a BaseDrawerActivity.
                if (getActivity() instanceof BaseDrawerActivity) {
                    ((BaseDrawerActivity) getActivity()).openDrawer();
                }
            }
        });

        // Literal title text wins over the title resource, as in BaseFragment.setTitle
        String title = this.getArguments().getString(ARG_TITLE_TEXT);
        TextView lblTitle = root.findViewById(R.id.lblTitle);
        if (title != null) lblTitle.setText(title);
        else lblTitle.setText(this.getArguments().getInt(ARG_TITLE_RES_ID));

        // Main Menu
        _mainMenu = root.findViewById(R.id.mapMainMenu);

        // Location
        _btnLocation = root.findViewById(R.id.btnLocation);
        _btnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recentres on the last known position and keeps the zoom.
                _map.animateCamera(CameraUpdateFactory.newLatLng(_currentLocation));
            }
        });

        // Traffic
        _btnTraffic = root.findViewById(R.id.btnTraffic);
        _btnTraffic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _map.setTrafficEnabled(!_map.isTrafficEnabled());
            }
        });

        // Satellite View
        _btnSatelliteView = root.findViewById(R.id.btnSatelliteView);
        _btnSatelliteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches between normal and satellite; any other map type goes to normal.
                _map.setMapType(_map.getMapType() == GoogleMap.MAP_TYPE_NORMAL ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
            }
        });

        // Layer
        _btnLayer = root.findViewById(R.id.btnLayer);
        _btnLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Styles only show on the normal map type, so the type is reset before the style
                // is swapped.
                _map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                //Change map style;
                _mapStyle = _mapStyle == R.raw.map_style_road ? R.raw.map_style_default : R.raw.map_style_road;
                _map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), _mapStyle));
            }
        });

        // Search
        _btnSearch = root.findViewById(R.id.btnSearch);
        // Hidden by default; subclasses such as BaseFindLocation show it.
        _btnSearch.setVisibility(View.GONE);
        _btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                    // The picked place comes back through onActivityResult with
                    // REQUEST_PLACE_PICKER.
                    startActivityForResult(builder.build(getActivity()), REQUEST_PLACE_PICKER);
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                    // Play services' own dialog offers to install or update it.
                    GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), e.getConnectionStatusCode(), 0).show();
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                    // Both failures show the Play services error dialog for their error code.
                    GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), e.errorCode, 0).show();
                }
            }
        });

        _progressBar = root.findViewById(R.id.progressBar);
        _mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // onMapReady runs later, once the map is available, so _map is null until then.
        _mapFragment.getMapAsync(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!LocationSystem.isLocationPermissionDenied(getContext())) {
            // Skipped while permission is denied; initLocation starts updates once permission is
            // granted.
            _locationSystem.startUpdates(_locationUpdatesInterval, _locationUpdatesFastestInterval, _locationUpdatesHighAccuracy, this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        _map = googleMap;
        // Top padding equal to the action bar height lowers the map centre by half that height,
        // for example by 75 px for a 150 px bar.
        _map.setPadding(0, _padding, 0, 0);
        // The built-in buttons are turned off because the floating menu provides these actions.
        _map.getUiSettings().setMyLocationButtonEnabled(false);
        _map.getUiSettings().setMapToolbarEnabled(false);
        _map.getUiSettings().setCompassEnabled(false);

        // The my-location layer gets fixes pushed from processLocation instead of using its own
        // provider.
        _map.setLocationSource(new LocationSource() {
            @Override
            public void activate(OnLocationChangedListener onLocationChangedListener) {
                _locationSourceListener = onLocationChangedListener;
            }

            @Override
            public void deactivate() {
                _locationSourceListener = null;
            }
        });

        // Markers Clustering
        _clusterManager = new ClusterMarkerManager(this.getContext(), _map);
        // Cluster item taps go to OnMarkerClick; returning true from it stops the default
        // handling.
        _clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<ClusterMarker>() {
			@Override
			public boolean onClusterItemClick(ClusterMarker item) {
                return OnMarkerClick(item);
			}
		});

        // The loaded callback starts the permission or location flow through OnMapLoaded.
        _map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
               OnMapLoaded();
            }
        });

        _map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                OnMapClick(latLng);
            }
        });
        _map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                OnMapLongClick(latLng);
            }
        });

        _map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int i) {
                OnCameraMoveStarted(i);
            }
        });

        // A wide zoom of 5 over the default location, until the first real fix moves the camera.
        _map.moveCamera(CameraUpdateFactory.newLatLngZoom(_currentLocation, 5.0f));

        hideProgress();
    }

    /**
     * Needs location permission; the map and location calls can throw SecurityException without
     * it.
     */
    private void initLocation() throws SecurityException {
        // Turning on the layer activates the LocationSource above, which sets
        // _locationSourceListener.
        _map.setMyLocationEnabled(true);
        // Enable Location Detection
        _locationSystem.checkLocationService(new LocationSystem.LocationServiceListener() {
            @Override
            public void onResolutionRequired(final ResolvableApiException exception) {
                // An indefinite snackbar lets the user open the system dialog that turns location
                // on; the result of that dialog is not handled here.
                Snackbar snackbar = Snackbar.make(_snackbarContainerView, R.string.location_service_required_content, Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.location_service_required_action, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            exception.startResolutionForResult(getActivity(), 0);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    }
                });
                snackbar.show();
            }

            @Override
            public void onSuccess() {

            }
        });
        // Starts updates here because onResume skipped them while permission was still missing.
        _locationSystem.startUpdates(_locationUpdatesInterval, _locationUpdatesFastestInterval, _locationUpdatesHighAccuracy, this);
        // The last known fix goes through the same path as live updates.
        _locationSystem.getLastKnownLocation(new LocationSystem.LastKnownLocationListener() {
            @Override
            public void onLastKnownLocationUpdated(Location location) {
                processLocation(location);
            }
        });
    }

    private void processLocation(Location location) {
        if (_locationSourceListener != null) {
            // Drives the blue dot whenever the my-location layer is active.
            _locationSourceListener.onLocationChanged(location);
        }

        // Every fix, including the default location, replaces _currentLocation.
        _currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
        // A default-location fix does not count as the first real position.
        if (!LocationSystem.isDefaultLocation(location)) {
            if (!_initLocationReady) {
                _initLocationReady = true;
                onInitLocationReady(_currentLocation);
            }
        }
    }

    @Override
    public void onLocationUpdated(final Location location) {
        processLocation(location);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQ_CODE:
                // Only the first result, for fine location, is checked; an empty or denied result
                // leaves location off.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initLocation();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PLACE_PICKER) {
            if (resultCode == Activity.RESULT_OK) {
                // Cancelled or failed picks are ignored.
                onSearchLocationDone(PlacePicker.getPlace(getContext(), data));
            }
        }
    }

    @Override
    public void onPause() {
        // Stops updates before super.onPause.
        _locationSystem.stopUpdates();
        super.onPause();
    }

    @Override
    public void onDetach() {
        // Releases the LocationSystem once the fragment is detached.
        _locationSystem.destroy();
        super.onDetach();
    }

    protected void OnMapLoaded() {
        if (getContext() != null && LocationSystem.isLocationPermissionDenied(getContext())) {
            // Both permissions are requested together; the answer comes back in
            // onRequestPermissionsResult with PERMISSION_REQ_CODE.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQ_CODE);
        } else {
            initLocation();
        }
    }

    protected void OnMapClick(LatLng latLng) {
        // A map tap closes the floating menu.
        _mainMenu.collapse();
    }

    /**
     * return true to stop default event
     */
    protected boolean OnMarkerClick(ClusterMarker marker) {
        _mainMenu.collapse();
        return false;
    }

    protected void OnMapLongClick(LatLng latLng) {

    }

    /**
     * i is the GoogleMap.OnCameraMoveStartedListener reason constant.
     */
    protected void OnCameraMoveStarted(int i) {

    }

    /**
     * Called once, with the first non-default position.
     */
    protected void onInitLocationReady(LatLng cur) {

    }

    protected void onSearchLocationDone(Place place) {

    }

    protected void hideProgress() {
        // Called from onMapReady, so the spinner shows only until the map is ready.
        _progressBar.setVisibility(View.GONE);
    }

    protected void showProgress() {
        _progressBar.setVisibility(View.VISIBLE);
    }
}
