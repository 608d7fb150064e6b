/*
 * Binds a list of table-of-contents entries to a RecyclerView, one row per entry. Every position
 * uses the same item layout and is filled from the entry at that index. The list is kept by
 * reference, so the owner must notify the adapter after changing it.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.petrolette.R;
import com.melvarex.views.cover.IssueTableContentsItemView;
import com.melvarex.views.cover.IssueTableContentsItemView.IssueTableContentsItemViewAdapter;
import com.melvarex.views.cover.IssueTableContentsItemView.IssueTableContentsItemViewHolder;

import java.util.List;

public class IssueTableOfContentsAdapter extends RecyclerView.Adapter<IssueTableContentsItemViewHolder> {
    private final List<IssueTableContentsItemViewAdapter> issueTableContentsItemViewAdapterList;

    public IssueTableOfContentsAdapter(@NonNull final List<IssueTableContentsItemViewAdapter> issueTableContentsItemViewAdapterList) {
        this.issueTableContentsItemViewAdapterList = issueTableContentsItemViewAdapterList;
    }

    @NonNull
    @Override
    public IssueTableContentsItemViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        // The layout root must be an IssueTableContentsItemView for this cast to succeed.
        // attachToRoot is false because RecyclerView adds the row itself.
        final IssueTableContentsItemView issueTableContentsItemView = (IssueTableContentsItemView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.issue_table_contents_item_layout, parent, false);
        return new IssueTableContentsItemViewHolder(issueTableContentsItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final IssueTableContentsItemViewHolder holder, final int position) {
        // Holders are reused for different entries, so fillViewWithData has to overwrite
        // everything a previous entry set.
        holder.getIssueTableContentsItemView().fillViewWithData(issueTableContentsItemViewAdapterList.get(position));
    }

    @Override
    public int getItemCount() {
        return issueTableContentsItemViewAdapterList.size();
    }
}
