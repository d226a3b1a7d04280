/*
 * A map fragment for picking a place. The user can drag the map, tap the home or office buttons,
 * or search with the place picker. A confirm button appears after a drag gesture, or after the
 * camera has flown to a searched place. Confirm hands the current camera target to confirmOnClick.
 * The home, office and confirm handlers are empty hooks for subclasses, and the first map load
 * shows a one-time guide message.
 */
package mobi.ixlarel.library.map.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import mobi.ixlarel.library.core.component.BaseApp;
import mobi.ixlarel.library.core.utils.Utils;
import mobi.ixlarel.library.map.R;

public class BaseFindLocation extends BaseMap {
    private ImageView _imgTarget;
    protected FloatingActionButton _btnHome;
    protected FloatingActionButton _btnOffice;
    protected FloatingActionButton _btnConfirm;

    /**
     * Preference key for the guide flag; a missing value counts as true, so the guide shows until
     * it has been shown once.
     */
    private final String PREF_KEY_MAP_FIND_LOCATION_FIRST_LOAD = "PREF_KEY_MAP_FIND_LOCATION_FIRST_LOAD";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This layout must also hold every view id that BaseMap.onViewCreated looks up, since
        // super runs first.
        return inflater.inflate(R.layout.map_find, container, false);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        _imgTarget = root.findViewById(R.id.imgTarget);
        // Draws the target icon as a 120 by 120 bitmap tinted black.
        _imgTarget.setImageBitmap(Utils.tintColor(Utils.createBitmap(getContext(), R.drawable.ic_gps_not_fixed_white_48dp, 120, 120, 0), Color.BLACK));

        _btnHome = root.findViewById(R.id.btnHome);
        _btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The LatLng that homeOnClick returns is dropped here; subclasses act inside the
                // hook itself.
                homeOnClick(v);
            }
        });

        _btnOffice = root.findViewById(R.id.btnOffice);
        _btnOffice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                officeOnClick(v);
            }
        });

        _btnConfirm = root.findViewById(R.id.btnConfirm);
        // Stays hidden until the user drags the map or a search finishes.
        _btnConfirm.setVisibility(View.GONE);
        _btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the camera target, the centre of the padded map, not any marker.
                confirmOnClick(v, _map.getCameraPosition().target);
            }
        });

        // BaseMap hides search by default; this screen turns it on.
        _btnSearch.setVisibility(View.VISIBLE);
    }

    @Override
    protected void OnMapLoaded() {
        super.OnMapLoaded();
        // The flag is written false right after the guide is shown, so later loads skip it.
        if (BaseApp.Prefs.getBoolean(PREF_KEY_MAP_FIND_LOCATION_FIRST_LOAD, true)) {
            showMessageBox(R.string.map_find_location_guide);
            BaseApp.Prefs.edit().putBoolean(PREF_KEY_MAP_FIND_LOCATION_FIRST_LOAD, false).apply();
        }
    }

    /**
     * return current target location;
     */
    protected LatLng homeOnClick(View v) {
        return null;
    }

    /**
     * return current target location;
     */
    protected LatLng officeOnClick(View v) {
        return null;
    }

    /**
     * Empty hook; subclasses receive the chosen point here.
     */
    protected void confirmOnClick(View v, LatLng currentTarget) {

    }

    @Override
    protected void onInitLocationReady(LatLng cur) {
        super.onInitLocationReady(cur);
        // The first real fix moves the camera to DEFAULT_ZOOM (13).
        _map.animateCamera(CameraUpdateFactory.newLatLngZoom(cur, DEFAULT_ZOOM));
    }

    @Override
    protected void OnCameraMoveStarted(int i) {
        super.OnCameraMoveStarted(i);
        // Only gestures show confirm; camera moves made in code leave it as it is.
        if (i == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            _btnConfirm.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSearchLocationDone(Place place) {
        super.onSearchLocationDone(place);
        // Confirm appears only if the fly-to finishes; a cancelled animation leaves it unchanged.
        _map.animateCamera(CameraUpdateFactory.newLatLng(place.getLatLng()), new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                _btnConfirm.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancel() {

            }
        });
    }
}
