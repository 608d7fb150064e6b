/*
 * Binds one StoreOfferItemViewAdapter to a title, an optional trial period and a price button. A
 * static helper rebuilds a container with one such row per adapter. Child views are found in
 * onFinishInflate, so binding works only on a view inflated from layout. Button clicks report the
 * adapter's actionButtonTag through the shared ActionButtonCallback.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;

import java.util.List;

/**
 * One more offer of a subscription: its title, its trial period and a button with its price.
 */
public class StoreOfferItemView extends LinearLayout {
    private TextView titleTextView;
    private TextView trialPeriodTextView;
    private Button actionButton;

    public StoreOfferItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleTextView = findViewById(R.id.offer_title_text_view);
        trialPeriodTextView = findViewById(R.id.trial_period_text_view);
        actionButton = findViewById(R.id.action_button);
    }

    public void fillViewWithData(StoreOfferItemViewAdapter adapter, ActionButtonCallback actionButtonCallback) {
        titleTextView.setText(adapter.title);
        trialPeriodTextView.setText(adapter.trialPeriod);
        // The trial period row takes no space when Utils.isEmptyString reports it empty.
        trialPeriodTextView.setVisibility(Utils.isEmptyString(adapter.trialPeriod) ? GONE : VISIBLE);
        // A missing price shows the unavailable string. The button keeps its listener and still
        // reports the tag when tapped.
        actionButton.setText(Utils.isEmptyString(adapter.price) ? getContext().getString(R.string.unavailable) : adapter.price);
        // The lambda reads adapter.actionButtonTag at click time, not at bind time. A callback
        // that is null at bind time fails only when the button is tapped.
        actionButton.setOnClickListener(v -> actionButtonCallback.onActionButtonClicked(adapter.actionButtonTag));
    }

    /**
     * Replaces the content of offersLayout by one item view per adapter.
     */
    static void fillLayoutWithOffers(ViewGroup offersLayout, List<StoreOfferItemViewAdapter> adapters, ActionButtonCallback actionButtonCallback) {
        // Old rows are removed first, so filling the same layout again does not stack duplicate
        // rows.
        offersLayout.removeAllViews();
        for (StoreOfferItemViewAdapter adapter : adapters) {
            // attachToRoot is false, so the row gets layout params from offersLayout but is added
            // only after it has been filled.
            StoreOfferItemView itemView = (StoreOfferItemView) LayoutInflater.from(offersLayout.getContext()).inflate(R.layout.store_offer_item_view, offersLayout, false);
            itemView.fillViewWithData(adapter, actionButtonCallback);
            offersLayout.addView(itemView);
        }
        // An empty adapter list hides the whole container, e.g. a subscription with no other
        // offers shows no empty block.
        offersLayout.setVisibility(adapters.isEmpty() ? GONE : VISIBLE);
    }

    public static class StoreOfferItemViewAdapter {
        public String actionButtonTag;
        public String price;
        public String title;
        public String trialPeriod;
    }
}
