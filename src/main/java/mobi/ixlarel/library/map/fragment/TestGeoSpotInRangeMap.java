/*
 * Test screen that, once the map loads, marks each GeoSpot in RangeGeoSpotSystem.nearByGeoSpots
 * with an "X" and fits the camera to them. It reports their count, with the range from
 * ARGS_RANGE_KM, in a snackbar that stays until dismissed. When BaseService is not running, it
 * shows a prompt to start the service instead.
 */
package mobi.ixlarel.library.map.fragment;

import android.support.design.widget.Snackbar;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLngBounds;

import mobi.ixlarel.library.core.component.BaseService;
import mobi.ixlarel.library.location.component.RangeGeoSpotSystem;
import mobi.ixlarel.library.location.object.GeoSpot;
import mobi.ixlarel.library.map.utils.MapUtils;

public class TestGeoSpotInRangeMap extends BaseMap
{
    public static String ARGS_RANGE_KM = "ARGS_RANGE_KM";

    private Snackbar _snackbar;

    @Override
    protected void OnMapLoaded() {
        super.OnMapLoaded();

        if (BaseService.isRunning(getContext())) {

            // Zoom into the range of GeoSpot.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (GeoSpot geoSpot : RangeGeoSpotSystem.nearByGeoSpots) {
                builder.include(geoSpot.getPosition());
                MapUtils.addCustomMarker(getContext(), _map, geoSpot.getPosition(), "X");
            }
            // LatLngBounds.Builder.build throws when no point was included, so the camera only
            // moves when at least one GeoSpot exists; 100 is the padding around the bounds.
            if (RangeGeoSpotSystem.nearByGeoSpots.size() > 0) {
                _map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
            }

            // A missing range argument shows as 0 km; for example, three spots with a range of 5
            // read "Total 3 GeoSpot in range 5 km".
            _snackbar = Snackbar.make(_snackbarContainerView, String.format("Total %d GeoSpot in range %d km",
                    RangeGeoSpotSystem.nearByGeoSpots.size(), getArguments().getInt(ARGS_RANGE_KM, 0)), Snackbar.LENGTH_INDEFINITE);
            _snackbar.setAction("OK", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _snackbar.dismiss();
                }
            });
        }
        else {
            _snackbar = Snackbar.make(_snackbarContainerView, "Kindly start the foreground service to load geospot in range.", Snackbar.LENGTH_INDEFINITE);
        }

        _snackbar.show();
    }

    @Override
    public void onStop() {
        // The snackbar only exists once the map has loaded
        if (_snackbar != null) {
            _snackbar.dismiss();
        }
        super.onStop();
    }
}
