/*
 * Shows the options of a plus menu in a RecyclerView, one PlusOptionView per option, filled from
 * the option adapter at the same index. There is a single view type, and the option list is kept
 * by reference, so the owner's changes appear only after the adapter is notified.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.petrolette.R;
import com.melvarex.views.plus.PlusOptionView;
import com.melvarex.views.plus.PlusOptionView.PlusOptionViewAdapter;
import com.melvarex.views.plus.PlusOptionView.PlusOptionViewHolder;

import java.util.List;

public class PlusMenuRecyclerAdapter extends RecyclerView.Adapter<PlusOptionViewHolder> {
    private final List<PlusOptionViewAdapter> plusOptionViewAdaptersList;

    public PlusMenuRecyclerAdapter(@NonNull final List<PlusOptionViewAdapter> plusOptionViewAdaptersList) {
        this.plusOptionViewAdaptersList = plusOptionViewAdaptersList;
    }

    @NonNull
    @Override
    public PlusOptionViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        // The layout root must be a PlusOptionView for this cast to succeed. attachToRoot is false
        // because RecyclerView adds the row itself.
        final PlusOptionView plusOptionView = (PlusOptionView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.plus_option_item_layout, parent, false);
        return new PlusOptionViewHolder(plusOptionView);
    }

    @Override
    public void onBindViewHolder(@NonNull final PlusOptionViewHolder holder, final int position) {
        // Holders are reused, so binding always refills the view from the entry at the current
        // position.
        holder.getPlusOptionView().fillViewWithData(plusOptionViewAdaptersList.get(position));
    }

    @Override
    public int getItemCount() {
        return plusOptionViewAdaptersList.size();
    }
}
