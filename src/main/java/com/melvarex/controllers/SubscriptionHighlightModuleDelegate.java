/*
 * Configures a subscription highlight view: it picks up to three random issue covers from the
 * shared data holder into a view adapter, issues a price query through the worker fragment, sets a
 * plural-form description, then applies the adapter and wires a tap to open the store subscription
 * screen. Extending ContextWrapper lets resources and strings resolve against the context passed
 * at construction. The view is held in a field because the description step writes to it after
 * configureSubscriptionHighlightView has stored it. handleQueryPriceResultEvent is the entry for a
 * later price result.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.Issue;
import com.melvarex.model.StoreSubscription;
import com.melvarex.model.SubscriptionHighlightEntry;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.R;
import com.melvarex.views.overview.SubscriptionHighlightView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SubscriptionHighlightModuleDelegate extends ContextWrapper {
    private final GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
    private final SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();

    /**
     * Assigned at the start of configureSubscriptionHighlightView; resolveDescription reads it, so
     * it must be set before that step runs.
     */
    private SubscriptionHighlightView subscriptionHighlightView;

    public SubscriptionHighlightModuleDelegate(Context base) {
        super(base);
    }

    /**
     * Covers are put into the adapter before fillViewWithData applies it, while the description is
     * written straight to the view and does not go through the adapter.
     */
    public void configureSubscriptionHighlightView(SubscriptionHighlightEntry subscriptionHighlightEntry, SubscriptionHighlightView subscriptionHighlightView) {
        this.subscriptionHighlightView = subscriptionHighlightView;

        SubscriptionHighlightView.SubscriptionHighlightViewAdapter adapter = new SubscriptionHighlightView.SubscriptionHighlightViewAdapter();

        selectCovers(adapter);

        querySubscriptionPrices();

        resolveDescription();

        subscriptionHighlightView.fillViewWithData(adapter);

        // The tap action uses the base context given at construction and carries no parameters.
        subscriptionHighlightView.setSubscriptionHighlightViewCallback(
                () -> UIActionManager.performUIAction(getBaseContext(), new UIAction(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION)));
    }

    private void selectCovers(SubscriptionHighlightView.SubscriptionHighlightViewAdapter adapter) {
        // getLoadedIssuesList returns a copy, so the shuffle leaves the holder's issues as they are.
        List<Issue> issueList = GenericMagDataHolder.getSharedInstance().getLoadedIssuesList();

        // Shuffling before taking the first three gives a random pick each time, e.g. five loaded
        // issues yield three distinct random covers.
        Collections.shuffle(issueList);

        // With fewer than three loaded issues the missing covers stay empty.
        Issue firstIssue = issueList.size() > 0 ? issueList.get(0) : null;

        if (firstIssue != null) {
            adapter.coverUrl_1 = firstIssue.coverURL;
            adapter.coverSpareUrl_1 = firstIssue.coverSpareURL;
            adapter.coverTimestamp_1 = firstIssue.coverTimestamp;
        }

        Issue secondIssue = issueList.size() > 1 ? issueList.get(1) : null;

        if (secondIssue != null) {
            adapter.coverUrl_2 = secondIssue.coverURL;
            adapter.coverSpareUrl_2 = secondIssue.coverSpareURL;
            adapter.coverTimestamp_2 = secondIssue.coverTimestamp;
        }

        Issue thirdIssue = issueList.size() > 2 ? issueList.get(2) : null;

        if (thirdIssue != null) {
            adapter.coverUrl_3 = thirdIssue.coverURL;
            adapter.coverSpareUrl_3 = thirdIssue.coverSpareURL;
            adapter.coverTimestamp_3 = thirdIssue.coverTimestamp;
        }
    }

    private void querySubscriptionPrices() {
        // The list is handed to queryDetailsForSubscriptions as built here, with no product ids
        // added.
        ArrayList<String> productIdList = new ArrayList<>();

        // query local subscription prices
        WorkerFragment.getWorkerFragment().queryDetailsForSubscriptions(productIdList);
    }

    private void resolveDescription() {
        int nb = 0;

        Resources res = getResources();

        // A count of 0 selects the plural category the current language uses for zero, and with no
        // format arguments the string is returned as written.
        CharSequence text = res.getQuantityString(R.plurals.subscription_highlight_text, nb);
        subscriptionHighlightView.setDescription(text);
    }

    /**
     * Called when a price query reports back; it delegates to resolveOfferPrice.
     */
    public void handleQueryPriceResultEvent() {
        resolveOfferPrice();
    }

    /**
     * Maps a periodicity to its "offer per period" string with the price substituted; any other
     * value gives an empty title, and a null periodicity throws NullPointerException in the
     * switch.
     */
    private String resolveOwnedSubscriptionTitle(StoreSubscription.Periodicity periodicity, String price) {
        String title;

        switch(periodicity) {
            case WEEKLY:
                title = getString(R.string.offer_per_week, price);
                break;
            case MONTHLY:
                title = getString(R.string.offer_per_month, price);
                break;
            case QUARTERLY:
                title = getString(R.string.offer_per_three_months, price);
                break;
            case SEMI_ANNUALLY:
                title = getString(R.string.offer_per_six_months, price);
                break;
            case ANNUALLY:
                title = getString(R.string.offer_per_year, price);
                break;
            default:
                title = "";
                break;
        }

        return title;
    }

    private void resolveOfferPrice() {
    }

}
