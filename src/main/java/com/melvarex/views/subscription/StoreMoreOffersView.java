/*
 * Store list row whose button click is forwarded to a StoreMoreOffersViewCallback. The empty
 * StoreMoreOffersViewAdapter only marks where this row goes in a list of adapters.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.melvarex.petrolette.R;

/**
 * The button under the owned subscriptions that opens every offer.
 */
public class StoreMoreOffersView extends FrameLayout {

    public StoreMoreOffersView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Call this only after inflation, because the button is looked up here. A null callback still
     * installs a listener, which then does nothing on click.
     */
    public void setStoreMoreOffersViewCallback(StoreMoreOffersViewCallback storeMoreOffersViewCallback) {
        findViewById(R.id.more_offers_button).setOnClickListener(v -> {
            if (storeMoreOffersViewCallback != null) {
                storeMoreOffersViewCallback.onMoreOffersButtonClicked();
            }
        });
    }

    public static class StoreMoreOffersViewAdapter {
    }

    public interface StoreMoreOffersViewCallback {
        void onMoreOffersButtonClicked();
    }
}
