package com.melvarex.controllers;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.view.View;

import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.petrolette.MainActivity;

/**
 * Counts the tab changes and shows the Smart AdServer interstitial on every
 * sasInterstitialPageCounter-th one. The Smart AdServer SDK is not served: the counting and the
 * subscriber rule are real, the ad itself is a plain stand-in, an empty full-screen dialog that a
 * tap closes, where the SDK would load the ad of the site, page and format.
 */
public class SASInterstitialHelper extends ContextWrapper {

    private int currentCount;
    private Dialog interstitialDialog;

    public SASInterstitialHelper(MainActivity mainActivity) {
        super(mainActivity);
    }

    /**
     * True when this tab change is the counter-th since the last interstitial. A counter of 0
     * (the app data sent none) shows none, and neither do subscribers when the app hides ads
     * from them.
     */
    public boolean isInterstitialAllowedToDisplay() {
        // A count of 0 or below turns interstitials off. Without this check, 0 + 1 >= 0 would pass
        // on every tab change.
        if (AppParameters.SAS_INTERSTITIAL_PAGE_COUNT <= 0) return false;
        if (AppParameters.SAS_HIDDEN_FOR_SUBSCRIBERS && SecureDataHandler.getSecureDataHandler().hasActiveStoreSubscription()) return false;

        // The current change is counted before incrementCount runs. With a count of 3 and
        // currentCount at 2, 2 + 1 >= 3 passes. Using >= also lets a value restored above the
        // count through setCurrentCount pass.
        return currentCount + 1 >= AppParameters.SAS_INTERSTITIAL_PAGE_COUNT;
    }

    public void displaySASInterstitial(int siteId, String pageId, long formatId) {
        // The count starts again with the interstitial shown.
        currentCount = 0;

        // Any earlier dialog is closed first, so at most one is held and shown.
        destroySASInterstitial();
        View adView = new View(getBaseContext());
        // The base context is the MainActivity. A Dialog needs an activity context for its window.
        Dialog dialog = new Dialog(getBaseContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(adView);
        adView.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
        interstitialDialog = dialog;
    }

    public void incrementCount() {
        currentCount++;
    }

    public int getCurrentCount() {
        return currentCount;
    }

    public void setCurrentCount(int currentCount) {
        this.currentCount = currentCount;
    }

    public void destroySASInterstitial() {
        // dismiss is only called on a dialog that is still showing. The field is cleared either
        // way.
        if (interstitialDialog != null && interstitialDialog.isShowing()) interstitialDialog.dismiss();
        interstitialDialog = null;
    }
}
