/*
 * Hosts a vertical RecyclerView menu of PlusOptionView rows and reports which row was tapped.
 * onFinishInflate sets up the RecyclerView with a PlusMenuRecyclerAdapter built on the same list
 * this view holds. fillViewWithData therefore changes the menu by replacing that list's contents
 * in place and notifying the adapter. Taps reach a weakly held PlusSectionViewCallback as the
 * row's position.
 */
package com.melvarex.views.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.PlusMenuRecyclerAdapter;
import com.melvarex.petrolette.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.views.plus.PlusOptionView.PlusOptionViewAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PlusSectionView extends CoordinatorLayout
{
    /**
     * This is the same list object given to the adapter; after onFinishInflate it is only cleared
     * and refilled, never reassigned.
     */
    private List<PlusOptionViewAdapter> plusOptionViewAdapterList;
    private PlusMenuRecyclerAdapter plusMenuRecyclerAdapter;

    /**
     * Weak, so the owner must keep the callback alive itself; onFinishInflate resets it to empty,
     * so the callback has to be set after inflation.
     */
    private WeakReference<PlusSectionViewCallback> plusSectionViewCallbackWeakReference;

    public interface PlusSectionViewCallback {
        void onMenuItemClickedAtIndex(int index);
    }

    public PlusSectionView(Context context)
    {
        super(context);
    }
    public PlusSectionView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }
    public PlusSectionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setPlusSectionViewCallback(PlusSectionViewCallback plusSectionViewCallback)
    {
        plusSectionViewCallbackWeakReference = new WeakReference<>(plusSectionViewCallback);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        RecyclerView plusRecyclerView = findViewById(R.id.recycler_view);

        // Row taps arrive through the listener field at the end of the class, which ignores long
        // presses.
        plusRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), onRecycledItemClickListener));

        // Position definition
        plusRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        // Adapter
        plusOptionViewAdapterList = new ArrayList<>();
        plusMenuRecyclerAdapter = new PlusMenuRecyclerAdapter(plusOptionViewAdapterList);
        plusRecyclerView.setAdapter(plusMenuRecyclerAdapter);

        plusSectionViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Needs onFinishInflate first, because the list and the adapter are created there. The rows
     * are copied, so later changes to the argument do not show. Passing the held list itself would
     * empty it before the copy.
     */
    public void fillViewWithData(List<PlusOptionViewAdapter> plusOptionViewAdapterList)
    {
        if (!this.plusOptionViewAdapterList.isEmpty())
        {
            this.plusOptionViewAdapterList.clear();
        }

        this.plusOptionViewAdapterList.addAll(plusOptionViewAdapterList);
        // notifyDataSetChanged rebinds every row, since the whole list may have changed.
        plusMenuRecyclerAdapter.notifyDataSetChanged();
    }

    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener =
            new RecyclerItemClickListener.OnRecycledItemClickListener()
            {

                @Override
                public void onItemClick(View v, int position)
                {
                    // When the callback is missing or has been collected, the tap is dropped.
                    if (plusSectionViewCallbackWeakReference.get() != null)
                        plusSectionViewCallbackWeakReference.get().onMenuItemClickedAtIndex(position);
                }

                @Override
                public void onItemLongClick(View v, int position)
                {
                }
            };

}
