/*
 * Bottom sheet for one map marker that shows its coordinates and a reverse-geocoded address.
 * Toolbar buttons choose which ViewFlipper page is shown, each button's tag being its child index,
 * and expand the sheet. show hands marker selection and map padding to MarkerSheet, then fills the
 * labels and starts an AsyncTask whose result lands in the address label.
 */
package mobi.ixlarel.library.map.control.sheet;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.GoogleMap;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import mobi.ixlarel.library.map.R;
import mobi.ixlarel.library.map.fragment.BaseMap;
import mobi.ixlarel.library.map.object.ClusterMarker;

public class LocationSheet extends MarkerSheet {
    protected ViewGroup _toolbar;
    protected ViewFlipper _switcher;

    public LocationSheet(BaseMap fragment, LayoutInflater inflater, View sheet) {
        this(fragment, inflater, sheet, R.layout.sheet_location);
    }

    public LocationSheet(BaseMap fragment, LayoutInflater inflater, View sheet, int sheetConfirmLayoutId) {
        super(fragment, inflater, sheet, sheetConfirmLayoutId);

        _toolbar = _sheet.findViewById(R.id.topToolbar);
        // Tags each child with its index so the click handler knows which flipper page to show;
        // toolbar children must be in the same order as the flipper pages.
        for (int index = 0; index < _toolbar.getChildCount(); index++) {

            View child = _toolbar.getChildAt(index);
            child.setTag(index);
            child.setOnClickListener(mainMenuOnClcik);
        }

        _switcher = _sheet.findViewById(R.id.switcher);
        _sheet.findViewById(R.id.btnDirection).setOnClickListener(directionButtonOnClick);
    }

    View.OnClickListener mainMenuOnClcik = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Every toolbar child is cast to ImageView and the clicked view to ImageButton, so the
            // toolbar must hold only such views.
            int activeTinColor = ContextCompat.getColor(_context, R.color.sheetButtonActiveTint);
            int inactiveTinColor = ContextCompat.getColor(_context, R.color.sheetButtonInactiveTint);

            for(int index = 0; index < _toolbar.getChildCount(); index++) {
                ImageView childAt = (ImageView) _toolbar.getChildAt(index);
                childAt.setColorFilter(inactiveTinColor);

            }
            ImageButton button = (ImageButton) view;
            button.setColorFilter(activeTinColor);

            // The tag was stored as an Integer and is read back through its text.
            int index = Integer.parseInt(view.getTag().toString());
            // The sheet expands on every click, even when the page was already showing.
            if (_switcher.getDisplayedChild() != index) _switcher.setDisplayedChild(index);

            _sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    };

    View.OnClickListener directionButtonOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Keeps the top padding from show and drops the bottom padding the slide handler
            // added, then collapses.
            _map.setPadding(0, _padding, 0, 0);
            _sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    };

    public void show(GoogleMap map, ClusterMarker marker, int padding) {
        // Compared before the base class replaces _marker with the new one
        boolean isSameMarker = marker.equals(_marker);
        // Peek height is the toolbar's current height, which is zero if it hasn't been laid out
        // yet.
        super.show(map, _sheet.findViewById(R.id.topToolbar).getHeight(), true, marker, padding);

        // Same marker again: the labels and address are already filled, so no second geocoder
        // request is made.
        if(isSameMarker) {
            return;
        }

        ((TextView)_sheet.findViewById(R.id.lblLatitude))
                .setText(String.format("%.6f", marker.getPosition().latitude));
        ((TextView)_sheet.findViewById(R.id.lblLongitude))
                .setText(String.format("%.6f", marker.getPosition().longitude));

        // The geocoder runs off the main thread; onPostExecute writes the result to the label on
        // the main thread.
        new AsyncTask<Double, Void, String>() {
            @Override
            protected String doInBackground(Double... doubles) {
                // Stays empty when the geocoder finds nothing or throws IOException, which blanks
                // the address label.
                String address = "";
                Geocoder geocoder = new Geocoder(_context, Locale.getDefault());
                List<Address> addresses;
                try {
                    // The position of the marker passed to show, given to execute.
                    addresses = geocoder.getFromLocation(doubles[0], doubles[1], 1);
                    if (addresses != null && addresses.size() > 0) {
                        Address a = addresses.get(0);
                        // Indices run from 0 through getMaxAddressLineIndex inclusive, each line
                        // ended by a newline, then the country name follows.
                        for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                            address += a.getAddressLine(i) + "\n";
                        }
                        address += a.getCountryName();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return address;
            }

            @Override
            protected void onPostExecute(String address) {
                ((TextView)_sheet.findViewById(R.id.lblAddress))
                        .setText(address);

            }
        }.execute(marker.getPosition().latitude, marker.getPosition().longitude);
    }
}
