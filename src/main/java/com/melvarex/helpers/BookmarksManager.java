package com.melvarex.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.melvarex.model.Bookmark;
import com.melvarex.utils.GenericFileUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lazily created singleton holding the page bookmarks added in the reader, persisted as an
 * encrypted JSON array under the "bookmarks" file. Bookmarks of one issue are kept next to each
 * other, by page, so the bookmarks screen shows one header per issue.
 */
public class BookmarksManager {

    public static final String BOOKMARKS_FILE_NAME = "bookmarks";

    private static BookmarksManager bookmarksManager;

    private final List<Bookmark> bookmarksList = new ArrayList<>();

    public static BookmarksManager getBookmarksManager() {
        if (bookmarksManager == null) {
            bookmarksManager = new BookmarksManager();
        }
        return bookmarksManager;
    }

    private BookmarksManager() {
    }

    /**
     * Reads the stored bookmarks in the background, then replaces the list and runs onLoadRunnable
     * on the main thread (also when nothing is stored yet).
     */
    public void loadBookmarksFromStorage(Context context, Runnable onLoadRunnable) {
        GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(context, BOOKMARKS_FILE_NAME, jsonString -> {
            // The list is replaced as a whole by what the read returns, not merged with it.
            bookmarksList.clear();

            // Nothing is stored before the first bookmark is saved.
            if (!TextUtils.isEmpty(jsonString)) {
                try {
                    final JSONArray jsonArray = new JSONArray(jsonString);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        final Bookmark bookmark = new Bookmark();
                        bookmark.fillObjectFromJSON(jsonArray.getJSONObject(i));
                        bookmarksList.add(bookmark);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            onLoadRunnable.run();
        });
    }

    /**
     * Returns the live list, not a copy, so a caller's edits change what saveBookmarksData writes.
     */
    public List<Bookmark> getBookmarksList() {
        return bookmarksList;
    }

    /**
     * Adds a bookmark after the other bookmarks of its issue, in page order; an issue's first
     * bookmark goes at the end. A page already bookmarked is not added twice.
     */
    public void addBookmark(Bookmark bookmark) {
        if (isPageBookmarked(bookmark.contentId, bookmark.pageNumber)) {
            return;
        }

        // Example: with [A1, A5, B2], adding A3 goes to index 1 and A7 to index 2, before B2; C1,
        // a new issue, goes to the end.
        int insertIndex = bookmarksList.size();
        boolean issueFound = false;

        for (int i = 0; i < bookmarksList.size(); i++) {
            final Bookmark current = bookmarksList.get(i);

            if (TextUtils.equals(current.contentId, bookmark.contentId)) {
                issueFound = true;
                insertIndex = i + 1;

                // An equal page cannot reach this point, since duplicates return early above.
                if (current.pageNumber > bookmark.pageNumber) {
                    insertIndex = i;
                    break;
                }
            } else if (issueFound) {
                break;
            }
        }

        bookmarksList.add(insertIndex, bookmark);
    }

    public boolean isPageBookmarked(String contentId, int pageNumber) {
        return indexOfBookmark(contentId, pageNumber) != -1;
    }

    public void removeBookmark(String contentId, int pageNumber) {
        final int index = indexOfBookmark(contentId, pageNumber);

        if (index != -1) {
            bookmarksList.remove(index);
        }
    }

    /**
     * The index is a position in getBookmarksList; one outside it throws
     * IndexOutOfBoundsException.
     */
    public void removeBookmarkAtPosition(int index) {
        bookmarksList.remove(index);
    }

    /**
     * Writes the whole list at once, so a load that follows reads it back.
     */
    public void saveBookmarksData(Context context) {
        final JSONArray jsonArray = new JSONArray();

        for (Bookmark bookmark : bookmarksList) {
            jsonArray.put(bookmark.parseToJSON());
        }

        GenericFileUtils.saveEncryptedDataInPrivateStorage(context, BOOKMARKS_FILE_NAME, jsonArray.toString());
    }

    private int indexOfBookmark(String contentId, int pageNumber) {
        for (int i = 0; i < bookmarksList.size(); i++) {
            final Bookmark bookmark = bookmarksList.get(i);

            if (TextUtils.equals(bookmark.contentId, contentId) && bookmark.pageNumber == pageNumber) {
                return i;
            }
        }

        return -1;
    }
}
