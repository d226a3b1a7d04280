// Stand-in for the Google Maps SDK (gms.maps) class LatLngBounds; the real SDK needs the Google
// Play services app and a renderer. A latitude/longitude rectangle that may cross the 180th
// meridian (then southwest.longitude > northeast.longitude).
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest.latitude > northeast.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) {
            return false;
        }
        double w = southwest.longitude, e = northeast.longitude, lng = point.longitude;
        return w <= e ? w <= lng && lng <= e : lng >= w || lng <= e;
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    public static final class Builder {
        private double _south = Double.POSITIVE_INFINITY, _north = Double.NEGATIVE_INFINITY;
        private double _west = Double.NaN, _east = Double.NaN;

        /** Grows the box to the point, eastward or westward, whichever adds less longitude. */
        public Builder include(LatLng point) {
            _south = Math.min(_south, point.latitude);
            _north = Math.max(_north, point.latitude);
            double lng = point.longitude;
            if (Double.isNaN(_west)) {
                _west = _east = lng;
            } else if (_west <= _east ? lng < _west || lng > _east : lng < _west && lng > _east) {
                if ((_west - lng + 360) % 360 < (lng - _east + 360) % 360) {
                    _west = lng;
                } else {
                    _east = lng;
                }
            }
            return this;
        }

        public LatLngBounds build() {
            if (Double.isNaN(_west)) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(_south, _west), new LatLng(_north, _east));
        }
    }
}
