package com.melvarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.MainActivity;
import com.melvarex.petrolette.OnClearFromRecentService;
import com.melvarex.stubs.backend.BackendServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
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
        // The shadow hands this binder to any bindService naming the service's component. onBind
        // gets no intent.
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

    /** Delivers the action with this title of the latest notification to the main screen, as a tap would. */
    public static Intent tapNotificationAction(ActivityController<MainActivity> controller, int titleResId) {
        List<Notification> notifications = shadowOf(controller.get().getSystemService(NotificationManager.class)).getAllNotifications();
        String title = controller.get().getString(titleResId);
        // Only the newest notification is searched. With none posted, the index -1 throws.
        for (Notification.Action action : notifications.get(notifications.size() - 1).actions) {
            if (action.title.toString().equals(title)) {
                Intent intent = shadowOf(action.actionIntent).getSavedIntent();
                // Delivered as a new intent to the running activity rather than starting another
                // one.
                controller.newIntent(intent);
                return intent;
            }
        }
        throw new AssertionError("no action " + title);
    }

    /** The stand-in's own data, to change before serving it. */
    public static JSONObject catalogue() throws Exception {
        // The path is relative and resolves against the working directory, so tests must run from
        // the directory holding stubs/.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/catalogue.json")), StandardCharsets.UTF_8));
    }

    /** Has the stand-in, once started, answer from this data instead of its own file. */
    public static void serve(JSONObject catalogue) throws Exception {
        File file = File.createTempFile("catalogue", ".json");
        // The file is removed only when the JVM exits, so it outlives the test.
        file.deleteOnExit();
        Files.write(file.toPath(), catalogue.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("backend.data", file.getPath());
    }

    /** Runs the main looper until the condition holds, while the stand-in answers on its own threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 60 s, idling about every 20 ms, which is up to some 3000 rounds.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }
}
