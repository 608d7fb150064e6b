package com.melvarex.reader.reflow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.petrolette.R;
import com.melvarex.utils.RecyclerItemClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * ViewGroup used to show the reflow Articles in a ListView format
 */
public class ReflowArticlesListView extends FrameLayout {

    /**
     * Gets the adapter position of a tapped row; the listener is held only weakly.
     */
    public interface ReflowArticlesListViewCallback {
        void onArticleClicked(int articleIndex);
    }

    private WeakReference<ReflowArticlesListViewCallback> reflowArticlesListViewCallbackWeakReference;
    private ReflowArticleListAdapter reflowArticleListAdapter;
    private LinearLayoutManager linearLayoutManager;

    private RecyclerView recyclerView;

    private List<ReflowArticleListItemView.ArticleListItemViewAdapter> articleListItemViewAdapterList;

    /**
     * Constructor used when instantiating this view in code
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public ReflowArticlesListView(Context context) {
        super(context);
    }

    /**
     * Constructor used when instantiating this view in an xml layout file
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public ReflowArticlesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor used when instantiating this view in an xml layout file
     * Auxiliary constructor
     *
     * @param context  The Context the view is running in, through which it can
     *                 access the current theme, resources, etc.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyle Default style for the view
     */
    public ReflowArticlesListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        recyclerView = findViewById(R.id.recycler_view);
        linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getContext(),
                onRecycledItemClickListener);

        recyclerView.addOnItemTouchListener(recyclerItemClickListener);

        articleListItemViewAdapterList = new ArrayList<>();
        reflowArticleListAdapter = new ReflowArticleListAdapter(articleListItemViewAdapterList);
        recyclerView.setAdapter(reflowArticleListAdapter);
        // An empty weak reference so clicks before a callback is set do nothing.
        reflowArticlesListViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setReflowArticlesListViewCallback(ReflowArticlesListViewCallback reflowArticlesListViewCallback) {
        reflowArticlesListViewCallbackWeakReference = new WeakReference<>(reflowArticlesListViewCallback);
    }

    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (reflowArticlesListViewCallbackWeakReference.get() != null) {
                reflowArticlesListViewCallbackWeakReference.get().onArticleClicked(position);
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    };

    public void fillViewWithData(List<ReflowArticleListItemView.ArticleListItemViewAdapter> articleViews){
        // The list object is kept and refilled in place because the adapter holds this same
        // instance.
        if (!articleListItemViewAdapterList.isEmpty()) {
            articleListItemViewAdapterList.clear();
        }

        articleListItemViewAdapterList.addAll(articleViews);
        reflowArticleListAdapter.notifyDataSetChanged();
        highlightCurrentListItem();
    }

    /**
     * If no row is selected, it falls back to position 0; if several are, the last one wins.
     */
    private void highlightCurrentListItem(){
        int currentItemPosition = 0;
        for (int i = 0; i < articleListItemViewAdapterList.size(); i++) {
            if (articleListItemViewAdapterList.get(i).isSelected) {
                currentItemPosition = i;
            }
        }
        reflowArticleListAdapter.notifyDataSetChanged();

        final int toPosition = currentItemPosition;
        // Posted so getMeasuredHeight is valid; the selected row is placed one third of the way
        // down the list.
        post(() -> {
            int offset = getMeasuredHeight() / 3;
            linearLayoutManager.scrollToPositionWithOffset(toPosition, offset);
        });
    }

    /**
     * position must be a valid index, otherwise get throws. With no prior selection, row 0 is
     * refreshed too, which does no harm.
     */
    public void selectArticleFromListViewAtPosition(int position, boolean animate) {

        int previousSelectedIndex = 0;
        //Remembering the previously selected item and unselecting every item
        for (int i = 0; i < articleListItemViewAdapterList.size(); i++) {

            if (articleListItemViewAdapterList.get(i).isSelected)
                previousSelectedIndex = i;

            articleListItemViewAdapterList.get(i).isSelected = false;
        }
        //Only the clicked item stays highlighted
        articleListItemViewAdapterList.get(position).isSelected = true;

        reflowArticleListAdapter.notifyItemChanged(previousSelectedIndex);
        reflowArticleListAdapter.notifyItemChanged(position);

        if (animate) {
            // A new empty State is passed; LinearLayoutManager's smooth scroll uses it only to
            // start the scroller.
            post(() -> linearLayoutManager.smoothScrollToPosition(recyclerView, new RecyclerView.State(), position));
        }
    }
}
