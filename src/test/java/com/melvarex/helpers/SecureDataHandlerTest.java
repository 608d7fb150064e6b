/*
 * Tests how SecureDataHandler decides whether an issue is owned. setUp registers three things in
 * the shared GenericMagDataHolder: rubric "r1" holding content id 1001, a monthly subscription
 * offer "sub_m1" covering r1, and issue 1001 sold as "mag_1001". It then takes the handler's
 * shared instance. The tests show three ways an issue counts as owned: a purchased product id
 * equal to the issue's productId, the static free-app flag, or a purchased subscription whose
 * offer covers a rubric listing the issue's content id, as long as its end date is still ahead.
 * tearDown clears the free-app flag again.
 */
package com.melvarex.helpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvarex.billing.PurchasedSubscriptionOffer;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.StoreSubscription;
import com.melvarex.petrolette.GenericMagDataHolder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Ownership rules of SecureDataHandler.isIssueOwned for an issue of rubric "r1".
 */
@RunWith(RobolectricTestRunner.class)
public class SecureDataHandlerTest {

    /**
     * Obtained from the static getSecureDataHandler accessor rather than constructed.
     */
    private SecureDataHandler secureDataHandler;
    private Issue issue;

    @Before
    public void setUp() throws Exception {
        GenericMagDataHolder holder = GenericMagDataHolder.getSharedInstance();
        IssueRubric rubric = new IssueRubric("r1");
        // Lists content id 1001 in r1. This is the only link a subscription on r1 has to the test
        // issue.
        rubric.fillObjectFromJSON(new JSONObject("{\"contentIds\":[\"1001\"]}"));
        holder.addIssueRubric(rubric);
        StoreSubscription.StoreSubscriptionOffer offer = new StoreSubscription.StoreSubscriptionOffer();
        // The offer maps product id "sub_m1" to rubric r1. The purchased subscriptions built by
        // subscription() name the same product id.
        offer.fillObjectFromJSON(new JSONObject("{\"productId\":\"sub_m1\",\"periodicity\":\"MONTHLY\",\"rubrics\":[\"r1\"],\"visible\":1}"));
        holder.addStoreSubscriptionOffer(offer);

        issue = new Issue();
        // Its productId "mag_1001" is what a single-issue purchase must equal to grant it.
        issue.fillObjectFromJSON(new JSONObject("{\"contentId\":\"1001\",\"productId\":\"mag_1001\",\"publicationDate\":\"2024-01-15\"}"));
        holder.addIssue(issue);
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
    }

    @After
    public void tearDown() {
        // IS_APPLICATION_FREE is static and outlives the test. Left true, it would make every
        // issue owned in tests run after boughtProductOrFreeAppGrantsTheIssue.
        AppParameters.IS_APPLICATION_FREE = false;
    }

    @Test
    public void nothingIsOwnedByDefault() {
        assertFalse(secureDataHandler.isIssueOwned(issue));
        // An Issue with no content or product id is not owned either.
        assertFalse(secureDataHandler.isIssueOwned(new Issue()));
        assertFalse(secureDataHandler.hasActiveStoreSubscription());
    }

    @Test
    public void boughtProductOrFreeAppGrantsTheIssue() {
        // A purchase of another product id grants nothing. Only "mag_1001" matches this issue.
        secureDataHandler.addPurchasedProductId("mag_other");
        assertFalse(secureDataHandler.isIssueOwned(issue));
        secureDataHandler.addPurchasedProductId("mag_1001");
        assertTrue(secureDataHandler.isIssueOwned(issue));

        Issue otherIssue = new Issue();
        otherIssue.contentId = "1002";
        otherIssue.productId = "mag_1002";
        // otherIssue has no matching purchase and sits in no rubric, so only the free-app flag set
        // next makes it owned.
        assertFalse(secureDataHandler.isIssueOwned(otherIssue));
        AppParameters.IS_APPLICATION_FREE = true;
        assertTrue(secureDataHandler.isIssueOwned(otherIssue));
    }

    @Test
    public void storeSubscriptionGrantsItsRubricUntilItsEndDate() {
        // This subscription ended in 2000, so it neither counts as active nor grants the r1 issue.
        secureDataHandler.addPurchasedSubscriptionOffer(subscription("2000-01-01", "2000-02-01"));
        assertFalse(secureDataHandler.isIssueOwned(issue));
        assertFalse(secureDataHandler.hasActiveStoreSubscription());

        // A second purchase ending in 2999 is enough, even with the expired one still recorded.
        secureDataHandler.addPurchasedSubscriptionOffer(subscription("2000-01-01", "2999-12-31"));
        assertTrue(secureDataHandler.hasActiveStoreSubscription());
        assertTrue(secureDataHandler.isIssueOwned(issue));

        Issue issueOfAnotherRubric = new Issue();
        issueOfAnotherRubric.contentId = "2001";
        // Content id 2001 is in no rubric the subscription covers, so the active subscription does
        // not grant it.
        assertFalse(secureDataHandler.isIssueOwned(issueOfAnotherRubric));
    }

    /**
     * Builds a purchase of offer "sub_m1" with a fixed token and the given yyyy-MM-dd start and
     * end dates.
     */
    private static PurchasedSubscriptionOffer subscription(String startDate, String endDate) {
        return new PurchasedSubscriptionOffer.Builder("sub_m1").withPurchaseToken("t")
                .withStartDate(startDate).withEndDate(endDate).build();
    }
}
