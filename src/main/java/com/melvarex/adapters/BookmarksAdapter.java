/*
 * Shows bookmarks in a RecyclerView where each entry is either a section header or a bookmark row,
 * depending on the entry's isHeader flag. The same entry list drives the view type, holder
 * creation and binding. Bookmark rows get their bind-time position and the shared delete listener
 * through setUpDeleteBookmarkButton before their data is filled in.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.petrolette.R;
import com.melvarex.views.bookmarks.BookmarkHeaderView;
import com.melvarex.views.bookmarks.BookmarkHeaderView.BookmarkHeaderHolder;
import com.melvarex.views.bookmarks.BookmarkItemView;
import com.melvarex.views.bookmarks.BookmarkItemView.BookmarkItemViewAdapter;
import com.melvarex.views.bookmarks.BookmarkItemView.BookmarkItemViewHolder;

import java.util.List;

public class BookmarksAdapter extends RecyclerView.Adapter<BookmarkItemViewHolder> {
    private static final int TYPE_HEADER = 1, TYPE_DEFAULT = 2;
    /**
     * The caller's list is kept by reference, so the caller must notify the adapter after changing
     * it.
     */
    private final List<BookmarkItemViewAdapter> bookmarkItemViewAdapterList;
    private final View.OnClickListener deleteBookmarkClickListener;

    public BookmarksAdapter(@NonNull final List<BookmarkItemViewAdapter> bookmarkItemViewAdapterList, @NonNull final View.OnClickListener deleteBookmarkClickListener) {
        this.bookmarkItemViewAdapterList = bookmarkItemViewAdapterList;
        this.deleteBookmarkClickListener = deleteBookmarkClickListener;
    }

    @Override
    public int getItemViewType(final int position) {
        // The row kind is decided only by the entry's isHeader flag, so an entry must keep that
        // flag consistent for as long as it is shown.
        if (bookmarkItemViewAdapterList.get(position).isHeader) {
            return TYPE_HEADER;
        } else {
            return TYPE_DEFAULT;
        }
    }

    @NonNull
    @Override
    public BookmarkItemViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            final BookmarkHeaderView bookmarkHeaderView = (BookmarkHeaderView) layoutInflater.inflate(R.layout.bookmark_header_layout, parent, false);
            // BookmarkHeaderHolder is returned where a BookmarkItemViewHolder is declared, so it
            // must be a subtype of that holder.
            return new BookmarkHeaderHolder(bookmarkHeaderView);
        } else {
            final BookmarkItemView bookmarkItemView = (BookmarkItemView) layoutInflater.inflate(R.layout.bookmark_item_layout, parent, false);
            return new BookmarkItemViewHolder(bookmarkItemView);
        }
    }


    @Override
    public void onBindViewHolder(@NonNull final BookmarkItemViewHolder holder, final int position) {
        if (getItemViewType(position) == TYPE_HEADER) {
            // getBookmarkHeaderView is called through the base holder type. This branch only
            // receives holders that were created for TYPE_HEADER.
            holder.getBookmarkHeaderView().fillViewWithData(bookmarkItemViewAdapterList.get(position));
        } else {
            final BookmarkItemView bookmarkItemView = (BookmarkItemView) holder.itemView;
            // The position passed is the one at bind time. It is set before the row is filled with
            // its entry.
            bookmarkItemView.setUpDeleteBookmarkButton(position, deleteBookmarkClickListener);
            bookmarkItemView.fillViewWithData(bookmarkItemViewAdapterList.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return bookmarkItemViewAdapterList.size();
    }
}
