/*
 * Keeps the single shared list of regions and the camera marker bitmaps for the app. init must run
 * before get, which otherwise throws; a second init replaces the instance along with its regions.
 * The lookups walk every region and camera in list order and return the first match or null.
 * getCameras collects only the cameras whose two coordinates are both nonzero.
 */
package mobi.ixlarel.roadex.module.object;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import mobi.ixlarel.library.core.utils.Utils;
import mobi.ixlarel.library.map.object.ClusterMarker;
import mobi.ixlarel.roadex.module.R;

public class TrafficSystem {
    public List<Region> Regions;
    Context _context;
    private static TrafficSystem _instance;
    private Bitmap _markerIcon;
    private Bitmap _markerSelectedIcon;

    public static void init(Context context) {
        _instance = new TrafficSystem(context);
    }

    public static TrafficSystem get() {
        if (_instance != null) {
            return _instance;
        }
        throw new RuntimeException("TrafficSystem must be initialized");
    }

    private TrafficSystem(Context context) {
        _context = context;
        Regions = new ArrayList<Region>();

        // w, h and p are passed to Utils.createBitmap, and the selected icon is then built from
        // the resulting bitmap.
        final int w = 120;
        final int h = 120;
        final int p = 10;

        _markerIcon = Utils.createBitmap(_context, R.drawable.ic_marker_cctv, w, h, p);
        _markerSelectedIcon = ClusterMarker.createSelectedMarkerBitmap(context, _markerIcon, R.drawable.ic_marker_focus);
    }

    public Region getRegion(String region) {
        for (Region reg : Regions) {
            if (reg.getName().equals(region)) {
                return reg;
            }
        }
        return null;
    }

    /**
     * Counts every camera, including the ones getCameras leaves out. With 10 cameras of which 2
     * have latitude 0, this returns 10 while getCameras returns 8.
     */
    public int getTotalCamera() {
        int count = 0;
        for (Region region : Regions) {
            count += region.Cameras.size();
        }
        return count;
    }

    public boolean isRegionExist(String region) {
        for (Region reg : Regions) {
            if (reg.getName().equals(region)) {
                return true;
            }
        }
        return false;
    }

    public List<Camera> getCameras() {
        List<Camera> cameras = new ArrayList<Camera>();
        for (Region reg : Regions) {
            for (Camera camera : reg.Cameras) {
                // A coordinate of exactly 0 is taken as unset, so a camera at latitude 0 is
                // skipped whatever its longitude.
                if (camera.getLatitude() != 0 && camera.getLongitude() != 0) {
                    cameras.add(camera);
                }
            }
        }
        return cameras;
    }

    public Camera getCamera(String key) {
        for (Region reg : Regions) {
            for (Camera camera : reg.Cameras) {
                if (camera.getKey().equals(key)) {
                    return camera;
                }
            }
        }
        return null;
    }

    /**
     * Matches by exact string equality; if several cameras share a URL, the first one in region
     * order is returned.
     */
    public Camera getCameraByImageUrl(String imgUrl) {
        for (Region reg : Regions) {
            for (Camera camera : reg.Cameras) {
                if (camera.getImageUrl().equals(imgUrl)) {
                    return camera;
                }
            }
        }
        return null;
    }

    public Bitmap getMarkerIcon() {
        return _markerIcon;
    }

    public Bitmap getMarkerSelectedIcon() {
        return _markerSelectedIcon;
    }
}
