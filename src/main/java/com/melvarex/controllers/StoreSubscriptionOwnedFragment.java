/*
 * Builds the item list for subscriptions the user already owns, keeping only subscriptions that
 * pass the inherited linked-rubric check and that contain at least one owned offer. For each kept
 * subscription the first owned offer is shown: its purchase record is fetched by product id to
 * fill the start date, renewal or expiry line and price, and the subscription's other offers
 * become nested adapters. A "more offers" adapter is appended when some rubric-delivering
 * subscriptions produced no item. Its callback dismisses this dialog and reopens the store
 * subscription screen for the same rubric.
 */
package com.melvarex.controllers;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.billing.PurchasedSubscriptionOffer;
import com.melvarex.model.StoreSubscription;
import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.subscription.StoreMoreOffersView;
import com.melvarex.views.subscription.StoreSubscriptionOwnedItemView;

import java.util.ArrayList;
import java.util.List;

public class StoreSubscriptionOwnedFragment extends StoreSubscriptionFragment {
    /**
     * Looks up this dialog by the tag "store_subscription_owned_fragment" and dismisses it, then
     * dispatches OPEN_STORE_SUBSCRIPTION with the rubric id and display_available_subs set to
     * "true"; if no fragment carries that tag, nothing is dismissed and no action is sent.
     */
    private final StoreMoreOffersView.StoreMoreOffersViewCallback storeMoreOffersViewCallback =
            () -> {
                AppCompatDialogFragment storeSubscriptionDialog = (AppCompatDialogFragment) requireActivity()
                        .getSupportFragmentManager().findFragmentByTag("store_subscription_owned_fragment");
                if (storeSubscriptionDialog == null) return;
                storeSubscriptionDialog.dismiss();

                UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION);
                uiAction.addParameter("rubricId", linkedRubricId);
                uiAction.addParameter("display_available_subs", Boolean.toString(true));
                UIActionManager.performUIAction(requireActivity(), uiAction);
            };

    /**
     * The rubric id goes into the arguments bundle under "rubricId", so it survives the fragment
     * being recreated by the framework.
     */
    public static StoreSubscriptionOwnedFragment newInstance(String linkedRubricId) {
        StoreSubscriptionOwnedFragment fragment = new StoreSubscriptionOwnedFragment();

        Bundle args = new Bundle();
        args.putString("rubricId", linkedRubricId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void generateAdaptersFromData(List<Object> adaptersList) {
        List<StoreSubscription> itemList = genericMagDataHolder.getStoreSubscriptions();

        for (StoreSubscription subscription : itemList) {
            // -> not a linked subscription, filter out
            if (!subscriptionDeliversLinkedRubricIds(subscription)) continue;

            StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewAdapter adapter = new StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewAdapter();

            // resolve title
            adapter.title = resolveOfferName(subscription);

            // The offer list is copied before retainAll, so the subscription's own list is not
            // trimmed; retainAll keeps offers that equal an owned offer, e.g. offers [monthly,
            // yearly] with owned [yearly] leaves [yearly].
            List<StoreSubscription.StoreSubscriptionOffer> offers = new ArrayList<>(subscription.getStoreSubscriptionOfferList());
            offers.retainAll(ownedSubscriptionOffers);
            // A subscription that delivers the rubric but has no owned offer gets no item, which
            // is what later makes the more-offers button appear.
            if (offers.isEmpty()) continue;

            // When several offers are owned, only the first in the subscription's own order is
            // displayed.
            StoreSubscription.StoreSubscriptionOffer purchaseOffer = offers.get(0);

            adapter.offerTitle = resolveSubscribeToPeriodTitle(purchaseOffer);
            PurchasedSubscriptionOffer purchasedOffer = secureDataHandler.getPurchasedSubscriptionOfferByProductId(purchaseOffer.productId);

            // resolve start date
            adapter.startDate = resolveStartDatePhrase(purchasedOffer);

            // resolve renewal/expiry
            boolean isAutoRenewing = purchasedOffer.isAutoRenewing();
            adapter.renewalTitle = getString(isAutoRenewing ? R.string.next_renewal : R.string.expiry);

            String autoRenewalString = isAutoRenewing ? getString(R.string.auto_renewal) : "";
            // The end date string is parsed to a timestamp and formatted again, so it shows in the
            // same format as the start date.
            String renewalDate = Utils.timestampToDateString(Utils.getTimestampFromDateString(purchasedOffer.getEndDate()));
            // The result is the date, a space, then the auto_renewal text only when auto-renewing;
            // a non-renewing offer ends with a trailing space.
            adapter.renewalDate = String.format("%s %s", renewalDate, autoRenewalString);

            adapter.price = secureDataHandler.getPriceForProductId(purchaseOffer.productId);

            // set other offers in item view
            List<StoreSubscription.StoreSubscriptionOffer> storeSubscriptionOfferList = new ArrayList<>(subscription.getStoreSubscriptionOfferList());
            // The displayed offer is removed from a fresh copy, so only the remaining offers of
            // this subscription become nested adapters.
            storeSubscriptionOfferList.remove(purchaseOffer);

            generateOtherOffersAdapters(storeSubscriptionOfferList, adapter.storeOfferItemViewAdapters);

            adaptersList.add(adapter);
        }

        // add offers button if more offers are available
        // Only the subscriptions that deliver the linked rubric count, as in the loop above.
        int subscriptionOffersCount = 0;
        for (StoreSubscription subscription : itemList) {
            if (subscriptionDeliversLinkedRubricIds(subscription)) subscriptionOffersCount++;
        }
        // Example: three subscriptions deliver the rubric and two of them had an owned offer, so
        // two items were added and 3 > 2 adds the button.
        if (subscriptionOffersCount > adaptersList.size()) {
            adaptersList.add(new StoreMoreOffersView.StoreMoreOffersViewAdapter());
        }

        // The callback is set on every call, even when no more-offers adapter was added.
        storeSubscriptionView.setStoreMoreOffersViewCallback(storeMoreOffersViewCallback);
    }

    /**
     * Produces "<start label> <date>." with only the date bold: the span starts after the label
     * and space, and SPAN_EXCLUSIVE_EXCLUSIVE keeps the period appended afterwards out of the bold
     * span.
     */
    private SpannableStringBuilder resolveStartDatePhrase(PurchasedSubscriptionOffer offer) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(getString(R.string.subscription_start_date));
        builder.append(" ");

        long start_date_ts = Utils.getTimestampFromDateString(offer.getStartDate());
        int start = builder.length();
        builder.append(Utils.timestampToDateString(start_date_ts));
        builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.append(".");

        return builder;
    }

}
