/*
 * Lists the issue covers for a category preview and can add one shortcut tile after the last
 * cover. setShortcutViewShown controls whether the tile is present by changing getItemCount, and
 * getItemViewType marks the position just past the covers as the shortcut. Both kinds of tile take
 * their minimum height from the parent's measured height. Their minimum width is that height
 * divided by GenericConst.GOLDEN_RATIO.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.model.GenericConst;
import com.melvarex.petrolette.R;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.cover.IssueCoverView.IssueCoverViewAdapter;
import com.melvarex.views.cover.IssueCoverView.IssueViewHolder;
import com.melvarex.views.cover.ShortcutCoverView;
import com.melvarex.views.cover.ShortcutCoverView.ShortcutCoverViewAdapter;
import com.melvarex.views.cover.ShortcutCoverView.ShortcutCoverViewHolder;

import java.util.List;

public class CategoryPreviewRecyclerAdapter extends RecyclerView.Adapter<IssueViewHolder> {
    private static final int TYPE_COVER = 1, TYPE_SHORTCUT = 2;
    /**
     * Should be set before the adapter first counts its items. While it is true, a shortcut
     * adapter must also be set, because binding the tile reads it.
     */
    private boolean isShortcutViewShown;
    private ShortcutCoverViewAdapter shortcutCoverViewAdapter;
    private final List<IssueCoverViewAdapter> issueCoverViewAdaptersList;

    public CategoryPreviewRecyclerAdapter(@NonNull final List<IssueCoverViewAdapter> issueCoverViewAdaptersList) {
        this.issueCoverViewAdaptersList = issueCoverViewAdaptersList;
    }

    public void setShortcutCoverViewAdapter(@NonNull final ShortcutCoverViewAdapter shortcutCoverViewAdapter) {
        this.shortcutCoverViewAdapter = shortcutCoverViewAdapter;
    }

    public void setShortcutViewShown(boolean shortcutViewShown) {
        isShortcutViewShown = shortcutViewShown;
    }

    @Override
    public int getItemViewType(final int position) {
        // With 5 covers, positions 0 to 4 are covers and position 5 is the shortcut, which exists
        // only while the shortcut is shown.
        return position == issueCoverViewAdaptersList.size() ? TYPE_SHORTCUT : TYPE_COVER;
    }

    @NonNull
    @Override
    public IssueViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        final LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        if (isShortcutViewShown && viewType == TYPE_SHORTCUT) {
            final ShortcutCoverView view = (ShortcutCoverView) layoutInflater.inflate(R.layout.shortcut_cover_layout, viewGroup, false);
            // The parent must already be measured. If it is not, its measured height is 0 and both
            // minimum dimensions become 0.
            view.setMinimumWidth((int) (viewGroup.getMeasuredHeight() / GenericConst.GOLDEN_RATIO));
            view.setMinimumHeight(viewGroup.getMeasuredHeight());

            return new ShortcutCoverViewHolder(view);
        } else {
            final IssueCoverView view = (IssueCoverView) layoutInflater.inflate(R.layout.issue_cover_layout, viewGroup, false);
            view.setMinimumWidth((int) (viewGroup.getMeasuredHeight() / GenericConst.GOLDEN_RATIO));
            view.setMinimumHeight(viewGroup.getMeasuredHeight());

            return new IssueViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final IssueViewHolder issueViewHolder, final int position) {
        if (issueViewHolder.getItemViewType() == TYPE_COVER) {
            final IssueCoverView issueCoverView = issueViewHolder.getIssueCoverView();
            issueCoverView.fillViewWithData(issueCoverViewAdaptersList.get(position));
            // Tags the cover layer with the cover's list index as text.
            issueCoverView.setCoverLayerViewTag(String.valueOf(position));
        } else if (issueViewHolder.getItemViewType() == TYPE_SHORTCUT) {
            // The shortcut holder is handled as an IssueViewHolder, so the shortcut view is
            // reached through itemView with a cast.
            final ShortcutCoverView shortcutCoverView = (ShortcutCoverView) issueViewHolder.itemView;
            shortcutCoverView.fillViewWithData(shortcutCoverViewAdapter);
        }
    }

    @Override
    public int getItemCount() {
        // The shortcut adds at most one extra row, so the count is the number of covers plus 0 or
        // 1.
        return issueCoverViewAdaptersList.size() + (isShortcutViewShown ? 1 : 0);
    }
}
