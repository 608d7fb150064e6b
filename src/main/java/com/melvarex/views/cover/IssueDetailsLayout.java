/*
 * A RecyclerView that lays issue items out in a grid, where each cover takes one column and every
 * other view type spans the full row. The item list is created and owned here and shared with the
 * adapter; callers edit it through getViewAdaptersList and then call updateAllViews or
 * appendAdaptersWithData. Scrolling to the last item while no progress row is shown asks the
 * registered callback for more, and setProgressShown adds or removes that progress row. Taps on
 * cover views reach the same callback by adapter position. All setup happens in onFinishInflate,
 * so the view must be inflated before any public method runs.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.IssueDetailsRecyclerAdapter;
import com.melvarex.petrolette.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.EqualSpacingItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class IssueDetailsLayout extends RecyclerView {

    public interface IssueDetailsLayoutCallback {
        void onScrollBottomReached();

        /**
         * Notifies that a cover has been clicked and provides its index
         * @param index The index of the clicked cover
         */
        void onItemClickedAtIndex(int index);
    }

    /**
     * Taps on anything other than an IssueCoverView, such as the header or progress rows, are
     * ignored. The adapter position is passed unchanged, so the index counts the header row at
     * position 0. Long clicks do nothing.
     */
    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (!(view instanceof IssueCoverView))
                return;
            // Nothing is reported when no callback was set or the weakly held callback has been
            // collected.
            if (issueDetailsLayoutCallbackWeakReference.get() != null)
                issueDetailsLayoutCallbackWeakReference.get().onItemClickedAtIndex(position);
        }
        @Override
        public void onItemLongClick(View view, int position) {}
    };

    private final OnScrollListener onScrollListener = new OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // While the progress row is shown, no bottom event is raised, so each scroll step
            // during a pending load does not request it again.
            if (!issueDetailsListAdapter.isProgressViewShown()) {
                if (issueDetailsLayoutCallbackWeakReference.get() != null) {
                    int childCount = gridLayoutManager.getChildCount();
                    int itemCount = gridLayoutManager.getItemCount();
                    int pastVisiblesItems = gridLayoutManager.findFirstVisibleItemPosition();
                    // Example: with 30 items, first visible position 22 and 8 attached children,
                    // 22 + 8 = 30 >= 30, so the bottom counts as reached. The direction of
                    // scrolling is not checked.
                    boolean isBottomReached = (childCount + pastVisiblesItems) >= itemCount;
                    if (isBottomReached)
                        issueDetailsLayoutCallbackWeakReference.get().onScrollBottomReached();
                }
            }
        }
    };

    private List<Object> viewAdaptersList;
    private IssueDetailsRecyclerAdapter issueDetailsListAdapter;
    private GridLayoutManager gridLayoutManager;
    private WeakReference<IssueDetailsLayoutCallback> issueDetailsLayoutCallbackWeakReference;

    public IssueDetailsLayout(Context context) {
        super(context);
    }

    public IssueDetailsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueDetailsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        final int columnsCount = getResources().getInteger(R.integer.number_of_columns_for_issues);
        viewAdaptersList = new ArrayList<>();
        // The adapter gets the same list instance that getViewAdaptersList returns, so later edits
        // to that list are what it displays once notified.
        issueDetailsListAdapter = new IssueDetailsRecyclerAdapter(viewAdaptersList);
        setAdapter(issueDetailsListAdapter);
        gridLayoutManager = new GridLayoutManager(getContext(), columnsCount);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                //Covers take a single column, all others the full row
                if (issueDetailsListAdapter.getItemViewType(position) == IssueDetailsRecyclerAdapter.VIEW_TYPE_COVER)
                    return 1;
                // Header, progress and any non-cover rows fill the whole row, for example 3 spans
                // when three columns are configured.
                return columnsCount;
            }
        });
        setLayoutManager(gridLayoutManager);
        addOnScrollListener(onScrollListener);
        addOnItemTouchListener(new RecyclerItemClickListener(getContext(), onRecycledItemClickListener));
        int spacing = Utils.computeSpacingForIssueGridView(getContext());
        addItemDecoration(new EqualSpacingItemDecoration(spacing, EqualSpacingItemDecoration.GRID));
        // An empty reference stands in for "no callback", so the listeners can call get() without
        // checking the reference itself for null.
        issueDetailsLayoutCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Returns the live list, not a copy. After changing it, notify through updateAllViews or
     * appendAdaptersWithData so the adapter counts stay consistent.
     */
    public List<Object> getViewAdaptersList() {
        return viewAdaptersList;
    }

    public void setHeaderViewCallback(IssueDetailsHeaderView.HeaderViewCallback headerViewCallback) {
        issueDetailsListAdapter.setHeaderViewCallback(headerViewCallback);
    }

    public void updateAllViews() {
        issueDetailsListAdapter.notifyDataSetChanged();
    }

    /**
     * The items must already be in the list before this call. It tells the adapter only which
     * positions appeared.
     */
    public void appendAdaptersWithData(int startIndex, int length) {
        issueDetailsListAdapter.notifyItemRangeInserted(startIndex, length);
    }

    /**
     * Only a weak reference is kept, so the caller must hold the callback strongly for it to keep
     * receiving events.
     */
    public void setIssueDetailsLayoutCallback(IssueDetailsLayoutCallback issueDetailsLayoutCallback) {
        this.issueDetailsLayoutCallbackWeakReference = new WeakReference<>(issueDetailsLayoutCallback);
    }

    public void setProgressShown(boolean isProgressShown) {
        // RecyclerView does not allow notify calls during a layout pass, so the change then waits
        // for the next frame.
        if (isComputingLayout()) {
            post(() -> setProgressShown(isProgressShown));
            return;
        }
        // Returning early when the state is unchanged keeps a second insert or remove from being
        // reported for a row that is already there or already gone.
        if (issueDetailsListAdapter.isProgressViewShown() == isProgressShown)
            return;
        issueDetailsListAdapter.setProgressViewShown(isProgressShown);
        //Notify the adapter about the progress item
        if (isProgressShown) {
            // The progress row is reported at position viewAdaptersList.size(). With 12 entries,
            // that is position 12.
            issueDetailsListAdapter.notifyItemInserted(viewAdaptersList.size());
        }
        else issueDetailsListAdapter.notifyItemRemoved(viewAdaptersList.size());
    }

    /**
     * Returns null when position 0 is not attached, for example when it has been scrolled off
     * screen.
     */
    public IssueDetailsHeaderView getHeaderView() { return (IssueDetailsHeaderView)getLayoutManager().findViewByPosition(0); }

    /**
     * Returns an IssueCoverView or null if the cover is not Visible
     * @param index The index of the requested cover
     * @return An IssueCoverView or null
     */
    public IssueCoverView getIssueCoverViewAtIndex(int index) {
        // Position 0 is the header row, so it never holds a cover.
        if (index == 0)
            return null;
        // Returns null when that position has no attached view, for example when it is off screen
        // or not yet laid out.
        return (IssueCoverView)getLayoutManager().findViewByPosition(index);
    }

    public void refreshCoverAtIndex(int index) {
        issueDetailsListAdapter.notifyItemChanged(index);
    }

}
