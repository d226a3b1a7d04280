/*
 * Shows parking areas as clustered markers on a map and opens a bottom sheet with details for the
 * tapped one. Areas are loaded in onCreate and turned into one ParkingMarker each once the map has
 * loaded. The sheet is built in onCreateView from the inflated view. The sheet tracks the selected
 * marker: showing a new area deselects the previous one, and so does any state change that leaves
 * the sheet hidden. A map tap hides the sheet, and the back key closes it before back reaches the
 * base map.
 */
package mobi.ixlarel.roadex.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import mobi.ixlarel.library.core.utils.DateTime;
import mobi.ixlarel.library.map.control.sheet.BaseMapSheet;
import mobi.ixlarel.library.map.fragment.BaseMap;
import mobi.ixlarel.library.map.object.ClusterMarker;
import mobi.ixlarel.library.map.utils.MapUtils;
import mobi.ixlarel.roadex.R;
import mobi.ixlarel.roadex.object.ParkingArea;
import mobi.ixlarel.roadex.object.ParkingAreas;

public class ParkingMap extends BaseMap {
    private ParkingAreas _parkingAreas;
    private ParkingInfoSheet _parkingInfoSheet;
    /**
     * Built once in onCreate. Areas with at most one vacancy entry share _markerIcon, and every
     * marker shares _markerSelectedIcon.
     */
    private Bitmap _markerIcon, _markerSelectedIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _parkingAreas = new ParkingAreas(getContext());
        _markerIcon = ClusterMarker.getMarkerMixIcon(getContext(), R.drawable.ic_marker_bg, R.drawable.ic_places_type_parking, 25, 20, 25, 40);
        // Built from _markerIcon and the ic_marker_focus drawable.
        _markerSelectedIcon = ClusterMarker.createSelectedMarkerBitmap(getContext(), _markerIcon, R.drawable.ic_marker_focus);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // The sheet needs the view from super, so it exists only after onCreateView; marker clicks
        // and back presses use it.
        _parkingInfoSheet = new ParkingInfoSheet(this, inflater, v);

        return v;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        // Starts at _currentLocation, zoom 10, before any markers exist; OnMapLoaded adds them
        // afterwards.
        _map.moveCamera(CameraUpdateFactory.newLatLngZoom(_currentLocation, 10));
    }

    @Override
    protected void OnMapLoaded() {
        super.OnMapLoaded();
        // Adds one marker per parking area, and calls bound on the cluster manager only after all
        // are added.
        for (ParkingArea parkingArea: _parkingAreas.getParkingAreas()) {
            _clusterManager.addItem(new ParkingMarker(getContext(), parkingArea));
        }
        _clusterManager.bound(true);
    }

    @Override
    protected void OnMapClick(LatLng point) {
        super.OnMapClick(point);
        _parkingInfoSheet.hide();
    }

    @Override
    protected boolean OnMarkerClick(ClusterMarker marker) {
        super.OnMarkerClick(marker);
        // Every item added in OnMapLoaded is a ParkingMarker, which is what makes this cast hold.
        _parkingInfoSheet.show((ParkingMarker)marker);
        return false;
    }

    @Override
    public boolean onBackKeyPressed() {
        // An open sheet takes the back press and closes. Only an already hidden sheet lets the
        // base map handle it.
        if (_parkingInfoSheet.onBackKeyPressed())
            return true;
        return super.onBackKeyPressed();
    }

    class ParkingInfoSheet extends BaseMapSheet {
        View _toolbar;
        ImageButton _btnNavigation;
        TextView _lblName, _lblDistrict, _lblAddress, _lblContact;
        ImageView _imgParking;

        LinearLayout _lstVacancy;
        ParkingMarker _marker;

        public ParkingInfoSheet(Fragment fragment, LayoutInflater inflater, View view) {
            super(fragment, inflater, view, R.layout.sheet_parking_info);
            _toolbar = _sheet.findViewById(R.id.topToolbar);

            _lblName = _sheet.findViewById(R.id.lblName);
            _lblDistrict = _sheet.findViewById(R.id.lblDistrict);
            _lblAddress = _sheet.findViewById(R.id.lblAddress);
            _lblContact = _sheet.findViewById(R.id.lblContact);
            _imgParking = _sheet.findViewById(R.id.imgParking);
            _lstVacancy = _sheet.findViewById(R.id.lstVacancy);
        }

        protected void show(ParkingMarker marker) {
            super.show(_toolbar.getHeight() * 2, false, false);

            // Deselecting the previous marker first keeps at most one marker selected.
            if (_marker != null)
                _marker.deselect();
            _marker = marker;
            _marker.select();

            final ParkingArea parkingArea = _marker.parkingArea;

            _btnNavigation = _sheet.findViewById(R.id.btnNavigation);
            // The listener reads _marker when clicked, so it navigates to the marker shown at that
            // moment. It is set again on each show.
            _btnNavigation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MapUtils.openGoogleNativgator(ParkingMap.this.getContext(), _marker.parkingArea.getPosition());
                }
            });

            _lblName.setText(parkingArea.getName());
            _lblDistrict.setText(parkingArea.getDistrict());
            _lblAddress.setText(parkingArea.getAddress());
            _lblContact.setText(parkingArea.getContact());
            _imgParking.setVisibility(View.GONE);

            // Clears the previous area's rows; without this they would pile up under the new ones.
            _lstVacancy.removeAllViews();
            for (ParkingArea.Vacancy vacancy : parkingArea.getVacancies()) {
                View vacancy_view = ParkingMap.this.getLayoutInflater().inflate(R.layout.sheet_parking_vacancy_row, null);
                TextView lblCarType = vacancy_view.findViewById(R.id.lblCarType);
                // There is no default branch: any other car type leaves the label as inflated.
                switch (vacancy.carType) {
                    case privateCar:
                        lblCarType.setText(R.string.parking_car);
                        break;
                    case LGV:
                        lblCarType.setText(R.string.parking_light_lorry);
                        break;
                    case HGV:
                        lblCarType.setText(R.string.parking_heavy_lorry);
                        break;
                    case motorCycle:
                        lblCarType.setText(R.string.parking_motorcycle);
                        break;
                }
                // The count, or "available" for a type B entry that gives no count (-1).
                ((TextView) vacancy_view.findViewById(R.id.lblVacancy)).setText(vacancy.totalVacancy != -1 ? String.valueOf(vacancy.totalVacancy) : _context.getString(R.string.parking_available));
                DateTime.TimeSpan timeSpan = DateTime.getElapsedTime(vacancy.lastUpdate);
                // Minutes are capped at 60: 45 minutes shows 45, and 2 hours (or a day) 5 minutes shows 60.
                int lastUpdate = timeSpan.day > 0 || timeSpan.hour > 0 ? 60 : timeSpan.minute;
                ((TextView) vacancy_view.findViewById(R.id.lblLastUpdate)).setText(String.format(_context.getString(R.string.parking_time), lastUpdate));

                _lstVacancy.addView(vacancy_view);
            }
        }

        @Override
        protected void OnStateChanged(View view, int newState) {
            super.OnStateChanged(view, newState);

            // Runs on every state change, so the marker is deselected however the sheet came to be
            // hidden.
            if (isHidden() && _marker != null)
                _marker.deselect();
        }

        @Override
        public boolean onBackKeyPressed() {
            // Returns true and hides the sheet when it is expanded or visible; returns false only
            // when it is already hidden.
            if (isExpanded() || !isHidden()) {
                hide();
                return true;
            }

            return  false;
        }
    }

    /**
     * Areas with more than one vacancy entry get an icon built for that marker, with the same
     * arguments as _markerIcon; the others reuse _markerIcon. The selected icon is always the
     * shared one.
     */
    class ParkingMarker extends ClusterMarker {
        /**
         * Read by the info sheet to fill in the details and the navigation target.
         */
        private ParkingArea parkingArea;

        public ParkingMarker(Context context, ParkingArea parkingArea) {
            super(context, parkingArea.getPosition(),
                    parkingArea.getVacancies().size() > 1 ? ClusterMarker.getMarkerMixIcon(ParkingMap.this.getContext(), R.drawable.ic_marker_bg, R.drawable.ic_places_type_parking, 25, 20, 25, 40) : _markerIcon
                    , _markerSelectedIcon);
            this.parkingArea = parkingArea;
        }
    }
}
