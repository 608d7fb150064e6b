/*
 * Exercises BillingManager through the EventBus events it posts and through SecureDataHandler's
 * record of prices and ownership. setUp starts BackendServer and points the purchase and restore
 * URLs at it, so verification runs over HTTP on other threads, and waitFor runs the main looper
 * until results arrive. The first test keeps the library's own client. The others put a
 * FakeBillingClient in the billingClient field. That client answers synchronously and passes
 * purchases straight to onPurchasesUpdated. The last test drives the same purchase path from the
 * issue details screen of a running MainActivity.
 */
package com.melvarex.billing;

import static com.melvarex.TestHost.hostBoundService;
import static com.melvarex.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.melvarex.actions.OnIssueAction;
import com.melvarex.controllers.IssueDetailsActivity;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.QueryPriceResultEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.MainActivity;
import com.melvarex.petrolette.R;
import com.melvarex.stubs.backend.BackendServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Purchases, price queries and restore through BillingManager: with the library's own client (no
 * Play Store here, so billing is unavailable), and with a client of this test standing in for the
 * Play Store, whose purchases the backend stand-in confirms or refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /**
     * Filled by the subscriber methods below. EventBus's default thread mode delivers on the
     * posting thread, so the lists are read only after waitFor or idle.
     */
    private final List<BillingEvent> billingEvents = new ArrayList<>();
    private final List<UnlockContentEvent> unlockEvents = new ArrayList<>();
    private final List<QueryPriceResultEvent> priceEvents = new ArrayList<>();
    private Activity activity;
    private BillingManager billingManager;

    @Before
    public void setUp() throws Exception {
        // The server must be running, and its BASE_URL known, before the billing URLs are built
        // from it.
        BackendServer.start();
        // Static URLs, so every BillingManager in the process sends verification here.
        AppParameters.GOOGLE_BILLING_URL = BackendServer.BASE_URL + "/api56/purchaseGoogleProduct";
        AppParameters.GOOGLE_PURCHASE_RESTORE_URL = BackendServer.BASE_URL + "/api56/restorePurchases";
        // Registering before any call catches events posted synchronously by the calls below.
        EventBus.getDefault().register(this);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A fresh manager is built on the library's client; tests that need the fake one swap it
        // in afterwards.
        billingManager = new BillingManager(activity);
    }

    @After
    public void tearDown() {
        // Unregistering stops later tests' events from reaching this instance's lists.
        EventBus.getDefault().unregister(this);
        BackendServer.stop();
    }

    @Subscribe
    public void onBillingEvent(BillingEvent event) {
        billingEvents.add(event);
    }

    @Subscribe
    public void onUnlockContentEvent(UnlockContentEvent event) {
        unlockEvents.add(event);
    }

    @Subscribe
    public void onQueryPriceResultEvent(QueryPriceResultEvent event) {
        priceEvents.add(event);
    }

    @Test
    public void billingUnavailable_noPriceNothingOwnedAndRestoreFails() {
        // With billing unavailable all three calls fail quickly; idle lets queued main-thread work
        // post its events.
        billingManager.queryPriceForIssues("numero_1002");
        billingManager.purchaseItem(activity, "1002", "numero_1002", PurchaseItemType.NON_CONSUMABLE);
        billingManager.restorePurchasesHistory();
        idle();

        // A price result event is still posted when no price was found.
        assertEquals(1, priceEvents.size());
        // No price is stored as the empty string.
        assertEquals("", SecureDataHandler.getSecureDataHandler().getPriceForProductId("numero_1002"));
        assertEquals(BillingEvent.Type.PURCHASE_FAILED, billingEvents.get(0).getEventType());
        // Error code 1 comes with the failed purchase.
        assertEquals(1, billingEvents.get(0).getErrorCode());
        assertEquals(BillingEvent.Type.RESTORE_FAILED, billingEvents.get(1).getEventType());
        assertTrue(unlockEvents.isEmpty());
        assertFalse(SecureDataHandler.getSecureDataHandler().isIssueOwned(issue("1002", "numero_1002")));
    }

    @Test
    public void purchase_ownedOnlyOnceTheStandInConfirmsIt() throws Exception {
        // The fake client is given this manager so it can deliver purchases to onPurchasesUpdated.
        FakeBillingClient client = new FakeBillingClient(billingManager);
        // The client is replaced after construction through the package-visible field.
        billingManager.billingClient = client;

        // querySkuDetailsAsync answers synchronously, so the price can be read with no wait.
        billingManager.queryPriceForIssues("numero_1001");
        assertEquals("2,99 €", SecureDataHandler.getSecureDataHandler().getPriceForProductId("numero_1001"));
        // The trial period "P1W" is stored as 7 days.
        assertEquals(7, SecureDataHandler.getSecureDataHandler().getTrialPeriodForProductId("numero_1001"));

        // A token the stand-in does not know is refused: nothing owned, nothing acknowledged.
        client.purchase = purchase("numero_1001", "jeton-inconnu");
        // launchBillingFlow delivers client.purchase at once, and BillingManager then sends it to
        // BackendServer for verification.
        billingManager.purchaseItem(activity, "1001", "numero_1001", PurchaseItemType.NON_CONSUMABLE);
        // Two events come in order: VERIFICATION_STARTED, then PURCHASE_FAILED once the server
        // refuses the token.
        waitFor(() -> billingEvents.size() == 2);
        assertEquals(BillingEvent.Type.VERIFICATION_STARTED, billingEvents.get(0).getEventType());
        assertEquals(BillingEvent.Type.PURCHASE_FAILED, billingEvents.get(1).getEventType());
        assertEquals(1, billingEvents.get(1).getErrorCode());
        assertFalse(SecureDataHandler.getSecureDataHandler().isIssueOwned(issue("1001", "numero_1001")));
        // A refused purchase is never acknowledged.
        assertNull(client.acknowledgedToken);

        // The server knows this token, so the same purchase now passes verification.
        client.purchase = purchase("numero_1001", "achat-1001");
        billingManager.purchaseItem(activity, "1001", "numero_1001", PurchaseItemType.NON_CONSUMABLE);
        waitFor(() -> !unlockEvents.isEmpty());
        assertTrue(SecureDataHandler.getSecureDataHandler().isIssueOwned(issue("1001", "numero_1001")));
        assertEquals("achat-1001", client.acknowledgedToken);
        // Index 1 is the second, accepted request, and NON_CONSUMABLE is sent as productType "1".
        assertEquals("1", BackendServer.callsTo("purchaseGoogleProduct").get(1).get("productType"));
    }

    @Test
    public void consumablePurchase_consumedAfterVerificationAndNotKept() throws Exception {
        FakeBillingClient client = new FakeBillingClient(billingManager);
        billingManager.billingClient = client;
        client.purchase = purchase("numero_1001", "achat-1001");

        // The content id "art-7" differs from the product id, to show which one is sent as
        // contentId.
        billingManager.purchaseItem(activity, "art-7", "numero_1001", PurchaseItemType.CONSUMABLE);
        waitFor(() -> !unlockEvents.isEmpty());

        // A consumable is consumed after verification instead of acknowledged.
        assertEquals("achat-1001", client.consumedToken);
        assertNull(client.acknowledgedToken);
        // It is not recorded as owned, since consuming it leaves nothing to keep.
        assertFalse(SecureDataHandler.getSecureDataHandler().isIssueOwned(issue("1001", "numero_1001")));
        assertEquals("art-7", BackendServer.callsTo("purchaseGoogleProduct").get(0).get("contentId"));
    }

    @Test
    public void restore_recordsWhatTheStandInKnowsOrReportsNothingFound() throws Exception {
        FakeBillingClient client = new FakeBillingClient(billingManager);
        billingManager.billingClient = client;

        // Both histories are empty, so restore succeeds with nothing to send.
        billingManager.restorePurchasesHistory();
        idle();
        assertEquals(BillingEvent.Type.RESTORE_SUCCESS, billingEvents.get(0).getEventType());
        assertEquals(0, billingEvents.get(0).getRestoredInAppCount() + billingEvents.get(0).getRestoredSubsCount());
        assertTrue(unlockEvents.isEmpty());

        // The server accepts "achat-1001" and "achat-abo-1" but not "faux", so one purchase of
        // each kind is restored.
        client.inAppHistory.add(new PurchaseHistoryRecord("{\"productId\":\"numero_1001\",\"purchaseToken\":\"achat-1001\"}", ""));
        client.inAppHistory.add(new PurchaseHistoryRecord("{\"productId\":\"numero_1002\",\"purchaseToken\":\"faux\"}", ""));
        client.subsHistory.add(new PurchaseHistoryRecord("{\"productId\":\"abo_mensuel\",\"purchaseToken\":\"achat-abo-1\"}", ""));
        billingManager.restorePurchasesHistory();
        // The second event arrives only after the server answers on its own thread.
        waitFor(() -> billingEvents.size() == 2);

        assertEquals(BillingEvent.Type.RESTORE_SUCCESS, billingEvents.get(1).getEventType());
        assertEquals(1, billingEvents.get(1).getRestoredInAppCount());
        assertEquals(1, billingEvents.get(1).getRestoredSubsCount());
        // The unlock comes from restoration, not from a new purchase.
        assertTrue(unlockEvents.get(0).isUnlockedFromRestoration());
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        assertTrue(secureDataHandler.isIssueOwned(issue("1001", "numero_1001")));
        assertFalse(secureDataHandler.isIssueOwned(issue("1002", "numero_1002")));
        // The subscription end date comes from the server's answer.
        assertEquals("2099-01-01", secureDataHandler.getPurchasedSubscriptionOfferByProductId("abo_mensuel").getEndDate());
    }

    @Test
    public void issueDetails_buyFailsWithoutBilling_thenATestPurchaseUnlocksTheIssue() throws Exception {
        // MainActivity binds a service on start, and Robolectric needs the binding supplied first.
        hostBoundService();
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the startup sync to load issue 1002.
        waitFor(() -> !GenericMagDataHolder.getSharedInstance().getIssueByContentId("1002").isNil());
        // Tapping the cover starts IssueDetailsActivity. That intent is read back and used to
        // build the screen.
        new OnIssueAction(mainActivity).actionPerformedOnCover(GenericMagDataHolder.getSharedInstance().getIssueByContentId("1002"), "r1");
        IssueDetailsActivity details = Robolectric.buildActivity(IssueDetailsActivity.class, shadowOf(mainActivity).getNextStartedActivity()).setup().get();
        waitFor(() -> details.findViewById(R.id.main_action_button) != null);

        // The app's own billing client finds no Play Store: the error path, nothing unlocked.
        details.findViewById(R.id.main_action_button).performClick();
        // The purchase fails asynchronously, so the test waits until the snackbar view exists.
        waitFor(() -> details.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals(details.getString(R.string.error_contact_support), text(details, com.google.android.material.R.id.snackbar_text));
        assertTrue(unlockEvents.isEmpty());

        // The purchase goes through this test's manager, not the screen's. The screen's button
        // still changes once the issue is unlocked.
        FakeBillingClient client = new FakeBillingClient(billingManager);
        billingManager.billingClient = client;
        client.purchase = purchase("numero_1002", "achat-1002");
        billingManager.purchaseItem(details, "1002", "numero_1002", PurchaseItemType.NON_CONSUMABLE);
        waitFor(() -> !unlockEvents.isEmpty());
        // Idling lets the screen handle the unlock before its button is read.
        idle();
        assertEquals(details.getString(R.string.download), text(details, R.id.main_action_button));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds an Issue with only the two ids, which is all the ownership checks here use.
     */
    private static Issue issue(String contentId, String productId) {
        Issue issue = new Issue();
        issue.contentId = contentId;
        issue.productId = productId;
        return issue;
    }

    /**
     * An unacknowledged purchase, so a non-consumable goes down BillingManager's acknowledge path.
     */
    private static Purchase purchase(String productId, String token) throws JSONException {
        return new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"" + productId + "\",\"purchaseToken\":\"" + token
                + "\",\"purchaseState\":0,\"acknowledged\":false}", "");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BillingResult ok() {
        return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
    }

    /**
     * The Play Store of this test: every product costs 2,99 € with a week of trial, and the
     * purchase sheet at once delivers the purchase the test put in.
     */
    static class FakeBillingClient extends BillingClient {
        /**
         * The manager that receives purchases from launchBillingFlow.
         */
        private final BillingManager listener;
        /**
         * Returned by queryPurchaseHistoryAsync for INAPP; subsHistory is returned for any other
         * type.
         */
        final List<PurchaseHistoryRecord> inAppHistory = new ArrayList<>();
        final List<PurchaseHistoryRecord> subsHistory = new ArrayList<>();
        /**
         * Delivered by the next launchBillingFlow, whatever product the flow asked for.
         */
        Purchase purchase;
        /**
         * Both tokens stay null until consumeAsync or acknowledgePurchase is called.
         */
        String consumedToken;
        String acknowledgedToken;

        FakeBillingClient(BillingManager listener) {
            this.listener = listener;
        }

        @Override public boolean isReady() { return true; }
        @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
        @Override public void startConnection(BillingClientStateListener l) { l.onBillingSetupFinished(ok()); }
        @Override public void endConnection() { }
        @Override public BillingResult isFeatureSupported(String feature) { return ok(); }
        /**
         * Returns null; these tests never query purchases this way.
         */
        @Override public Purchase.PurchasesResult queryPurchases(String skuType) { return null; }
        @Override public void queryPurchasesAsync(String skuType, PurchasesResponseListener l) { }
        @Override public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p, PriceChangeConfirmationListener l) { }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
            List<SkuDetails> skuDetailsList = new ArrayList<>();
            try {
                for (String sku : params.getSkusList()) {
                    // Each requested SKU gets the same price and a one-week trial.
                    skuDetailsList.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"" + params.getSkuType()
                            + "\",\"price\":\"2,99 €\",\"freeTrialPeriod\":\"P1W\"}"));
                }
            } catch (JSONException e) {
                // Turns the checked parse exception into an unchecked one, as the overridden
                // method declares none.
                throw new IllegalStateException(e);
            }
            // Calls back on the caller's thread before returning.
            l.onSkuDetailsResponse(ok(), skuDetailsList);
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            // The purchase reaches the manager before launchBillingFlow returns, as if the sheet
            // closed at once.
            listener.onPurchasesUpdated(ok(), Collections.singletonList(purchase));
            return ok();
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
            // Only records the token; the response listener is never called.
            consumedToken = params.getPurchaseToken();
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
            acknowledgedToken = params.getPurchaseToken();
        }

        @Override
        public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener l) {
            // Chooses the history by SKU type and answers at once.
            l.onPurchaseHistoryResponse(ok(), SkuType.INAPP.equals(skuType) ? inAppHistory : subsHistory);
        }
    }
}
