package com.melvarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.MainActivity;
import com.melvarex.petrolette.OnClearFromRecentService;
import com.melvarex.stubs.backend.BackendServer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The host's parts that the tests which run the app need. */
public final class TestHost {

    private TestHost() {
    }

    /** The host's part of bindService, which Robolectric leaves out: the app's own service answers MainActivity's bind. */
    public static void hostBoundService() {
        Application application = RuntimeEnvironment.getApplication();
        OnClearFromRecentService service = Robolectric.setupService(OnClearFromRecentService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, OnClearFromRecentService.class), service.onBind(null));
    }

    /** Starts the stand-in and the main screen, and waits until the startup sync has loaded the stand-in's four issues. */
    public static MainActivity startMainActivity() throws Exception {
        return startMainActivityController().get();
    }

    /** As startMainActivity, with the controller that delivers the intents a tap would. */
    public static ActivityController<MainActivity> startMainActivityController() throws Exception {
        BackendServer.start();
        hostBoundService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> GenericMagDataHolder.getSharedInstance().getLoadedIssuesList().size() == 4);
        return controller;
    }

    /** Runs the main looper until the condition holds, while the stand-in answers on its own threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }
}
