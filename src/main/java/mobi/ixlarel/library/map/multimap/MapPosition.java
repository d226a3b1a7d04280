/*
 * Plain holder for one map pane's saved camera: pane key, target latitude and longitude, zoom and
 * bearing.
 */
package mobi.ixlarel.library.map.multimap;

public class MapPosition
{
    public int key;
    public double lat;
    public double lng;
    public float zoom;
    public float bearing;

    public MapPosition(int key, double lat, double lng, float zoom, float bearing) {
        this.key = key;
        this.lat = lat;
        this.lng = lng;
        this.zoom = zoom;
        this.bearing = bearing;
    }
}
