/*
 * Robolectric tests that launch SplashScreenActivity or MainActivity against BackendServer. They
 * cover the start with its retry dialog, splash images, tab routing, interstitials, the landing
 * page, push tokens and notifications, action and download intents, and the two-press exit.
 * startMain starts the backend, binds the TestHost service and sets up MainActivity. Every
 * controller passed through keep is collected, so tearDown can destroy them, drain the main
 * looper, stop the backend, and clear the system property and static AppParameters that the tests
 * change. Most steps either poll with waitFor on the backend's call log, the fragment manager or
 * the holder, or call idle() after a UI action so queued main-thread work runs before the
 * assertion.
 */
package com.melvarex.petrolette;

import static com.melvarex.petrolette.StartScreenshot.homeModules;
import static com.melvarex.petrolette.StartScreenshot.launch;
import static com.melvarex.TestHost.catalogue;
import static com.melvarex.TestHost.serve;
import static com.melvarex.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.volley.NetworkDispatcher;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.melvarex.TestHost;
import com.melvarex.controllers.BookmarksParentFragment;
import com.melvarex.controllers.IssueDetailsActivity;
import com.melvarex.controllers.LibraryFragment;
import com.melvarex.controllers.MCSearchParentFragment;
import com.melvarex.controllers.OverviewFragment;
import com.melvarex.controllers.PlusSectionFragment;
import com.melvarex.controllers.RssFeedParentFragment;
import com.melvarex.controllers.SplashScreenActivity;
import com.melvarex.fcframework.controllers.FCInterstitialFragment;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.LandingScreenHelper;
import com.melvarex.helpers.PushMessagingService;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.LandingScreenDisplayMode;
import com.melvarex.stubs.backend.BackendServer;
import com.melvarex.utils.ImageFetcher;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (J1), push actions (J25), interstitials (J26), landing screen (J33) and the exit on two
 * back presses (J35), through the launcher and MainActivity against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    /**
     * Every MainActivity controller a test created through keep, in creation order. Several tests
     * reach the first one with controllers.get(0).
     */
    private final List<ActivityController<MainActivity>> controllers = new ArrayList<>();

    @After
    public void tearDown() {
        // Destroyed so they leave the shared EventBus before the next test.
        for (ActivityController<MainActivity> controller : controllers)
            controller.pause().stop().destroy();
        // Run what is still queued: Robolectric drops it at the end of the test, which would leave
        // EventBus's main-thread poster waiting forever for MAIN_ORDERED events in later tests.
        idle();
        BackendServer.stop();
        // System properties live as long as the JVM, so this one is cleared for the next test.
        System.clearProperty("backend.data");
        // These AppParameters fields are static and would otherwise carry one test's interstitial
        // count, landing URL and ad id into the next.
        AppParameters.SAS_INTERSTITIAL_PAGE_COUNT = 0;
        AppParameters.LANDING_SCREEN_URL = null;
        AppParameters.FCAD_INTERSTITIAL_ID = null;
    }

    @Test
    public void offlineFirstStartOffersRetryThenHomeFillsAndThePushActionRuns() throws Exception {
        // The launch goes through the splash screen, carrying an action extra that opens issue
        // 1003.
        Intent launcherIntent = new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class)
                .putExtra("action", "mozzo://OPEN_ISSUE_VIEW?contentId=1003");
        MainActivity activity = keep(launch(launcherIntent)).get();

        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("persistent_dialog_tag") != null);
        // Nothing has been started yet: with the data missing, the action is held back.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Started before the retry click so that the reloaded chain can reach it.
        BackendServer.start();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("persistent_dialog_tag");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Home counts as filled once its modules view has at least one child.
        waitFor(() -> homeModules(activity) != null && homeModules(activity).getChildCount() > 0);

        // The push's action waited for the overview, whose issues it needs.
        Intent details = shadowOf(activity).getNextStartedActivity();
        // The held action ran only now, opening IssueDetailsActivity for content 1003.
        assertEquals(IssueDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("1003", details.getStringExtra("contentId"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void secondLaunchShowsTheSplashImagesThatTheFirstDownloaded() throws Exception {
        BackendServer.start();
        Intent launcherIntent = new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
        keep(launch(launcherIntent));
        // The file path ImageFetcher uses for the splash background. The test waits until
        // "image_fetcher_prefs" holds it as a key, its sign that the image was stored.
        String background = ImageFetcher.getImageFilePathFromURL(BackendServer.BASE_URL + "/static/splash_bg.png", Bitmap.CompressFormat.PNG);
        waitFor(() -> RuntimeEnvironment.getApplication().getSharedPreferences("image_fetcher_prefs", 0).contains(background));

        // A second splash, opened with the same intent, must show a background drawable built from
        // what the first launch stored.
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class, launcherIntent).setup();
        assertNotNull(((ImageView) splash.get().findViewById(R.id.splash_background_image_view)).getDrawable());
        splash.pause().stop().destroy();
    }

    @Test
    public void backDuringTheSplashOpensNoMainScreen() {
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Back is pressed, the splash is destroyed, and then 3 seconds of main-looper time pass,
        // so any delayed work it queued has had its chance to run.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void eachTabTitleLoadsItsFragment() throws Exception {
        MainActivity activity = startMain();
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);
        assertTrue(currentTab(activity) instanceof OverviewFragment);

        // Visits every other tab and ends back on home. Each selection is followed by idle() so
        // the fragment transaction has run before the check.
        int[] tabs = {R.id.action_rss_feed, R.id.action_my_editions, R.id.action_bookmarks, R.id.action_more, R.id.action_home};
        List<Class<?>> loaded = new ArrayList<>();
        for (int tab : tabs) {
            navigation.setSelectedItemId(tab);
            idle();
            loaded.add(currentTab(activity).getClass());
        }
        assertEquals(Arrays.asList(RssFeedParentFragment.class, LibraryFragment.class, BookmarksParentFragment.class,
                PlusSectionFragment.class, OverviewFragment.class), loaded);

        // Reselecting the shown tab loads nothing more.
        Fragment home = currentTab(activity);
        navigation.setSelectedItemId(R.id.action_home);
        idle();
        assertTrue(home == currentTab(activity));

        // Routing goes by title: a tab titled as a search opens the search.
        navigation.getMenu().findItem(R.id.action_more).setTitle(activity.getString(R.string.mci_search));
        navigation.setSelectedItemId(R.id.action_more);
        idle();
        assertTrue(currentTab(activity) instanceof MCSearchParentFragment);
    }

    @Test
    public void everyThirdTabChangeCountingTheStartShowsTheInterstitial() throws Exception {
        MainActivity activity = startMain();
        // The count is set only after startup, and the test name counts the start itself as the
        // first page.
        waitFor(GenericMagDataHolder.getSharedInstance()::isAppStartupCompleted);
        AppParameters.SAS_INTERSTITIAL_PAGE_COUNT = 3;
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);

        // Trace with a count of 3: start=1, rss=2; the second rss is a reselect and is not
        // counted; editions=3 shows the ad; bookmarks=4, more=5, home=6 shows it again. This is
        // the expected list below.
        int[] tabs = {R.id.action_rss_feed, R.id.action_rss_feed, R.id.action_my_editions, R.id.action_bookmarks, R.id.action_more, R.id.action_home};
        List<Boolean> shown = new ArrayList<>();
        for (int tab : tabs) {
            // A change counts as showing the interstitial only if a new dialog appeared and is
            // showing. It is dismissed so the next step starts with none open.
            Dialog before = ShadowDialog.getLatestDialog();
            navigation.setSelectedItemId(tab);
            idle();
            Dialog after = ShadowDialog.getLatestDialog();
            shown.add(after != before && after.isShowing());
            if (after != null) after.dismiss();
        }
        assertEquals(Arrays.asList(false, false, true, false, false, true), shown);
    }

    @Test
    public void inHouseInterstitialAndOnceOnlyLandingPageFollowTheAppData() throws Exception {
        // catalogue() gives the app data JSON. Its params get a landing page shown once and not
        // skippable (0), plus an in-house interstitial id, and serve has the backend return it.
        JSONObject catalogue = catalogue();
        catalogue.getJSONObject("params").put("landingScreenUrl", "https://api.example/pages/site.html")
                .put("landingScreenDisplayMode", "ONCE").put("landingScreenSkippable", 0).put("fcAdInterstitialId", "accueil");
        serve(catalogue);

        MainActivity activity = startMain();
        // The in-house interstitial appears as an FCInterstitialFragment under its tag. The
        // landing page is then looked up next to it.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("interstitial_fragment") instanceof FCInterstitialFragment);
        DialogFragment landing = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("landing_screen_fragment");
        // Not skippable means the landing dialog cannot be cancelled and its close button is
        // hidden.
        assertFalse(landing.isCancelable());
        assertEquals(View.GONE, landing.requireView().findViewById(R.id.landing_screen_close_button).getVisibility());

        landing.dismiss();
        idle();
        // Shown once: skipped from now on, unless the app data asks for it every time.
        assertTrue(LandingScreenHelper.landingScreenShouldBeSkipped(activity));
        AppParameters.LANDING_SCREEN_DISPLAY_MODE = LandingScreenDisplayMode.ALWAYS;
        assertFalse(LandingScreenHelper.landingScreenShouldBeSkipped(activity));
    }

    @Test
    public void landingPageOfAppDataThatLandsWhileStoppedShowsOnReturn() throws Exception {
        MainActivity activity = startMain();
        waitFor(GenericMagDataHolder.getSharedInstance()::isAppStartupCompleted);
        // Moves the app into the background before new app data arrives.
        controllers.get(0).pause().stop();

        // While the app is in the background, the app data comes back with a landing page.
        BackendServer.stop();
        JSONObject catalogue = catalogue();
        catalogue.getJSONObject("params").put("landingScreenUrl", "https://api.example/pages/site.html").put("landingScreenDisplayMode", "ALWAYS");
        serve(catalogue);
        BackendServer.start();
        // Reruns the data calls through the worker fragment, the same path a later refresh takes.
        WorkerFragment.getWorkerFragment().launchDataWebServicesCalls(false);
        // The landing fragment is added even while the activity is stopped.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("landing_screen_fragment") != null);

        // Its dialog is checked only after the activity restarts and resumes.
        controllers.get(0).restart().resume();
        DialogFragment landing = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("landing_screen_fragment");
        assertTrue(landing.requireDialog().isShowing());
    }

    @Test
    public void eachAppDataLoadAsksForTheAdWithoutNewNetworkThreads() throws Exception {
        JSONObject catalogue = catalogue();
        catalogue.getJSONObject("params").put("fcAdInterstitialId", "accueil");
        serve(catalogue);
        startMain();
        // Relaunched once startup is done, as a cached parse of a second startup chain would race the first.
        waitFor(() -> BackendServer.callsTo("fetchAd").size() == 1 && GenericMagDataHolder.getSharedInstance().isAppStartupCompleted());
        // Baseline count of live Volley dispatcher threads after the first load.
        long dispatchers = networkDispatcherCount();

        // The loop index is copied into calls because the waitFor lambda can only capture an
        // effectively final local. Loads 2 and 3 must each raise the fetchAd count by one.
        for (int i = 2; i <= 3; i++) {
            int calls = i;
            WorkerFragment.getWorkerFragment().launchDataWebServicesCalls(false);
            waitFor(() -> BackendServer.callsTo("fetchAd").size() == calls);
        }
        // The same count after two more loads means no extra dispatcher threads are left running.
        assertEquals(dispatchers, networkDispatcherCount());
    }

    /** A device whose shared storage is not mounted: no external cache, and a null volume entry. */
    public static class UnmountedStorageApplication extends GenericMagDataHolder {
        @Override
        public File getExternalCacheDir() {
            return null;
        }

        @Override
        public File[] getExternalFilesDirs(String type) {
            // One volume entry that is null, not an empty array.
            return new File[]{null};
        }
    }

    @Test
    @Config(application = UnmountedStorageApplication.class)
    public void withSharedStorageUnmountedTheAppStartsOnItsOwnStorage() throws Exception {
        MainActivity activity = startMain();
        waitFor(() -> homeModules(activity) != null && homeModules(activity).getChildCount() > 0);
        // Without external storage, the root directory is the app's internal files dir and the
        // cache path is its internal cache dir.
        assertEquals(activity.getFilesDir(), GenericMagDataHolder.getSharedInstance().getActiveRootDirectory());
        assertEquals(activity.getCacheDir().getAbsolutePath(), AppParameters.CACHE_FILES_PATH);
    }

    @Test
    public void pushTokenIsRegisteredAndAPushOpensTheLauncherWithItsAction() throws Exception {
        // On a fresh install the token comes before the app data names the push URL.
        AppParameters.REGISTER_TO_PUSH_URL = null;
        // The service is created by Robolectric and gets its token before MainActivity exists.
        PushMessagingService service = Robolectric.setupService(PushMessagingService.class);
        service.onNewToken("jeton-0");
        startMain();
        // The token is registered only after startup has fetched the app data. It is sent as the
        // "regId" parameter.
        waitFor(() -> !BackendServer.callsTo("pushRegister").isEmpty());
        assertEquals("jeton-0", BackendServer.callsTo("pushRegister").get(0).get("regId"));

        // A later token is registered again, making the second pushRegister call.
        service.onNewToken("jeton-1");
        waitFor(() -> BackendServer.callsTo("pushRegister").size() == 2);
        assertEquals("jeton-1", BackendServer.callsTo("pushRegister").get(1).get("regId"));

        // A data message with a title and an action, delivered straight to the service.
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("title", "Nouveau numéro").addData("action", "mozzo://OPEN_ISSUE_VIEW?contentId=1002").build());
        NotificationManager notificationManager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The first posted notification must use the channel id taken from resources.
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.firebase_notification_channel_id), notification.getChannelId());
        // Tapping it opens the splash screen with the action in the same "action" extra that the
        // first test passes by hand.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("mozzo://OPEN_ISSUE_VIEW?contentId=1002", tap.getStringExtra("action"));
    }

    @Test
    public void actionNamingANewsFeedOpensItsTabAndRunsOnceTheFeedHasLoaded() throws Exception {
        MainActivity activity = startMain();
        waitFor(GenericMagDataHolder.getSharedInstance()::isAppStartupCompleted);
        String page = "https://api.example/pages/site.html";
        // An ACTION-category intent delivered to the running activity. The feed URL and target
        // page are encoded with Uri.encode so their own ":" and "/" stay inside their query
        // values.
        controllers.get(0).newIntent(new Intent(activity, MainActivity.class).putExtra("intent_category", "com.melvarex.petrolette.category.ACTION")
                .putExtra("action", "mozzo://OPEN_WEB_PAGE_EXTERNALLY?feedUrl=" + Uri.encode("https://api.example/rss/actualites.xml") + "&action_url=" + Uri.encode(page)));

        // The RSS tab opens first. The browser start is waited for separately, since the test name
        // ties it to the feed having loaded.
        waitFor(() -> currentTab(activity) instanceof RssFeedParentFragment);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        // The page is opened outside the app as an ACTION_VIEW intent carrying the action_url.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(page, browser.getDataString());
    }

    @Test
    public void downloadNotificationIntentsReachTheDownloadManager() throws Exception {
        MainActivity activity = startMain();
        waitFor(GenericMagDataHolder.getSharedInstance()::isAppStartupCompleted);
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId("1003");
        DownloadManager downloadManager = DownloadManager.getDownloadManager();
        // Starts a real download of issue 1003 so there is something to stop and cancel.
        downloadManager.downloadIssue(issue);
        assertTrue(downloadManager.isDownloadRunning());

        // Delivered through newIntent to the running activity. STOP_DOWNLOAD ends the running
        // download, and CANCEL_DOWNLOAD then removes the issue from the queue.
        controllers.get(0).newIntent(downloadIntent(activity, "STOP_DOWNLOAD"));
        assertFalse(downloadManager.isDownloadRunning());
        controllers.get(0).newIntent(downloadIntent(activity, "CANCEL_DOWNLOAD"));
        assertFalse(downloadManager.isIssueInDownloadQueue(issue));
    }

    @Test
    public void twoBackPressesWithinTwoSecondsCloseTheApp() throws Exception {
        MainActivity activity = startMain();

        // The first press only shows the back toast.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.back_toast_message), ShadowToast.getTextOfLatestToast());

        // 2100 ms is past the two-second window, so the next press counts as a first press again.
        // Only the third press, right after it, finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private MainActivity startMain() throws Exception {
        BackendServer.start();
        TestHost.hostBoundService();
        return keep(Robolectric.buildActivity(MainActivity.class).setup()).get();
    }

    /**
     * Counts live NetworkDispatcher threads across the whole JVM, not only those of one request
     * queue.
     */
    private static long networkDispatcherCount() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher && thread.isAlive()).count();
    }

    /**
     * Records the controller for tearDown and returns it, so a call can wrap any setup chain.
     */
    private ActivityController<MainActivity> keep(ActivityController<MainActivity> controller) {
        controllers.add(controller);
        return controller;
    }

    /**
     * Builds an intent with the action prefix plus the given name and the DOWNLOAD category,
     * always for content 1003.
     */
    private static Intent downloadIntent(MainActivity activity, String action) {
        return new Intent(activity, MainActivity.class).setAction("com.melvarex.petrolette.action." + action)
                .putExtra("intent_category", "com.melvarex.petrolette.category.DOWNLOAD").putExtra("contentId", "1003");
    }

    /**
     * The shown tab is whichever fragment currently occupies the main container.
     */
    private static Fragment currentTab(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    /**
     * Runs every main-looper task that is due now without moving the clock forward. Delayed tasks
     * need idleFor instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
