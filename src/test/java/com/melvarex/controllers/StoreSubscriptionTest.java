/*
 * Drives the store subscription dialog through the UI action manager under Robolectric and checks
 * what its list rows show. Each test starts the backend server and the bound service, builds the
 * main activity and waits for the shared data holder's store subscriptions. It then gives
 * abo_mensuel a price and a seven-day trial through SecureDataHandler, leaving the yearly offer
 * with neither. openStore fires the action, drains the main looper and returns the list inside the
 * dialog found by its fragment tag, and text reads the TextView under a parent view.
 */
package com.melvarex.controllers;

import static com.melvarex.TestHost.hostBoundService;
import static com.melvarex.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.billing.PurchasedSubscriptionOffer;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.StoreSubscription;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.MainActivity;
import com.melvarex.petrolette.R;
import com.melvarex.stubs.backend.BackendServer;
import com.melvarex.views.subscription.StoreOfferItemView;
import com.melvarex.views.subscription.StoreSubscriptionAvailableItemView;
import com.melvarex.views.subscription.StoreSubscriptionOwnedItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The store subscription screen as OPEN_STORE_SUBSCRIPTION opens it over the running app, with
 * the stand-in's two offers (prices as the store would have given them).
 */
@RunWith(RobolectricTestRunner.class)
public class StoreSubscriptionTest {
    /**
     * Built in setUp; openStore performs the action on it and the tests resolve expected strings
     * through it.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        hostBoundService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Blocks until the data holder lists at least one store subscription, so no test opens the
        // store on an empty catalogue.
        waitFor(() -> !GenericMagDataHolder.getSharedInstance().getStoreSubscriptions().isEmpty());
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        // Only the monthly product gets a price and a trial here; the yearly offer is left without
        // either, which the first two tests read as the unavailable label.
        secureDataHandler.setPriceForProductId("abo_mensuel", "4,99 €");
        secureDataHandler.setTrialPeriodForProductId("abo_mensuel", 7);
    }

    @After
    public void tearDown() {
        BackendServer.stop();
    }

    @Test
    public void available_cheapestOfferFirst_anOfferWithoutPriceCountsCheapestAndReadsUnavailable() {
        // The store gave no price for the yearly offer.
        ViewGroup list = openStore("store_subscription_available_fragment");

        // The priceless yearly offer sorts ahead of the 4,99 € monthly one, so it becomes the
        // selected offer of the first row and its button shows the unavailable string instead of a
        // price.
        StoreSubscriptionAvailableItemView item = (StoreSubscriptionAvailableItemView) list.getChildAt(0);
        assertEquals("Abonnement annuel", text(item, R.id.selected_offer_title_text_view));
        assertEquals(activity.getString(R.string.unavailable), text(item, R.id.action_button));
        // The remaining offer is the single child of the other-offers layout, and its trial text
        // comes from the seven days set in setUp.
        ViewGroup others = item.findViewById(R.id.other_offers_layout);
        assertEquals(1, others.getChildCount());
        StoreOfferItemView other = (StoreOfferItemView) others.getChildAt(0);
        assertEquals("Abonnement mensuel", text(other, R.id.offer_title_text_view));
        assertEquals("7 jours d'essai gratuit", text(other, R.id.trial_period_text_view));
        assertEquals("4,99 €", text(other, R.id.action_button));
    }

    @Test
    public void owned_offerShownWithStartAndRenewalDates() {
        // An auto-renewing purchase of the monthly product, ending far ahead, is registered before
        // the store opens, so the dialog must come up under the owned fragment's tag.
        SecureDataHandler.getSecureDataHandler().addPurchasedSubscriptionOffer(new PurchasedSubscriptionOffer.Builder("abo_mensuel")
                .withPurchaseToken("achat-abo-1").withStartDate("2024-01-01").withEndDate("2099-01-01").isAutoRenewing(true).build());

        ViewGroup list = openStore("store_subscription_owned_fragment");

        StoreSubscriptionOwnedItemView item = (StoreSubscriptionOwnedItemView) list.getChildAt(0);
        assertEquals("Abonnement mensuel", text(item, R.id.offer_title_text_view));
        assertEquals("4,99 €", text(item, R.id.price_text_view));
        // Only the year of each date is asserted, leaving the displayed date format free.
        assertTrue(text(item, R.id.start_date_text_view).contains("2024"));
        // With isAutoRenewing(true) the renewal title is expected to be the next_renewal string.
        assertEquals(activity.getString(R.string.next_renewal), text(item, R.id.renewal_title_text_view));
        assertTrue(text(item, R.id.renewal_date_text_view).contains("2099"));
        ViewGroup others = item.findViewById(R.id.other_offers_layout);
        assertEquals("Abonnement annuel", text(others.getChildAt(0), R.id.offer_title_text_view));
        assertEquals(activity.getString(R.string.unavailable), text(others.getChildAt(0), R.id.action_button));
    }

    @Test
    public void available_subscriptionWithoutAVisibleOfferIsNotListed() {
        // Hides every offer of every loaded subscription by changing the shared data holder's
        // objects directly, before the dialog is built.
        for (StoreSubscription subscription : GenericMagDataHolder.getSharedInstance().getStoreSubscriptions())
            for (StoreSubscription.StoreSubscriptionOffer offer : subscription.getStoreSubscriptionOfferList())
                offer.visible = false;

        ViewGroup list = openStore("store_subscription_available_fragment");

        // Other kinds of child may remain and an empty list passes too; only available-item rows
        // must be absent.
        for (int i = 0; i < list.getChildCount(); i++)
            assertFalse(list.getChildAt(i) instanceof StoreSubscriptionAvailableItemView);
    }

    /**
     * Performs OPEN_STORE_SUBSCRIPTION, idles the main looper so the fragment transaction commits,
     * then finds the dialog by the expected tag; the assertion fails when the store opened the
     * other fragment instead.
     */
    private ViewGroup openStore(String expectedTag) {
        UIActionManager.performUIAction(activity, new UIAction(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(expectedTag);
        assertNotNull(dialog);
        return dialog.requireDialog().findViewById(R.id.store_subscription_list_layout);
    }

    /**
     * Casts the child found by id to TextView, so an id missing under parent throws
     * NullPointerException and a non-text view throws ClassCastException.
     */
    private static String text(android.view.View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
