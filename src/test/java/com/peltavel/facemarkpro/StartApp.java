/*
 * Launches one activity under Robolectric, lets its main looper run for a while, and then reports
 * what ended up on screen. start chooses the activity, pumps the looper until a deadline, saves a
 * PNG of the decor view and prints its visible texts. printTexts walks the view tree depth-first.
 * Afterwards start reports the latest toast and the next activity started, if either exists.
 */
package com.peltavel.facemarkpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric: the manifest's launcher activity, or the one that -Dapp.activity names.
 * It waits -Dapp.wait milliseconds (3000) for the network, saves the screen as target/ACTIVITY.png and prints
 * the texts on it, a web page's too. Run as the README says: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String name = System.getProperty("app.activity");
        // If no name is given, the package's launch intent is used. For a package with no launcher
        // activity this is null, and the next line then throws.
        Intent intent = name == null ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, name);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start, resume and making it visible, so the
        // decor view is laid out before it is drawn.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // The deadline is fixed at entry. Idling every 50 ms runs whatever background work posts
        // back to the main thread in the meantime, such as network callbacks.
        for (long end = System.currentTimeMillis() + Long.getLong("app.wait", 3000); System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // FileOutputStream fails if the target directory does not exist, so this expects a build
        // that has created it.
        File png = new File("target", type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + type.getName() + ", screen saved as " + png);
        printTexts(screen);
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) System.out.println("Then started: " + next);
    }

    private static void printTexts(View view) {
        // isShown is true only when the view and all its ancestors are visible.
        if (view instanceof TextView && view.isShown()) System.out.println("  " + ((TextView) view).getText());
        // Only HTML that the shadow recorded through loadData is printed. Pages loaded by URL
        // print nothing.
        if (view instanceof WebView && view.isShown() && shadowOf((WebView) view).getLastLoadData() != null) {
            String page = shadowOf((WebView) view).getLastLoadData().data;
            // Script blocks, spanning lines because of (?s), and every tag become spaces, and then
            // runs of whitespace collapse. For example, "<p>Hi</p><script>x()</script>" prints
            // "Hi".
            System.out.println("  [web page] " + page.replaceAll("(?s)<script.*?</script>|<[^>]*>", " ").replaceAll("\\s+", " ").trim());
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order, so the texts are printed in drawing order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
