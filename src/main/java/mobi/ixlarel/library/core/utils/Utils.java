package mobi.ixlarel.library.core.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import java.util.Locale;

import mobi.ixlarel.library.core.R;

public class Utils {
    /**
     * Huawei's page where the user lets an app launch by itself.
     */
    private static final ComponentName HUAWEI_BATTERY_LAUNCH = new ComponentName("com.huawei.systemmanager",
            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");

    /**
     * From Android O on, a notification needs a channel; the channel is created (or updated) here
     * before the builder is handed out.
     */
    public static NotificationCompat.Builder getOreoCompatibleNotificationBuilder(Context context, String channelId, String channelName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));
        }
        return new NotificationCompat.Builder(context, channelId);
    }

    /**
     * True on the SDK emulators and Genymotion, judged from the build properties.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * The string in the given locale, whatever the device language.
     */
    public static String getResStringByLocale(Context context, int resId, Locale locale) {
        Configuration conf = new Configuration(context.getResources().getConfiguration());
        conf.setLocale(locale);
        return context.createConfigurationContext(conf).getString(resId);
    }

    /**
     * Before Android M there is no battery optimization, so every app counts as ignored.
     */
    public static boolean isIgnoreBatteryOptimization(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static boolean isManufacturerBatteryLaunchPageAvailable(Context context) {
        return context.getPackageManager().resolveActivity(new Intent().setComponent(HUAWEI_BATTERY_LAUNCH), 0) != null;
    }

    /**
     * The system list of battery optimization exemptions.
     */
    public static void openBatteryOptimizationPage(Context context) {
        startActivity(context, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    }

    public static void openManufacturerBatteryLaunchPage(Context context) {
        startActivity(context, new Intent().setComponent(HUAWEI_BATTERY_LAUNCH));
    }

    /**
     * Asks the user to exempt this app from battery optimization (system dialog). Needs the
     * REQUEST_IGNORE_BATTERY_OPTIMIZATIONS permission.
     */
    public static void promptIgnoreBatteryOptimization(Context context) {
        startActivity(context, new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + context.getPackageName())));
    }

    /**
     * The app's page in the Play Store app, or on the web without it.
     */
    public static void openPlayStorePage(Context context) {
        String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * In pixels, from the theme; 0 when the theme has none.
     */
    public static int getActionBarHeight(Context context) {
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * The drawable at its own size, in one color.
     */
    public static Bitmap tintColor(Context context, int resId, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        return tintColor(createBitmap(context, resId, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), 0), color);
    }

    /**
     * A copy in which every visible pixel takes the color and keeps its alpha.
     */
    public static Bitmap tintColor(Bitmap bitmap, int color) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    /**
     * The drawable (bitmap or vector) drawn into a width x height bitmap, inset by padding on each
     * side.
     */
    public static Bitmap createBitmap(Context context, int resId, int width, int height, int padding) {
        Drawable drawable = ContextCompat.getDrawable(context, resId).mutate();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        drawable.setBounds(padding, padding, width - padding, height - padding);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Settings pages may be missing on some devices; then nothing happens.
     */
    private static void startActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
