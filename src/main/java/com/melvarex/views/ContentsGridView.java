/*
 * A RecyclerView grid that keeps the list of cover adapters it hands to
 * IssuesVerticalRecyclerAdapter, and follows each change to that list with a matching notify call.
 * The column count comes from a resource; covers span one column and the loader spans a whole row.
 * Taps on cover views are sent to the callback by position. Each scroll event checks whether the
 * last item is visible, to ask for the next page. Only a weak reference to the callback is kept,
 * so once the callback is collected, events stop without error.
 */
package com.melvarex.views;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.IssuesVerticalRecyclerAdapter;
import com.melvarex.petrolette.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.widget.EqualSpacingItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the covers of one rubric or category, with a loader row at the end while the next page is
 * fetched. Reaching the bottom is reported to the callback, held weakly, unless the loader is
 * already shown.
 */
public class ContentsGridView extends RecyclerView {

    public interface ContentsListViewCallback {
        void onItemClickedAtIndex(int index);

        void onScrollBottomReached();
    }

    /**
     * Given to the adapter in the constructor; each method that changes it here then notifies the
     * adapter.
     */
    private final List<IssueCoverView.IssueCoverViewAdapter> viewAdaptersList = new ArrayList<>();
    private final IssuesVerticalRecyclerAdapter issuesVerticalRecyclerAdapter;
    private final GridLayoutManager gridLayoutManager;
    /**
     * Starts as an empty reference, so the null checks hold before any callback is set.
     */
    private WeakReference<ContentsListViewCallback> contentsListViewCallbackWeakReference = new WeakReference<>(null);

    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // Only cover views report taps; a tap on the loader row is ignored.
            if (view instanceof IssueCoverView && contentsListViewCallbackWeakReference.get() != null)
                contentsListViewCallbackWeakReference.get().onItemClickedAtIndex(position);
        }

        @Override
        public void onItemLongClick(View view, int position) {}
    };

    /**
     * onScrolled runs on every scroll step, so reaching the bottom can fire the callback many
     * times until setProgressShown(true) is called.
     */
    private final OnScrollListener onScrollListener = new OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            // No request is made while the loader is shown, so a page that is already being
            // fetched is not asked for again.
            if (issuesVerticalRecyclerAdapter.isProgressViewShown() || contentsListViewCallbackWeakReference.get() == null)
                return;
            // The bottom is reached once the last item is laid out.
            if (gridLayoutManager.findLastVisibleItemPosition() >= gridLayoutManager.getItemCount() - 1)
                contentsListViewCallbackWeakReference.get().onScrollBottomReached();
        }
    };

    public ContentsGridView(Context context) {
        super(context);
        final int columnsCount = getResources().getInteger(R.integer.number_of_columns_for_issues);
        issuesVerticalRecyclerAdapter = new IssuesVerticalRecyclerAdapter(viewAdaptersList);
        setAdapter(issuesVerticalRecyclerAdapter);
        gridLayoutManager = new GridLayoutManager(context, columnsCount);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Covers take one column, the loader the whole row.
                return issuesVerticalRecyclerAdapter.getItemViewType(position) == IssuesVerticalRecyclerAdapter.VIEW_TYPE_COVER ? 1 : columnsCount;
            }
        });
        setLayoutManager(gridLayoutManager);
        addItemDecoration(new EqualSpacingItemDecoration(Utils.computeSpacingForIssueGridView(context), EqualSpacingItemDecoration.GRID));
        addOnItemTouchListener(new RecyclerItemClickListener(context, onRecycledItemClickListener));
        addOnScrollListener(onScrollListener);
    }

    public void setContentsListViewCallback(ContentsListViewCallback contentsListViewCallback) {
        // The previous callback is dropped. The caller must keep the new one strongly reachable,
        // or events stop.
        contentsListViewCallbackWeakReference = new WeakReference<>(contentsListViewCallback);
    }

    /**
     * Receives the whole list each time; the items past the ones already shown are appended.
     */
    public void appendAdaptersWithData(List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList) {
        // Example: with 20 shown and 30 received, positions 20 to 29 are inserted; receiving 30
        // again, or fewer, falls back to a full refresh. Only the new tail is announced, so the
        // first items are assumed unchanged.
        int previousSize = viewAdaptersList.size();
        viewAdaptersList.clear();
        viewAdaptersList.addAll(issueCoverViewAdaptersList);
        if (viewAdaptersList.size() > previousSize)
            issuesVerticalRecyclerAdapter.notifyItemRangeInserted(previousSize, viewAdaptersList.size() - previousSize);
        else
            issuesVerticalRecyclerAdapter.notifyDataSetChanged();
    }

    public void refreshAllAdaptersWithData(List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList) {
        viewAdaptersList.clear();
        viewAdaptersList.addAll(issueCoverViewAdaptersList);
        issuesVerticalRecyclerAdapter.notifyDataSetChanged();
    }

    public void updateViewAdapterAtIndex(IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter, int index) {
        // Only the list entry is replaced; call refreshCoverAtIndex afterwards to redraw it.
        viewAdaptersList.set(index, issueCoverViewAdapter);
    }

    /**
     * Returns the cover at this index, or null when it is not laid out.
     */
    public IssueCoverView getCoverViewAtIndex(int index) {
        // Also null when the position holds the loader row, since that is not an IssueCoverView.
        View view = gridLayoutManager.findViewByPosition(index);
        return view instanceof IssueCoverView ? (IssueCoverView) view : null;
    }

    public void refreshCoverAtIndex(int index) {
        issuesVerticalRecyclerAdapter.notifyItemChanged(index);
    }

    /**
     * The loader sits just after the last cover.
     */
    public void setProgressShown(boolean isProgressShown) {
        // The early return keeps the notifications matched to real changes; a repeated call would
        // otherwise insert a second loader row or remove a row that does not exist.
        if (issuesVerticalRecyclerAdapter.isProgressViewShown() == isProgressShown)
            return;
        // The flag is set before notifying, so the adapter's item count already includes or
        // excludes the loader.
        issuesVerticalRecyclerAdapter.setProgressViewShown(isProgressShown);
        // The loader's index equals the cover count, e.g. with 12 covers it sits at position 12.
        if (isProgressShown)
            issuesVerticalRecyclerAdapter.notifyItemInserted(viewAdaptersList.size());
        else
            issuesVerticalRecyclerAdapter.notifyItemRemoved(viewAdaptersList.size());
    }
}
