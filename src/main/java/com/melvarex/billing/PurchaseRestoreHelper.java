package com.melvarex.billing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Restores past purchases in three stages: the Play Store history query, then server verification
 * of in-apps in chunks, then of subscriptions in chunks. Results build up in productIds and
 * purchasedSubscriptionOffers and go to the callback once, when the last chunk is done.
 */
public class PurchaseRestoreHelper extends ContextWrapper {

    /*
    Private inner class
     */

    private final WebserviceProxy.WebserviceProxyCallback inAppRequestCallback = new WebserviceProxy.WebserviceProxyCallback() {

        /**
         * Called when a JSONObject is returned following a webservice call
         *
         * @param webserviceResult The result of the webservice call
         */
        @Override
        public void onJSONObjectReturned(WebserviceProxy.WebserviceResult webserviceResult) {
            // A reply with no "products" key returns before the counter moves, so the chain stops
            // there and the callback is never told it finished or failed.
            if(!webserviceResult.responseJsonObject.has("products")) {
                return;
            }
            JSONArray productsJsonArray;
            try {
                productsJsonArray = webserviceResult.responseJsonObject.getJSONArray("products");
                // A JSONException partway through keeps the ids read so far, and the chain still
                // moves on to the next chunk.
                for(int inAppIndex = 0; inAppIndex < productsJsonArray.length(); ++inAppIndex) {
                    productIds.add(productsJsonArray.getString(inAppIndex));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Increment our inapps chunk processed so far.
            ++inAppChunkCounter;
            // Now, check if there is more inapps to process.
            // If there is, call the request of chunk inapp verification.
            if(inAppChunkCounter < inAppChunkJsonLists.size()) {
                // Chunks are sent one after another, never in parallel, so the next request starts
                // only after this reply arrives.
                requestInAppVerificationAtChunkIndex(inAppChunkCounter);
            }
            // If the inapp chunk counter has reached the max and we have at least one subscription
            // left to process, we start the subscription chunk processing.
            else if(!subscriptionsChunkJsonLists.isEmpty()) {
                // Subscriptions start only after every in-app chunk has come back, so each list is
                // complete when the callback fires.
                requestSubscriptionVerificationAtChunkIndex(0);
            }
            // Else there are no other inapps or subscriptions so we notify the restore purchase
            // finished callback.
            else if(restorePurchaseCallbackWeakReference.get() != null) {
                restorePurchaseCallbackWeakReference.get().onRestorePurchasesFinished(
                        purchasedSubscriptionOffers,
                        productIds);
            }
        }

        /**
         * Called when an error happens during the webservice call
         *
         * @param webserviceResult The result of the webservice call
         */
        @Override
        public void onServiceError(WebserviceProxy.WebserviceResult webserviceResult) {
            /* The request returned an HTTP error, so report the failure */
            if(restorePurchaseCallbackWeakReference.get() != null) {
                // Error code 1 means a service failure; 11 means no network, the same codes
                // reportRestorePurchaseFailed uses.
                restorePurchaseCallbackWeakReference.get().onRestorePurchasesFailed(GenericConst.BILLING_ERROR_DEFAULT);
            }
        }

        /**
         * Called when the mobile is not connected to the network
         *
         * @param webserviceResult The result of the webservice call
         */
        @Override
        public void onNetworkError(WebserviceProxy.WebserviceResult webserviceResult) {
            /* The network is unreachable, so report the failure */
            if(restorePurchaseCallbackWeakReference.get() != null) {
                restorePurchaseCallbackWeakReference.get().onRestorePurchasesFailed(GenericConst.BILLING_NETWORK_ERROR);
            }
        }
    };

    //This callback is called when we receive a response to our subscription history verification call.
    private final WebserviceProxy.WebserviceProxyCallback subscriptionRequestCallback = new WebserviceProxy.WebserviceProxyCallback() {

        @Override
        public void onJSONObjectReturned(WebserviceProxy.WebserviceResult result) {
            // First, check if we have subscriptions returned from our request.
            if(!result.responseJsonObject.has("subscriptions")) {
                // As with in-apps, a reply with no "subscriptions" key stops the chain with no
                // callback.
                return;
            }
            // Then, retrieve the subscriptions and build the purchasedSubscriptionOffer list.
            JSONArray subscriptionsJSONArray = result.responseJsonObject.optJSONArray("subscriptions");
            for(int index = 0; index < subscriptionsJSONArray.length(); ++index) {
                JSONObject subscriptionJSONObject = subscriptionsJSONArray.optJSONObject(index);
                PurchasedSubscriptionOffer newPurchasedSubscriptionOffer = new PurchasedSubscriptionOffer.Builder(subscriptionJSONObject.optString("productId"))
                        .withPurchaseToken(subscriptionJSONObject.optString("purchaseToken"))
                        .withStartDate(subscriptionJSONObject.optString("startDate"))
                        .withEndDate(subscriptionJSONObject.optString("endDate"))
                        .isAutoRenewing(subscriptionJSONObject.optBoolean("autoRenewing"))
                        .build();

                // Offers the builder reports as nil, such as those from missing fields filled in
                // as empty strings by optString, are left out.
                if(!newPurchasedSubscriptionOffer.isNil()) {
                    purchasedSubscriptionOffers.add(newPurchasedSubscriptionOffer);
                }
            }
            // We've processed another subscription chunk, so we increase the counter and check if we
            // have other subscriptions to process.
            ++subscriptionChunkCounter;
            // If there are more subscriptions to process, start the next chunk.
            if(subscriptionChunkCounter < subscriptionsChunkJsonLists.size()) {
                requestSubscriptionVerificationAtChunkIndex(subscriptionChunkCounter);
            }
            // If we've processed our last chunk, notify that we're finished.
            else if(restorePurchaseCallbackWeakReference.get() != null) {
                restorePurchaseCallbackWeakReference.get().onRestorePurchasesFinished(
                        purchasedSubscriptionOffers,
                        productIds);
            }

        }

        @Override
        public void onServiceError(WebserviceProxy.WebserviceResult result) {
            /* The request returned an HTTP error, so report the failure */
            if(restorePurchaseCallbackWeakReference.get() != null) {
                restorePurchaseCallbackWeakReference.get().onRestorePurchasesFailed(GenericConst.BILLING_ERROR_DEFAULT);
            }
        }

        @Override
        public void onNetworkError(WebserviceProxy.WebserviceResult result) {
            /* The network is unreachable, so report the failure */
            if(restorePurchaseCallbackWeakReference.get() != null) {
                restorePurchaseCallbackWeakReference.get().onRestorePurchasesFailed(GenericConst.BILLING_NETWORK_ERROR);
            }
        }
    };

    private int inAppChunkCounter;
    private int subscriptionChunkCounter;
    /**
     * The callback is held weakly so this helper does not keep it alive; every notification is
     * skipped once it has been collected.
     */
    private WeakReference<RestorePurchaseCallback> restorePurchaseCallbackWeakReference = new WeakReference<>(null);
    private List<List<JSONObject>> inAppChunkJsonLists = new ArrayList<>();
    private List<List<JSONObject>> subscriptionsChunkJsonLists = new ArrayList<>();
    private final List<String> productIds = new ArrayList<>();
    private final List<PurchasedSubscriptionOffer> purchasedSubscriptionOffers = new ArrayList<>();

    /*
    Public Methods
     */

    public PurchaseRestoreHelper(Context base) {
        super(base);
    }

    public void setRestorePurchaseCallback(RestorePurchaseCallback restorePurchaseCallback) {
        restorePurchaseCallbackWeakReference = new WeakReference<>(restorePurchaseCallback);
    }

    // This is the first request that will be called. It sends an async request to get purchase history
    // data from the playstore.
    @SuppressLint("WrongConstant")
    public Runnable getPurchaseHistoryQuery(final BillingClient playstoreBillingClient) {
        // All state is reset when the query is built, not when it runs, so building a second query
        // while one is running resets the first one's progress.
        subscriptionChunkCounter = 0;
        inAppChunkCounter = 0;
        if(!inAppChunkJsonLists.isEmpty()) {
            inAppChunkJsonLists.clear();
        }
        if(!subscriptionsChunkJsonLists.isEmpty()) {
            subscriptionsChunkJsonLists.clear();
        }
        if(!productIds.isEmpty()) {
            productIds.clear();
        }
        if(!purchasedSubscriptionOffers.isEmpty()) {
            purchasedSubscriptionOffers.clear();
        }
        return new Runnable() {
            @Override
            public void run() {
                // The SUBS query is nested in the INAPP listener, so the two queries run in order
                // and the chunk lists are filled only once both have answered.
                playstoreBillingClient.queryPurchaseHistoryAsync(
                        BillingClient.SkuType.INAPP,
                        new PurchaseHistoryResponseListener() {
                            @Override
                            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                                int responseCode = billingResult.getResponseCode();
                                // If the billing service is unavailable or returned an error,
                                // the restore stops here and the failure is reported.
                                if(responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
                                        || responseCode == BillingClient.BillingResponseCode.ERROR) {
                                    // Only SERVICE_UNAVAILABLE and ERROR abort the restore; any
                                    // other non-OK code goes on with an empty in-app list.
                                    reportRestorePurchaseFailed();
                                    return;
                                }

                                List<JSONObject> inApps = new ArrayList<>();
                                // If we received a response code of 0, it means that we have successfully retrieved the past in-app purchases.
                                if(responseCode == BillingClient.BillingResponseCode.OK
                                        && list != null) {
                                    for (PurchaseHistoryRecord purchaseRecord : list) {
                                        try {
                                            inApps.addAll(getPurchaseRecordJsonObjects(purchaseRecord));
                                        } catch (JSONException e) {
                                            // A record that fails to convert is skipped; the rest
                                            // of the history is still sent.
                                            e.printStackTrace();
                                        }
                                    }
                                }


                                // Start the subscription history request after the in-app have been queried.
                                playstoreBillingClient.queryPurchaseHistoryAsync(
                                        BillingClient.SkuType.SUBS,
                                        new PurchaseHistoryResponseListener() {
                                            @Override
                                            public void onPurchaseHistoryResponse(BillingResult subBillingResult, List<PurchaseHistoryRecord> list) {
                                                // Errors on the subscription query are not reported;
                                                // the in-app history is still verified in that case.
                                                int subscriptionResponseCode = subBillingResult.getResponseCode();

                                                List<JSONObject> subscriptions = new ArrayList<>();
                                                // If we received a response code of 0, it means that we have successfully retrieved the past subscriptions.
                                                if (subscriptionResponseCode == BillingClient.BillingResponseCode.OK
                                                        && list != null) {
                                                    for (PurchaseHistoryRecord purchaseRecord : list) {
                                                        try {
                                                            subscriptions.addAll(getPurchaseRecordJsonObjects(purchaseRecord));
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }

                                                // Chunk lists are replaced only for non-empty
                                                // results, so a list left empty by the reset keeps
                                                // the later size checks at zero.
                                                boolean hasObjectsToRequest = false;
                                                if(!inApps.isEmpty()) {
                                                    hasObjectsToRequest = true;
                                                    inAppChunkJsonLists = fillSmallJsonArraysFromOrigin(inApps);
                                                }
                                                if(!subscriptions.isEmpty()) {
                                                    hasObjectsToRequest = true;
                                                    subscriptionsChunkJsonLists = fillSmallJsonArraysFromOrigin(subscriptions);
                                                }

                                                if(hasObjectsToRequest) {
                                                    requestPurchaseHistoryVerification();
                                                }
                                                else if(restorePurchaseCallbackWeakReference.get() != null) {
                                                    // When there is nothing to verify, fresh empty lists
                                                    // are passed, not the member lists.
                                                    restorePurchaseCallbackWeakReference.get().onRestorePurchasesFinished(new ArrayList<>(), new ArrayList<>());
                                                }
                                            }
                                        });
                            }
                        });
            }
        };
    }

    /* *********
     * Private
     ***********/

    @NonNull
    private List<JSONObject> getPurchaseRecordJsonObjects(PurchaseHistoryRecord purchaseHistoryRecord) throws JSONException {
        List<JSONObject> jsonObjects = new ArrayList<>();
        // A record with several SKUs gives one object per SKU, each carrying the same purchase
        // token. Empty SKUs are dropped.
        for(String sku : purchaseHistoryRecord.getSkus()) {
            if(Utils.isEmptyString(sku)) {
                continue;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("productId", sku);
            jsonObject.put("purchaseToken", purchaseHistoryRecord.getPurchaseToken());
            jsonObjects.add(jsonObject);
        }
        return jsonObjects;
    }

    // Splits the list into chunks of at most 5 elements.
    private List<List<JSONObject>> fillSmallJsonArraysFromOrigin(List<JSONObject> originJsonArray) {
        int originSize = originJsonArray.size();
        List<List<JSONObject>> newSmallerJsonArrays = new ArrayList<>();
        // This is the number of chunks rounded up. For 12 items: 12 / 5 = 2, with a remainder of
        // 2, so 3 chunks of 5, 5 and 2. An empty list gives 0 chunks.
        int newSmallerArraysCount = originSize % 5 > 0? originSize / 5 + 1 : originSize / 5;
        for(int arrayIndex = 0; arrayIndex < newSmallerArraysCount; ++arrayIndex) {
            int startSublistIndex = arrayIndex * 5;
            int endSplistIndex = (arrayIndex * 5) + Math.min(originSize - startSublistIndex, 5);
            // subList returns views of the original list, so that list must not change while the
            // chunks are in use.
            newSmallerJsonArrays.add(originJsonArray.subList(startSublistIndex, endSplistIndex));
        }
        return newSmallerJsonArrays;
    }

    private void reportRestorePurchaseFailed() {
        int error = GenericConst.BILLING_ERROR_DEFAULT;
        // If there is no network, it is the reason that made the restore fail, so we notify it.
        if(!Utils.isNetworkReachable(getBaseContext())) {
            error = GenericConst.BILLING_NETWORK_ERROR;
        }
        // Once, the reason has been determined, we notify the caller of our failure.
        if(restorePurchaseCallbackWeakReference.get() != null) {
            restorePurchaseCallbackWeakReference.get().onRestorePurchasesFailed(error);
        }
    }

    // Second request in the chain. Here, we will make web service calls for the in-apps and
    // subscriptions.
    private void requestPurchaseHistoryVerification() {
        // Do not forget to clear any old values.
        if(!productIds.isEmpty()) {
            productIds.clear();
        }
        if(!purchasedSubscriptionOffers.isEmpty()) {
            purchasedSubscriptionOffers.clear();
        }
        // First, check if there is an in-apps to process.
        if(!inAppChunkJsonLists.isEmpty()) {
            requestInAppVerificationAtChunkIndex(0);
        }
        // Otherwise, start directly with the subscription verification.
        else if(!subscriptionsChunkJsonLists.isEmpty()) {
            requestSubscriptionVerificationAtChunkIndex(0);
        }
    }

    private void requestInAppVerificationAtChunkIndex(int chunkIndex) {
        Map<String, String> params = new HashMap<>();
        params.put("inAppsHistory", getJSONArrayFromList(inAppChunkJsonLists.get(chunkIndex)).toString());
        callWebserviceWithParams(params, inAppRequestCallback);
    }

    private void requestSubscriptionVerificationAtChunkIndex(int chunkIndex) {
        Map<String, String> params = new HashMap<>();
        params.put("subsHistory", getJSONArrayFromList(subscriptionsChunkJsonLists.get(chunkIndex)).toString());
        callWebserviceWithParams(params, subscriptionRequestCallback);
    }

    private JSONArray getJSONArrayFromList(List<JSONObject> objects) {
        JSONArray array = new JSONArray();
        for(JSONObject jsonObject : objects) {
            array.put(jsonObject);
        }
        return array;
    }

    private void callWebserviceWithParams(Map<String, String> params, WebserviceProxy.WebserviceProxyCallback callback)
    {
        // The application context is used for the request, so it does not depend on the lifetime
        // of the base context.
        WebserviceProxy webserviceProxy =
                new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.GOOGLE_PURCHASE_RESTORE_URL)
                        .withParameters(params)
                        .responseCallback(callback)
                        .build();

        webserviceProxy.callWebservice();
    }

}
