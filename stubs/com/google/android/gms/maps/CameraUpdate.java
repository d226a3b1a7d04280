// Stand-in for the Google Maps SDK (gms.maps) class CameraUpdate; the real SDK needs the Google Play
// services app and a renderer. A camera move, made by CameraUpdateFactory, that GoogleMap applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        /** The camera after the move, from the map's current camera, size and padding. */
        CameraPosition apply(GoogleMap map);
    }

    final Move _move;

    CameraUpdate(Move move) {
        _move = move;
    }
}
