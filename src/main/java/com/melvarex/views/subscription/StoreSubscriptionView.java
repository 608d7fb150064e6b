/*
 * Scrolling store screen that rebuilds its vertical list from a mixed List<Object>, picking each
 * row type with instanceof. Available and owned adapters become filled cards, a
 * StoreMoreOffersViewAdapter becomes the more offers button, and a non-empty String becomes an
 * HTML usage note. Anything else is skipped. The more offers callback is stored by
 * setStoreMoreOffersViewCallback and attached to each button row as it is built, so it must be set
 * before fillViewWithData to take effect.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;

import java.util.List;

/**
 * The store screen: one item per adapter, in list order. Available and owned subscriptions, the
 * "more offers" button, and a String for the usage information shown at the end.
 */
public class StoreSubscriptionView extends NestedScrollView {
    private LinearLayout listLayout;
    /**
     * Held here because button rows exist only once fillViewWithData builds them.
     */
    private StoreMoreOffersView.StoreMoreOffersViewCallback storeMoreOffersViewCallback;

    public StoreSubscriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        listLayout = findViewById(R.id.store_subscription_list_layout);
    }

    public void setStoreMoreOffersViewCallback(StoreMoreOffersView.StoreMoreOffersViewCallback storeMoreOffersViewCallback) {
        this.storeMoreOffersViewCallback = storeMoreOffersViewCallback;
    }

    public void fillViewWithData(List<Object> adapterList, ActionButtonCallback actionButtonCallback) {
        // Each call starts from an empty list, so refreshing never duplicates rows.
        listLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (Object adapter : adapterList) {
            View itemView;
            if (adapter instanceof StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewAdapter) {
                StoreSubscriptionAvailableItemView availableItemView = (StoreSubscriptionAvailableItemView) inflater.inflate(R.layout.store_subscription_available_item_view, listLayout, false);
                availableItemView.fillViewWithData((StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewAdapter) adapter, actionButtonCallback);
                itemView = availableItemView;
            } else if (adapter instanceof StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewAdapter) {
                StoreSubscriptionOwnedItemView ownedItemView = (StoreSubscriptionOwnedItemView) inflater.inflate(R.layout.store_subscription_owned_item_view, listLayout, false);
                ownedItemView.fillViewWithData((StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewAdapter) adapter, actionButtonCallback);
                itemView = ownedItemView;
            } else if (adapter instanceof StoreMoreOffersView.StoreMoreOffersViewAdapter) {
                StoreMoreOffersView moreOffersView = (StoreMoreOffersView) inflater.inflate(R.layout.store_more_offers_view, listLayout, false);
                moreOffersView.setStoreMoreOffersViewCallback(storeMoreOffersViewCallback);
                itemView = moreOffersView;
            } else if (adapter instanceof String && !Utils.isEmptyString((String) adapter)) {
                TextView usageInfoTextView = (TextView) inflater.inflate(R.layout.store_subscription_usage_info_view, listLayout, false);
                // The string is parsed as HTML, so its markup shows as formatting, not as raw
                // tags.
                usageInfoTextView.setText(Utils.textFromHtml((String) adapter));
                itemView = usageInfoTextView;
            } else {
                continue;
            }
            listLayout.addView(itemView);
        }
    }
}
