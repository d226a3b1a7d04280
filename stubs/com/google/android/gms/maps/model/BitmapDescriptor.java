// Stand-in for the Google Maps SDK (gms.maps) class BitmapDescriptor; the real SDK needs the Google
// Play services app and a renderer. The image of a marker or overlay: a bitmap, or the default
// marker in a hue. Nothing draws it here.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap _bitmap;
    final float _hue;

    BitmapDescriptor(Bitmap bitmap, float hue) {
        _bitmap = bitmap;
        _hue = hue;
    }

    @Override
    public String toString() {
        return _bitmap != null ? "BitmapDescriptor{bitmap " + _bitmap.getWidth() + "x" + _bitmap.getHeight() + "}" : "BitmapDescriptor{default marker, hue " + _hue + "}";
    }
}
