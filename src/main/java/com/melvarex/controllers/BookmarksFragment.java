package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.ReadIssueAction;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.BookmarksManager;
import com.melvarex.model.Bookmark;
import com.melvarex.model.Issue;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.R;
import com.melvarex.views.bookmarks.BookmarkItemView;
import com.melvarex.views.bookmarks.BookmarksView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BookmarksFragment extends Fragment {

    private BookmarksView bookmarksView;
    private GenericMagDataHolder genericMagDataHolder;
    private BookmarksManager bookmarksManager;
    private boolean rotated = false;
    private final BookmarksView.BookmarksViewCallback bookmarksViewCallback =
            new BookmarksView.BookmarksViewCallback() {
                @Override
                public void onBookmarkClickedAtIndex(int index) {
                    // Adapter positions include header rows, so they are turned into positions in
                    // the bookmark list before use.
                    index = getBookmarkRealIndex(index);

                    // If the header has been clicked, we do nothing.
                    if(index == -1) {
                        return;
                    }

                    // This assumes the manager's list is in the same order refreshAdapters read it
                    // in.
                    Bookmark bookmark = bookmarksManager.getBookmarksList().get(index);
                    Issue issue = genericMagDataHolder.getIssueByContentId(bookmark.contentId);
                    Bundle options = new Bundle();
                    options.putInt("START_PAGE", bookmark.pageNumber);
                    new ReadIssueAction(requireContext()).execute(issue, options);

                }

                @Override
                public void onDeleteButtonClickedAtIndex(int index) {
                    index = getBookmarkRealIndex(index);

                    // If the header has been clicked, we do nothing.
                    if(index == -1) {
                        return;
                    }

                    // The view is refreshed before saving, so the list on screen updates even if
                    // the save is slow.
                    bookmarksManager.removeBookmarkAtPosition(index);
                    refreshAdapters();
                    bookmarksManager.saveBookmarksData(requireContext());
                }

                /**
                 * Returns the index of a bookmark item view adapter in the canonical list
                 * of bookmarks.
                 *
                 * @param index The index of the bookmark item view adapter.
                 *
                 * @return The index of the bookmark item view adapter in the canonical list of
                 * bookmarks or -1 if the bookmark item is a issue bookmark holder.
                 */
                private int getBookmarkRealIndex(int index) {
                    // If the bookmark is a header, we return -1 since its a fake data holder for display and
                    // does not really represent info from our canonical list.
                    if(bookmarksView.getBookmarkItemViewAdapterList().get(index).isHeader) {
                        // Headers have no entry in the bookmark list.
                        return -1;
                    }
                    // If we are not a header, we apply the following algorithm:
                    // 1- Start the real index at -1.
                    // 2- Loop from start to the index of the BookmarkItemViewAdapter
                    // 3- If a bookmark item is not a header, increment the real index.
                    int realIndex = -1;

                    // This counts the non-header rows up to and including index. For rows [H, B,
                    // B, H, B], index 4 gives real index 2.
                    for(int bookmarkIndex = 0; bookmarkIndex <= index; ++bookmarkIndex) {
                        if(bookmarksView.getBookmarkItemViewAdapterList().get(bookmarkIndex).isHeader) {
                            continue;
                        }
                        ++realIndex;
                    }
                    return realIndex;
                }
            };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        bookmarksManager = BookmarksManager.getBookmarksManager();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        bookmarksView = (BookmarksView) inflater.inflate(R.layout.bookmarks_layout, container, false);
        bookmarksView.setBookmarksViewCallback(bookmarksViewCallback);
        return bookmarksView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadBookmarks();
    }

    private void loadBookmarks() {
        // Bookmarks load from both onViewCreated and onResume, so a first display refreshes twice.
        bookmarksManager.loadBookmarksFromStorage(requireContext(), () -> refreshAdapters());
    }

    @Override
    public void onResume() {
        super.onResume();
        //Load the bookmarks data
        loadBookmarks();
        // Do not send the visit analytic if the screen rotated.
        if(!rotated) {
            AnalyticsManager.getAnalyticsManagerInstance().addScreen("FAVORIS", null, null );
        }
        rotated = false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ORIENTATION", getResources().getConfiguration().orientation);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        rotated = savedInstanceState != null && savedInstanceState.getInt("ORIENTATION") != getResources().getConfiguration().orientation;
    }

    private void refreshAdapters() {
        List<BookmarkItemView.BookmarkItemViewAdapter> bookmarkItemViewAdapters = new ArrayList<>();
        // An empty string never matches a real content id, so the first bookmark always gets a
        // header. Bookmarks of one issue must sit next to each other, or that issue gets more than
        // one header.
        String lastBookmarkContentId = "";
        // Fill list of bookmarkItemViewAdapters from data list.
        for(int index = 0; index < bookmarksManager.getBookmarksList().size(); ++index) {
            Bookmark bookmark = bookmarksManager.getBookmarksList().get(index);
            BookmarkItemView.BookmarkItemViewAdapter bookmarkItemViewAdapter = new BookmarkItemView.BookmarkItemViewAdapter();
            Issue issueItemBookmark =
                    genericMagDataHolder.getIssueByContentId(bookmark.contentId);

            // If this is our first bookmark or if we encounter a new issue, we create a BookmarkItemViewAdapter
            // that represent the issue, so we add the issue name as a label and set it as a header.
            if(!TextUtils.equals(lastBookmarkContentId, bookmark.contentId)) {
                bookmarkItemViewAdapter.isHeader = true;
                bookmarkItemViewAdapter.thumbFilePath =
                        getThumbFilePathAtIndex(issueItemBookmark.getLocalStoragePath(), 0);
                bookmarkItemViewAdapter.label = issueItemBookmark.issueName;
                lastBookmarkContentId = bookmark.contentId;
                // Decrement the index so that we can represent the current bookmark by its page number.
                --index;
            }
            // Else, we do not add the issue name since the previous bookmark had the same magazine.
            else {
                bookmarkItemViewAdapter.isHeader = false;
                bookmarkItemViewAdapter.thumbFilePath =
                        getThumbFilePathAtIndex(issueItemBookmark.getLocalStoragePath(), bookmark.pageNumber);
                bookmarkItemViewAdapter.label = bookmark.label;
                // Shift the page number by 1 since the displayed numbers start at 1.
                bookmarkItemViewAdapter.pageNumber = bookmark.pageNumber + 1;
            }
            // In both case, we add the bookmarkItemViewAdapter in the list of bookmarkItemViewAdapters to display.
            bookmarkItemViewAdapters.add(bookmarkItemViewAdapter);
        }

        bookmarksView.fillContentsGridViewWithData(bookmarkItemViewAdapters);
    }

    private String getThumbFilePathAtIndex(String issueStoragePath, int pageNumber) {
        // Locale.US keeps the page number in ASCII digits, so the path does not change with the
        // device locale.
        return String.format(Locale.US, "%s/thumbCache/%d.bin", issueStoragePath, pageNumber);
    }

}
