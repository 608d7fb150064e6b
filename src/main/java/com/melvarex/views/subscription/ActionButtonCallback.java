package com.melvarex.views.subscription;

/**
 * Told which offer button was tapped; the tag is the one set on the offer's adapter.
 */
public interface ActionButtonCallback {
    /**
     * The tag comes back exactly as set on the adapter. This callback gives it no meaning of its
     * own.
     */
    void onActionButtonClicked(String offerIndexTag);
}
