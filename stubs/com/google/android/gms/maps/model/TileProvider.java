// Stand-in for the Google Maps SDK (gms.maps) interface TileProvider, implemented by the served
// maps-utils' heatmap; the real SDK needs the Google Play services app and a renderer.
package com.google.android.gms.maps.model;

public interface TileProvider {
    /** Returned for a tile that has no image. */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
