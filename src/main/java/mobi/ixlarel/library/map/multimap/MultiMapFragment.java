/*
 * Shows a screen of Google Maps side by side, each in its own SingleMapFragment, with the layout
 * choice kept in shared preferences and each pane's camera kept in Database. onCreateView inflates
 * the saved layout, takes the pane count from the last underscore segment of the layout name and
 * adds one child map per fragmentN container. Each child calls onMapReady, which restores that
 * pane's stored camera, and onMapChange, which saves every camera change. Picking a layout button,
 * or being granted location permission, replaces this fragment with a new one carrying the same
 * title. The menu toggles the layout picker and traffic on ready maps.
 */
package mobi.ixlarel.library.map.multimap;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import mobi.ixlarel.library.core.component.BaseApp;
import mobi.ixlarel.library.core.control.Slider;
import mobi.ixlarel.library.core.fragment.BaseFragment;
import mobi.ixlarel.library.location.component.LocationSystem;
import mobi.ixlarel.library.map.R;

public class MultiMapFragment extends BaseFragment implements SingleMapFragment.OnMapReadyListener, SingleMapFragment.OnMapChangeListener
{
    private final static String PREF_KEY_LAYOUT_ID = "PREF_KEY_LAYOUT_ID";

    Database _db;
    /**
     * Read from preferences in onCreate, defaulting to multi_map_2; its resource name also decides
     * how many map panes are created.
     */
    int _layoutResId;
    int _titleResId = R.string.app_name;
    Slider _layoutToolbarSlider;
    /**
     * Filled by onMapReady as each pane reports ready; the traffic item acts only on maps in this
     * list.
     */
    List<GoogleMap> _maps = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _db = new Database(getActivity());
        if (getArguments() != null) {
            _titleResId = getArguments().getInt(ARG_TITLE_RES_ID, R.string.app_name);
        }
        _layoutResId = BaseApp.Prefs.getInt(PREF_KEY_LAYOUT_ID, R.layout.multi_map_2);

        // Request runtime permission
        LocationSystem.checkLocationPermission(getActivity());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only results for LocationSystem.LOCATION_PERMISSION_REQUEST_CODE are handled. On a grant
        // the screen is rebuilt so the maps start with location enabled.
        if (requestCode == LocationSystem.LOCATION_PERMISSION_REQUEST_CODE) {
            // A denial, or an empty result array, leaves the current screen unchanged.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Clear current fragment
                getFragmentManager().popBackStack();

                // Draw new map fragment
                MultiMapFragment fragment = new MultiMapFragment();
                Bundle args = new Bundle();
                args.putInt(ARG_TITLE_RES_ID, _titleResId);
                fragment.setArguments(args);
                openFragment(fragment, true, true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(_layoutResId, container, false);
        _layoutToolbarSlider = new Slider(getActivity(), view.findViewById(R.id.layoutToolbar), Slider.SLIDE_DIRECTION.DOWN);

        // Buttons btnLayout1 to btnLayout4 are found by name; each writes its layout with commit
        // before the rebuild, so the new fragment's onCreate reads the new choice.
        for (int i = 1; i < 5; i++) {
            final int key = i;
            int res = getResources().getIdentifier("btnLayout" + i, "id", getActivity().getPackageName());
            View btnLayout = view.findViewById(res);
            btnLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Save layout codes
                    SharedPreferences.Editor editor = BaseApp.Prefs.edit();
                    switch (key) {
                        case 1:
                            editor.putInt(PREF_KEY_LAYOUT_ID, R.layout.multi_map_2);
                            break;
                        case 2:
                            editor.putInt(PREF_KEY_LAYOUT_ID, R.layout.multi_map_3);
                            break;
                        case 3:
                            editor.putInt(PREF_KEY_LAYOUT_ID, R.layout.multi_map_h_3);
                            break;
                        case 4:
                            editor.putInt(PREF_KEY_LAYOUT_ID, R.layout.multi_map_4);
                            break;
                    }
                    editor.commit();

                    // Clear current fragment
                    getFragmentManager().popBackStack();

                    // Draw new map fragment
                    MultiMapFragment fragment = new MultiMapFragment();
                    Bundle args = new Bundle();
                    args.putInt(ARG_TITLE_RES_ID, _titleResId);
                    fragment.setArguments(args);
                    openFragment(fragment, true, true);
                }
            });
        }

        // The name looks like "pkg:layout/multi_map_h_3"; the text after the last underscore, "3",
        // becomes the pane count, so a layout name must end in its pane count and hold fragment1
        // to fragmentN.
        String res_name = getResources().getResourceName(_layoutResId);
        String value = res_name.substring(res_name.lastIndexOf("_") + 1);
        int mapCnt = Integer.parseInt(value);
        for (int i = 1; i <= mapCnt; i++) {
            int res = getResources().getIdentifier("fragment" + i, "id", getActivity().getPackageName());
            SingleMapFragment mapFragment = new SingleMapFragment();
            getChildFragmentManager().beginTransaction().add(res, mapFragment).commit();
            // commit only schedules the transaction, so these listeners are set before the child
            // builds its map and calls back.
            mapFragment.setOnMapReadyListener(this);
            mapFragment.setOnMapChangeListener(this);
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_multi_map, menu);
        // Each pane starts with traffic on, so the icon starts tinted green to match.
        menu.findItem(R.id.menu_traffic).getIcon().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_layout) {
            if (_layoutToolbarSlider.isHide()) {
                _layoutToolbarSlider.show(10 * 1000);
            } else {
                _layoutToolbarSlider.hide();
            }

            return true;
        }
        else if (item.getItemId() == R.id.menu_traffic) {

            // Each ready map's traffic is flipped on its own. The tint is set from each map's
            // state before the flip, so after the loop it follows the last map: green when that
            // map now shows traffic, no filter when it does not.
            for(GoogleMap map : _maps) {
                if (map.isTrafficEnabled()) {
                    item.getIcon().setColorFilter(null);
                }
                else {
                    item.getIcon().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                }

                map.setTrafficEnabled(!map.isTrafficEnabled());
            }

            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onMapReady(String key, GoogleMap map) {
        _maps.add(map);
        // The pane number is the last character of the child's key, so "fragment3" gives 3; only
        // one digit is read, which covers panes 1 to 4.
        int id = Integer.parseInt(key.substring(key.length() - 1));
        MapPosition mp = _db.get(id);
        if (mp != null) {
            // Tilt is not stored and is set to 0; the saved position replaces the device-location
            // view the child moved to just before calling back.
            CameraPosition cameraPosition = new CameraPosition(new LatLng(mp.lat, mp.lng), mp.zoom, 0, mp.bearing);
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    @Override
    public void onMapChange(String key, CameraPosition cameraPosition) {
        // Runs on every camera change of a pane, so each move rewrites that pane's row, and the
        // latest position is what onMapReady restores next time.
        int id = Integer.parseInt(key.substring(key.length() - 1));
        MapPosition mp = new MapPosition(id, cameraPosition.target.latitude, cameraPosition.target.longitude, cameraPosition.zoom, cameraPosition.bearing);
        _db.update(mp);
    }
}
