/*
 * Card for a subscription that is not owned, bound from a StoreSubscriptionItemViewAdapter. It
 * shows a cover, titles, an optional trial period, a price button and a nested list of other
 * offers. Child views are looked up in onFinishInflate, so fillViewWithData needs a view inflated
 * from layout. Glide loads the cover with a placeholder and a timestamp signature. The main button
 * and every nested offer row report their tags through the same ActionButtonCallback.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.petrolette.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A subscription not owned yet: the cover of its latest issue, its cheapest offer with price and
 * trial period, then its other offers.
 */
public class StoreSubscriptionAvailableItemView extends LinearLayout {
    private ImageView coverImageView;
    private TextView titleTextView;
    private TextView selectedOfferTitleTextView;
    private TextView trialPeriodTextView;
    private Button actionButton;
    private LinearLayout otherOffersLayout;

    public StoreSubscriptionAvailableItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        coverImageView = findViewById(R.id.cover_image_view);
        titleTextView = findViewById(R.id.title_text_view);
        selectedOfferTitleTextView = findViewById(R.id.selected_offer_title_text_view);
        trialPeriodTextView = findViewById(R.id.trial_period_text_view);
        actionButton = findViewById(R.id.action_button);
        otherOffersLayout = findViewById(R.id.other_offers_layout);
    }

    public void fillViewWithData(StoreSubscriptionItemViewAdapter adapter, ActionButtonCallback actionButtonCallback) {
        // The cover is loaded again when its timestamp changes, the spare URL standing in for a
        // failed one.
        Glide.with(getContext().getApplicationContext()).load(adapter.coverUrl)
                .listener(new ImageRequestListener(getContext()).withImageView(coverImageView).withImageSpareUrl(adapter.coverSpareUrl).withImageTimestamp(adapter.coverTimestamp))
                .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder).signature(new TimestampGlideSignature(adapter.coverTimestamp)))
                .into(coverImageView);
        titleTextView.setText(adapter.title);
        selectedOfferTitleTextView.setText(adapter.selectedOfferTitle);
        trialPeriodTextView.setText(adapter.trialPeriod);
        // Same rule as the offer rows: the trial period line disappears when empty.
        trialPeriodTextView.setVisibility(Utils.isEmptyString(adapter.trialPeriod) ? GONE : VISIBLE);
        // Without a price the button reads unavailable, yet it stays clickable and still reports
        // the tag.
        actionButton.setText(Utils.isEmptyString(adapter.price) ? getContext().getString(R.string.unavailable) : adapter.price);
        actionButton.setOnClickListener(v -> actionButtonCallback.onActionButtonClicked(adapter.actionButtonTag));
        // The same callback is passed on, so a tap on any nested offer reaches the caller like the
        // main button does. The two are told apart only by tag. An empty list hides
        // otherOffersLayout.
        StoreOfferItemView.fillLayoutWithOffers(otherOffersLayout, adapter.storeOfferItemViewAdapters, actionButtonCallback);
        // The description is set on the whole card, so accessibility services announce it for the
        // item as a whole.
        setContentDescription(adapter.accessibilityDescription);
    }

    public static class StoreSubscriptionItemViewAdapter {
        public String accessibilityDescription;
        public String actionButtonTag;
        public String coverSpareUrl;
        public long coverTimestamp;
        public String coverUrl;
        public String price;
        public String selectedOfferTitle;
        /**
         * Starts as an empty list, so a card built without other offers needs no setup and simply
         * hides its nested layout.
         */
        public List<StoreOfferItemView.StoreOfferItemViewAdapter> storeOfferItemViewAdapters = new ArrayList<>();
        public String title;
        public String trialPeriod;
    }
}
