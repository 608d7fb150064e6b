/*
 * Binds a list of row models to rows of the reflow article list in a RecyclerView. Each row is
 * inflated from a layout whose root must be a ReflowArticleListItemView, wrapped in its holder,
 * and filled with the model at the same position. The list is kept by reference, so later changes
 * to it show up through getItemCount and binding.
 */
package com.melvarex.reader.reflow;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.petrolette.R;

import java.util.List;

public class ReflowArticleListAdapter extends RecyclerView.Adapter<ReflowArticleListItemView.ArticleListItemViewHolder> {
    private final List<ReflowArticleListItemView.ArticleListItemViewAdapter> articleListItemViewAdapterList;

    public ReflowArticleListAdapter(List<ReflowArticleListItemView.ArticleListItemViewAdapter> articleListItemViewAdapterList) {
        this.articleListItemViewAdapterList = articleListItemViewAdapterList;
    }

    @NonNull
    @Override
    public ReflowArticleListItemView.ArticleListItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The cast fails unless the layout root is a ReflowArticleListItemView.
        final ReflowArticleListItemView reflowArticleListItemView = (ReflowArticleListItemView) LayoutInflater.from(parent.getContext()).inflate(R.layout.reflow_articles_list_row_layout, parent, false);
        return new ReflowArticleListItemView.ArticleListItemViewHolder(reflowArticleListItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ReflowArticleListItemView.ArticleListItemViewHolder holder, int position) {
        holder.getReflowArticleListItemView().fillViewWithData(articleListItemViewAdapterList.get(position));
    }

    @Override
    public int getItemCount() {
        return articleListItemViewAdapterList.size();
    }
}
