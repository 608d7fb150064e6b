/*
 * Card for an owned subscription, bound from a StoreSubscriptionOwnedItemViewAdapter. It shows
 * text fields for title, offer, price, start date and a renewal line, then rebuilds its nested
 * offers through StoreOfferItemView.fillLayoutWithOffers. Child views are found in
 * onFinishInflate, so binding needs an inflated view. The card has no button of its own; the
 * ActionButtonCallback is only handed on to the nested offer rows.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.petrolette.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A subscription the user owns: the offer bought with its price, start date and renewal or expiry
 * date, then the other offers of the same subscription.
 */
public class StoreSubscriptionOwnedItemView extends LinearLayout {
    private TextView titleTextView;
    private TextView offerTitleTextView;
    private TextView priceTextView;
    private TextView startDateTextView;
    private TextView renewalTitleTextView;
    private TextView renewalDateTextView;
    private LinearLayout otherOffersLayout;

    public StoreSubscriptionOwnedItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleTextView = findViewById(R.id.title_text_view);
        offerTitleTextView = findViewById(R.id.offer_title_text_view);
        priceTextView = findViewById(R.id.price_text_view);
        startDateTextView = findViewById(R.id.start_date_text_view);
        renewalTitleTextView = findViewById(R.id.renewal_title_text_view);
        renewalDateTextView = findViewById(R.id.renewal_date_text_view);
        otherOffersLayout = findViewById(R.id.other_offers_layout);
    }

    public void fillViewWithData(StoreSubscriptionOwnedItemViewAdapter adapter, ActionButtonCallback actionButtonCallback) {
        titleTextView.setText(adapter.title);
        offerTitleTextView.setText(adapter.offerTitle);
        priceTextView.setText(adapter.price);
        // startDate is a SpannableStringBuilder, so any spans applied to it keep their styling in
        // the text view.
        startDateTextView.setText(adapter.startDate);
        // The label comes from the adapter rather than a fixed resource, so the same row can carry
        // either wording the class comment names.
        renewalTitleTextView.setText(adapter.renewalTitle);
        renewalDateTextView.setText(adapter.renewalDate);
        // An empty offer list hides otherOffersLayout. Each bind clears and rebuilds it, so
        // rebinding a reused card does not keep stale offers.
        StoreOfferItemView.fillLayoutWithOffers(otherOffersLayout, adapter.storeOfferItemViewAdapters, actionButtonCallback);
    }

    public static class StoreSubscriptionOwnedItemViewAdapter {
        public String offerTitle;
        public String price;
        public String renewalDate;
        public String renewalTitle;
        public SpannableStringBuilder startDate;
        /**
         * Starts empty, so an owned card with no other offers shows no nested block.
         */
        public List<StoreOfferItemView.StoreOfferItemViewAdapter> storeOfferItemViewAdapters = new ArrayList<>();
        public String title;
    }
}
