/*
 * Drives one app start under Robolectric. It starts ApiStubServer unless a URL is already set,
 * prepares the host, builds the splash activity, advances the main looper, and follows the one
 * activity the splash starts. It then prints each screen's visible text and saves a PNG of the
 * last screen.
 */
package com.lorneza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorneza.ui.login.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its user does, under Robolectric (the app's host here): the launcher activity
 * the manifest names, the main looper run past the splash, then the screen it opens. Reports the
 * activity and its visible texts, and draws the screen to target/screen.png. The API is the
 * stand-in, in this process unless lorneza.api.url names one already running. Not a test: the
 * README's start command runs it (mvn -B test -Dtest=LaunchApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // TestApp.server sets this property when it starts, so a value given on the command line
        // skips the in-process server and the app uses that URL.
        if (System.getProperty("lorneza.api.url") == null) {
            TestApp.server();
        }
        // This must run before the splash is built, because it creates the manifest's content
        // providers and registers the running task that the splash reads.
        TestApp.host();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup drives the activity through create, start, resume and visible.
        Activity screen = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        report(screen);
        // Advances the looper clock by 2.1 s, running every task posted with a delay up to that,
        // so a timed hand-off from the splash fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // Null when the splash started nothing; in that case the splash itself is drawn.
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null) {
            // asSubclass throws ClassCastException if the named class is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
            // Runs what the new screen posted during setup before its texts are read.
            shadowOf(Looper.getMainLooper()).idle();
            report(screen);
        }
        View root = screen.getWindow().getDecorView();
        // A view that has not been laid out reports a size of 0, and createBitmap rejects a zero
        // size, hence the minimum of 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen drawn to " + png.getAbsolutePath());
    }

    private static void report(Activity activity) {
        System.out.println("on screen: " + activity.getClass().getName());
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is hidden, so a whole hidden subtree is
        // skipped. Texts print depth-first, in child order.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
