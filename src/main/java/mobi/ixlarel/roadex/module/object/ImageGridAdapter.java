/*
 * Fills a grid with one image cell per camera. Each cell draws the camera's cached bitmap, or,
 * when the camera has none, starts a fetch from its image URL and stores the result on the camera.
 * Cells are recycled through a view holder, and one placeholder bitmap stands in for images that
 * fail to load.
 */
package mobi.ixlarel.roadex.module.object;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import mobi.ixlarel.roadex.module.R;

public class ImageGridAdapter extends BaseAdapter {

    Context mContext;
    List<Camera> mCameras;

    Bitmap noImage;

    public ImageGridAdapter(Context context, List<Camera> cameras) {
        mContext = context;
        mCameras = cameras;

        // Decoded once per adapter and shared by every camera whose fetch fails.
        noImage = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.no_image_available);
    }

    @Override
    public int getCount() {
        return mCameras.size();
    }

    @Override
    public Camera getItem(int position) {
        return mCameras.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Swaps in the new list reference; the grid then redraws and starts fetches for any camera
     * without a cached image.
     */
    public void update(List<Camera> cameras) {
        mCameras = cameras;
        notifyDataSetChanged();
    }

    /**
     * The context must be an Activity, because the layout inflater is taken from it by a cast.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            rowView = inflater.inflate(R.layout.camera_image, parent, false);
            holder = new ViewHolder();
            holder.imgCamImage = rowView.findViewById(R.id.imgCamImage);
            rowView.setTag(holder);
        }
        else {
            holder = (ViewHolder)rowView.getTag();
        }

        final Camera camera = mCameras.get(position);
        if (camera.getCacheImage() == null) {
            // The image is kept on the camera it was fetched for, even if the list has changed
            // meanwhile (a favorite removed). cached is always null in this branch.
            new ImageFetcher(mContext).fetch(holder.imgCamImage, String.valueOf(position), camera.getImageUrl(), camera.getCacheImage(), new ImageFetcher.OnImageFetchListener() {
                @Override
                public void onImageFetched(ImageView imageView, Bitmap bitmap, String key) {
                    // A failed fetch stores the placeholder on the camera only when the view still
                    // belongs to this request. Otherwise the camera stays uncached and is fetched
                    // again the next time its cell is drawn.
                    if (bitmap != null) {
                        camera.setCacheImage(bitmap);
                    }
                    else if (imageView != null) {
                        camera.setCacheImage(noImage);
                        imageView.setImageBitmap(noImage);
                    }
                }
            });
        }
        else {
            holder.imgCamImage.setImageBitmap(camera.getCacheImage());
        }
        return rowView;
    }

    class ViewHolder {
        ImageView imgCamImage;
    }
}
