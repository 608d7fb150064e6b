/*
 * Lists issue covers in a RecyclerView with two optional extra rows: a header at position 0
 * showing headerText, and a loading row after the last cover. setHeaderTextVisible and
 * setProgressViewShown change both the item count and how positions map to covers, so the owner
 * should notify the adapter after toggling them. Cover tiles are sized from the parent's measured
 * width and the column-count resource.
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

import java.util.List;

public class IssuesVerticalRecyclerAdapter extends RecyclerView.Adapter<IssueViewHolder> {
    public static final int VIEW_TYPE_COVER = 1;
    private static final int VIEW_TYPE_HEADER = 0, VIEW_TYPE_LOADER = 2;
    private final List<IssueCoverViewAdapter> issueCoverViewAdaptersList;
    private boolean isHeaderTextVisible, isProgressViewShown;
    /**
     * Read each time the header row is bound, so a new value appears only after that row is bound
     * again.
     */
    private String headerText;

    public IssuesVerticalRecyclerAdapter(@NonNull final List<IssueCoverViewAdapter> issueCoverViewAdaptersList) {
        this.issueCoverViewAdaptersList = issueCoverViewAdaptersList;
    }

    public void setHeaderTextVisible(final boolean headerTextVisible) {
        isHeaderTextVisible = headerTextVisible;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public void setProgressViewShown(boolean isProgressViewShown) {
        this.isProgressViewShown = isProgressViewShown;
    }

    public boolean isProgressViewShown() {
        return isProgressViewShown;
    }

    @Override
    public int getItemViewType(final int position) {
        // With 10 covers and the header shown, position 0 is the header, positions 1 to 10 are
        // covers and position 11 is the loader. Without the header, positions 0 to 9 are covers
        // and position 10 is the loader.
        if (isHeaderTextVisible) {
            if (position == 0) {
                return VIEW_TYPE_HEADER;
            } else if (position == issueCoverViewAdaptersList.size() + 1)
                return VIEW_TYPE_LOADER;
            else {
                return VIEW_TYPE_COVER;
            }
        } else {
            if (position == issueCoverViewAdaptersList.size())
                return VIEW_TYPE_LOADER;
            else {
                return VIEW_TYPE_COVER;
            }
        }
    }

    @NonNull
    @Override
    public IssueViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        final LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        if (viewType == VIEW_TYPE_HEADER) {
            final View headerView = layoutInflater.inflate(R.layout.search_count_layout, viewGroup, false);
            return new IssueViewHolder(headerView);
        } else if (viewType == VIEW_TYPE_LOADER) {
            final View loaderView = layoutInflater.inflate(R.layout.item_loading, viewGroup, false);
            return new IssueViewHolder(loaderView);
        } else {
            final IssueCoverView issueCoverView = (IssueCoverView) layoutInflater.inflate(R.layout.issue_cover_layout, viewGroup, false);
            final int measuredWidth = viewGroup.getMeasuredWidth();
            // Uses the same sizing as the issue-details grid: the parent width is divided by the
            // column count with integer division, then 76.4 percent of that is taken and
            // truncated.
            final int coverWidth = (int) ((measuredWidth / viewGroup.getContext().getResources().getInteger(R.integer.number_of_columns_for_issues)) * 76.4 / 100.0);
            issueCoverView.setMinimumWidth(coverWidth);
            issueCoverView.setMinimumHeight((int) (coverWidth * GenericConst.GOLDEN_RATIO));
            issueCoverView.setContentCentered(true);
            return new IssueViewHolder(issueCoverView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull IssueViewHolder issueViewHolder, int position) {
        if (issueViewHolder.getItemViewType() == VIEW_TYPE_HEADER) {
            final TextView textView = issueViewHolder.itemView.findViewById(R.id.count_text_view);
            textView.setText(headerText);
        } else if (issueViewHolder.getItemViewType() == VIEW_TYPE_COVER) {
            // Moves the adapter position back by one so that position 1 reads the first cover
            // while the header occupies position 0.
            if (isHeaderTextVisible)
                --position;
            final IssueCoverView issueCoverView = issueViewHolder.getIssueCoverView();
            issueCoverView.fillViewWithData(issueCoverViewAdaptersList.get(position));
            // The tag uses the shifted index, so it gives the cover's place in the list rather
            // than its place in the adapter.
            issueCoverView.setCoverLayerViewTag(String.valueOf(position));
        }
    }

    @Override
    public int getItemCount() {
        // Each optional row adds one, so 10 covers with both the header and the loader shown give
        // 12 items.
        return issueCoverViewAdaptersList.size() + (isHeaderTextVisible ? 1 : 0) + (isProgressViewShown ? 1 : 0);
    }
}
