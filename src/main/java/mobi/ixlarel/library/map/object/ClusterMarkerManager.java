/*
 * Clustering manager that draws each ClusterMarker with its own icon and options, stores the
 * created Marker back on the item, and moves the camera to fit a set of points. The constructor
 * routes the map's camera-idle and marker-click events to this manager and installs the inner
 * renderer. That renderer reads the disable flag and the pending add listener held here. Clicking
 * a cluster zooms the camera to fit its items.
 */
package mobi.ixlarel.library.map.object;

import android.content.Context;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ClusterMarkerManager extends ClusterManager<ClusterMarker> {
    private GoogleMap _map;
    private Context _context;
    private ClusterRenderer _clusterRenderer;
    /**
     * Checked on every cluster decision. Once true, each item is drawn as a single marker.
     */
    private boolean _disableClustering;
    private ClusterListener _listener;
    /**
     * Only the latest item and listener passed to addItem are tracked. A second call before the
     * first item renders replaces both, so the earlier listener is never called.
     */
    private ClusterMarker _newAddedItem;

    public ClusterMarkerManager(Context context, GoogleMap map) {
        super(context, map);
        _context = context;
        _map = map;
        // Registering this manager lets the clustering library react when the camera settles and
        // route marker clicks to items and clusters.
        _map.setOnCameraIdleListener(this);
        _map.setOnMarkerClickListener(this);
        _clusterRenderer = new ClusterRenderer(context, map, this);
        setRenderer(_clusterRenderer);
        setOnClusterClickListener(new ClusterManager.OnClusterClickListener<ClusterMarker>() {
            @Override
            public boolean onClusterClick(Cluster<ClusterMarker> cluster) {
                // zoom the camera to fit all items of the clicked cluster
                bound(cluster.getItems(), true);

                // Returning true consumes the click, so the map's own marker-click behaviour does
                // not run.
                return true;
            }
        });
    }

    public void disableClustering() {
        _disableClustering = true;
    }

    /**
     * The listener fires only when the renderer later creates this item's marker, not during this
     * call.
     */
    public void addItem(ClusterMarker item, ClusterListener listener) {
        super.addItem(item);
        _newAddedItem = item;
        _listener = listener;
    }

    public void bound(boolean animate) {
        // Fits every item currently held by the clustering algorithm.
        bound(getAlgorithm().getItems(), animate);
    }

    public void bound(Collection<ClusterMarker> items, boolean animate) {
        List<LatLng> boundLatLngs = new ArrayList<>();
        for (ClusterMarker item : items) {
            boundLatLngs.add(item.getPosition());
        }
        bound(boundLatLngs, animate);
    }

    public void bound(List<LatLng> boundLatLngs, boolean animate) {
        // An empty list leaves the camera untouched, since a bounds builder cannot build from zero
        // points.
        if (boundLatLngs.size() > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng latlng : boundLatLngs) {
                builder.include(latlng);
            }
            // 200 is the padding in pixels between the fitted bounds and the map edges.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 200);

            if (animate) {
                _map.animateCamera(cameraUpdate);
            } else {
                _map.moveCamera(cameraUpdate);
            }
        }
    }

    class ClusterRenderer extends DefaultClusterRenderer<ClusterMarker> {

        public ClusterRenderer(Context context, GoogleMap map, ClusterManager<ClusterMarker> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(ClusterMarker item, MarkerOptions markerOptions) {
            super.onBeforeClusterItemRendered(item, markerOptions);
            // Replaces the default pin with the item's own bitmap before the marker is created.
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(item.getIcon()));
            // Null anchors keep the map's default anchor.
            if (item.getAnchors() != null) {
                markerOptions.anchor(item.getAnchors()[0], item.getAnchors()[1]);
            }
            markerOptions.rotation(item.getRotation());
            markerOptions.visible(item.getVisible());
        }

        @Override
        protected void onClusterItemRendered(ClusterMarker clusterItem, Marker marker) {
            super.onClusterItemRendered(clusterItem, marker);
            // Stores the live marker so select and deselect on the item can change its icon.
            clusterItem.setMarker(marker);

            // notify once when the most recently added item is rendered
            if (_listener != null && clusterItem.equals(_newAddedItem)) {
                _listener.onAdded(clusterItem);
                // Clearing the listener means a later re-render of the same item, for example
                // after reclustering, does not call it again.
                _listener = null;
            }
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<ClusterMarker> cluster) {
            if (_disableClustering)
                return false;

            return super.shouldRenderAsCluster(cluster);
        }
    }

    public interface ClusterListener {
        void onAdded(ClusterMarker item);
    }
}
