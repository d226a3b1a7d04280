/*
 * Draggable bottom sheet with a grid of place types, one cell per Places.Types value. Tapping a
 * cell's button calls onPlaceTypeSelected on the fragment, which must implement PlaceListListener.
 * initShow peeks far enough to show the toolbar and one and a half cells; collapsed peeks only the
 * toolbar.
 */
package mobi.ixlarel.library.map.control.sheet;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import mobi.ixlarel.library.map.R;
import mobi.ixlarel.library.map.fragment.BaseMap;
import mobi.ixlarel.library.map.utils.Places;

public class PlaceListSheet extends BaseMapSheet {
    GridView _gridTypes;

    View _toolbar;

    public PlaceListSheet(BaseMap fragment, LayoutInflater inflater, View sheet) {
        super(fragment, inflater, sheet, R.layout.sheet_place_list, true);

        // A fragment that doesn't implement PlaceListListener throws ClassCastException here.
        _listener = (PlaceListListener)fragment;

        _toolbar = _sheet.findViewById(R.id.topToolbar);

        _gridTypes = _sheet.findViewById(R.id.gridTypes);
        _gridTypes.setAdapter(new GridAdapter(_context, Places.Types.values()));

        _sheet.findViewById(R.id.btnDrag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expand();
            }
        });
    }

    public void initShow() {
        // Builds a detached first cell only to measure it; measure(0, 0) passes an unspecified
        // spec for both sides, so the cell takes its natural height.
        View placeTypeView = _gridTypes.getAdapter().getView(0, null, _gridTypes);

        placeTypeView.measure(0, 0);

        int initHeight = placeTypeView.getMeasuredHeight();
        // Adds the toolbar and half a cell, rounded up: a 201 px cell and a 56 px toolbar give 201
        // + 56 + 101 = 358. The toolbar must already be laid out, or its height reads 0.
        initHeight += _toolbar.getHeight() + (initHeight - initHeight / 2);

        show(initHeight, false, false);
    }

    public void collapsed() {
        show(_toolbar.getHeight(), false, false);
    }

    @Override
    public boolean onBackKeyPressed() {
        return false;
    }

    public interface PlaceListListener {
        public void onPlaceTypeSelected(Places.Types placeType);
    }

    private PlaceListListener _listener;

    class GridAdapter extends ArrayAdapter {
        Places.Types[] _placeTypes;
        public GridAdapter(Context context, Places.Types[] objects) {
            super(context, 0, objects);

            _placeTypes = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Inflates a row only when no recycled view is given and keeps its two views in a
            // holder tag, so reuse skips findViewById.
            if(convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // With a null parent the row's root layout parameters are dropped and the grid
                // supplies its own.
                convertView = layoutInflater.inflate(R.layout.sheet_place_list_row, null);

                viewHolder = new ViewHolder();

                viewHolder.btnType = convertView.findViewById(R.id.btnType);
                viewHolder.lblType = convertView.findViewById(R.id.lblType);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final Places.Types type = _placeTypes[position];

            viewHolder.lblType.setText(type.text());
            viewHolder.btnType.setImageResource(type.getDrawableResId(_context));

            // A new listener is set on every bind so a recycled row reports the type now at its
            // position.
            viewHolder.btnType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _listener.onPlaceTypeSelected(type);
                }
            });

            return convertView;
        }

        private class ViewHolder {
            FloatingActionButton btnType;
            TextView lblType;
        }
    }
}
