/*
 * Shows bookmarks in a RecyclerView grid whose columns come from a resource integer, and shows a
 * message view when the list is empty. Inflation must finish before any data is filled in, because
 * onFinishInflate creates the adapter and the span lookup. The adapter and the span lookup share
 * one list that this view owns, so the list is only ever changed in place. Delete clicks reach the
 * callback through the adapter's listener, which reads the index from the clicked view's tag. Row
 * clicks are reported by adapter position, which counts headers.
 */
package com.melvarex.views.bookmarks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.BookmarksAdapter;
import com.melvarex.petrolette.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The bookmarks screen: a grid of bookmarked pages in which each issue header spans a whole row,
 * with a message when there are no bookmarks. Clicks are reported by adapter position (headers
 * included).
 */
public class BookmarksView extends FrameLayout {

    public interface BookmarksViewCallback {
        void onBookmarkClickedAtIndex(int index);
        void onDeleteButtonClickedAtIndex(int index);
    }

    /**
     * Starts out empty, so clicks before setBookmarksViewCallback are dropped. Because the
     * reference is weak, the caller must keep its own strong reference to the callback or clicks
     * will stop reaching it.
     */
    private WeakReference<BookmarksViewCallback> bookmarksViewCallbackWeakReference = new WeakReference<>(null);
    /**
     * This same instance is given to the adapter and read by the span lookup, so it must never be
     * replaced, only cleared and refilled.
     */
    private final List<BookmarkItemView.BookmarkItemViewAdapter> bookmarkItemViewAdapterList = new ArrayList<>();
    private BookmarksAdapter bookmarksAdapter;
    private RecyclerView recyclerView;
    private View emptyTextView;

    public BookmarksView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        recyclerView = findViewById(R.id.recycler_view);
        emptyTextView = findViewById(R.id.empty_text_view);

        final int spanCount = getResources().getInteger(R.integer.number_of_columns_for_issues);
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), spanCount);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The lookup reads this list by position, so the list has to stay in step with the
                // adapter's item count. For example, with 3 columns a header at position 0 returns
                // 3 and fills its row, and each bookmark after it returns 1.
                return bookmarkItemViewAdapterList.get(position).isHeader ? spanCount : 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);

        bookmarksAdapter = new BookmarksAdapter(bookmarkItemViewAdapterList, v -> {
            if (bookmarksViewCallbackWeakReference.get() != null) {
                // The tag is unboxed to an int, so the delete button's tag must hold an Integer
                // index.
                bookmarksViewCallbackWeakReference.get().onDeleteButtonClickedAtIndex((int) v.getTag());
            }
        });
        recyclerView.setAdapter(bookmarksAdapter);

        // Rows get their click listener when attached, so the delete button keeps its own clicks.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                view.setOnClickListener(v -> {
                    // The position is looked up at click time rather than captured, so a recycled
                    // row reports its current item. It is NO_POSITION while the item is being
                    // removed.
                    final int position = recyclerView.getChildAdapterPosition(v);

                    if (position != RecyclerView.NO_POSITION && bookmarksViewCallbackWeakReference.get() != null) {
                        bookmarksViewCallbackWeakReference.get().onBookmarkClickedAtIndex(position);
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
                // Clearing the listener on detach means a row that is off screen takes no clicks.
                // The next attach sets a fresh listener.
                view.setOnClickListener(null);
            }
        });
    }

    public void setBookmarksViewCallback(BookmarksViewCallback bookmarksViewCallback) {
        // Passing null clears the callback, and later clicks are then ignored.
        bookmarksViewCallbackWeakReference = new WeakReference<>(bookmarksViewCallback);
    }

    public List<BookmarkItemView.BookmarkItemViewAdapter> getBookmarkItemViewAdapterList() {
        // Returns the live list. Anyone who changes it must also notify the adapter and update the
        // empty message, which is what fillContentsGridViewWithData does.
        return bookmarkItemViewAdapterList;
    }

    /**
     * The adapter holds this view's list, so it is refilled in place.
     */
    public void fillContentsGridViewWithData(List<BookmarkItemView.BookmarkItemViewAdapter> bookmarkItemViewAdapters) {
        bookmarkItemViewAdapterList.clear();
        bookmarkItemViewAdapterList.addAll(bookmarkItemViewAdapters);
        bookmarksAdapter.notifyDataSetChanged();
        // The message shows only when there are zero items. A list that holds only headers is not
        // treated as empty.
        emptyTextView.setVisibility(bookmarkItemViewAdapterList.isEmpty() ? VISIBLE : GONE);
    }
}
