/*
 * Adds a GoogleMap and the owning fragment to the base Sheet. The map is set only by show, so
 * moveToCenter must not run before the first show.
 */
package mobi.ixlarel.library.map.control.sheet;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import mobi.ixlarel.library.core.control.Sheet;

public abstract class BaseMapSheet extends Sheet {
    protected GoogleMap _map;
    protected Fragment _fragment;

    public BaseMapSheet(Fragment fragment, LayoutInflater inflater, View sheet, int sheetConfirmLayoutId) {
        this(fragment, inflater, sheet, sheetConfirmLayoutId, false);
    }

    public BaseMapSheet(Fragment fragment, LayoutInflater inflater, View sheet, int sheetConfirmLayoutId,  boolean draggable) {
        super(fragment.getContext(), inflater, sheet, sheetConfirmLayoutId, draggable);

        this._fragment = fragment;
    }

    protected void show(GoogleMap map, int peekHeight, boolean expanded) {
        super.show(peekHeight, true, expanded);
        this._map = map;
    }

    protected void moveToCenter(LatLng target) {
        // Keeps the current zoom; bearing and tilt aren't copied, so the builder's zero defaults
        // apply and a rotated or tilted map is reset.
        _map.moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder()
                        .target(target)
                        .zoom(_map.getCameraPosition().zoom)
                        .build()));
    }

}
