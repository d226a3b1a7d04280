package mobi.ixlarel.roadex.module.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import mobi.ixlarel.roadex.module.ModApp;
import mobi.ixlarel.roadex.module.object.Camera;
import mobi.ixlarel.roadex.module.object.TrafficSystem;

/**
 * Image grid of the favorite cameras. The sheet's button removes the shown camera from the
 * favorites and from the grid.
 */
public class ModFavorite extends ModCameraImageList {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before onCreateView, which reads _cameras. Keys no longer in the catalogue are left
        // out.
        _cameras = new ArrayList<>();
        for (String key : ModApp.DB.getFavorites()) {
            Camera camera = TrafficSystem.get().getCamera(key);
            if (camera != null)
                _cameras.add(camera);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Replaces the add-to-favorites action of the base sheet.
        _cameraSheet._btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Camera camera = _cameraSheet._camera;
                ModApp.DB.deleteFavorite(camera.getKey());
                _cameras.remove(camera);
                _adapter.notifyDataSetChanged();
                _cameraSheet.hide();
            }
        });

        return view;
    }
}
