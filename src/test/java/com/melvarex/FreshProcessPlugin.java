package com.melvarex;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Starts each test as a new process would: Robolectric gives each test a new application but keeps
 * static state within one JVM, so the default EventBus (still holding the subscribers that an
 * earlier test left running), the app's shared instances and the snackbar queue (still holding a
 * snackbar that an earlier test left showing) are dropped before each test. The
 * application instance itself is left: the new one replaces it in onCreate, and until then an
 * earlier test's late network answer still finds a working one. Found through META-INF/services
 * in src/test/resources.
 */
public class FreshProcessPlugin implements TestEnvironmentLifecyclePlugin {

    private static final String[] SHARED_INSTANCE_HOLDERS = {
            "com.melvarex.helpers.PreviewManager", "com.melvarex.helpers.SecureDataHandler",
            "com.melvarex.helpers.LocalStorageManager", "com.melvarex.helpers.BookmarksManager",
            "com.melvarex.helpers.DownloadManager", "com.melvarex.helpers.IssueTableContentsHelper",
            "com.melvarex.helpers.WorkerFragment", "com.melvarex.helpers.AnalyticsManager",
            "com.melvarex.helpers.PodcastManager", "com.melvarex.fcframework.helpers.FCAdManager",
            "com.melvarex.viewer.controller.ReaderViewController", "com.melvarex.petrolette.MainActivity",
            "com.melvarex.reader.ReaderEventsManager", "com.google.android.material.snackbar.SnackbarManager"};

    @Override
    public void onSetupApplicationState() {
        try {
            clearStatics(EventBus.class);
            // Class.forName fails for a renamed or removed holder, and the exception below then
            // stops every test.
            for (String holder : SHARED_INSTANCE_HOLDERS) clearStatics(Class.forName(holder));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads only the fields declared on this class, not inherited ones.
     */
    private static void clearStatics(Class<?> type) throws IllegalAccessException {
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            // Only writable static fields typed as the class itself, the shared-instance slots,
            // are cleared. Finals and other statics keep their values.
            if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getType() == type) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }
}
