// Stands in for Google's Maps web services (Directions, Roads, Geocoding, Places) at
// maps.googleapis.com and roads.googleapis.com, which cannot be reached here. An HTTPS server on
// this machine at ADDRESS, where the hosts file points both names; its certificate is made by the
// JDK's keytool on the first start in a JVM, and that start makes the JVM trust it
// (javax.net.ssl.trustStore). Answers are computed from the request and a small data file of
// countries (boxes of latitude and longitude) and places (as the Places service gives them):
// - directions: a route along the straight line from origin to destination, one step, driving
//   at 40 km/h; with alternatives=true also a route through a point off the middle. None
//   (ZERO_RESULTS) unless one country's box holds both ends.
// - snapToRoads: the given points, unchanged.
// - reverse geocoding: the country whose box holds the point, or no result.
// - nearby search: the places of the type within the radius; details: the place of the id;
//   photo: a grey PNG at most maxwidth wide.
package com.google.maps.webservice;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * No API key is asked for or checked, while Google's services refuse a request without a valid key
 * (REQUEST_DENIED); each answer is computed at once from the query and the data file, and
 * parameters such as language, units and region are ignored.
 */
public class MapsWebService implements AutoCloseable {
    public static final String ADDRESS = "127.0.0.4";
    private static final String STORE_NAME = "maps-web-service.p12";
    private static final String PASSWORD = "changeit";
    private static final double DRIVING_SPEED = 40 / 3.6;

    private final JSONObject _data;
    private final HttpsServer _server;

    public MapsWebService(File data) throws Exception {
        _data = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(), PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        _server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(ADDRESS), 443), 0);
        _server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        _server.createContext("/", this::handle);
        _server.start();
    }

    @Override
    public void close() {
        _server.stop(0);
    }

    /**
     * One key store a JVM: clients keep the trust they read at their first request, so later
     * servers must show the same certificate. The store is its own trust store (its certificate
     * is trusted).
     */
    private static KeyStore keyStore() throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore");
        if (path == null || !path.endsWith(STORE_NAME)) {
            File store = new File(Files.createTempDirectory("maps").toFile(), STORE_NAME);
            store.deleteOnExit();
            store.getParentFile().deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", "maps",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=maps.googleapis.com",
                    "-ext", "SAN=dns:maps.googleapis.com,dns:roads.googleapis.com").inheritIO().start();
            if (keytool.waitFor() != 0)
                throw new IOException("keytool failed");
            path = store.getPath();
            System.setProperty("javax.net.ssl.trustStore", path);
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        return keyStore;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        int code = 200;
        String type = "application/json; charset=UTF-8";
        byte[] body;
        try {
            switch (exchange.getRequestURI().getPath()) {
                case "/maps/api/directions/json": body = directions(query); break;
                case "/v1/snapToRoads": body = snapToRoads(query); break;
                case "/maps/api/geocode/json": body = geocode(query); break;
                case "/maps/api/place/nearbysearch/json": body = nearby(query); break;
                case "/maps/api/place/details/json": body = details(query); break;
                case "/maps/api/place/photo":
                    body = photo(query);
                    type = "image/png";
                    break;
                default: throw new IllegalArgumentException("unknown service");
            }
        } catch (RuntimeException | JSONException e) {
            // Every service's bad request gets HTTP 400 and a body carrying both the status form
            // and the error-object form; Google's Directions, Geocoding and Places services answer
            // INVALID_REQUEST with HTTP 200, and only the Roads API uses the 400 error object.
            code = 400;
            body = String.format("{\"status\": \"INVALID_REQUEST\", \"error_message\": %1$s, \"error\": {\"code\": 400, \"message\": %1$s, \"status\": \"INVALID_ARGUMENT\"}}",
                    JSONObject.quote(String.valueOf(e.getMessage()))).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] directions(Map<String, String> query) throws JSONException {
        LatLng origin = latLng(query.get("origin")), destination = latLng(query.get("destination"));
        JSONArray routes = new JSONArray();
        if (country(origin) == null || country(origin) != country(destination))
            return answer(routes, "routes");
        routes.put(route(origin, destination));
        if ("true".equals(query.get("alternatives"))) {
            double length = SphericalUtil.computeDistanceBetween(origin, destination);
            LatLng aside = SphericalUtil.computeOffset(SphericalUtil.interpolate(origin, destination, 0.5),
                    length / 4, SphericalUtil.computeHeading(origin, destination) + 90);
            routes.put(route(origin, aside, destination));
        }
        return ok().put("routes", routes).toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A route of one leg through the points, a step for each straight part. */
    private JSONObject route(LatLng... points) throws JSONException {
        JSONArray steps = new JSONArray();
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        double metres = 0;
        for (int i = 0; i + 1 < points.length; i++) {
            double part = SphericalUtil.computeDistanceBetween(points[i], points[i + 1]);
            steps.put(travel(part).put("start_location", json(points[i])).put("end_location", json(points[i + 1]))
                    .put("polyline", new JSONObject().put("points", PolyUtil.encode(Arrays.asList(points[i], points[i + 1]))))
                    .put("travel_mode", "DRIVING").put("html_instructions", "Drive straight"));
            metres += part;
            bounds.include(points[i]).include(points[i + 1]);
        }
        LatLng start = points[0], end = points[points.length - 1];
        // The addresses are the point's JSON text, e.g. {"lat":22.3,"lng":114.2}, not the street
        // address Google gives.
        JSONObject leg = travel(metres).put("start_location", json(start)).put("end_location", json(end))
                .put("start_address", json(start).toString()).put("end_address", json(end).toString()).put("steps", steps);
        LatLngBounds box = bounds.build();
        return new JSONObject().put("summary", "Straight").put("legs", new JSONArray().put(leg))
                .put("overview_polyline", new JSONObject().put("points", PolyUtil.encode(Arrays.asList(points))))
                .put("bounds", new JSONObject().put("northeast", json(box.northeast)).put("southwest", json(box.southwest)))
                .put("warnings", new JSONArray()).put("waypoint_order", new JSONArray());
    }

    /** Distance and duration, e.g. 2500 m: "2.5 km" and 225 s, "4 mins". */
    private static JSONObject travel(double metres) throws JSONException {
        // There is no hour form: 5400 s gives "90 mins", where Google writes "1 hour 30 mins".
        long seconds = Math.round(metres / DRIVING_SPEED), minutes = Math.max(1, Math.round(seconds / 60.0));
        return new JSONObject()
                .put("distance", new JSONObject().put("value", Math.round(metres))
                        .put("text", metres < 1000 ? Math.round(metres) + " m" : String.format(Locale.US, "%.1f km", metres / 1000)))
                .put("duration", new JSONObject().put("value", seconds).put("text", minutes + (minutes == 1 ? " min" : " mins")));
    }

    private byte[] snapToRoads(Map<String, String> query) throws JSONException {
        JSONArray snapped = new JSONArray();
        String[] path = query.get("path").split("\\|");
        for (int i = 0; i < path.length; i++) {
            LatLng point = latLng(path[i]);
            // Each snapped point lacks the placeId Google adds, no point is moved, and
            // interpolate=true is ignored, so no points are added between them.
            snapped.put(new JSONObject().put("originalIndex", i)
                    .put("location", new JSONObject().put("latitude", point.latitude).put("longitude", point.longitude)));
        }
        return new JSONObject().put("snappedPoints", snapped).toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] geocode(Map<String, String> query) throws JSONException {
        LatLng point = latLng(query.get("latlng"));
        JSONArray results = new JSONArray();
        JSONObject country = country(point);
        if (country != null) {
            JSONArray types = new JSONArray().put("country").put("political");
            results.put(new JSONObject().put("place_id", "country-" + country.getString("short_name"))
                    .put("formatted_address", country.getString("long_name")).put("types", types)
                    .put("address_components", new JSONArray().put(new JSONObject().put("long_name", country.getString("long_name"))
                            .put("short_name", country.getString("short_name")).put("types", types)))
                    .put("geometry", new JSONObject().put("location", json(point)).put("location_type", "APPROXIMATE")));
        }
        return answer(results, "results");
    }

    /** The country of the data file whose box holds the point, or null. */
    private JSONObject country(LatLng point) throws JSONException {
        JSONArray countries = _data.getJSONArray("countries");
        for (int i = 0; i < countries.length(); i++) {
            JSONObject country = countries.getJSONObject(i);
            if (point.latitude >= country.getDouble("south") && point.latitude <= country.getDouble("north")
                    && point.longitude >= country.getDouble("west") && point.longitude <= country.getDouble("east"))
                return country;
        }
        return null;
    }

    private byte[] nearby(Map<String, String> query) throws JSONException {
        LatLng centre = latLng(query.get("location"));
        double radius = Double.parseDouble(query.get("radius"));
        JSONArray results = new JSONArray();
        // All matching places come back in data-file order in one answer; Google sorts by
        // prominence and pages them twenty at a time with a next_page_token.
        for (JSONObject place : places()) {
            JSONObject location = place.getJSONObject("geometry").getJSONObject("location");
            LatLng position = new LatLng(location.getDouble("lat"), location.getDouble("lng"));
            if (place.getJSONArray("types").toString().contains("\"" + query.get("type") + "\"")
                    && SphericalUtil.computeDistanceBetween(centre, position) <= radius)
                results.put(place);
        }
        return answer(results, "results");
    }

    private byte[] details(Map<String, String> query) throws JSONException {
        for (JSONObject place : places())
            if (place.getString("place_id").equals(query.get("placeid")))
                return ok().put("result", place).toString().getBytes(StandardCharsets.UTF_8);
        return new JSONObject().put("status", "NOT_FOUND").toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] photo(Map<String, String> query) throws JSONException {
        for (JSONObject place : places()) {
            JSONArray photos = place.optJSONArray("photos");
            for (int i = 0; photos != null && i < photos.length(); i++) {
                JSONObject photo = photos.getJSONObject(i);
                if (photo.getString("photo_reference").equals(query.get("photoreference"))) {
                    // Only maxwidth is read: a request with maxheight alone fails with 400 here,
                    // while Google accepts either.
                    int width = Math.min(photo.getInt("width"), Integer.parseInt(query.get("maxwidth")));
                    BufferedImage image = new BufferedImage(width, Math.max(1, width * photo.getInt("height") / photo.getInt("width")), BufferedImage.TYPE_INT_RGB);
                    for (int x = 0; x < image.getWidth(); x++)
                        for (int y = 0; y < image.getHeight(); y++)
                            image.setRGB(x, y, 0x808080);
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    try {
                        ImageIO.write(image, "png", png);
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                    // The PNG bytes come straight back in the reply; Google's photo service
                    // answers with a redirect to the image.
                    return png.toByteArray();
                }
            }
        }
        throw new IllegalArgumentException("unknown photo");
    }

    private List<JSONObject> places() throws JSONException {
        List<JSONObject> places = new ArrayList<>();
        JSONArray array = _data.getJSONArray("places");
        for (int i = 0; i < array.length(); i++)
            places.add(array.getJSONObject(i));
        return places;
    }

    private static byte[] answer(JSONArray results, String name) throws JSONException {
        JSONObject answer = results.length() > 0 ? ok() : new JSONObject().put("status", "ZERO_RESULTS");
        return answer.put(name, results).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "OK");
    }

    /** "lat,lng", as the client writes a point. */
    private static LatLng latLng(String text) {
        String[] parts = text.split(",");
        return new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
    }

    private static JSONObject json(LatLng point) throws JSONException {
        return new JSONObject().put("lat", point.latitude).put("lng", point.longitude);
    }
}
