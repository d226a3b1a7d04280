/*
 * Holds one traffic camera's key, name, image address, region and coordinates, and carries the
 * last bitmap fetched for it so a list can redraw the image without another download.
 */
package mobi.ixlarel.roadex.module.object;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

public class Camera {
    private String key;
    private String name;
    private String imageUrl;
    private String region;

    private double lat;
    private double lng;

    private Bitmap cacheImage;

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getRegion() {
        return region;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lng;
    }

    public LatLng getPosition() {
        return new LatLng(getLatitude(), getLongitude());
    }

    public void setCacheImage(Bitmap bitmap) {
        cacheImage = bitmap;
    }

    public Bitmap getCacheImage() {
        return cacheImage;
    }

    /**
     * The region parameter comes before imageUrl here, which is not the order the fields are
     * declared in.
     */
    public Camera(String key, String name, String region, String imageUrl, double lat, double lng) {
        this.key = key;
        this.name = name;
        this.imageUrl = imageUrl;
        this.region = region;
        this.lat = lat;
        this.lng = lng;
    }
}
