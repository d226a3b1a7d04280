package mobi.ixlarel.library.core.ads;

import android.content.Context;

/**
 * The start of the ad mediation. The ad networks themselves are started by the app (BaseApp
 * starts Audience Network); the mediation only keeps the application context for them.
 */
public class Mediation {
    private static Context _context;

    public static void init(Context context) {
        _context = context.getApplicationContext();
    }
}
