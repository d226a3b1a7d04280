package mobi.ixlarel.roadex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.maps.webservice.MapsWebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric hosts the app. It creates App from the manifest, launches MainActivity
 * (with -Dstart.action=ACTION_..., then -Dstart.item=drawer_... or -Dstart.screen=a fragment class),
 * lets the main looper settle, prints the texts on screen and saves target/start.png.
 * Left out of the plain test run; the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Host.prepare();
        // Google's web services, answered on this machine (see the README)
        MapsWebService webService = new MapsWebService(new File("src/test/resources/maps/webservice.json"));
        Intent intent = new Intent(Host.app(), MainActivity.class);
        intent.setAction(System.getProperty("start.action", Intent.ACTION_MAIN));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Host.settle();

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
        Host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        View root = activity.getWindow().getDecorView();
        System.out.println("---- screen: " + activity.getTitle());
        printTexts(root);
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- screenshot: " + png.getAbsolutePath());
        webService.close();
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
