// Stand-in for the Google Maps SDK (gms.maps) class MapStyleOptions; the real SDK needs the Google
// Play services app and a renderer. Holds a style's JSON; GoogleMap.setMapStyle checks it.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MapStyleOptions {
    private final String _json;

    public MapStyleOptions(String json) {
        _json = json;
    }

    /** Reads the raw resource as UTF-8 text. Throws Resources.NotFoundException for a bad id. */
    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new MapStyleOptions(out.toString("UTF-8"));
        } catch (IOException e) {
            throw new Resources.NotFoundException("Failed to read resource " + resourceId + ": " + e);
        }
    }

    public String getJson() {
        return _json;
    }
}
