package com.melvarex.controllers;

import android.view.View;

import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.views.overview.SASBannerLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the overview's Smart AdServer banners and hides them from subscribers when the app is set
 * to. The Smart AdServer SDK is not served: SASBannerLayout is a plain stand-in, so this delegate
 * only runs the placement and the subscriber rule.
 */
public class SASBannerModuleDelegate {

    /**
     * Banners are only ever added here, never removed, so each stays reachable for the delegate's
     * whole life.
     */
    private final List<SASBannerLayout> sasBannerLayoutList = new ArrayList<>();

    public void addSASBanner(SASBannerLayout sasBannerLayout) {
        sasBannerLayoutList.add(sasBannerLayout);
    }

    /**
     * True when ads are hidden for subscribers and the user holds an active store subscription.
     */
    public boolean isSASHiddenForSubscribers() {
        // Both must hold: with the app setting off, subscribers see banners too.
        return AppParameters.SAS_HIDDEN_FOR_SUBSCRIBERS
                && SecureDataHandler.getSecureDataHandler().hasActiveStoreSubscription();
    }

    /**
     * A purchase may have made the user a subscriber, so banners already shown are hidden then.
     */
    public void handleUnlockContentEvent() {
        if (!isSASHiddenForSubscribers())
            return;

        // Nothing in this class makes a banner visible again, even if the subscription later ends.
        for (SASBannerLayout sasBannerLayout : sasBannerLayoutList)
            sasBannerLayout.setVisibility(View.GONE);
    }
}
