/*
 * Sets up the application and builds the camera list. At creation it resolves a service class from
 * the application class's package and then initializes IncidentSystem. loadCameraSource empties
 * the shared TrafficSystem regions. It then reads camera entries from a saved source file when
 * CameraSource reports one, otherwise from the bundled cameras XML resource, and files each camera
 * under a region named in Chinese or English by the device language. The other overrides tie the
 * debug flag to the build configuration and turn the welcome screen off.
 */
package mobi.ixlarel.roadex;

import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import mobi.ixlarel.roadex.module.ModApp;
import mobi.ixlarel.roadex.module.object.Camera;
import mobi.ixlarel.roadex.module.object.CameraSource;
import mobi.ixlarel.roadex.module.object.Region;
import mobi.ixlarel.roadex.module.object.TrafficSystem;
import mobi.ixlarel.roadex.object.IncidentSystem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class App extends ModApp {
    @Override
    public void onCreate() {
        // Base setup runs before the class lookup and the IncidentSystem initialization below.
        super.onCreate();

        try {
            // The service class lives in the same package as the application class
            String className = getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.className;
            // Example: application class "mobi.ixlarel.roadex.App" gives
            // "mobi.ixlarel.roadex.IncidentNewsService". Either failure is only logged and
            // AppServiceClass keeps its previous value.
            AppServiceClass = Class.forName(className.substring(0, className.lastIndexOf(".")) + ".IncidentNewsService");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Runs after the service class lookup, whether or not that lookup succeeded.
        IncidentSystem.init(this);
    }

    @Override
    protected void loadCameraSource() {
        // The saved source file's stream, closed once parsing ends or fails.
        InputStream source = null;
        try {
            // Regions are emptied before parsing, so a reload replaces the list instead of adding
            // to it; if parsing stops early, only the cameras read so far remain.
            TrafficSystem.get().Regions.clear();
            XmlPullParser parser = null;
            // A saved file takes precedence over the resource; only this branch opens a stream,
            // which the finally block closes.
            if (CameraSource.isSourceExist(this)) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
                source = this.openFileInput(getString(R.string.key_camera_source_file_name));
                parser.setInput(source, null);
            } else {
                parser = getResources().getXml(R.xml.cameras);
            }
            int event_state = parser.getEventType();
            String key = "";
            String e_region = "", e_desc = "", c_region = "", c_desc = "";
            double lat = 0, lng = 0;
            // Each flag is set by a start tag and cleared by the next text event, which stores
            // that text in the matching field; a field keeps its value until another element of
            // the same name replaces it, so an image lacking an element reuses the previous
            // image's value.
            boolean b_key = false, b_e_region = false, b_c_region = false, b_e_desc = false, b_c_desc = false, b_lat = false, b_lng = false;
            while (event_state != XmlPullParser.END_DOCUMENT) {
                // The state is re-read here because parser.next() at the end of each pass advances
                // the parser.
                event_state = parser.getEventType();
                if (event_state == XmlPullParser.START_TAG) {
                    if (parser.getName().contentEquals("key"))
                        b_key = true;
                    else if (parser.getName().contentEquals("english-region"))
                        b_e_region = true;
                    else if (parser.getName().contentEquals("chinese-region"))
                        b_c_region = true;
                    else if (parser.getName().contentEquals("english-description"))
                        b_e_desc = true;
                    else if (parser.getName().contentEquals("chinese-description"))
                        b_c_desc = true;
                    else if (parser.getName().contentEquals("latitude"))
                        b_lat = true;
                    else if (parser.getName().contentEquals("longitude"))
                        b_lng = true;
                } else if (event_state == XmlPullParser.TEXT) {
                    if (b_key) {
                        key = parser.getText();
                        b_key = false;
                    }
                    if (b_e_region) {
                        e_region = parser.getText();
                        b_e_region = false;
                    }
                    if (b_c_region) {
                        c_region = parser.getText();
                        b_c_region = false;
                    }
                    if (b_e_desc) {
                        e_desc = parser.getText();
                        b_e_desc = false;
                    }
                    if (b_c_desc) {
                        c_desc = parser.getText();
                        b_c_desc = false;
                    }
                    if (b_lat) {
                        lat = Double.parseDouble(parser.getText());
                        b_lat = false;
                    }
                    if (b_lng) {
                        lng = Double.parseDouble(parser.getText());
                        b_lng = false;
                    }
                } else if (event_state == XmlPullParser.END_TAG) {
                    // Closing an image element commits one camera built from the fields read so
                    // far.
                    if (parser.getName().contentEquals("image")) {
                        String region = "";
                        String description = "";

                        // Example: language "zh" selects the Chinese fields and "en" the English
                        // ones; the chosen region name is also the key used for grouping.
                        if (Locale.getDefault().getLanguage().toLowerCase().startsWith("zh")) {
                            region = c_region;
                            description = c_desc;
                        } else {
                            region = e_region;
                            description = e_desc;
                        }

                        // Adding the region only when missing keeps one Region per name, so
                        // getRegion below finds it.
                        if (!TrafficSystem.get().isRegionExist(region))
                            TrafficSystem.get().Regions.add(new Region(region));

                        // The image address is built from the camera key followed by an upper-case
                        // JPG extension.
                        TrafficSystem.get().getRegion(region).Cameras.add(new Camera(
                                key,
                                description,
                                region,
                                "http://tdcctv.data.one.gov.hk/" + key + ".JPG",
                                lat,
                                lng
                        ));
                    }
                }
                parser.next();
            }
        } catch (XmlPullParserException | IOException e) {

        } finally {
            // Closing happens here so the stream is released on success and on a parse or read
            // failure alike.
            try {
                if (source != null)
                    source.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public boolean isGradleDebugMode() {
        // Reports the generated build flag, which is false in this release build configuration.
        return BuildConfig.DEBUG;
    }

    @Override
    public boolean isWelcomeScreenEnabled() {
        // The welcome screen is always off for this application.
        return false;
    }
}
