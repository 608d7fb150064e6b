/*
 * Exercises issue downloads, the notification's actions, the my-editions library tab and the page
 * reader under Robolectric against the local BackendServer. setUp starts the server and bound
 * service, marks the cookie consent as answered and builds the main activity. It then waits until
 * issue 1003 is loaded and registers the test on EventBus so every IssueDownloadEvent lands in
 * events. Tests start downloads through DownloadIssueAction, wait on storage or events with
 * waitFor, tap notification actions through TestHost, and build ReaderActivity from the intent the
 * main activity started. tearDown unregisters, destroys the main activity, resets
 * DOWNLOAD_ON_WIFI_ONLY and stops the server.
 */
package com.melvarex.helpers;

import static com.melvarex.TestHost.waitFor;
import static com.melvarex.TestHost.hostBoundService;
import static com.melvarex.TestHost.tapNotificationAction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.melvarex.actions.DownloadIssueAction;
import com.melvarex.actions.ReadIssueAction;
import com.melvarex.controllers.LibraryFragment;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.IssueDownloadEvent.DownloadState;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.MainActivity;
import com.melvarex.petrolette.R;
import com.melvarex.reader.ReaderActivity;
import com.melvarex.stubs.backend.BackendServer;
import com.melvarex.viewer.view.fullscreen.FullScreenDiapoActivity;
import com.melvarex.viewer.view.fullscreen.FullScreenFileVideoActivity;
import com.melvarex.viewer.view.fullscreen.FullScreenHTMLActivity;
import com.melvarex.viewer.view.fullscreen.FullScreenWebMediaActivity;
import com.melvarex.viewer.view.fullscreen.FullScreenYoutubeActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads with their notification (J9), the "Mes éditions" tab (J18) and the page reader with
 * its timed preview and enrichments (J10), against the backend stand-in. Issue 1001 is offered
 * (owned), 1002 and 1003 are not.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadReadIssueTest {

    /**
     * Kept beside the activity so tests can drive its lifecycle, hand it to tapNotificationAction
     * and replace it with a fresh main activity.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity mainActivity;
    /**
     * Every download event received while registered, in arrival order; tests clear it or search
     * it with hasEvent.
     */
    private final List<IssueDownloadEvent> events = new ArrayList<>();

    @Subscribe
    public void onIssueDownloadEvent(IssueDownloadEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        hostBoundService();
        // Consent answered in an earlier run: its popup would stand over the ones these tests await.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.answer_cookies_advice_key_name), true).apply();
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        mainActivity = mainController.get();
        // Waits until issue 1003 is no longer the nil issue, so lookups by content id return a
        // loaded issue.
        waitFor(() -> !issue("1003").isNil());
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // The activity is destroyed before the server stops, and the static Wi-Fi flag is reset
        // for later tests.
        mainController.pause().stop().destroy();
        AppParameters.DOWNLOAD_ON_WIFI_ONLY = false;
        BackendServer.stop();
    }

    @Test
    public void downloadStoresFilesReportsProgressAndNotificationReadOpensReader() throws Exception {
        // A first download runs to the end and its events are dropped, so the checked events
        // belong to 1001 alone.
        download("1003");
        events.clear();
        Issue issue = download("1001");

        // After the download the issue folder must hold the PDF, the reflow JSON and a cached
        // thumbnail.
        File issueDir = new File(issue.getLocalStoragePath());
        assertTrue(new File(issueDir, "1001.pdf").isFile());
        assertTrue(new File(issueDir, "reflow/reflow.json").isFile());
        assertTrue(new File(issueDir, "thumbCache/2.bin").isFile());

        // Events must run STARTED, then only RUNNING with strictly rising progress, then
        // SUCCESSFUL at 100; for example 10, 40, 80 passes, while 10, 10 fails on the second
        // event.
        assertEquals(DownloadState.STARTED, events.get(0).getDownloadState());
        IssueDownloadEvent last = events.get(events.size() - 1);
        assertEquals(DownloadState.SUCCESSFUL, last.getDownloadState());
        assertEquals(100, last.getProgress());
        int previous = 0;
        for (IssueDownloadEvent event : events.subList(1, events.size() - 1)) {
            assertEquals(DownloadState.RUNNING, event.getDownloadState());
            assertTrue(event.getProgress() > previous);
            previous = event.getProgress();
        }

        // Read from the last download's notification: the reader opens that issue on the first
        // page of the decrypted PDF.
        Intent read = tapNotificationAction(mainController, R.string.read);
        ReaderActivity reader = startReader();
        assertEquals("1001", reader.getIntent().getStringExtra("contentId"));
        assertEquals(0, currentPage(reader));
        ImageView page = pageImage(reader, 0);
        // A bitmap wider than one pixel is taken as the first page having been drawn.
        assertTrue(((BitmapDrawable) page.getDrawable()).getBitmap().getWidth() > 1);
        assertFalse(reader.isFinishing());

        // Once the user has left the app, the tap starts a new main screen, which opens the reader.
        mainController.pause().stop().destroy();
        // The saved read intent becomes the launching intent of the new main activity.
        mainController = Robolectric.buildActivity(MainActivity.class, read).setup();
        mainActivity = mainController.get();
        assertEquals("1001", startReader().getIntent().getStringExtra("contentId"));
    }

    @Test
    public void pauseResumeAndCancelFromNotificationRemovesPartialFiles() throws Exception {
        Issue first = issue("1001");
        Issue second = issue("1003");
        DownloadManager downloadManager = DownloadManager.getDownloadManager();
        // Two issues are queued so that, once the first is cancelled, the manager moves on to the
        // second.
        DownloadIssueAction.execute(mainActivity, first);
        DownloadIssueAction.execute(mainActivity, second);
        waitFor(() -> hasEvent(first, DownloadState.RUNNING));

        // Pause stops the running download at once with a PAUSED event; settle then lets responses
        // already on their way arrive, and the progress check shows they did not complete the
        // issue.
        tapNotificationAction(mainController, R.string.pause);
        assertFalse(downloadManager.isDownloadRunning());
        assertEquals(DownloadState.PAUSED, events.get(events.size() - 1).getDownloadState());
        settle();
        assertTrue(downloadManager.getCurrentlyDownloadingIssueProgress() < 100);
        assertFalse(LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(first));

        // Download resumes the same issue, then Cancel drops it with a DOWNLOAD_CANCELLED event
        // and the manager turns to 1003.
        tapNotificationAction(mainController, R.string.download);
        assertTrue(downloadManager.isDownloadRunning());
        tapNotificationAction(mainController, R.string.cancel);
        assertTrue(hasEvent(first, DownloadState.DOWNLOAD_CANCELLED));
        assertEquals(second, downloadManager.getCurrentlyDownloadingIssue());

        waitFor(() -> LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(second));
        // Cancelling removes the first issue's partial folder.
        assertFalse(new File(first.getLocalStoragePath()).exists());
        assertFalse(LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(first));

        // Cancelling the update of a stored issue keeps the stored copy.
        downloadManager.downloadIssue(second);
        // Cancelled right after starting; settle gives the cancelled work time to finish before
        // storage is checked.
        downloadManager.cancelDownload(second);
        settle();
        assertTrue(LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(second));
    }

    @Test
    public void aFileThatCannotBeWrittenFailsTheDownload() throws Exception {
        Issue issue = issue("1001");
        File issueDir = new File(issue.getLocalStoragePath());
        // Creates the issue folder so the blocking file can be placed inside it.
        issueDir.mkdirs();
        // A plain file stands where the issue's reflow folder goes, so that folder cannot be made.
        assertTrue(new File(issueDir, "reflow").createNewFile());

        DownloadIssueAction.execute(mainActivity, issue);
        // Waits for either outcome, so a download that wrongly succeeds also ends the wait and the
        // assertion below reports it.
        waitFor(() -> hasEvent(issue, DownloadState.FAILED) || hasEvent(issue, DownloadState.SUCCESSFUL));
        assertTrue(hasEvent(issue, DownloadState.FAILED));
        assertFalse(LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue));
    }

    @Test
    public void wifiOnlyOffWifiOffersSettingsInsteadOfDownloading() throws Exception {
        AppParameters.DOWNLOAD_ON_WIFI_ONLY = true;
        ConnectivityManager connectivityManager = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network with Wi-Fi-only on: the action must show the wifi_only popup
        // and queue nothing.
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

        DownloadIssueAction.execute(mainActivity, issue("1001"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mainActivity.getString(R.string.wifi_only_popup_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Only the presence of the positive button is checked; it is not pressed.
        assertNotNull(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(DownloadManager.getDownloadManager().isIssueInDownloadQueue(issue("1001")));

        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // On a Wi-Fi network the same action queues the issue.
        DownloadIssueAction.execute(mainActivity, issue("1001"));
        assertTrue(DownloadManager.getDownloadManager().isIssueInDownloadQueue(issue("1001")));

        // Leaving Wi-Fi pauses the download at its next file.
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        waitFor(() -> hasEvent(issue("1001"), DownloadState.PAUSED));
        assertFalse(DownloadManager.getDownloadManager().isDownloadRunning());

        // The notification's Download, still off Wi-Fi, offers the settings again.
        tapNotificationAction(mainController, R.string.download);
        // A new dialog, not the first one, must appear for the second refusal.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(mainActivity.getString(R.string.wifi_only_popup_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void libraryListsDownloadedIssueOpensItAndDeletesIt() throws Exception {
        Issue issue = download("1001");
        ((BottomNavigationView) mainActivity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_my_editions);
        // Idling lets LibraryFragment commit into the main container, and the second idle lets its
        // list lay out its rows.
        idle();
        LibraryFragment library = (LibraryFragment) mainActivity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        RecyclerView list = library.requireView().findViewById(R.id.library_recycler_view);
        idle();
        // Only the downloaded issue is listed, shown by its issueName.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(issue.issueName, ((TextView) list.getChildAt(0).findViewById(R.id.title_text_view)).getText().toString());

        // Clicking the row reads the issue, so the main activity starts the reader with its
        // content id.
        list.getChildAt(0).performClick();
        assertEquals("1001", startReader().getIntent().getStringExtra("contentId"));

        // Delete asks for confirmation; after the positive button the folder is gone, the adapter
        // is empty and the empty text is shown.
        list.getChildAt(0).findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(issue.getLocalStoragePath()).exists());
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(library.requireView().findViewById(R.id.library_empty_text_view).isShown());
    }

    @Test
    public void readerOpensAtStartPageAndEnrichmentTapsAct() throws Exception {
        // The download brings the issue's enrichments (page 2) with their files.
        Issue issue = download("1001");

        Bundle params = new Bundle();
        // START_PAGE 1 is expected to land on pager index 1.
        params.putInt("START_PAGE", 1);
        new ReadIssueAction(mainActivity).execute(issue, params);
        ReaderActivity reader = startReader();
        assertEquals(1, currentPage(reader));

        // A tap on each kind opens its full-screen screen.
        String[] tags = {"diaporama", "video", "html", "media", "yt"};
        Class<?>[] screens = {FullScreenDiapoActivity.class, FullScreenFileVideoActivity.class, FullScreenHTMLActivity.class,
                FullScreenWebMediaActivity.class, FullScreenYoutubeActivity.class};
        for (int i = 0; i < tags.length; i++) {
            reader.getWindow().getDecorView().findViewWithTag(tags[i]).performClick();
            assertEquals(tags[i], screens[i].getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
        }

        // The go enrichment moves the pager from index 1 to 2.
        reader.getWindow().getDecorView().findViewWithTag("go").performClick();
        assertEquals(2, currentPage(reader));
    }

    @Test
    public void nonOwnedIssueOpensAfterPreviewPopupAndClosesWhenPreviewTimeIsSpent() throws Exception {
        // 1002 is not owned, so reading it shows the preview popup with a one-minute allowance
        // before the reader starts.
        Issue issue = download("1002");
        new ReadIssueAction(mainActivity).execute(issue);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(mainActivity.getString(R.string.preview_popup_message, "1 minute"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ActivityController<ReaderActivity> readerController = startReaderController();
        // The reader must be started in PREVIEW mode for a non-owned issue.
        assertEquals("PREVIEW", readerController.get().getIntent().getStringExtra("PLAY_MODE"));
        // Virtual time on the main looper: at 55 seconds the reader is still open and at 61 it is
        // finishing, so the limit falls between the two, in line with the popup's minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55));
        assertFalse(readerController.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(readerController.get().isFinishing());
        readerController.pause().stop().destroy();

        // The spent preview opens no popup again, and the reader closes at once.
        new ReadIssueAction(mainActivity).execute(issue);
        // The reader is finishing right after its start, and the latest dialog is still the first
        // popup, so no new popup was shown.
        ActivityController<ReaderActivity> again = startReaderController();
        idle();
        assertTrue(again.get().isFinishing());
        assertSame(popup, ShadowDialog.getLatestDialog());
    }

    //region helpers
    private static Issue issue(String contentId) {
        // setUp checks this lookup's result with isNil() until the issue has loaded.
        return GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId);
    }

    /**
     * Marks every part of the issue for download, starts it through DownloadIssueAction and waits
     * until storage reports the issue, so callers get an issue whose files are in place.
     */
    private Issue download(String contentId) throws Exception {
        Issue issue = issue(contentId);
        issue.addPartToBeDownloaded(Issue.PartToDownload.ALL);
        DownloadIssueAction.execute(mainActivity, issue);
        waitFor(() -> LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue));
        return issue;
    }

    /**
     * Matches by content id and state across all events received so far, in any order.
     */
    private boolean hasEvent(Issue issue, DownloadState state) {
        for (IssueDownloadEvent event : events)
            if (event.getIssueContentId().equals(issue.contentId) && event.getDownloadState() == state)
                return true;
        return false;
    }

    private ReaderActivity startReader() throws Exception {
        return startReaderController().get();
    }

    /**
     * Polls the main activity's started intents until one targets ReaderActivity; other intents
     * taken on the way are skipped. The one-element array lets the lambda keep the match, from
     * which the reader is built, set up and idled.
     */
    private ActivityController<ReaderActivity> startReaderController() throws Exception {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(mainActivity).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(ReaderActivity.class.getName()));
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, started[0]).setup();
        idle();
        return controller;
    }

    private static ViewPager2 pager(ReaderActivity reader) {
        // The pager is taken as the first child of the content view; a change in that layout
        // breaks this cast and the helpers built on it.
        return (ViewPager2) ((android.view.ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static int currentPage(ReaderActivity reader) {
        return pager(reader).getCurrentItem();
    }

    private static ImageView pageImage(ReaderActivity reader, int position) {
        RecyclerView recyclerView = (RecyclerView) pager(reader).getChildAt(0);
        // The RecyclerView inside ViewPager2 is its first child and the image each item's first
        // child; a position whose holder is not laid out gives null here.
        return (ImageView) ((android.view.ViewGroup) recyclerView.findViewHolderForAdapterPosition(position).itemView).getChildAt(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the answers already on their way land. */
    private static void settle() throws InterruptedException {
        // 25 rounds of a 20 ms sleep and a looper drain give background answers about half a
        // second to land along with the main-thread work they post.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    //endregion
}
