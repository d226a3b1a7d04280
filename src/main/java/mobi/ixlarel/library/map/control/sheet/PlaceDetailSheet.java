/*
 * Marker sheet for a place: shows its name with the spot's active, open and rating values, and
 * loads the place photo through Places when the spot has one. Each show rebuilds the text and the
 * photo area, even for the marker already shown.
 */
package mobi.ixlarel.library.map.control.sheet;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.GoogleMap;

import mobi.ixlarel.library.map.R;
import mobi.ixlarel.library.map.fragment.BaseMap;
import mobi.ixlarel.library.map.fragment.BasePlaces;
import mobi.ixlarel.library.map.utils.Places;

public class PlaceDetailSheet extends MarkerSheet {
    TextView lblName;
    ImageView imgPhoto;
    View _photoContainer;

    Place _place;

    public PlaceDetailSheet(BaseMap fragment, LayoutInflater inflater, View sheet) {
        super(fragment, inflater, sheet, R.layout.sheet_place_detail);

        lblName = _sheet.findViewById(R.id.lblName);

        _photoContainer = _sheet.findViewById(R.id.photoContainer);

        imgPhoto = _sheet.findViewById(R.id.imgPhoto);
    }

    public void show(GoogleMap map, BasePlaces.PlaceClusterMarker marker, int padding, final Places places, final Place place) {
        // Peek height is fixed at 200 pixels.
        super.show(map, 200, true, marker, padding);

        _place = place;

        // The rating is printed with no decimals, so 4.6 shows as 5.
        lblName.setText(String.format("%s\nActive: %s\nOpen: %s\nRating: %.0f", _place.getName(), marker.getSpot().isActive(), marker.getSpot().isOpened(), marker.getSpot().getRating()));

        // The photo area takes a quarter of the container's current height.
        _photoContainer.getLayoutParams().height = _sheetContainer.getHeight() / 4;

        if(marker.getSpot().hasPhoto()) {
            // Cleared first so the previous place's photo isn't shown while the new one loads.
            imgPhoto.setImageDrawable(null);
            _photoContainer.setVisibility(View.VISIBLE);

            places.getPhoto(place.getId(), new Places.OnPhotoListener() {
                @Override
                public void onPhotoReady(Bitmap bitmap) {
                    imgPhoto.setImageBitmap(bitmap);
                }
            });
        } else {
            _photoContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void hide() {
        super.hide();

        _place = null;
    }
}
