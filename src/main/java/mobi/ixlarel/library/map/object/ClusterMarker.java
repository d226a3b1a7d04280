/*
 * Map point for the clustering library that carries its own icon bitmaps and marker options, plus
 * static helpers that compose 120×120 icons from drawable resources. The renderer reads the icon,
 * anchors, rotation and visibility when it builds a marker, then hands the created Marker back
 * through setMarker. After that, select and deselect swap that marker's icon between the selected
 * and the normal bitmap. The selected bitmap is built from the normal one by drawing a focus frame
 * over it, but setIcon(Bitmap) replaces only the normal bitmap and leaves the selected one as it
 * was.
 */
package mobi.ixlarel.library.map.object;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterItem;

import mobi.ixlarel.library.core.utils.Utils;
import mobi.ixlarel.library.map.R;

public class ClusterMarker implements ClusterItem {

    private LatLng _position;
    private String _title;
    private String _snippet;
    private Bitmap _icon;
    private Bitmap _selectedIcon;
    /**
     * Null means the renderer keeps the marker's default anchor. When set, it holds exactly two
     * values, u then v.
     */
    protected float[] _anchors;
    protected float _rotation;
    protected boolean _visible = true;

    /**
     * Kept so setIcon(int, int, int) can decode resources after construction.
     */
    private Context _context;

    /**
     * Every composed bitmap has this size. createSelectedMarkerBitmap and getMarkerMixIcon stretch
     * their sources to fill it, whatever width and height were passed to the constructor.
     */
    public static final int ICON_WIDTH = 120;
    public static final int ICON_HEIGHT = 120;
    public static final int ICON_PADDING = 10;

    /**
     * Null until the renderer draws this item and calls setMarker. select and deselect act on it.
     */
    private Marker _marker;

    @Override
    public LatLng getPosition() {
        return _position;
    }

    @Override
    public String getTitle() {
        return _title;
    }

    @Override
    public String getSnippet() {
        return _snippet;
    }

    public void setMarker(Marker value) {
        _marker = value;
    }

    public Marker getMarker() {
        return _marker;
    }

    public Bitmap getIcon() {
        return _icon;
    }

    public void setIcon(Bitmap value) {
        _icon = value;
    }

    /**
     * Rebuilds both bitmaps from the resource, so the selected icon matches the new normal icon.
     */
    public void setIcon(int resId, int width, int height) {
        _icon = Utils.createBitmap(_context, resId, width, height, ICON_PADDING);
        _selectedIcon = createSelectedMarkerBitmap(_context, _icon, R.drawable.ic_marker_focus);
    }

    /**
     * Passing false points the selected icon at the normal one; passing true leaves it unchanged.
     */
    public void setIconSelectable(boolean selectable) {
        if (!selectable) {
            _selectedIcon = _icon;
        }
    }

    public float[] getAnchors() {
        return _anchors;
    }

    public void setAnchors(float anchorU, float anchorV) {
        _anchors = new float[]{anchorU, anchorV};
    }

    public float getRotation() {
        return _rotation;
    }

    public void setRotation(float value) {
        _rotation = value;
    }

    public boolean getVisible() {
        return _visible;
    }

    public void setVisible(boolean value) {
        _visible = value;
    }

    public ClusterMarker(Context context, LatLng position) {
        this(context, position, R.drawable.ic_marker_bg);
    }

    public ClusterMarker(Context context, LatLng position, int resId) {
        this(context, position, resId, ICON_WIDTH, ICON_HEIGHT);
    }

    /**
     * Uses the given bitmaps as they are. Nothing is composed, and the context is only stored.
     */
    public ClusterMarker(Context context, LatLng position, Bitmap icon, Bitmap focusIcon) {
        _context = context;
        _position = position;
        _icon = icon;
        _selectedIcon = focusIcon;
    }

    public ClusterMarker(Context context, LatLng position, int resId, int width, int height) {
        _context = context;
        _position = position;
        _icon = Utils.createBitmap(_context, resId, width, height, ICON_PADDING);
        _selectedIcon = createSelectedMarkerBitmap(_context, _icon, R.drawable.ic_marker_focus);
    }

    /**
     * Changes the live marker's icon, so the item must have been rendered first, because that is
     * when setMarker runs.
     */
    public void select() {
        _marker.setIcon(BitmapDescriptorFactory.fromBitmap(_selectedIcon));
    }

    public void deselect() {
        _marker.setIcon(BitmapDescriptorFactory.fromBitmap(_icon));
    }

    /**
     * Both the icon and the frame are stretched to the full 120×120 canvas. They line up only when
     * the frame resource and the icon share proportions.
     */
    public static Bitmap createSelectedMarkerBitmap(Context context, Bitmap icon, int frameResId) {
        Bitmap bmp = Bitmap.createBitmap(ICON_WIDTH, ICON_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);

        Bitmap frame = BitmapFactory.decodeResource(context.getResources(), frameResId);

        Drawable iconDrawable = new BitmapDrawable(icon);
        Drawable frameDrawable = new BitmapDrawable(frame);

        iconDrawable.setBounds(0, 0, ICON_WIDTH, ICON_HEIGHT);
        frameDrawable.setBounds(0, 0, ICON_WIDTH, ICON_HEIGHT);

        // draw the icon first, then the focus frame over it
        iconDrawable.draw(c);
        frameDrawable.draw(c);

        return bmp;
    }

    /**
     * The four overlay arguments are insets from each edge, not coordinates. With 20 for all four,
     * the overlay fills the rectangle from (20,20) to (100,100), while the background fills the
     * whole 120×120 canvas beneath it.
     */
    public static Bitmap getMarkerMixIcon(Context context, int backgroundResId, int overlayResId, int overlayLeft, int overlayTop, int overlayRight, int overlayBottom) {
        Bitmap bmp = Bitmap.createBitmap(ICON_WIDTH, ICON_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);

        Bitmap bg = BitmapFactory.decodeResource(context.getResources(), backgroundResId);
        Bitmap overlay = BitmapFactory.decodeResource(context.getResources(), overlayResId);

        Drawable bgBmp = new BitmapDrawable(bg);
        Drawable overlayBmp = new BitmapDrawable(overlay);

        bgBmp.setBounds(0, 0, ICON_WIDTH, ICON_HEIGHT);
        overlayBmp.setBounds(overlayLeft, overlayTop, ICON_WIDTH-overlayRight, ICON_HEIGHT-overlayBottom);

        // draw
        bgBmp.draw(c);
        overlayBmp.draw(c);

        return bmp;
    }
}
