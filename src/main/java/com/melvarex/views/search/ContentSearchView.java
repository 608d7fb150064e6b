/*
 * Wires a RecyclerView to an IssuesVerticalRecyclerAdapter that reads from viewAdaptersList, a
 * list owned here and changed in place so the adapter keeps seeing the same instance. Adapter
 * positions run header, then covers, then an optional loader row. Public methods convert cover
 * indexes to positions by adding HEADER_OFFSET, and clicks convert back. A scroll listener asks
 * the callback for the next page when the last row is visible, and showing the loader blocks those
 * requests until it is hidden. Views are looked up in onFinishInflate, so the other methods need a
 * finished inflation.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.IssuesVerticalRecyclerAdapter;
import com.melvarex.petrolette.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.widget.EqualSpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * Search results: a grid of covers under a header giving the result count, a more-results loader
 * row while the next page is fetched, a progress bar at the top for the first page, and a message
 * shown in place of the grid (prompt or no result). Indexes given to and by this view are cover
 * indexes: the header row is not counted.
 */
public class ContentSearchView extends FrameLayout {

    public interface ContentSearchViewCallback {
        void onSearchResultClickedAtIndex(int position);

        void onScrollBottomReached();
    }

    // The header is always the grid's first row.
    private static final int HEADER_OFFSET = 1;

    /**
     * Shared with the recycler adapter by reference: it is cleared and refilled rather than
     * replaced. Any change must be followed by a notify call for the grid to update.
     */
    private final List<IssueCoverView.IssueCoverViewAdapter> viewAdaptersList = new ArrayList<>();
    private final IssuesVerticalRecyclerAdapter issuesVerticalRecyclerAdapter = new IssuesVerticalRecyclerAdapter(viewAdaptersList);
    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private ProgressBar progressBar;
    private TextView searchMessageTextView;
    private ContentSearchViewCallback contentSearchViewCallback;

    /**
     * Position 0 is the header and is ignored. Example: a tap at adapter position 4 reports cover
     * index 3.
     */
    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (position >= HEADER_OFFSET && contentSearchViewCallback != null)
                contentSearchViewCallback.onSearchResultClickedAtIndex(position - HEADER_OFFSET);
        }

        @Override
        public void onItemLongClick(View view, int position) {}
    };

    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            // No request is made while a page is already loading (loader shown), while no callback
            // is set, or before any result is listed, so an empty grid never asks for more.
            // RecyclerView also calls onScrolled after a layout with dx and dy of 0, so a first
            // page too short to scroll can trigger a request at once. Example: 10 covers and no
            // loader make 11 items, and the request fires once position 10 is visible.
            if (issuesVerticalRecyclerAdapter.isProgressViewShown() || contentSearchViewCallback == null || viewAdaptersList.isEmpty())
                return;
            // The bottom is reached once the last item is laid out.
            if (gridLayoutManager.findLastVisibleItemPosition() >= gridLayoutManager.getItemCount() - 1)
                contentSearchViewCallback.onScrollBottomReached();
        }
    };

    public ContentSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        recyclerView = findViewById(R.id.recycler_view);
        progressBar = findViewById(R.id.progress_bar);
        searchMessageTextView = findViewById(R.id.search_message_text_view);

        // The column count comes from resources, so it can differ by screen configuration. The
        // span lookup below captures it.
        final int columnsCount = getResources().getInteger(R.integer.number_of_columns_for_issues);
        issuesVerticalRecyclerAdapter.setHeaderTextVisible(true);
        recyclerView.setAdapter(issuesVerticalRecyclerAdapter);
        gridLayoutManager = new GridLayoutManager(getContext(), columnsCount);
        // Example with 3 columns: the header fills one row, covers sit three per row, and the
        // loader takes a full row after them.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Covers take one column, the header and the loader the whole row.
                return issuesVerticalRecyclerAdapter.getItemViewType(position) == IssuesVerticalRecyclerAdapter.VIEW_TYPE_COVER ? 1 : columnsCount;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new EqualSpacingItemDecoration(Utils.computeSpacingForIssueGridView(getContext()), EqualSpacingItemDecoration.GRID));
        // Clicks are detected by a touch listener on the whole list, which reports adapter
        // positions rather than cover indexes.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), onRecycledItemClickListener));
        recyclerView.addOnScrollListener(onScrollListener);
    }

    public void setContentSearchViewCallback(ContentSearchViewCallback contentSearchViewCallback) {
        this.contentSearchViewCallback = contentSearchViewCallback;
    }

    public void setHeaderText(String headerText) {
        issuesVerticalRecyclerAdapter.setHeaderText(headerText);
        // The header is adapter position 0, so only that row is rebound.
        issuesVerticalRecyclerAdapter.notifyItemChanged(0);
    }

    /**
     * Replaces the whole result list. The full data set change rebinds every row.
     */
    public void refreshAllAdaptersWithData(List<IssueCoverView.IssueCoverViewAdapter> adapterList) {
        viewAdaptersList.clear();
        viewAdaptersList.addAll(adapterList);
        issuesVerticalRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Only swaps the data. The grid shows the new adapter after refreshCoverAtIndex is called for
     * the same index. The index must lie within the current list or List.set throws.
     */
    public void updateViewAdapterAtIndex(IssueCoverView.IssueCoverViewAdapter adapter, int index) {
        viewAdaptersList.set(index, adapter);
    }

    /**
     * Returns the cover at this index, or null when it is not laid out.
     */
    public IssueCoverView getItemViewAtIndex(int index) {
        // findViewByPosition gives null for a position that is not laid out, and the instanceof
        // test also gives null for a non-cover row.
        View view = gridLayoutManager.findViewByPosition(index + HEADER_OFFSET);
        return view instanceof IssueCoverView ? (IssueCoverView) view : null;
    }

    public void refreshCoverAtIndex(int index) {
        issuesVerticalRecyclerAdapter.notifyItemChanged(index + HEADER_OFFSET);
    }

    /**
     * The loader row sits just after the last cover.
     */
    public void setMoreResultsLoaderShown(boolean shown) {
        // Skipping an unchanged state keeps insert and remove notifications paired. Example: with
        // 12 covers the loader is adapter position 13, after the header at 0 and covers at 1 to
        // 12.
        if (issuesVerticalRecyclerAdapter.isProgressViewShown() == shown)
            return;
        issuesVerticalRecyclerAdapter.setProgressViewShown(shown);
        if (shown)
            issuesVerticalRecyclerAdapter.notifyItemInserted(viewAdaptersList.size() + HEADER_OFFSET);
        else
            issuesVerticalRecyclerAdapter.notifyItemRemoved(viewAdaptersList.size() + HEADER_OFFSET);
    }

    public boolean isProgressBarVisible() {
        return progressBar.getVisibility() == VISIBLE;
    }

    public void setProgressBarVisibility(boolean visible) {
        progressBar.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setRecyclerViewVisible(boolean visible) {
        recyclerView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setSearchMessage(String message) {
        searchMessageTextView.setText(message);
    }

    public void setSearchMessageVisibility(boolean visible) {
        searchMessageTextView.setVisibility(visible ? VISIBLE : GONE);
    }
}
