/*
 * Runs MainActivity against the local BackendServer, optionally with a changed catalogue, and
 * checks how the Home overview is built and how it reacts to events. buildApp applies a catalogue
 * change and serves it, starts the server, binds the host service and records the activity
 * controller. waitForOverview then polls until the overview fragment's content layout holds an
 * RssFeedView. moduleClasses and moduleOf read the overview's modules from that layout and skip
 * Space spacers. Some tests build ContentsListActivity or IssueDetailsActivity by hand from the
 * intents the app starts. tearDown destroys every recorded controller, unregisters from EventBus,
 * stops the server and clears the backend.data system property.
 */
package com.melvarex.controllers;

import static com.melvarex.TestHost.catalogue;
import static com.melvarex.TestHost.hostBoundService;
import static com.melvarex.TestHost.serve;
import static com.melvarex.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.billing.PurchasedSubscriptionOffer;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.MainActivity;
import com.melvarex.petrolette.R;
import com.melvarex.stubs.backend.BackendServer;
import com.melvarex.views.ContentsGridView;
import com.melvarex.views.cover.ShortcutCoverView;
import com.melvarex.views.overview.ALaUneView;
import com.melvarex.views.overview.AssociatedApplicationsView;
import com.melvarex.views.overview.BannerView;
import com.melvarex.views.overview.CategoryPreviewView;
import com.melvarex.views.overview.InfoView;
import com.melvarex.views.overview.RssFeedView;
import com.melvarex.views.overview.RubricPreviewView;
import com.melvarex.views.overview.RubricShortcutsView;
import com.melvarex.views.overview.SubscriptionHighlightView;
import com.melvarex.views.overview.WebLinksView;
import com.melvarex.views.widget.BannerWidget;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The Home tab built by the app from the backend stand-in, a rubric's cover grid, and the suggestions
 * under an issue opened from it (J3, J4).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeOverviewTest {

    private MainActivity mainActivity;
    /**
     * The main controller is appended and the others are inserted at index 0, so tearDown destroys
     * the child screens before MainActivity.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Filled by onSubscriberException, but only while a test has registered this instance on
     * EventBus.
     */
    private final List<Throwable> subscriberErrors = new ArrayList<>();

    @After
    public void tearDown() {
        // Destroyed so their fragments leave the shared EventBus before the next test.
        for (ActivityController<?> controller : controllers)
            controller.pause().stop().destroy();
        EventBus.getDefault().unregister(this);
        BackendServer.stop();
        System.clearProperty("backend.data");
    }

    @Test
    public void overviewShowsServerModulesInOrderAndTapsRunTheirActions() throws Exception {
        ViewGroup content = startAppAndWaitForOverview(null);

        // The order follows the overview entries of the default catalogue; spacer Space views are
        // left out.
        assertEquals(Arrays.asList(ALaUneView.class, RubricPreviewView.class, CategoryPreviewView.class,
                RubricShortcutsView.class, SubscriptionHighlightView.class, BannerWidget.class, BannerView.class,
                AssociatedApplicationsView.class, InfoView.class, WebLinksView.class, RssFeedView.class), moduleClasses(content));

        // In the default catalogue the À la une module points at issue 1003.
        moduleOf(content, ALaUneView.class).performClick();
        Intent issueIntent = shadowOf(mainActivity).getNextStartedActivity();
        assertEquals(IssueDetailsActivity.class.getName(), issueIntent.getComponent().getClassName());
        assertEquals("1003", issueIntent.getStringExtra("contentId"));

        ViewGroup shortcuts = (ViewGroup) moduleOf(content, RubricShortcutsView.class).getChildAt(0);
        // The second shortcut tile opens the container with id c1.
        shortcuts.getChildAt(1).performClick();
        assertEquals("c1", shadowOf(mainActivity).getNextStartedActivity().getStringExtra("containerId"));
    }

    @Test
    public void emptyRubricLosesPreviewAndShortcutAndOwnedSubscriptionDropsItsHighlight() throws Exception {
        // Adds an empty rubric r2 everywhere a rubric can appear: in the display list, in the
        // overview order right after r1, and in the shortcut links.
        ViewGroup content = startAppAndWaitForOverview(catalogue -> {
            JSONObject display = catalogue.getJSONObject("display");
            display.getJSONArray("rubricIds").put("r2");
            catalogue.getJSONObject("rubrics").put("r2", new JSONObject().put("title", "Vide").put("contentIds", new JSONArray()));
            insertAfter(catalogue.getJSONObject("params").getJSONArray("overviewEntriesOrder"), "r1", "r2");
            display.getJSONObject("overview").getJSONObject("raccourcis").getJSONArray("links").put("r2");
        });

        // A single RubricPreviewView means the empty r2 got no preview.
        assertEquals(1, moduleClasses(content).stream().filter(c -> c == RubricPreviewView.class).count());
        ViewGroup shortcuts = (ViewGroup) moduleOf(content, RubricShortcutsView.class).getChildAt(0);
        // Two tiles, the first titled "Le magazine", means r2 got no shortcut either.
        assertEquals(2, shortcuts.getChildCount());
        assertEquals("Le magazine", ((TextView) shortcuts.getChildAt(0)).getText().toString());

        assertNotNull(content.findViewWithTag("highlightSubscription"));
        // Once an active subscription is stored, UnlockContentEvent makes the overview drop the
        // view tagged highlightSubscription, while the SubscriptionHighlightView module itself
        // stays in the layout.
        SecureDataHandler.getSecureDataHandler().addPurchasedSubscriptionOffer(new PurchasedSubscriptionOffer.Builder("abo_mensuel")
                .withPurchaseToken("achat-abo-1").withStartDate("2024-01-01").withEndDate("2099-01-01").build());
        EventBus.getDefault().post(new UnlockContentEvent());
        idle();
        assertNull(content.findViewWithTag("highlightSubscription"));
        assertTrue(moduleClasses(content).contains(SubscriptionHighlightView.class));
    }

    @Test
    public void rubricGridLoadsFirstPageThenNextOnScroll() throws Exception {
        List<String> ids = new ArrayList<>();
        startAppAndWaitForOverview(catalogue -> {
            JSONObject issues = catalogue.getJSONObject("issues");
            // 25 copies of issue 1002 with ids 3000 to 3024, so the grid needs two pages.
            for (int i = 0; i < 25; i++) {
                ids.add(String.valueOf(3000 + i));
                issues.put(ids.get(i), new JSONObject(issues.getJSONObject("1002").toString()).put("issueName", "N° " + i));
            }
            catalogue.getJSONObject("display").getJSONArray("rubricIds").put("r3");
            catalogue.getJSONObject("rubrics").put("r3", new JSONObject().put("title", "Archives").put("contentIds", new JSONArray(ids)));
        });

        ActivityController<ContentsListActivity> gridController = Robolectric.buildActivity(ContentsListActivity.class,
                new Intent(mainActivity, ContentsListActivity.class).putExtra("containerId", "r3"));
        // Put first so tearDown destroys it before MainActivity.
        controllers.add(0, gridController);
        ContentsListActivity gridActivity = gridController.setup().get();
        ContentsGridView grid = (ContentsGridView) gridActivity.getSupportFragmentManager().getFragments().get(0).getView();
        // The first page is 18 covers, and the last fetchContents call must ask for exactly ids
        // 3000 to 3017.
        waitFor(() -> grid.getAdapter().getItemCount() == 18);
        assertEquals(ids.subList(0, 18).toString(), lastFetchedIds());

        // Scrolling to the last loaded cover fetches the remaining 7, ids 3018 to 3024, bringing
        // the count to 25.
        grid.scrollToPosition(17);
        waitFor(() -> grid.getAdapter().getItemCount() == 25);
        assertEquals(ids.subList(18, 25).toString(), lastFetchedIds());
    }

    @Test
    public void subscriptionHighlightShowsWithFewerThanThreeLoadedIssues() throws Exception {
        // With r1 holding only 1003, the app loads two issues in all, which the next assertion
        // confirms.
        ViewGroup content = startAppAndWaitForOverview(catalogue ->
                catalogue.getJSONObject("rubrics").getJSONObject("r1").put("contentIds", new JSONArray().put("1003")));

        assertEquals(2, GenericMagDataHolder.getSharedInstance().getLoadedIssuesList().size());
        assertTrue(moduleClasses(content).contains(SubscriptionHighlightView.class));
        String description = ((TextView) moduleOf(content, SubscriptionHighlightView.class).findViewById(R.id.description_text_view)).getText().toString();
        // The description must be filled in, with no format marker left unreplaced.
        assertFalse(description.isEmpty() || description.contains("%"));
    }

    @Test
    public void shortcutTileAndApplicationsPagerStayInsideTheirCards() throws Exception {
        // With an issueDisplayRange of 2, the rubric preview shows two covers and then a shortcut
        // tile at position 2.
        ViewGroup content = startAppAndWaitForOverview(catalogue ->
                catalogue.getJSONObject("rubrics").getJSONObject("r1").put("issueDisplayRange", 2));

        RecyclerView covers = moduleOf(content, RubricPreviewView.class).findViewById(R.id.recycler_view);
        covers.scrollToPosition(2);
        idle();
        View shortcut = covers.findViewHolderForAdapterPosition(2).itemView;
        assertTrue(shortcut instanceof ShortcutCoverView);
        View card = shortcut.findViewById(R.id.colored_view);
        // The tile's text top and icon bottom must lie within the coloured card's bounds.
        assertTrue(shortcut.findViewById(R.id.see_more_text_view).getTop() >= card.getTop());
        assertTrue(shortcut.findViewById(R.id.icon_view).getBottom() <= card.getBottom());

        AssociatedApplicationsView applications = moduleOf(content, AssociatedApplicationsView.class);
        // The applications pager must end within the module's width.
        assertTrue(applications.getViewPager().getRight() <= applications.getWidth());
    }

    @Test
    public void issueDetailsLoadMoreDropsItsLoaderRow() throws Exception {
        // Adds 20 more issues to r1, so the details screen has enough suggestions to load more
        // than once.
        ViewGroup content = startAppAndWaitForOverview(catalogue -> {
            JSONObject issues = catalogue.getJSONObject("issues");
            JSONArray ids = catalogue.getJSONObject("rubrics").getJSONObject("r1").getJSONArray("contentIds");
            for (int i = 0; i < 20; i++) {
                issues.put(String.valueOf(3000 + i), new JSONObject(issues.getJSONObject("1002").toString()).put("issueName", "N° " + i));
                ids.put(String.valueOf(3000 + i));
            }
        });

        // Robolectric only records the started intent, so the details activity is built from that
        // intent by hand.
        moduleOf(content, ALaUneView.class).performClick();
        ActivityController<IssueDetailsActivity> detailsController = Robolectric.buildActivity(IssueDetailsActivity.class,
                shadowOf(mainActivity).getNextStartedActivity());
        controllers.add(0, detailsController);
        RecyclerView list = (RecyclerView) detailsController.setup().get().getSupportFragmentManager().getFragments().get(0).getView();
        // Waits until the first suggestions have arrived, more than a single row.
        waitFor(() -> list.getAdapter().getItemCount() > 1);
        // The count RecyclerView is told of, from the notifications the load-more path sends.
        int[] reported = {list.getAdapter().getItemCount()};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                reported[0] += itemCount;
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                reported[0] -= itemCount;
            }
        });
        // Scrolling to the last shown row triggers load-more. If the loader row vanished without a
        // removal notice, the reported count would be one above the real count.
        int shown = reported[0];
        list.scrollToPosition(shown - 1);
        waitFor(() -> list.getAdapter().getItemCount() > shown + 1);
        assertEquals(list.getAdapter().getItemCount(), reported[0]);
    }

    @Test
    public void homeIsBuiltAgainAfterTheActivityIsRecreated() throws Exception {
        startAppAndWaitForOverview(null);
        // The pager pages that the framework restores bind nothing instead of crashing.
        mainActivity = ((ActivityController<MainActivity>) controllers.get(0)).recreate().get();
        ViewGroup content = waitForOverview();
        idle();
        // Only checks that the pager-backed modules come back, not the full order.
        assertTrue(moduleClasses(content).containsAll(Arrays.asList(BannerView.class, AssociatedApplicationsView.class)));
    }

    @Test
    public void rubricCoversFollowTheirIssuesPastAMissingOneAndAfterOneLeaves() throws Exception {
        // r1 begins with 9999, an id missing from the catalogue, followed by two real issues.
        ViewGroup content = startAppAndWaitForOverview(catalogue -> catalogue.getJSONObject("rubrics").getJSONObject("r1")
                .put("contentIds", new JSONArray().put("9999").put("1003").put("1002")));
        // Registered so that an exception thrown in any EventBus subscriber is recorded instead of
        // passing silently.
        EventBus.getDefault().register(this);
        RubricPreviewView preview = moduleOf(content, RubricPreviewView.class);
        int covers = preview.getHorizontalCoverListAdapter().getCoverViewAdaptersList().size();

        // A download event for 1002, which sits after the missing id, must reach its cover without
        // any subscriber throwing.
        EventBus.getDefault().post(new IssueDownloadEvent("1002", IssueDownloadEvent.DownloadState.STARTED, 0));
        idle();
        assertTrue(subscriberErrors.isEmpty());

        // After 1002 leaves the data holder, UnlockContentEvent must rebuild the preview with one
        // cover fewer.
        GenericMagDataHolder.getSharedInstance().removeIssueByContentId("1002");
        EventBus.getDefault().post(new UnlockContentEvent());
        idle();
        assertEquals(covers - 1, preview.getHorizontalCoverListAdapter().getCoverViewAdaptersList().size());
    }

    @Test
    public void consentPopupOfAnOverviewLoadedWhileStoppedShowsOnReturn() throws Exception {
        ActivityController<MainActivity> mainController = buildApp(null);
        // Stopped right after setup, so the overview finishes loading while the activity is in the
        // background.
        mainActivity = mainController.setup().pause().stop().get();
        waitFor(GenericMagDataHolder.getSharedInstance()::isAppStartupCompleted);

        // On return, the consent dialog held by the overview's child fragment manager must be
        // showing.
        mainController.restart().resume();
        Fragment overview = mainActivity.getSupportFragmentManager().getFragments().stream().filter(OverviewFragment.class::isInstance).findFirst().get();
        assertTrue(((DialogFragment) overview.getChildFragmentManager().findFragmentByTag("user_consent_popup_fragment")).requireDialog().isShowing());
    }

    @Subscribe
    public void onSubscriberException(SubscriberExceptionEvent event) {
        subscriberErrors.add(event.throwable);
    }

    //region helpers
    interface CatalogueChange {
        void apply(JSONObject catalogue) throws Exception;
    }

    private ViewGroup startAppAndWaitForOverview(CatalogueChange change) throws Exception {
        mainActivity = buildApp(change).setup().get();
        return waitForOverview();
    }

    /** Serves the changed catalogue and builds the main screen, not yet created. */
    private ActivityController<MainActivity> buildApp(CatalogueChange change) throws Exception {
        // With no change nothing is served explicitly, so the server answers with its own data.
        if (change != null) {
            JSONObject catalogue = catalogue();
            change.apply(catalogue);
            serve(catalogue);
        }
        BackendServer.start();
        hostBoundService();
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class);
        // Appended so that controllers inserted at index 0 are destroyed before this one.
        controllers.add(mainController);
        return mainController;
    }

    private ViewGroup waitForOverview() throws Exception {
        ViewGroup[] content = new ViewGroup[1];
        // The overview counts as built once its RssFeedView, the last module in the default order,
        // is in the layout; the loop keeps the latest content layout it finds.
        waitFor(() -> {
            for (Fragment fragment : mainActivity.getSupportFragmentManager().getFragments())
                if (fragment instanceof OverviewFragment && fragment.getView() != null)
                    content[0] = fragment.getView().findViewById(R.id.content_layout);
            return content[0] != null && moduleClasses(content[0]).contains(RssFeedView.class);
        });
        return content[0];
    }

    private static List<Class<?>> moduleClasses(ViewGroup content) {
        List<Class<?>> classes = new ArrayList<>();
        // Space children are spacers between modules, not modules.
        for (int i = 0; i < content.getChildCount(); i++)
            if (!(content.getChildAt(i) instanceof Space))
                classes.add(content.getChildAt(i).getClass());
        return classes;
    }

    private static <T extends View> T moduleOf(ViewGroup content, Class<T> type) {
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i).getClass() == type)
                return type.cast(content.getChildAt(i));
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Rebuilds the list with value after each match, then writes it back by index, which also
     * grows the array. Example: [r1, x] with after r1 becomes [r1, r2, x]. With no match the array
     * is unchanged.
     */
    private static void insertAfter(JSONArray array, String after, String value) throws Exception {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.get(i));
            if (after.equals(array.get(i)))
                list.add(value);
        }
        for (int i = 0; i < list.size(); i++)
            array.put(i, list.get(i));
    }

    private static String lastFetchedIds() throws Exception {
        // Reads the most recent fetchContents call, whose contentIds parameter holds a JSON array
        // as text, and fails if there has been no call.
        List<Map<String, String>> calls = BackendServer.callsTo("fetchContents");
        JSONArray contentIds = new JSONArray(calls.get(calls.size() - 1).get("contentIds"));
        List<String> list = new ArrayList<>();
        for (int i = 0; i < contentIds.length(); i++)
            list.add(contentIds.getString(i));
        // Returned as List.toString so it compares directly with a subList's toString.
        return list.toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    //endregion
}
