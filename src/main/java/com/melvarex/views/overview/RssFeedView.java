/*
 * News-feed block that inflates its layout in the constructor. fillWithItems rebuilds the item
 * list from the adapters, choosing a large or small cell per position through RssCellStyleHelper,
 * and wires each cell to report its position. setTitle hides the title row when there is no text.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.helpers.RssCellStyleHelper;
import com.melvarex.petrolette.R;
import com.melvarex.views.rss.RssLargeItemView;
import com.melvarex.views.rss.RssSmallItemView;
import com.melvarex.views.rss.RssWebItemViewAdapter;

import java.util.List;

/**
 * Overview module (and RSS tab content) listing the items of one news feed under its title.
 */
public class RssFeedView extends LinearLayout {

    public interface RssFeedViewCallback {
        /**
         * Position is the index in the adapters list passed to fillWithItems.
         */
        void onRssItemClicked(int position);
    }

    /**
     * Phone portrait pattern for RssCellStyleHelper: one large cell, then two small ones.
     */
    private static final String CELL_ASPECT_FOR_PHONE = "1b2s";

    private final TextView titleTextView;
    private final LinearLayout itemsContainer;

    public RssFeedView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.overview_rss_feed_layout, this, true);
        titleTextView = findViewById(R.id.title_text_view);
        itemsContainer = findViewById(R.id.content_layout);
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
        // Both null and empty titles hide the row, so the items then start at the top.
        titleTextView.setVisibility(title == null || title.isEmpty() ? GONE : VISIBLE);
    }

    public void fillWithItems(List<RssWebItemViewAdapter> adapters, RssFeedViewCallback callback) {
        // Each call replaces all cells, so positions always match the latest list.
        itemsContainer.removeAllViews();
        // A new helper per fill applies the phone pattern from position 0.
        RssCellStyleHelper cellStyleHelper = new RssCellStyleHelper(getContext(), CELL_ASPECT_FOR_PHONE);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int position = 0; position < adapters.size(); position++) {
            View itemView;
            if (cellStyleHelper.resolveCellTypeForPosition(position) == RssCellStyleHelper.TYPE_BIG) {
                // Inflating without attaching takes the layout params from the container, and the
                // view is added below once it is bound. The cast requires the layout's root to be
                // an RssLargeItemView; the small layout needs an RssSmallItemView the same way.
                RssLargeItemView largeItemView = (RssLargeItemView) inflater.inflate(R.layout.rss_large_item_layout, itemsContainer, false);
                largeItemView.fillViewWithData(adapters.get(position));
                itemView = largeItemView;
            } else {
                RssSmallItemView smallItemView = (RssSmallItemView) inflater.inflate(R.layout.rss_small_item_layout, itemsContainer, false);
                smallItemView.fillViewWithData(adapters.get(position));
                itemView = smallItemView;
            }
            // The lambda needs an effectively final copy of the loop index.
            final int itemPosition = position;
            // The callback is not null-checked, so callers must pass one whenever the list is not
            // empty.
            itemView.setOnClickListener(v -> callback.onRssItemClicked(itemPosition));
            itemsContainer.addView(itemView);
        }
    }
}
