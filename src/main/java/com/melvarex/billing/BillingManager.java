/*
 * Runs Google Play price queries, purchases, subscription upgrades and restores, and turns their
 * answers into EventBus events. Each store call goes through executeServiceRequest, which connects
 * the BillingClient first when needed and runs a failure runnable when it cannot. A purchase
 * method stores the purchase kind, content id and, for an upgrade, the former product and token in
 * fields. onPurchasesUpdated then sends each paid purchase to the billing web service; only a
 * reply listing the product gets it recorded, consumed or acknowledged with Play, and unlocked.
 * Restores run through PurchaseRestoreHelper, which answers through the RestorePurchaseCallback
 * methods this class implements.
 */
package com.melvarex.billing;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.melvarex.actions.MonitoringManager;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.QueryPriceResultEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Google Play billing behind the WorkerFragment: price queries, purchases, subscription upgrades
 * and the restore of past purchases. A purchase is owned only once the purchaseGoogleProduct web
 * service has confirmed it; the confirmed products and subscriptions are then recorded in the
 * SecureDataHandler. Results are posted on the EventBus as QueryPriceResultEvent, BillingEvent
 * and UnlockContentEvent.
 */
public class BillingManager extends ContextWrapper implements PurchasesUpdatedListener, RestorePurchaseCallback {

    /**
     * Tag for the warning and debug logs of this class.
     */
    private static final String TAG = "BillingManager";

    // Package visible so that a test of this package can put its own client in place.
    BillingClient billingClient;
    /**
     * Builds the purchase history query; it reports to onRestorePurchasesFinished or
     * onRestorePurchasesFailed because the constructor registers this object as its callback.
     */
    private final PurchaseRestoreHelper purchaseRestoreHelper;

    // The purchase launched last; Play answers through onPurchasesUpdated.
    private String pendingSkuType = BillingClient.SkuType.INAPP;
    /**
     * Set only by purchaseItem and null for subscriptions; it is sent to the web service only when
     * not empty.
     */
    private String pendingContentId;
    /**
     * CONSUMABLE chooses consume over acknowledge and keeps the product out of the owned list;
     * null for subscriptions, which counts as not consumable.
     */
    private PurchaseItemType pendingPurchaseItemType;
    private String formerProductId;
    /**
     * Non-null only after updateSubscription, and its presence alone adds the former product and
     * token to the verification request.
     */
    private String formerPurchaseToken;
    // WebserviceProxy holds its callback weakly, so the verification callback is kept here.
    private WebserviceProxy.WebserviceProxyCallback purchaseVerificationCallback;

    /*
    Public Methods
     */

    public BillingManager(Context base) {
        super(base);
        // Purchase results reach onPurchasesUpdated of this object; with pending purchases
        // enabled, a purchase can arrive unpaid, and handlePurchase ignores it until it is paid.
        billingClient = BillingClient.newBuilder(base)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        purchaseRestoreHelper = new PurchaseRestoreHelper(base);
        purchaseRestoreHelper.setRestorePurchaseCallback(this);
    }

    /**
     * A single in-app product; its price lands in the SecureDataHandler and a
     * QueryPriceResultEvent follows.
     */
    public void queryPriceForIssues(String productId) {
        querySkuDetails(BillingClient.SkuType.INAPP, Collections.singletonList(productId));
    }

    public void queryDetailsForSubscriptions(List<String> productIds) {
        // Nothing to ask the store for, so no result is posted.
        if (productIds.isEmpty()) {
            return;
        }
        querySkuDetails(BillingClient.SkuType.SUBS, productIds);
    }

    /**
     * Each purchase method overwrites all five pending fields before launching, so an earlier
     * upgrade's token or content id never reaches this purchase's verification; launching again
     * before Play answers replaces them.
     */
    public void purchaseItem(Activity activity, String contentId, String productId, PurchaseItemType purchaseItemType) {
        pendingSkuType = BillingClient.SkuType.INAPP;
        pendingContentId = contentId;
        pendingPurchaseItemType = purchaseItemType;
        formerProductId = null;
        formerPurchaseToken = null;
        launchPurchase(activity, productId, null);
    }

    public void purchaseSubscription(Activity activity, String productId) {
        pendingSkuType = BillingClient.SkuType.SUBS;
        pendingContentId = null;
        pendingPurchaseItemType = null;
        formerProductId = null;
        formerPurchaseToken = null;
        launchPurchase(activity, productId, null);
    }

    /**
     * Replaces the owned subscription to oldProductId by newProductId, with the purchase token
     * recorded for the old one.
     */
    public void updateSubscription(Activity activity, String newProductId, String oldProductId) {
        pendingSkuType = BillingClient.SkuType.SUBS;
        pendingContentId = null;
        pendingPurchaseItemType = null;
        formerProductId = oldProductId;
        // The old token is read from the offer the SecureDataHandler holds for oldProductId, which
        // a past verification or restore recorded.
        formerPurchaseToken = SecureDataHandler.getSecureDataHandler().getPurchasedSubscriptionOfferByProductId(oldProductId).getPurchaseToken();
        launchPurchase(activity, newProductId, BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldSkuPurchaseToken(formerPurchaseToken)
                .build());
    }

    public void restorePurchasesHistory() {
        // The helper's query runs once connected; if the client cannot connect, the restore fails
        // with the code from resolveErrorCode.
        executeServiceRequest(purchaseRestoreHelper.getPurchaseHistoryQuery(billingClient),
                () -> onRestorePurchasesFailed(resolveErrorCode()));
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // OK with a null list posts nothing; OK with purchases hands each one to handlePurchase.
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            }
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // An owned item gets its own error code and, unlike other failures, no monitoring
            // message.
            EventBus.getDefault().post(new BillingEvent(BillingEvent.Type.PURCHASE_FAILED, GenericConst.BILLING_ERROR_ALREADY_OWNED));
        } else if (responseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
            // A purchase the user cancelled needs no message.
            reportPurchaseFailed(String.valueOf(responseCode));
        }
    }

    @Override
    public void onRestorePurchasesFinished(List<PurchasedSubscriptionOffer> purchasedSubscriptionOffers, List<String> productIds) {
        // Restored items are stored and saved once, before any event, so listeners already read
        // the new data.
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        for (String productId : productIds) {
            secureDataHandler.addPurchasedProductId(productId);
        }
        for (PurchasedSubscriptionOffer purchasedSubscriptionOffer : purchasedSubscriptionOffers) {
            secureDataHandler.addPurchasedSubscriptionOffer(purchasedSubscriptionOffer);
        }
        secureDataHandler.saveData();

        // Unlock only when something came back; RESTORE_SUCCESS is posted either way with both
        // counts, e.g. two products and no subscription give 2 and 0.
        if (!productIds.isEmpty() || !purchasedSubscriptionOffers.isEmpty()) {
            EventBus.getDefault().post(new UnlockContentEvent(true));
        }
        EventBus.getDefault().post(new BillingEvent(BillingEvent.Type.RESTORE_SUCCESS, productIds.size(), purchasedSubscriptionOffers.size()));
    }

    @Override
    public void onRestorePurchasesFailed(int errorCode) {
        EventBus.getDefault().post(new BillingEvent(BillingEvent.Type.RESTORE_FAILED, errorCode));
    }

    /* *********
     * Private
     ***********/

    // Runs the request once the client is connected, or onBillingUnavailable when it cannot connect.
    private void executeServiceRequest(final Runnable request, final Runnable onBillingUnavailable) {
        // When already connected, the request runs at once on the caller's thread.
        if (billingClient.isReady()) {
            request.run();
            return;
        }
        // Otherwise each call while disconnected starts its own connection attempt and waits for
        // the setup answer.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    request.run();
                } else {
                    Log.w(TAG, "Billing unavailable: " + billingResult.getResponseCode());
                    // Answered later on the main thread, as a store answer would be, since
                    // screens ask while they are still being built.
                    new Handler(Looper.getMainLooper()).post(onBillingUnavailable);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The next request connects again.
            }
        });
    }

    /**
     * Prices and trial periods go to the SecureDataHandler. The result event is posted whenever
     * the query ends, so screens waiting for a price show it, or show it is unavailable.
     */
    private void querySkuDetails(final String skuType, final List<String> productIds) {
        // The same event is posted once per query, on success and on failure alike.
        final Runnable postResult = () -> EventBus.getDefault().post(new QueryPriceResultEvent(true));
        executeServiceRequest(() -> {
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(productIds).setType(skuType).build();
            billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
                // A failed or null answer leaves the stored prices untouched.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
                    for (SkuDetails skuDetails : skuDetailsList) {
                        secureDataHandler.setPriceForProductId(skuDetails.getSku(), skuDetails.getPrice());
                        // The trial is stored in days, e.g. "P1W" gives 7 and an empty period
                        // gives 0.
                        secureDataHandler.setTrialPeriodForProductId(skuDetails.getSku(), getDaysFromPeriod(skuDetails.getFreeTrialPeriod()));
                    }
                }
                postResult.run();
            });
        }, postResult);
    }

    private void launchPurchase(final Activity activity, final String productId, final BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams) {
        executeServiceRequest(() -> {
            // Details are fetched again because launchBillingFlow needs a SkuDetails; the type
            // comes from pendingSkuType set by the caller.
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(productId)).setType(pendingSkuType).build();
            billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                        || skuDetailsList == null || skuDetailsList.isEmpty()) {
                    // An unknown product or a failed query is monitored with the product id.
                    reportPurchaseFailed(productId);
                    return;
                }
                // Only one id was asked for, so the first entry is that product.
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0));
                if (subscriptionUpdateParams != null) {
                    builder.setSubscriptionUpdateParams(subscriptionUpdateParams);
                }
                // A flow that cannot start is answered through onPurchasesUpdated as well.
                billingClient.launchBillingFlow(activity, builder.build());
            });
        }, () -> reportPurchaseFailed(productId));
    }

    // A pending purchase waits for Play to call onPurchasesUpdated again once it is paid.
    private void handlePurchase(final Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        // Only the first SKU is verified; type, content id and consumable state are read from the
        // pending fields now, i.e. those of the purchase launched last.
        final String productId = purchase.getSkus().get(0);
        final String skuType = pendingSkuType;
        final boolean consumable = pendingPurchaseItemType == PurchaseItemType.CONSUMABLE;
        // Posted before the request so screens can show progress while the server answers.
        EventBus.getDefault().post(new BillingEvent(BillingEvent.Type.VERIFICATION_STARTED));

        Map<String, String> params = new HashMap<>();
        params.put(GenericConst.PRODUCT_ID, productId);
        // Subscription or in-app follows the pending type, not the purchase itself.
        params.put(GenericConst.PRODUCT_TYPE, String.valueOf(BillingClient.SkuType.SUBS.equals(skuType)
                ? GenericConst.PURCHASE_TYPE_SUBSCRIPTION : GenericConst.PURCHASE_TYPE_IN_APP));
        params.put(GenericConst.ORDER_ID, purchase.getOrderId());
        params.put(GenericConst.PURCHASE_TOKEN, purchase.getPurchaseToken());
        params.put(GenericConst.AUTO_RENEWING, String.valueOf(purchase.isAutoRenewing()));
        if (!Utils.isEmptyString(pendingContentId)) {
            params.put(GenericConst.CONTENT_ID, pendingContentId);
        }
        if (formerPurchaseToken != null) {
            params.put(GenericConst.FORMER_PRODUCT_ID, formerProductId);
            params.put(GenericConst.FORMER_PURCHASE_TOKEN, formerPurchaseToken);
        }

        // Replaced on each paid purchase.
        purchaseVerificationCallback = new WebserviceProxy.WebserviceProxyCallback() {
            @Override
            public void onJSONObjectReturned(WebserviceProxy.WebserviceResult webserviceResult) {
                // A successful reply that does not list the product counts as a failure; the
                // purchase is then neither consumed nor acknowledged.
                if (!recordConfirmedPurchase(webserviceResult.responseJsonObject, productId, consumable)) {
                    reportPurchaseFailed(productId);
                    return;
                }
                // Play is told only after the server confirmed and the product was recorded.
                finishPurchase(purchase, consumable);
                EventBus.getDefault().post(new UnlockContentEvent());
            }

            @Override
            public void onServiceError(WebserviceProxy.WebserviceResult webserviceResult) {
                reportPurchaseFailed(productId);
            }

            @Override
            public void onNetworkError(WebserviceProxy.WebserviceResult webserviceResult) {
                // Network errors skip the monitoring message and always carry the network error
                // code.
                EventBus.getDefault().post(new BillingEvent(BillingEvent.Type.PURCHASE_FAILED, GenericConst.BILLING_NETWORK_ERROR));
            }
        };
        new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.GOOGLE_BILLING_URL)
                .withParameters(params)
                .responseCallback(purchaseVerificationCallback)
                .build()
                .callWebservice();
    }

    /**
     * The reply lists the confirmed in-apps under "products" and the confirmed subscriptions under
     * "subscriptions", as the restore reply does. Returns whether productId is among them. A
     * consumable is used up, so it is not recorded as owned.
     */
    private boolean recordConfirmedPurchase(JSONObject data, String productId, boolean consumable) {
        boolean confirmed = false;
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        // A missing array reads as null, and the loop condition then skips it.
        JSONArray products = data.optJSONArray(GenericConst.IN_APP_PRODUCTS);
        for (int index = 0; products != null && index < products.length(); ++index) {
            if (productId.equals(products.optString(index))) {
                confirmed = true;
                if (!consumable) {
                    secureDataHandler.addPurchasedProductId(productId);
                }
            }
        }
        JSONArray subscriptions = data.optJSONArray(GenericConst.SUBSCRIPTIONS);
        for (int index = 0; subscriptions != null && index < subscriptions.length(); ++index) {
            JSONObject subscription = subscriptions.optJSONObject(index);
            // Entries that are not objects, or are about another product, are skipped.
            if (subscription == null || !productId.equals(subscription.optString(GenericConst.PRODUCT_ID))) {
                continue;
            }
            confirmed = true;
            // The offer is built from the server's fields, not Play's; a field missing from the
            // reply becomes an empty string, which makes the offer nil.
            secureDataHandler.addPurchasedSubscriptionOffer(new PurchasedSubscriptionOffer.Builder(productId)
                    .withPurchaseToken(subscription.optString(GenericConst.PURCHASE_TOKEN))
                    .withStartDate(subscription.optString(GenericConst.START_DATE))
                    .withEndDate(subscription.optString(GenericConst.END_DATE))
                    .isAutoRenewing(subscription.optBoolean(GenericConst.AUTO_RENEWING))
                    .build());
        }
        if (confirmed) {
            // Saved only when the product was found, even if a consumable added nothing.
            secureDataHandler.saveData();
        }
        return confirmed;
    }

    // A consumable is consumed so it can be bought again; anything else is acknowledged, or Play refunds it.
    private void finishPurchase(Purchase purchase, boolean consumable) {
        // Results are only logged; a failed consume or acknowledge is not retried here.
        if (consumable) {
            billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                    (billingResult, purchaseToken) -> Log.d(TAG, "Consumed: " + billingResult.getResponseCode()));
        } else if (!purchase.isAcknowledged()) {
            // Already acknowledged purchases, e.g. delivered again by Play, are left alone.
            billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                    billingResult -> Log.d(TAG, "Acknowledged: " + billingResult.getResponseCode()));
        }
    }

    private void reportPurchaseFailed(String monitoringParameter) {
        // The parameter is the product id or the Play response code, depending on the caller.
        MonitoringManager.sendMonitoringMessage(this, MonitoringManager.MonitoringActionType.BILLING_ERROR, monitoringParameter);
        EventBus.getDefault().post(new BillingEvent(BillingEvent.Type.PURCHASE_FAILED, resolveErrorCode()));
    }

    // 11 when the network is the reason, 1 otherwise, as PurchaseRestoreHelper reports them.
    private int resolveErrorCode() {
        return Utils.isNetworkReachable(getBaseContext()) ? GenericConst.BILLING_ERROR_DEFAULT : GenericConst.BILLING_NETWORK_ERROR;
    }

    // An ISO 8601 period such as "P7D", "P1W" or "P1M" in days; 0 when there is no trial.
    private static int getDaysFromPeriod(String period) {
        // Every unit is optional, e.g. "P1Y2M" gives 365 + 60 = 425, "P" alone gives 0, and a
        // string with other parts such as "PT12H" does not match and gives 0.
        Matcher matcher = Pattern.compile("P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?").matcher(period == null ? "" : period);
        if (!matcher.matches()) {
            return 0;
        }
        // Years, months, weeks and days in group order; a month counts as 30 days.
        int[] daysPerUnit = {365, 30, 7, 1};
        int days = 0;
        for (int group = 1; group <= 4; ++group) {
            if (matcher.group(group) != null) {
                days += Integer.parseInt(matcher.group(group)) * daysPerUnit[group - 1];
            }
        }
        return days;
    }
}
