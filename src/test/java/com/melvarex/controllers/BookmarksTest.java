/*
 * Checks the bookmarks tab of the main screen under Robolectric, against a local backend server.
 * setUp starts the server, binds the host service, builds MainActivity and waits for the
 * catalogue. The test then stores three bookmarks and opens the tab, and checks three things: the
 * rows grouped under their issues, the reader launch from a row, and deletion. Bookmarks live in a
 * static BookmarksManager singleton, which the test clears by reflection so that each later read
 * comes from storage and not from memory.
 */
package com.melvarex.controllers;

import static com.melvarex.TestHost.hostBoundService;
import static com.melvarex.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.melvarex.helpers.BookmarksManager;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.model.Bookmark;
import com.melvarex.model.Issue;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.MainActivity;
import com.melvarex.petrolette.R;
import com.melvarex.reader.ReaderActivity;
import com.melvarex.stubs.backend.BackendServer;
import com.melvarex.views.bookmarks.BookmarkItemView.BookmarkItemViewAdapter;
import com.melvarex.views.bookmarks.BookmarksView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

/**
 * The Bookmarks tab (J17) over bookmarks stored by the reader, for the stand-in's issues 1001
 * (owned, on storage) and 1002.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    /**
     * Kept so that tearDown can take the activity through pause, stop and destroy before the
     * server stops.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity mainActivity;

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        hostBoundService();
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        mainActivity = mainController.get();
        // issue() returns a nil issue until the catalogue has loaded, and the test later reads
        // issue names and storage paths from it.
        waitFor(() -> !issue("1002").isNil());
    }

    @After
    public void tearDown() {
        mainController.pause().stop().destroy();
        BackendServer.stop();
    }

    @Test
    public void bookmarksAreGroupedUnderTheirIssueOpenTheReaderAndAreDeleted() throws Exception {
        Issue first = issue("1001");
        // Gives issue 1001 a directory on disk before it is registered as stored, so it counts as
        // owned.
        new File(first.getLocalStoragePath()).mkdirs();
        LocalStorageManager.getLocalStorageManagerSharedInstance().addIssueToStorage(first);
        BookmarksManager manager = BookmarksManager.getBookmarksManager();
        // Added out of page order and across two issues, so the row checks below also prove
        // sorting by page within each issue.
        manager.addBookmark(bookmark("1001", 4, "Essai"));
        manager.addBookmark(bookmark("1002", 0, "Couverture"));
        manager.addBookmark(bookmark("1001", 1, "Édito"));
        manager.saveBookmarksData(mainActivity);
        // A fresh manager, so the tab reads them back from storage.
        ReflectionHelpers.setStaticField(BookmarksManager.class, "bookmarksManager", null);

        ((BottomNavigationView) mainActivity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_bookmarks);
        idle();
        Fragment tab = mainActivity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(tab instanceof BookmarksParentFragment);
        RecyclerView list = tab.requireView().findViewById(R.id.recycler_view);
        // Five rows means two issue headers plus three bookmarks.
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        // One frame, so the list lays its rows out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // The expected order is the header for 1001, then its bookmarks by page (Édito on page 1,
        // Essai on page 4), then the header for 1002 and Couverture.
        List<BookmarkItemViewAdapter> rows = ((BookmarksView) list.getParent()).getBookmarkItemViewAdapterList();
        assertRow(rows.get(0), true, issue("1001").issueName);
        assertRow(rows.get(1), false, "Édito");
        assertRow(rows.get(2), false, "Essai");
        // The row shows the stored page plus one, so Essai, stored at page 4, reads 5.
        assertEquals(5, rows.get(2).pageNumber);
        assertRow(rows.get(3), true, issue("1002").issueName);
        assertRow(rows.get(4), false, "Couverture");

        // Position 2 is the Essai row.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent[] started = new Intent[1];
        // A one-slot array lets the polling lambda keep the started intent, since a lambda can't
        // assign a local variable.
        waitFor(() -> (started[0] = shadowOf(mainActivity).getNextStartedActivity()) != null);
        assertEquals(ReaderActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("1001", started[0].getStringExtra("contentId"));
        // The reader gets the stored page, 4, not the displayed 5.
        assertEquals(4, started[0].getIntExtra("START_PAGE", -1));

        // Deleting 1002's only bookmark drops its header too, and the change is stored.
        list.scrollToPosition(4);
        // Idling lets the list bind the row it scrolled to, so it has a view holder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.delete_button).performClick();
        idle();
        // Three rows remain: the header for 1001 and its two bookmarks.
        assertEquals(3, list.getAdapter().getItemCount());
        // Cleared again so the reload can only see what the delete saved.
        ReflectionHelpers.setStaticField(BookmarksManager.class, "bookmarksManager", null);
        boolean[] loaded = new boolean[1];
        // The load finishes asynchronously and reports through the callback, which sets the flag
        // that waitFor polls.
        BookmarksManager.getBookmarksManager().loadBookmarksFromStorage(mainActivity, () -> loaded[0] = true);
        waitFor(() -> loaded[0]);
        // The two bookmarks left both belong to 1001.
        assertEquals(2, BookmarksManager.getBookmarksManager().getBookmarksList().size());
        assertFalse(BookmarksManager.getBookmarksManager().isPageBookmarked("1002", 0));
    }

    private static Bookmark bookmark(String contentId, int pageNumber, String label) {
        Bookmark bookmark = new Bookmark();
        bookmark.contentId = contentId;
        bookmark.pageNumber = pageNumber;
        bookmark.label = label;
        return bookmark;
    }

    /**
     * Every row, header or bookmark, must point its thumbnail into the thumbCache directory.
     */
    private static void assertRow(BookmarkItemViewAdapter row, boolean isHeader, String label) {
        assertEquals(isHeader, row.isHeader);
        assertEquals(label, row.label);
        assertTrue(row.thumbFilePath.contains("/thumbCache/"));
    }

    /**
     * Reads from the shared data holder, which the app fills from the backend catalogue.
     */
    private static Issue issue(String contentId) {
        return GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

}
