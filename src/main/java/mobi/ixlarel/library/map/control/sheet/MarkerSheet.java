/*
 * Bottom sheet tied to one selected ClusterMarker. show selects the new marker and deselects the
 * old one. While the sheet slides, the map's bottom padding tracks the visible part of the sheet
 * and the camera follows the marker. Hiding, or collapsing while _isHiddenCollapseMode is set,
 * deselects the marker and clears it.
 */
package mobi.ixlarel.library.map.control.sheet;

import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;

import mobi.ixlarel.library.map.R;
import mobi.ixlarel.library.map.object.ClusterMarker;

public class MarkerSheet extends BaseMapSheet {
    /**
     * Top map padding, set by show for a new marker and reapplied whenever the bottom padding
     * changes.
     */
    int _padding;
    protected ClusterMarker _marker;

    public ClusterMarker getMarker() {
        return _marker;
    }


    public MarkerSheet(Fragment fragment, LayoutInflater inflater, View sheet, int sheetConfirmLayoutId) {
        super(fragment, inflater, sheet, sheetConfirmLayoutId);
        _btnMain.setImageResource(R.drawable.ic_pin_drop_white_48dp);
    }

    @Override
    protected void onLayoutReady(int width, int height) {
        super.onLayoutReady(width, height);

        // The sheet's height is half the layout width, e.g. 1080 wide gives 540.
        _sheet.getLayoutParams().height = width / 2;
    }

    protected void show(GoogleMap map, int peekHeight, boolean expanded, ClusterMarker marker, int padding) {
        super.show(map, peekHeight, expanded);

        // Same marker: the padding passed now is ignored and the selection is left as is.
        if(marker.equals(_marker)) {
            return;
        }

        if(_marker != null) {
            _marker.deselect();
        }

        _marker = marker;
        _marker.select();

        _padding = padding;
    }

    @Override
    protected void OnSlide(View view, float slideOffset) {
        super.OnSlide(view, slideOffset);

        if(_map != null && slideOffset > 0) {
            // Bottom padding is the visible share of the sheet, e.g. 540 high at offset 0.5 gives
            // 270; recentering keeps the marker in the unpadded area.
            _map.setPadding(0, _padding, 0, (int)(_sheet.getHeight() * slideOffset));

            if (_marker != null && _marker.getPosition() != null) {
                moveToCenter(_marker.getPosition());
            }
        }
    }

    @Override
    protected void OnStateChanged(View view, int newState) {
        super.OnStateChanged(view, newState);

        if(newState == BottomSheetBehavior.STATE_HIDDEN) {
            _map.setPadding(0, _padding, 0, 0);

            // Re-applies the current target so the camera recenters under the cleared bottom
            // padding.
            moveToCenter(_map.getCameraPosition().target);
        } else
        if (_isHiddenCollapseMode && newState == BottomSheetBehavior.STATE_COLLAPSED) {
            if(_marker != null) {
                _marker.deselect();
                _marker = null;
            }
        }
    }

    @Override
    public boolean onBackKeyPressed() {
        return false;
    }

    @Override
    public void hide() {
        super.hide();
        // Clearing _marker lets the next show of the same marker select it again.
        if(_marker != null) {
            _marker.deselect();
            _marker = null;
        }
    }

}
