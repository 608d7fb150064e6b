/*
 * Drives an issue's details screen end to end under Robolectric. Each test starts the backend
 * server and the main activity, then opens the details of issue 1001 or 1003 by simulating a cover
 * tap through OnIssueAction. openDetails takes the intent the main activity starts and builds the
 * details activity from it, so every details screen is reached by the same path a real tap takes.
 * Every controller built is kept in one list and torn down after the test, before the server
 * stops. idle() drains the main looper wherever a click posts fragment work.
 */
package com.melvarex.controllers;

import static com.melvarex.TestHost.waitFor;
import static com.melvarex.TestHost.hostBoundService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.actions.OnIssueAction;
import com.melvarex.events.QueryPriceResultEvent;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.MainActivity;
import com.melvarex.petrolette.R;
import com.melvarex.stubs.backend.BackendServer;
import com.melvarex.utils.ImageFetcher;
import com.melvarex.views.cover.ExtractPageView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An issue's details opened by a cover tap, with its Extracts, Contents and Share buttons (J5,
 * J12, J13, J14), against the backend stand-in: 1001 is offered by its rubric (owned) and has a
 * table of contents, 1003 is neither.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueDetailsTest {

    /**
     * Every activity controller built during a test. Details controllers are inserted at the
     * front, so tearDown destroys them before the main activity that launched them.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private MainActivity mainActivity;

    @Before
    public void startApp() throws Exception {
        // Started before the main activity is set up, so the server is already up when the
        // catalogue the wait below depends on is requested.
        BackendServer.start();
        // Robolectric hands bindService a binder only when told which one.
        hostBoundService();
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class);
        controllers.add(mainController);
        mainActivity = mainController.setup().get();
        // Blocks until the shared holder knows both issues the tests open. getIssueByContentId is
        // dereferenced without a null check, so an issue not yet loaded comes back as a nil issue,
        // and isNil is the readiness check.
        waitFor(() -> !GenericMagDataHolder.getSharedInstance().getIssueByContentId("1003").isNil()
                && !GenericMagDataHolder.getSharedInstance().getIssueByContentId("1001").isNil());
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy follow the lifecycle order. Iterating from the front closes the
        // most recently opened details screens first.
        for (ActivityController<?> controller : controllers)
            controller.pause().stop().destroy();
        // Stopped only after every activity is destroyed, so no screen is still talking to the
        // server.
        BackendServer.stop();
    }

    @Test
    public void coverTapOpensDetailsWithTheButtonsTheIssueStateAllows() throws Exception {
        // Issue 1003 is not owned, so both purchase paths, subscribe and sign in, must be visible.
        IssueDetailsActivity notOwned = openDetails("1003");
        assertEquals("N° 103 – Automne", text(notOwned, R.id.issue_title_text_view));
        assertTrue(text(notOwned, R.id.issue_date_text_view).length() > 0);
        assertEquals(View.VISIBLE, notOwned.findViewById(R.id.subscribe_button).getVisibility());
        assertEquals(View.VISIBLE, notOwned.findViewById(R.id.sign_in_button).getVisibility());

        // The store (no Play Store here) answers without this product's price, later with it.
        waitFor(() -> text(notOwned, R.id.main_action_button).equals("Indisponible"));
        // Seeds the price under the product id numero_1003, then posts a successful
        // QueryPriceResultEvent so the screen re-reads it. The assertion right after has no wait,
        // so the subscriber must update the button while the event is being posted.
        SecureDataHandler.getSecureDataHandler().setPriceForProductId("numero_1003", "4,99 €");
        EventBus.getDefault().post(new QueryPriceResultEvent(true));
        assertEquals("Acheter 4,99 €", text(notOwned, R.id.main_action_button));

        // Issue 1001 is owned, so the main action is a download and the purchase buttons are gone.
        // Because it has a table of contents, the Contents button shows.
        IssueDetailsActivity owned = openDetails("1001");
        assertEquals("Télécharger", text(owned, R.id.main_action_button));
        assertEquals(View.GONE, owned.findViewById(R.id.subscribe_button).getVisibility());
        assertEquals(View.GONE, owned.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.VISIBLE, owned.findViewById(R.id.contents_button).getVisibility());
    }

    @Test
    public void extractsShowTheSamplePages() throws Exception {
        // Extracts are opened on the unowned issue 1003.
        IssueDetailsActivity activity = openDetails("1003");
        activity.findViewById(R.id.extract_button).performClick();
        idle();
        // The slideshow is a child fragment, found by its tag, of the first fragment the details
        // activity holds.
        ExtractsSlideshowFragment slideshow = (ExtractsSlideshowFragment) activity.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentByTag("extracts_fragment");
        ViewPager pager = slideshow.getView().findViewById(R.id.view_pager);
        // The adapter reports one sample page, but its page view is attached later, hence the wait
        // before checking its type.
        assertEquals(1, pager.getAdapter().getCount());
        waitFor(() -> pager.getChildCount() == 1);
        assertTrue(pager.getChildAt(0) instanceof ExtractPageView);
    }

    @Test
    public void contentsListThemesAndArticlesThenTheKeptCopyOrTheOfflineMessage() throws Exception {
        IssueDetailsActivity activity = openDetails("1001");
        // Online, the list shows three rows: an article, a theme header, then another article.
        // Each row type is read through its own view id.
        RecyclerView list = openContents(activity).findViewById(R.id.recycler_view);
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("Édito", rowText(list, 0, R.id.title_text_view));
        assertEquals("Essais", rowText(list, 1, R.id.theme_text_view));
        assertEquals("Le scooter électrique", rowText(list, 2, R.id.title_text_view));

        // Clearing the active network makes the device offline. Reopening contents must still give
        // three rows, from the copy kept on disk by the first opening.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RecyclerView offlineList = openContents(activity).findViewById(R.id.recycler_view);
        assertEquals(3, offlineList.getAdapter().getItemCount());

        // The assertTrue proves the first opening wrote 1001.json under
        // ISSUE_TABLE_OF_CONTENTS_PATH. Once that file is deleted, nothing is left to show
        // offline, so the offline view replaces the list.
        assertTrue(new File(AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH, "1001.json").delete());
        View offlineContents = openContents(activity);
        assertEquals(View.VISIBLE, offlineContents.findViewById(R.id.offline_view).getVisibility());
        assertEquals(View.GONE, offlineContents.findViewById(R.id.recycler_view).getVisibility());
    }

    @Test
    public void shareSendsTheTextAndTheCoverThroughTheFileProvider() throws Exception {
        IssueDetailsActivity activity = openDetails("1003");
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId("1003");
        // The cover's local path is derived from the issue's cover URL and the JPEG format.
        // Waiting for the file ensures the share has an image to attach.
        File cover = new File(ImageFetcher.getImageFilePathFromURL(issue.coverURL, Bitmap.CompressFormat.JPEG));
        waitFor(cover::exists);

        activity.findViewById(R.id.share_button).performClick();
        // Share starts a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("N° 103 – Automne"));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI under the app's FileProvider authority, not a file path. Its
        // last segment is the cover file's name.
        assertEquals("com.melvarex.petrolette.provider", stream.getAuthority());
        assertEquals(cover.getName(), stream.getLastPathSegment());
    }

    //region helpers
    private IssueDetailsActivity openDetails(String contentId) throws Exception {
        while (shadowOf(mainActivity).getNextStartedActivity() != null) ;
        // The empty loop just before discards any intents the shadow has already recorded, so the
        // one read next is the one started by this cover tap.
        new OnIssueAction(mainActivity).actionPerformedOnCover(GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId), "r1");
        Intent intent = shadowOf(mainActivity).getNextStartedActivity();
        assertEquals(IssueDetailsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<IssueDetailsActivity> controller = Robolectric.buildActivity(IssueDetailsActivity.class, intent);
        // Inserted at index 0 so tearDown closes this screen before earlier ones and before the
        // main activity.
        controllers.add(0, controller);
        IssueDetailsActivity activity = controller.setup().get();
        // The title is filled in after setup, so wait until its view exists and holds text.
        waitFor(() -> activity.findViewById(R.id.issue_title_text_view) != null && text(activity, R.id.issue_title_text_view).length() > 0);
        return activity;
    }

    /** Taps Contents and returns the table of contents view, closing the one opened before. */
    private static View openContents(IssueDetailsActivity activity) {
        // The contents dialog is looked up by a fixed tag. Dismissing the earlier one and idling
        // first makes the lookup after the click find the new dialog, not the stale one.
        FullscreenFragment previous = (FullscreenFragment) activity.getSupportFragmentManager().findFragmentByTag("table_of_contents");
        if (previous != null) {
            previous.dismiss();
            idle();
        }
        activity.findViewById(R.id.contents_button).performClick();
        idle();
        FullscreenFragment fullscreen = (FullscreenFragment) activity.getSupportFragmentManager().findFragmentByTag("table_of_contents");
        // The table of contents view belongs to the first child fragment of the fullscreen dialog.
        return fullscreen.getChildFragmentManager().getFragments().get(0).getView();
    }

    private static String rowText(RecyclerView list, int position, int id) {
        // Only rows already laid out have a view holder, otherwise the holder is null. Callers
        // therefore wait for the child count before reading a row.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private static String text(IssueDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, such as fragment transactions posted
        // by clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    //endregion
}
