package mobi.ixlarel.roadex.module.fragment;

import android.content.Context;
import android.os.Bundle;

import mobi.ixlarel.library.core.activity.BaseDrawerActivity;
import mobi.ixlarel.library.core.fragment.BaseFragment;
import mobi.ixlarel.library.map.fragment.BaseMap;
import mobi.ixlarel.library.map.object.ClusterMarker;
import mobi.ixlarel.roadex.module.object.Camera;
import mobi.ixlarel.roadex.module.object.TrafficSystem;

/**
 * Map of every located camera as a clustered marker. Tapping a camera opens the image grid of
 * that camera's region.
 */
public class ModCameraMap extends BaseMap {
    private CameraMarker _selectedMarker;

    @Override
    protected void OnMapLoaded() {
        super.OnMapLoaded();
        // Markers are added once the map has loaded, then the camera fits them all. A map built
        // again (back from a grid) starts with no selection.
        _selectedMarker = null;
        for (Camera camera : TrafficSystem.get().getCameras()) {
            _clusterManager.addItem(new CameraMarker(getContext(), camera));
        }
        _clusterManager.bound(true);
    }

    @Override
    protected boolean OnMarkerClick(ClusterMarker marker) {
        super.OnMarkerClick(marker);

        // Only the last tapped camera stays highlighted.
        if (_selectedMarker != null)
            _selectedMarker.deselect();
        _selectedMarker = (CameraMarker) marker;
        _selectedMarker.select();

        // The region name is also the grid's title.
        String region = _selectedMarker.camera.getRegion();
        ModCameraImageList fragment = new ModCameraImageList();
        Bundle args = new Bundle();
        args.putString(ModCameraImageList.ARG_REGION, region);
        args.putString(BaseFragment.ARG_TITLE_TEXT, region);
        fragment.setArguments(args);
        if (getActivity() instanceof BaseDrawerActivity) {
            ((BaseDrawerActivity) getActivity()).openFragment(fragment);
        }
        return true;
    }

    /**
     * All camera markers share TrafficSystem's icons.
     */
    class CameraMarker extends ClusterMarker {
        private Camera camera;

        public CameraMarker(Context context, Camera camera) {
            super(context, camera.getPosition(), TrafficSystem.get().getMarkerIcon(), TrafficSystem.get().getMarkerSelectedIcon());
            this.camera = camera;
        }
    }
}
