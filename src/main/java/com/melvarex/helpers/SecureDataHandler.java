/*
 * Holds in memory everything tied to the user's purchases and accounts, filled once from the
 * encrypted file when getSecureDataHandler creates the instance. isIssueOwned combines these lists
 * with app-wide flags and the catalogue data of GenericMagDataHolder to decide access. The add and
 * set methods change only the in-memory state; nothing reaches storage until saveData writes the
 * whole set as one JSON object, so callers must call it after any change they want kept.
 */
package com.melvarex.helpers;

import android.content.ContextWrapper;
import android.text.TextUtils;

import com.melvarex.billing.PurchasedSubscriptionOffer;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateData;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.Issue;
import com.melvarex.model.StoreSubscription;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps what the user owns and the store data tied to it: purchased product ids, purchased store
 * subscriptions, prices and trial periods from the store queries, the editor subscription account
 * and the corporate accounts. Everything is saved encrypted in private storage (file
 * "secure_data") by saveData and read back when the instance is created.
 */
public class SecureDataHandler extends ContextWrapper {

    protected static final String SECURE_DATA_FILE_NAME = "secure_data";

    private static final String PRODUCTS_KEY = "products";
    private static final String SUBSCRIPTIONS_KEY = "subscriptions";
    private static final String PRICES_KEY = "prices";
    private static final String TRIALS_KEY = "trials";
    private static final String EDITOR_SUBSCRIPTION_KEY = "editorSubscription";
    private static final String CORPORATE_DATA_KEY = "corporateData";

    private static SecureDataHandler secureDataHandler;

    /**
     * Both the Context this wrapper delegates to and the key that getSecureDataHandler compares by
     * identity to detect a new application.
     */
    private final GenericMagDataHolder genericMagDataHolder;
    /**
     * addPurchasedProductId keeps this free of empty ids and duplicates; loadData adds stored ids
     * as they are.
     */
    private final List<String> purchasedProductIds = new ArrayList<>();
    /**
     * addPurchasedSubscriptionOffer keeps at most one entry per product id, because it replaces
     * rather than appends.
     */
    private final List<PurchasedSubscriptionOffer> purchasedSubscriptions = new ArrayList<>();
    private final Map<String, String> pricesByProductId = new HashMap<>();
    private final Map<String, Integer> trialDaysByProductId = new HashMap<>();
    private final EditorSubscription editorSubscription = new EditorSubscription();
    private final CorporateData corporateData = new CorporateData();

    /**
     * The instance belongs to the running application: a new application (e.g. a new test) gets a
     * new instance read from its own storage.
     */
    public static synchronized SecureDataHandler getSecureDataHandler() {
        GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        // A different holder means a new instance read again from storage; changes the old
        // instance never saved are lost.
        if (secureDataHandler == null || secureDataHandler.genericMagDataHolder != genericMagDataHolder) {
            secureDataHandler = new SecureDataHandler(genericMagDataHolder);
        }
        return secureDataHandler;
    }

    private SecureDataHandler(GenericMagDataHolder genericMagDataHolder) {
        // The holder is passed as the wrapped Context, so Context calls on this object go to it.
        super(genericMagDataHolder);
        this.genericMagDataHolder = genericMagDataHolder;
        // Loading here means a fresh instance already reflects the last saveData written to the
        // same storage.
        loadData();
    }

    //region<Ownership>
    /**
     * An issue is owned when the app is free on this device (free app, free device or reader
     * device), when it is offered by its rubric, bought or restored (its product id, or the issue
     * liberated), reached through the signed-in corporate account of a corporate app, delivered or
     * covered by the connected editor subscription, or covered by a still valid store
     * subscription including its rubric. A supplement follows its parent issue.
     */
    public boolean isIssueOwned(Issue issue) {
        if (issue == null || issue.isNil()) {
            return false;
        }
        // These flags grant every issue, before any lookup in the lists or the catalogue.
        if (AppParameters.IS_APPLICATION_FREE || AppParameters.IS_FREE_DEVICE || AppParameters.IS_MOZZO_READER_DEVICE) {
            return true;
        }
        // A supplement is decided only by its parent, so its own product id, liberation or offer
        // are never checked.
        if (issue.isSupplement) {
            Issue parentIssue = getParentIssue(issue);
            // When no loaded issue lists the supplement, it is not owned; otherwise the parent
            // goes through the same checks.
            return parentIssue != null && isIssueOwned(parentIssue);
        }
        if (issue.isLiberated || genericMagDataHolder.isContentIdOffered(issue.contentId)) {
            return true;
        }
        if (!Utils.isEmptyString(issue.productId) && purchasedProductIds.contains(issue.productId)) {
            return true;
        }
        // In a corporate app a signed-in account opens any issue, whatever its rubric.
        if (AppParameters.IS_APPLICATION_A_CORPORATE && corporateData.getSignedInCorporateAccount().isAccountSignedIn()) {
            return true;
        }
        // The rubric id is looked up once and used by both the editor period check and the store
        // subscription check.
        String rubricId = genericMagDataHolder.getRubricForContentId(issue.contentId).getRubricId();
        if (editorSubscription.isConnectedToEditor()) {
            if (editorSubscription.isContentDeliveredByEditorSubscription(issue.contentId)) {
                return true;
            }
            // Without a publication date, only the editor subscription's explicit delivery list
            // can grant the issue.
            if (!Utils.isEmptyString(issue.publicationDate)
                    && editorSubscription.isDateWithinEditorSubscriptionPeriod(rubricId, issue.publicationDate)) {
                return true;
            }
        }
        // For example, an issue of rubric R is owned when some subscription includes R and one of
        // its offers' product ids has a recorded purchase that is still valid; a valid purchase of
        // a subscription without R does not count.
        for (StoreSubscription storeSubscription : genericMagDataHolder.getStoreSubscriptions()) {
            if (!storeSubscription.subscriptionIncludesRubric(rubricId)) {
                continue;
            }
            for (StoreSubscription.StoreSubscriptionOffer offer : storeSubscription.getStoreSubscriptionOfferList()) {
                PurchasedSubscriptionOffer purchasedOffer = getPurchasedSubscriptionOfferByProductId(offer.productId);
                // A product never bought comes back as a nil offer, which is filtered out before
                // the validity check.
                if (!purchasedOffer.isNil() && purchasedOffer.isSubscriptionStillValid()) {
                    return true;
                }
            }
        }
        return false;
    }

    private Issue getParentIssue(Issue supplement) {
        // Returns the first loaded issue whose supplement list holds the same content id.
        for (Issue issue : genericMagDataHolder.getLoadedIssuesList()) {
            for (Issue child : issue.getSupplementsList()) {
                if (TextUtils.equals(child.contentId, supplement.contentId)) {
                    return issue;
                }
            }
        }
        return null;
    }

    /**
     * Unlike isIssueOwned, any still valid purchase counts here, whatever rubrics its subscription
     * covers.
     */
    public boolean hasActiveStoreSubscription() {
        for (PurchasedSubscriptionOffer purchasedOffer : purchasedSubscriptions) {
            if (purchasedOffer.isSubscriptionStillValid()) {
                return true;
            }
        }
        return false;
    }
    //endregion<Ownership>

    //region<Purchases>
    /**
     * Records a bought or restored in-app product.
     */
    public void addPurchasedProductId(String productId) {
        // Ignores empty ids and ids already listed, so restoring the same product again keeps one
        // entry.
        if (!Utils.isEmptyString(productId) && !purchasedProductIds.contains(productId)) {
            purchasedProductIds.add(productId);
        }
    }

    /**
     * Records a bought or restored subscription, replacing any older purchase of the same product.
     */
    public void addPurchasedSubscriptionOffer(PurchasedSubscriptionOffer purchasedSubscriptionOffer) {
        // Removing by product id first means recording the same product twice leaves only the
        // latest offer.
        removePurchasedSubscription(purchasedSubscriptionOffer.getProductId());
        purchasedSubscriptions.add(purchasedSubscriptionOffer);
    }

    /**
     * The live list: changes made through it are written by the next saveData like any other
     * change.
     */
    public List<PurchasedSubscriptionOffer> getAllPurchasedSubscriptions() {
        return purchasedSubscriptions;
    }

    /**
     * The recorded purchase of the product, or a nil offer when there is none.
     */
    public PurchasedSubscriptionOffer getPurchasedSubscriptionOfferByProductId(String productId) {
        for (PurchasedSubscriptionOffer purchasedOffer : purchasedSubscriptions) {
            if (TextUtils.equals(purchasedOffer.getProductId(), productId)) {
                return purchasedOffer;
            }
        }
        return new PurchasedSubscriptionOffer.Builder("").build();
    }

    private void removePurchasedSubscription(String productId) {
        Iterator<PurchasedSubscriptionOffer> iterator = purchasedSubscriptions.iterator();
        while (iterator.hasNext()) {
            if (TextUtils.equals(iterator.next().getProductId(), productId)) {
                iterator.remove();
            }
        }
    }
    //endregion<Purchases>

    //region<Store details>
    public void setPriceForProductId(String productId, String formattedPrice) {
        // A later answer for the same product replaces the earlier price.
        pricesByProductId.put(productId, formattedPrice);
    }

    /**
     * The store's formatted price, or "" until the store has answered.
     */
    public String getPriceForProductId(String productId) {
        String price = pricesByProductId.get(productId);
        return price == null ? "" : price;
    }

    public void setTrialPeriodForProductId(String productId, int trialDays) {
        trialDaysByProductId.put(productId, trialDays);
    }

    /**
     * The free trial of the product in days, 0 when it has none.
     */
    public int getTrialPeriodForProductId(String productId) {
        // The map holds Integer values, so a missing product is caught here before unboxing and
        // returned as 0.
        Integer trialDays = trialDaysByProductId.get(productId);
        return trialDays == null ? 0 : trialDays;
    }
    //endregion<Store details>

    //region<Accounts>
    public EditorSubscription getActiveEditorSubscription() {
        // The stored object itself, not a copy; changes made to it are written by the next
        // saveData.
        return editorSubscription;
    }

    public CorporateData getCorporateData() {
        return corporateData;
    }
    //endregion<Accounts>

    //region<Storage>
    public void saveData() {
        try {
            JSONObject rootObject = new JSONObject();
            // Each part goes under the key that loadData reads with an opt call, so changing a key
            // makes loadData silently skip that part of files already written.
            rootObject.put(PRODUCTS_KEY, new JSONArray(purchasedProductIds));
            JSONArray subscriptionsArray = new JSONArray();
            for (PurchasedSubscriptionOffer purchasedOffer : purchasedSubscriptions) {
                subscriptionsArray.put(purchasedOffer.parseToJSON());
            }
            rootObject.put(SUBSCRIPTIONS_KEY, subscriptionsArray);
            rootObject.put(PRICES_KEY, new JSONObject(pricesByProductId));
            rootObject.put(TRIALS_KEY, new JSONObject(trialDaysByProductId));
            rootObject.put(EDITOR_SUBSCRIPTION_KEY, editorSubscription.parseToJSON());
            rootObject.put(CORPORATE_DATA_KEY, corporateData.parseToJSON());
            // The full state is serialized on each call, not only the part that changed.
            GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(genericMagDataHolder, SECURE_DATA_FILE_NAME, rootObject.toString(), null);
        } catch (JSONException e) {
            // A failure while building the object skips the save call, so the previous file
            // contents stay.
            e.printStackTrace();
        }
    }

    private void loadData() {
        String storedData = GenericFileUtils.readEncryptedFileFromInternalStorage(genericMagDataHolder, SECURE_DATA_FILE_NAME);
        // No file, or an empty one, leaves every collection empty and both account objects as
        // constructed.
        if (Utils.isEmptyString(storedData)) {
            return;
        }
        try {
            JSONObject rootObject = new JSONObject(storedData);
            JSONArray productsArray = rootObject.optJSONArray(PRODUCTS_KEY);
            // Each part is optional: a missing key leaves that part at its default while the
            // others still load.
            for (int index = 0; productsArray != null && index < productsArray.length(); index++) {
                purchasedProductIds.add(productsArray.getString(index));
            }
            JSONArray subscriptionsArray = rootObject.optJSONArray(SUBSCRIPTIONS_KEY);
            for (int index = 0; subscriptionsArray != null && index < subscriptionsArray.length(); index++) {
                PurchasedSubscriptionOffer purchasedOffer = new PurchasedSubscriptionOffer();
                purchasedOffer.fillObjectFromJSON(subscriptionsArray.getJSONObject(index));
                purchasedSubscriptions.add(purchasedOffer);
            }
            JSONObject pricesObject = rootObject.optJSONObject(PRICES_KEY);
            if (pricesObject != null) {
                for (Iterator<String> keys = pricesObject.keys(); keys.hasNext(); ) {
                    String productId = keys.next();
                    pricesByProductId.put(productId, pricesObject.getString(productId));
                }
            }
            JSONObject trialsObject = rootObject.optJSONObject(TRIALS_KEY);
            if (trialsObject != null) {
                for (Iterator<String> keys = trialsObject.keys(); keys.hasNext(); ) {
                    String productId = keys.next();
                    trialDaysByProductId.put(productId, trialsObject.getInt(productId));
                }
            }
            JSONObject editorObject = rootObject.optJSONObject(EDITOR_SUBSCRIPTION_KEY);
            if (editorObject != null) {
                editorSubscription.fillObjectFromJSON(editorObject);
            }
            JSONObject corporateObject = rootObject.optJSONObject(CORPORATE_DATA_KEY);
            if (corporateObject != null) {
                corporateData.fillObjectFromJSON(corporateObject);
            }
        } catch (JSONException e) {
            // A malformed entry, such as a trial value that getInt cannot read, stops loading
            // there: parts read before it are kept and later ones stay empty.
            e.printStackTrace();
        }
    }
    //endregion<Storage>
}
