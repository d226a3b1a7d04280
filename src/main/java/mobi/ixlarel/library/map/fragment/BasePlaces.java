/*
 * Shows nearby places of a chosen type as clustered map markers, and a detail sheet for the tapped
 * marker, on top of BaseMap. The view step builds a list sheet and a detail sheet. A Places helper
 * lives from onResume to onPause and serves both the spot search and the per-place lookup. Picking
 * a type in the list sheet clears the map, searches for spots around the current location and adds
 * one PlaceClusterMarker per spot. Tapping a marker fetches the place by its id and opens the
 * detail sheet, which back and map taps close first.
 */
package mobi.ixlarel.library.map.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

import java.util.List;

import mobi.ixlarel.library.map.R;
import mobi.ixlarel.library.map.control.sheet.PlaceDetailSheet;
import mobi.ixlarel.library.map.control.sheet.PlaceListSheet;
import mobi.ixlarel.library.map.object.ClusterMarker;
import mobi.ixlarel.library.map.utils.Places;

public class BasePlaces extends BaseMap implements PlaceListSheet.PlaceListListener
{
    /**
     * Created in onResume and destroyed in onPause, so the spot search and the place lookup below
     * depend on the fragment having resumed.
     */
    protected Places _places;
    protected PlaceListSheet _placeListSheet;
    protected PlaceDetailSheet _placeDetailSheet;

    // MARK: FRAGMENT LIFE CYCLE
    /////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Both sheets attach to the view returned by BaseMap, so they must be built after
        // super.onCreateView and before onMapLoaded calls initShow on the list sheet.
        _placeListSheet = new PlaceListSheet(this, inflater, v);
        _placeDetailSheet = new PlaceDetailSheet(this, inflater, v);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        _btnLayer.setVisibility(View.GONE);
    }

    /**
     * A new Places helper is created on every resume and released in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        _places = new Places(getActivity());
    }


    // MARK: GENERAL EVENTS
    /////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onBackKeyPressed() {
        // Back closes an open detail sheet and consumes the event by returning true; only when the
        // sheet is already hidden does BaseMap handle back.
        if (!_placeDetailSheet.isHidden()) {
            _placeDetailSheet.hide();
            return true;
        }
        else {
            return super.onBackKeyPressed();
        }
    }


    // MARK: MAP RELATED EVENTs
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        // Customise the styling of the base map using a JSON object defined in a raw resource file.
        _map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.map_style_places));
    }

    @Override
    protected void OnMapLoaded() {
        super.OnMapLoaded();

        // Place list sheet init animation
        _placeListSheet.initShow();
    }

    @Override
    protected void onInitLocationReady(LatLng latLng) {
        super.onInitLocationReady(latLng);
        _map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM));
    }

    @Override
    protected boolean OnMarkerClick(final ClusterMarker marker) {
        super.OnMarkerClick(marker);

        // Retrive place information
        _places.getPlace(((PlaceClusterMarker)marker).getSpot().getPlaceId(), new Places.OnPlaceListener() {
            @Override
            public void onPlaceReady(Place place) {
                if (place.isDataValid()) {
                    _placeDetailSheet.show(_map, (PlaceClusterMarker) marker, _padding, _places, place);
                }
                else {
                    Snackbar.make(_snackbarContainerView, R.string.map_no_item_found, Snackbar.LENGTH_LONG).show();
                }
            }
        });

        // Returns false at once, without waiting for the place lookup to finish.
        return false;
    }

    @Override
    protected void OnMapClick(LatLng latLng) {
        super.OnMapClick(latLng);
        _placeDetailSheet.hide();
    }


    // MARK: PLACES EVENTS
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onPause() {
        super.onPause();
        _places.destroy();
    }

    @Override
    public void onPlaceTypeSelected(final Places.Types type) {
        // Old markers and cluster items are removed first, so results of an earlier type do not
        // mix with the new ones.
        _map.clear();
        _clusterManager.clearItems();
        _placeListSheet.collapsed();

        showProgress();
        // Searches with a radius argument of 1000 around _currentLocation; the progress shown
        // above is hidden as soon as the callback runs, whether or not spots came back.
        _places.getSpots(_currentLocation, 1000, type, new Places.OnSpotsListener() {
            @Override
            public void onSpotsReady(List<Places.Spot> spots) {
                hideProgress();

                // An empty result leaves the map cleared and only shows the not-found snackbar;
                // otherwise bound(true) runs once, after every marker has been added.
                if (spots.size() > 0) {
                    for (Places.Spot spot : spots) {
                        PlaceClusterMarker marker = new PlaceClusterMarker(getContext(), spot, type);
                        _clusterManager.addItem(marker);
                    }

                    _clusterManager.bound(true);
                }
                else {
                    Snackbar.make(_snackbarContainerView, R.string.map_no_item_found, Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }


    // MARK: INNER CLASS
    /////////////////////////////////////////////////////////////////////////////////////////////
    public class PlaceClusterMarker extends ClusterMarker
    {
        private Places.Spot _spot;
        public Places.Spot getSpot() { return _spot; }

        public PlaceClusterMarker(Context context, Places.Spot spot, Places.Types type) {
            super(context, spot.getPosition());
            // Inactive spots get the alert background, and the type's own drawable is mixed onto
            // the chosen background to form the marker icon.
            int bgId = spot.isActive() ? R.drawable.ic_marker_bg : R.drawable.ic_marker_spotalert;
            setIcon(ClusterMarker.getMarkerMixIcon(context, bgId,
                    type.getDrawableResId(context), 25, 20, 25, 40));
            _spot = spot;
        }
    }
}
