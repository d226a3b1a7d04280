// Stand-in for the Google Maps SDK (gms.maps) class Tile, for the served maps-utils' heatmap tile
// provider; the real SDK needs the Google Play services app and a renderer.
package com.google.android.gms.maps.model;

public final class Tile {
    public final int width;
    public final int height;
    /** The tile image, PNG or JPEG encoded. */
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
