/*
 * Renders an issue's detail screen from a mixed list. HeaderViewAdapter entries become the large
 * details header, String entries become section captions, and any other entry is treated as an
 * IssueCoverViewAdapter cover. When setProgressViewShown(true) has been called, a loading row is
 * added after the data, and both getItemCount and getItemViewType account for it. Each header view
 * gets the callback from setHeaderViewCallback when it is bound. Cover tiles are sized from the
 * parent's measured width and the column-count resource.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.model.GenericConst;
import com.melvarex.petrolette.R;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.cover.IssueCoverView.IssueCoverViewAdapter;
import com.melvarex.views.cover.IssueCoverView.IssueViewHolder;
import com.melvarex.views.cover.IssueDetailsHeaderView;
import com.melvarex.views.cover.IssueDetailsHeaderView.HeaderViewAdapter;
import com.melvarex.views.cover.IssueDetailsHeaderView.HeaderViewCallback;

import java.util.List;

public class IssueDetailsRecyclerAdapter extends RecyclerView.Adapter<IssueViewHolder> {
    public static final int VIEW_TYPE_COVER = 2, VIEW_TYPE_HEADER = 0, VIEW_TYPE_LIST_HEADER = 1;
    private static final int VIEW_TYPE_LOADER = 3;
    /**
     * Holds entries of the three kinds above in display order. It is shared with the caller by
     * reference, and any entry that matches neither check is cast to IssueCoverViewAdapter when
     * bound.
     */
    private final List<Object> dataList;
    private boolean isProgressViewShown;
    private HeaderViewCallback headerViewCallback;

    public IssueDetailsRecyclerAdapter(@NonNull final List<Object> dataList) {
        this.dataList = dataList;
    }

    public void setHeaderViewCallback(@NonNull final HeaderViewCallback headerViewCallback) {
        this.headerViewCallback = headerViewCallback;
    }

    public void setProgressViewShown(boolean progressViewShown) {
        isProgressViewShown = progressViewShown;
    }

    public boolean isProgressViewShown() {
        return isProgressViewShown;
    }

    @Override
    public int getItemCount() {
        return dataList.size() + (isProgressViewShown ? 1 : 0);
    }

    @Override
    public int getItemViewType(final int position) {
        // This check comes first because position == size has no entry in dataList. With 4 entries
        // and the loader shown, position 4 is the loader.
        if (position == dataList.size()) {
            return VIEW_TYPE_LOADER;
        } else if (dataList.get(position) instanceof HeaderViewAdapter) {
            return VIEW_TYPE_HEADER;
        } else if (dataList.get(position) instanceof String) {
            return VIEW_TYPE_LIST_HEADER;
        } else {
            return VIEW_TYPE_COVER;
        }
    }

    @NonNull
    @Override
    public IssueViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup, final int viewType) {
        final LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        if (viewType == VIEW_TYPE_HEADER) {
            final IssueDetailsHeaderView issueDetailsHeaderView = (IssueDetailsHeaderView) layoutInflater.inflate(R.layout.issue_details_header_layout, viewGroup, false);
            // The header's minimum height equals the list's own measured height, so the header
            // fills the first screen.
            issueDetailsHeaderView.setMinimumHeight(viewGroup.getMeasuredHeight());
            return new IssueViewHolder(issueDetailsHeaderView);
        } else if (viewType == VIEW_TYPE_LIST_HEADER) {
            final View issueDetailsListHeaderView = layoutInflater.inflate(R.layout.issue_details_list_header_layout, viewGroup, false);
            return new IssueViewHolder(issueDetailsListHeaderView);
        } else if (viewType == VIEW_TYPE_LOADER) {
            final View loaderView = layoutInflater.inflate(R.layout.item_loading, viewGroup, false);
            return new IssueViewHolder(loaderView);
        } else {
            final IssueCoverView issueCoverView = (IssueCoverView) layoutInflater.inflate(R.layout.issue_cover_layout, viewGroup, false);
            final int measuredWidth = viewGroup.getMeasuredWidth();
            // With a parent 1000 px wide and 3 columns, integer division gives 333. Then 333 *
            // 76.4 / 100 = 254.41, which is truncated to 254 px.
            final int coverWidth = (int) ((measuredWidth / viewGroup.getContext().getResources().getInteger(R.integer.number_of_columns_for_issues)) * 76.4 / 100.0);
            issueCoverView.setMinimumWidth(coverWidth);
            // The height is the width multiplied by the ratio constant, so covers are taller than
            // wide whenever that constant exceeds 1.
            issueCoverView.setMinimumHeight((int) (coverWidth * GenericConst.GOLDEN_RATIO));
            issueCoverView.setContentCentered(true);
            return new IssueViewHolder(issueCoverView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final IssueViewHolder issueViewHolder, final int position) {
        // The view type is recomputed from the data here rather than read from the holder. The
        // loader row matches no branch and stays as it was inflated.
        if (getItemViewType(position) == VIEW_TYPE_HEADER) {
            final IssueDetailsHeaderView issueDetailsHeaderView = (IssueDetailsHeaderView) issueViewHolder.itemView;
            issueDetailsHeaderView.setHeaderViewCallback(headerViewCallback);
            final HeaderViewAdapter headerViewAdapter = (HeaderViewAdapter) dataList.get(position);
            issueDetailsHeaderView.bindAdapterToView(headerViewAdapter);
        } else if (getItemViewType(position) == VIEW_TYPE_LIST_HEADER) {
            final TextView headerTextView = issueViewHolder.itemView.findViewById(R.id.header_text_view);
            headerTextView.setText((String) dataList.get(position));
        } else if (getItemViewType(position) == VIEW_TYPE_COVER) {
            final IssueCoverView issueCoverView = issueViewHolder.getIssueCoverView();
            issueCoverView.fillViewWithData((IssueCoverViewAdapter) dataList.get(position));
            // The position is stored twice: as an Integer tag under R.string.view_tag_key on the
            // cover view, and as text on the cover layer.
            issueCoverView.setTag(R.string.view_tag_key, position);
            issueCoverView.setCoverLayerViewTag(String.valueOf(position));
        }
    }
}
