package com.melvarex.petrolette;

import static com.melvarex.TestHost.hostBoundService;
import static com.melvarex.TestHost.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melvarex.controllers.OverviewFragment;
import com.melvarex.stubs.backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README, "Start"): starts the backend stand-in, launches the activity that the
 * manifest names as launcher, runs the main looper until the Home tab is filled from the stand-in,
 * and saves a screenshot of the screen to target/start-screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreenshot {

    /**
     * The finally block stops the backend even when a step fails, so the next run can bind its
     * port.
     */
    @Test
    public void start() throws Exception {
        BackendServer.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            // This is the intent for the activity the manifest declares as launcher; it is null
            // when none is declared, and launch then fails.
            ActivityController<MainActivity> main = launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
            // The list stays null until OverviewFragment has a view, and it is empty until the
            // Home tab is filled from the backend.
            waitFor(() -> homeModules(main.get()) != null && homeModules(main.get()).getChildCount() > 0);
            // A little more time for the covers.
            for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(20))
                shadowOf(Looper.getMainLooper()).idle();

            View decor = main.get().getWindow().getDecorView();
            // Bitmap.createBitmap throws when either size is 0, so the decor must already be laid
            // out by setup().
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The path is relative to the working directory; FileOutputStream throws if target
            // does not exist.
            File png = new File("target/start-screenshot.png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
            main.pause().stop().destroy();
            // This runs the tasks posted while the activity is torn down, before the backend
            // stops.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            BackendServer.stop();
        }
    }

    /** Starts the launcher activity with this intent, lets its 2 s pass and starts the screen it opens. */
    static ActivityController<MainActivity> launch(Intent launcherIntent) throws Exception {
        hostBoundService();
        Class<? extends Activity> launcher = Class.forName(launcherIntent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> splash = Robolectric.buildActivity(launcher, launcherIntent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // This is null if the splash started nothing within the 2 s.
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        // The splash must finish itself once it has started the next screen.
        assertTrue(splash.get().isFinishing());
        splash.pause().stop().destroy();
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }


    /** The module list of the Home tab, once it shows. */
    static ViewGroup homeModules(MainActivity activity) {
        // This is null while another tab's fragment fills the container.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        return fragment instanceof OverviewFragment && fragment.getView() != null ? fragment.getView().findViewById(R.id.content_layout) : null;
    }

}
