package mobi.ixlarel.roadex;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.maps.webservice.MapsWebService;

import hk.gov.data.one.DataServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric hosts the app. It creates App from the manifest, launches MainActivity
 * (with -Dstart.action=ACTION_..., then -Dstart.item=drawer_... or -Dstart.screen=a fragment class),
 * creates the services that the app starts, lets the host's clock run (-Dstart.minutes=N, default
 * 0, then two seconds), prints the texts on screen, the latest toast and the notifications, and
 * saves target/start.png.
 * Left out of the plain test run; the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Host.prepare();
        ShadowPausedAsyncTask.overrideExecutor(Host.BACKGROUND);
        // Google's web services and the government's data servers, answered on this machine (see the README)
        File data = new File(System.getProperty("stub.government.data"));
        try (MapsWebService webService = new MapsWebService(new File("src/test/resources/maps/webservice.json"));
             DataServer cameras = new DataServer("tdcctv.data.one.gov.hk", data);
             DataServer feeds = new DataServer("resource.data.one.gov.hk", data)) {
            run();
        }
    }

    private static void run() throws Exception {
        Intent intent = new Intent(Host.app(), MainActivity.class);
        intent.setAction(System.getProperty("start.action", Intent.ACTION_MAIN));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Host.pass(Duration.ZERO);

        String item = System.getProperty("start.item", "");
        if (!item.isEmpty())
            activity.doMenuClick(activity.getResources().getIdentifier(item, "id", activity.getPackageName()));
        String screen = System.getProperty("start.screen", "");
        if (!screen.isEmpty()) {
            Fragment fragment = (Fragment) Class.forName(screen).newInstance();
            // a title, as the app gives the screens it opens
            Bundle args = new Bundle();
            args.putString("ARG_TITLE_TEXT", fragment.getClass().getSimpleName());
            fragment.setArguments(args);
            activity.openFragment(fragment);
        }
        Host.pass(Duration.ofMinutes(Long.getLong("start.minutes", 0)).plusSeconds(2));

        View root = activity.getWindow().getDecorView();
        System.out.println("---- screen: " + activity.getTitle());
        printTexts(root);
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications())
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
