/*
 * Grid of camera images for the region named by ARG_REGION, taken from TrafficSystem. Tapping a
 * cell opens a bottom sheet with that camera's cached image, its name and a favourite button,
 * which adds the camera key to ModApp.DB unless the list already holds 20 keys or already holds
 * this key. The title bar is shown when the view is built and hidden on detach, and back first
 * collapses an expanded sheet. A guide snackbar appears on the first visit only.
 */
package mobi.ixlarel.roadex.module.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import mobi.ixlarel.library.core.control.Sheet;
import mobi.ixlarel.library.core.fragment.BaseFragment;
import mobi.ixlarel.roadex.module.ModApp;
import mobi.ixlarel.roadex.module.R;
import mobi.ixlarel.roadex.module.object.Camera;
import mobi.ixlarel.roadex.module.object.ImageGridAdapter;
import mobi.ixlarel.roadex.module.object.TrafficSystem;

public class ModCameraImageList extends BaseFragment {
    public static final String ARG_REGION = "ARG_REGION";
    /**
     * Absent at first, so it reads as true; it is written false once the guide has been shown.
     */
    private final String PREF_KEY_CAMERA_IMG_LIST_FIRST_LOAD = "PREF_KEY_CAMERA_IMG_LIST_FIRST_LOAD";
    ImageGridAdapter _adapter;
    GridView _imageGrid;
    CameraSheet _cameraSheet;
    
    List<Camera> _cameras;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_list, container, false);

        _cameraSheet = new CameraSheet(getContext(), inflater, view, R.layout.sheet_camera_image);

        _titleBar.show();

        if (getArguments().getString(ARG_REGION) != null) {
            // This is the region's own list in TrafficSystem, not a copy.
            _cameras = TrafficSystem.get().getRegion(getArguments().getString(ARG_REGION)).Cameras;
        }

        // release the cached images
        for (Camera cam: _cameras)
            cam.setCacheImage(null);

        _imageGrid = view.findViewById(R.id.imageGrid);
        _imageGrid.setOnItemClickListener(OnGridItemClick);
        _adapter = new ImageGridAdapter(getActivity(), _cameras);
        _imageGrid.setAdapter(_adapter);

        return view;
    }

    AdapterView.OnItemClickListener OnGridItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The grid position indexes _cameras directly because the adapter was built on the
            // same list.
            if (_cameras.get(position) != null) {
                _cameraSheet.show(_cameras.get(position));
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(ModApp.Prefs.getBoolean(PREF_KEY_CAMERA_IMG_LIST_FIRST_LOAD, true)) {
            // The action's listener is empty; a Snackbar dismisses itself when its action is
            // pressed, so the button only closes the indefinite guide.
            Snackbar.make(_snackbarContainerView, R.string.image_list_guide, Snackbar.LENGTH_INDEFINITE).
                    setAction(R.string.msgbox_got_it, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    }).show();
            // Written right after showing, so the guide appears only once even if it is never
            // dismissed.
            ModApp.Prefs.edit().putBoolean(PREF_KEY_CAMERA_IMG_LIST_FIRST_LOAD, false).apply();
        }
    }

    @Override
    public boolean onBackKeyPressed() {
        // The sheet gets the back press first; the fragment's own handling runs only when the
        // sheet did not collapse.
        if (_cameraSheet.onBackKeyPressed())
            return true;
        return super.onBackKeyPressed();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with _titleBar.show() in onCreateView.
        _titleBar.hide();
    }

    class CameraSheet extends Sheet {
        ImageView _imgCamera;
        TextView _lblDesc;
        ImageButton _btnAction;
        Camera _camera;

        public CameraSheet(Context context, LayoutInflater inflater, View mainContainerView, int sheetLayout) {
            super(context, inflater, mainContainerView, sheetLayout);

            _imgCamera = _sheet.findViewById(R.id.imgCamImage);
            _lblDesc = _sheet.findViewById(R.id.lblDesc);

            _btnAction = _sheet.findViewById(R.id.btnAction);
            _btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Order matters: the cap is checked before the duplicate check, so with 20
                    // favourites even a camera already in the list reports the list as full.
                    List<String> favList = ModApp.DB.getFavorites();
                    if (favList.size() >= 20) {
                        Toast.makeText(ModCameraImageList.this.getActivity(), R.string.favorite_list_full, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (ModApp.DB.isFavoriteExists(_camera.getKey())) {
                        Toast.makeText(ModCameraImageList.this.getActivity(), R.string.favorite_item_exists, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Add to DB
                    ModApp.DB.addFavorite(_camera.getKey());
                    // The filled icon is set straight away instead of reading the database again.
                    _btnAction.setImageResource(R.drawable.baseline_favorite_white_48);

                    Toast.makeText(ModCameraImageList.this.getActivity(), R.string.favorite_added_msg, Toast.LENGTH_LONG).show();
                }
            });
        }

        public void show(Camera cam) {
            super.show(0,false,true);

            // The button handler reads _camera, so show must run before the button can act on a
            // camera.
            _camera = cam;

            _lblDesc.setText(_camera.getName());
            _imgCamera.setImageBitmap(_camera.getCacheImage());
            // Filled icon when the key is already a favourite, border icon otherwise.
            _btnAction.setImageResource(ModApp.DB.isFavoriteExists(_camera.getKey()) ?
                    R.drawable.baseline_favorite_white_48 : R.drawable.baseline_favorite_border_white_48);
        }

        @Override
        protected void OnStateChanged(View bottomSheet, int newState) {
            super.OnStateChanged(bottomSheet, newState);
            // The inherited main button is hidden each time the sheet collapses.
            if (newState == BottomSheetBehavior.STATE_COLLAPSED)
                _btnMain.setVisibility(View.GONE);
        }

        @Override
        public boolean onBackKeyPressed() {
            // Returning true after collapsing stops the fragment from also handling back; false
            // lets the press reach the fragment.
            if (isExpanded()) {
                collapse();
                return true;
            }
            return false;
        }
    }
}
