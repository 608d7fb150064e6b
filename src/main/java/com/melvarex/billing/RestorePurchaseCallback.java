package com.melvarex.billing;

import java.util.List;

public interface RestorePurchaseCallback {

    /**
     * @param errorCode 1 for a service error, 11 for a network error, or a billing response code
     */
    void onRestorePurchasesFailed(int errorCode);

    /**
     * BillingManager iterates both lists without null checks, so pass empty lists rather than
     * null.
     */
    void onRestorePurchasesFinished(List<PurchasedSubscriptionOffer> purchasedSubscriptionOffers, List<String> productIds);
}
