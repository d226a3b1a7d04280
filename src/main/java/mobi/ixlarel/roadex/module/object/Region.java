/*
 * Groups cameras and polyline strings under one region name; both lists start empty and callers
 * change them directly.
 */
package mobi.ixlarel.roadex.module.object;

import java.util.ArrayList;
import java.util.List;

public class Region {
    public List<String> Polylines;
    public List<Camera> Cameras;
    protected String name;
    public String getName() {
        return name;
    }

    public Region(String name) {
        this.name = name;
        Polylines = new ArrayList<String>();
        Cameras = new ArrayList<Camera>();
    }
}
