/*
 * Loads a bitmap from a URL over HTTP in a background AsyncTask and shows it in an ImageView,
 * ignoring results that come back after the view has been given a newer request. fetch puts an
 * AsyncDrawable in the view that shows a cached bitmap and weakly points to its worker task.
 * cancelPotentialWork and getBitmapWorkerTask read that drawable to find, and cancel, a task still
 * running for the same view. When a task ends it sets the bitmap only if the view still points to
 * it, then reports the view, bitmap and key to the listener.
 */
package mobi.ixlarel.roadex.module.object;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class ImageFetcher {

    Context mContext;
    /**
     * Each task reads this field and the listener only when it finishes, so a second fetch call on
     * the same fetcher changes what an earlier task reports.
     */
    String mKey;
    OnImageFetchListener mOnImageFetchListener;

    public ImageFetcher(Context context) {
        mContext = context;
    }

    /**
     * If the view already runs a task that cancelPotentialWork keeps, this returns without
     * starting a new one and leaves the view's drawable as it is. When cached is null, the
     * placeholder drawable shows no bitmap while the download runs.
     */
    public void fetch(ImageView imageView, String key, String imgURL, Bitmap cached, OnImageFetchListener onImageFetchListener) {
        mKey = key;
        mOnImageFetchListener = onImageFetchListener;
        if (ImageFetcher.cancelPotentialWork(imgURL, imageView)) {
            BitmapWorkerTask task = new BitmapWorkerTask(imageView);
            imageView.setImageDrawable(new ImageFetcher.AsyncDrawable(mContext.getResources(), cached, task));
            task.execute(imgURL);
            return;
        }
    }

    /**
     * Returns true when the view has no worker task or its task was just cancelled. It returns
     * false only when the task's imgUrl is the same string reference as url. imgUrl is set only
     * once the task starts running, so a task still queued has a null imgUrl and is always
     * cancelled.
     */
    public static boolean cancelPotentialWork(String url, ImageView imageView) {
        ImageFetcher.BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            String bitmapUrl = bitmapWorkerTask.imgUrl;
            if ((bitmapUrl == null) || (bitmapUrl != url)) {
                bitmapWorkerTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    private static ImageFetcher.BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof ImageFetcher.AsyncDrawable) {
                ImageFetcher.AsyncDrawable asyncDrawable = (ImageFetcher.AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Held weakly so a pending download does not keep a discarded view alive.
         */
        private final WeakReference<ImageView> imageViewReference;
        private String imgUrl;

        public BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Set on the background thread; until this point cancelPotentialWork sees null for
            // this task.
            imgUrl = params[0];
            Bitmap bitmap = null;
            DefaultHttpClient httpclient = new DefaultHttpClient();
            try {
                BasicHttpParams httpParameters = new BasicHttpParams();
                // 15000 ms, that is 15 seconds, both for connecting and for waiting on each read.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
                HttpConnectionParams.setSoTimeout(httpParameters, 15000);
                HttpGet httpRequest = new HttpGet(imgUrl);
                httpclient.setParams(httpParameters);
                InputStream inputstream = httpclient.execute(httpRequest).getEntity().getContent();
                BufferedInputStream bufferedinputstream = new BufferedInputStream(
                        inputstream);
                // decodeStream gives null for data it cannot decode, which reaches the listener as
                // a failed fetch.
                bitmap = BitmapFactory.decodeStream(bufferedinputstream);
                if (inputstream != null)
                    inputstream.close();
                bufferedinputstream.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Releases the connection, and its stream when reading or decoding failed.
                httpclient.getConnectionManager().shutdown();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }
            // The view while it still belongs to this request, else null.
            final ImageView current = imageViewReference != null && this == getBitmapWorkerTask(imageViewReference.get()) ? imageViewReference.get() : null;
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                final ImageFetcher.BitmapWorkerTask bitmapWorkerTask =
                        getBitmapWorkerTask(imageView);
                // Checked again so that a view already reused for another request is not
                // overwritten with this image.
                if (this == bitmapWorkerTask && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
            // Called even for a null bitmap, a view already collected or a view that has moved on to
            // a newer request. In those last two cases imageView is null.
            if (mOnImageFetchListener != null) {
                mOnImageFetchListener.onImageFetched(current, bitmap, mKey);
            }
        }
    }

    static class AsyncDrawable extends BitmapDrawable {
        /**
         * Held weakly so the drawable does not keep a finished task alive. Once the task is
         * collected, getBitmapWorkerTask returns null and cancelPotentialWork treats the view as
         * free.
         */
        private final WeakReference<ImageFetcher.BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             ImageFetcher.BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference =
                    new WeakReference<ImageFetcher.BitmapWorkerTask>(bitmapWorkerTask);
        }

        public ImageFetcher.BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    public interface OnImageFetchListener {
        void onImageFetched(ImageView imageView, Bitmap bitmap, String key);
    }
}
