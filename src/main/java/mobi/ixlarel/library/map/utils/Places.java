/*
 * Wraps three requests of Google's Places web service around the GeoApiContext supplied by a
 * Direction built from the activity: nearby search, place details, and the first photo of a place.
 * Each public method checks that context and starts an asynchronous request. It then passes the
 * outcome to answer, which posts a runnable on a handler bound to the main looper. Every request
 * shares the handler and the _destroyed flag. destroy both empties the handler's queue and sets
 * the flag, so answers from requests still in flight are dropped as well.
 */
package mobi.ixlarel.library.map.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.GeoApiContext;
import com.google.maps.PendingResult;
import com.google.maps.PlacesApi;
import com.google.maps.model.PhotoResult;
import com.google.maps.model.PlaceDetails;
import com.google.maps.model.PlaceType;
import com.google.maps.model.PlacesSearchResponse;
import com.google.maps.model.PlacesSearchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Asks Google's Places web service with the key of a Direction. Requests run in the background
 * and every answer arrives on the main thread; after destroy no answer arrives.
 */
public class Places {
    /**
     * Upper bound in pixels passed as maxWidth to each photo request.
     */
    private static final int PHOTO_MAX_WIDTH = 800;
    private Direction _direction;
    /**
     * Bound to the main looper, so listeners run on the UI thread whatever thread the library's
     * callback uses.
     */
    private Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Set by destroy and read inside each posted runnable, which covers answers posted after
     * destroy by callbacks that arrive late.
     */
    private boolean _destroyed;

    public Places(Activity activity) {
        // The Direction's GeoApiContext can be null, which every request checks before using it.
        _direction = new Direction(activity);
    }

    /**
     * Answers the places of that type within the radius, or an empty list when the request fails.
     */
    public void getSpots(LatLng position, int radiusMetres, Types type, final OnSpotsListener listener) {
        // This one list and runnable serve all three outcomes (no context, result, failure), so
        // the listener gets an empty list unless results were added first.
        final List<Spot> spots = new ArrayList<>();
        final Runnable answerSpots = new Runnable() {
            @Override
            public void run() {
                listener.onSpotsReady(spots);
            }
        };
        GeoApiContext geoApiContext = _direction.getGeoApiContext();
        // The Direction key may still be on its way.
        if (geoApiContext == null) {
            answer(answerSpots);
            return;
        }

        // The map's LatLng is copied into the web client's own LatLng class, since the two
        // libraries use different types.
        PlacesApi.nearbySearchQuery(geoApiContext, new com.google.maps.model.LatLng(position.latitude, position.longitude))
                .radius(radiusMetres)
                .type(type._placeType)
                .setCallback(new PendingResult.Callback<PlacesSearchResponse>() {
                    @Override
                    public void onResult(PlacesSearchResponse response) {
                        for (PlacesSearchResult result : response.results) {
                            spots.add(new Spot(result));
                        }
                        // Posted only after the loop, so the listener sees every result at once.
                        answer(answerSpots);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // A failed search is reported as an empty list, not as an error.
                        e.printStackTrace();
                        answer(answerSpots);
                    }
                });
    }

    /**
     * Answers the place, whose isDataValid is false when the request fails.
     */
    public void getPlace(final String placeId, final OnPlaceListener listener) {
        // A missing context reaches onFailure with a null error through getDetails, and both
        // failure paths end in onResult(null).
        getDetails(placeId, new PendingResult.Callback<PlaceDetails>() {
            @Override
            public void onResult(final PlaceDetails details) {
                answer(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPlaceReady(new PlaceInfo(placeId, details));
                    }
                });
            }

            @Override
            public void onFailure(Throwable e) {
                // Passing null builds a PlaceInfo with no details, so a failure still answers the
                // listener once.
                onResult(null);
            }
        });
    }

    /**
     * Answers the first photo of the place. Nothing is answered when it has none or a request
     * fails.
     */
    public void getPhoto(String placeId, final OnPhotoListener listener) {
        getDetails(placeId, new PendingResult.Callback<PlaceDetails>() {
            @Override
            public void onResult(PlaceDetails details) {
                // No answer is posted here, so the listener simply never hears back for a place
                // without photos.
                if (details.photos == null || details.photos.length == 0) {
                    return;
                }
                PlacesApi.photo(_direction.getGeoApiContext(), details.photos[0].photoReference)
                        .maxWidth(PHOTO_MAX_WIDTH)
                        .setCallback(new PendingResult.Callback<PhotoResult>() {
                            @Override
                            public void onResult(PhotoResult result) {
                                // decodeByteArray returns null for bytes it cannot decode; that
                                // case also ends without an answer.
                                final Bitmap bitmap = BitmapFactory.decodeByteArray(result.imageData, 0, result.imageData.length);
                                if (bitmap == null) {
                                    return;
                                }
                                answer(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onPhotoReady(bitmap);
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Throwable e) {
                                e.printStackTrace();
                            }
                        });
            }

            @Override
            public void onFailure(Throwable e) {
                // The error is null when getDetails found no context, hence the guard before
                // printing.
                if (e != null) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void destroy() {
        _destroyed = true;
        // Passing null removes every pending post of this instance's handler; answers posted later
        // are stopped by the flag.
        _handler.removeCallbacksAndMessages(null);
    }

    /**
     * Fails with a null error when the Direction key has not arrived yet.
     */
    private void getDetails(String placeId, PendingResult.Callback<PlaceDetails> callback) {
        GeoApiContext geoApiContext = _direction.getGeoApiContext();
        if (geoApiContext == null) {
            // Called synchronously on the caller's thread, before any request is made.
            callback.onFailure(null);
            return;
        }
        PlacesApi.placeDetails(geoApiContext, placeId).setCallback(callback);
    }

    private void answer(final Runnable runnable) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs, not when it is posted, so destroy wins even
                // against an answer queued just before it.
                if (!_destroyed) {
                    runnable.run();
                }
            }
        });
    }

    /**
     * The place types offered in the type grid, in grid order. Each has an ic_places_type_<name>
     * drawable, e.g. ic_places_type_atm.
     */
    public enum Types {
        ATM(PlaceType.ATM, "ATM"),
        PARKING(PlaceType.PARKING, "Parking");

        /**
         * Passed to the nearby search as its type filter.
         */
        private final PlaceType _placeType;
        private final String _text;

        Types(PlaceType placeType, String text) {
            _placeType = placeType;
            _text = text;
        }

        public String text() {
            return _text;
        }

        public int getDrawableResId(Context context) {
            // Lowercased with Locale.US, so PARKING gives "ic_places_type_parking" on any device
            // locale; getIdentifier yields 0 when no such drawable exists.
            return context.getResources().getIdentifier("ic_places_type_" + name().toLowerCase(Locale.US), "drawable", context.getPackageName());
        }
    }

    /**
     * One nearby place from a search. Active means not closed for good; opened means open now,
     * and false when the hours are unknown.
     */
    public static class Spot {
        private String _placeId;
        private LatLng _position;
        private boolean _active;
        private boolean _opened;
        private float _rating;
        private boolean _hasPhoto;

        Spot(PlacesSearchResult result) {
            _placeId = result.placeId;
            _position = Direction.convertLatLng(result.geometry.location);
            _active = !result.permanentlyClosed;
            // openNow is a Boolean that can be null; Boolean.TRUE.equals turns null into false.
            _opened = result.openingHours != null && Boolean.TRUE.equals(result.openingHours.openNow);
            _rating = result.rating;
            _hasPhoto = result.photos != null && result.photos.length > 0;
        }

        public String getPlaceId() { return _placeId; }
        public LatLng getPosition() { return _position; }
        public boolean isActive() { return _active; }
        public boolean isOpened() { return _opened; }
        public float getRating() { return _rating; }
        public boolean hasPhoto() { return _hasPhoto; }
    }

    /**
     * A place made from the web service's details; without details its data is not valid.
     */
    private static class PlaceInfo implements Place {
        private String _id;
        private PlaceDetails _details;

        PlaceInfo(String id, PlaceDetails details) {
            _id = id;
            _details = details;
        }

        public String getId() { return _id; }
        public String getName() { return _details != null ? _details.name : null; }
        /**
         * Returns null, like getName, when the details are missing.
         */
        public LatLng getLatLng() { return _details != null ? Direction.convertLatLng(_details.geometry.location) : null; }
        public boolean isDataValid() { return _details != null; }
    }

    /**
     * All three listeners are called only through answer, so on the main thread and never after
     * destroy.
     */
    public interface OnSpotsListener {
        void onSpotsReady(List<Spot> spots);
    }

    public interface OnPlaceListener {
        void onPlaceReady(Place place);
    }

    public interface OnPhotoListener {
        void onPhotoReady(Bitmap bitmap);
    }
}
