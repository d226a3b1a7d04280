/*
 * Sets up app-wide static state when the process starts. The debug and welcome-screen flags come
 * from the subclass's interface methods, the default preferences are cached, and ads and mediation
 * are initialized. Other components read these statics, so they hold useful values only after
 * onCreate has run.
 */
package mobi.ixlarel.library.core.component;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.facebook.ads.AudienceNetworkAds;

import mobi.ixlarel.library.core.ads.Mediation;

public abstract class BaseApp extends Application implements GradleConfigType, WelcomeScreen {
    public static boolean IsDebug, WelcomePageEnabled;
    public static Class MainActivityClass, AppServiceClass;
    public static SharedPreferences Prefs;

    @Override
    public void onCreate() {
        super.onCreate();

        IsDebug = isGradleDebugMode();
        AudienceNetworkAds.initialize(this);

        WelcomePageEnabled = isWelcomeScreenEnabled();
        Prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Mediation.init(this);

        try {
            String appClassName = getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.className;
            // Both classes are looked up in the application class's own package, so
            // com.example.App gives com.example.MainActivity. If a lookup fails, the stack trace
            // is printed and the field stays unset.
            MainActivityClass = Class.forName(appClassName.substring(0, appClassName.lastIndexOf(".")) + ".MainActivity");
            AppServiceClass = Class.forName(appClassName.substring(0, appClassName.lastIndexOf(".")) + ".AppService");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
