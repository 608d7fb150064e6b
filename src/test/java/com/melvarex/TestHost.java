package com.melvarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.melvarex.petrolette.OnClearFromRecentService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

    /** Runs the main looper until the condition holds, while the stand-in answers on its own threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }
}
