package com.melvarex.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A store subscription: the offers (one per period) that give access to the same rubrics.
 */
public class StoreSubscription {

  public enum Periodicity {
    WEEKLY,
    MONTHLY,
    QUARTERLY,
    SEMI_ANNUALLY,
    ANNUALLY;

    /**
     * Reads the codes "d7", "m1", "m3", "m6", "y1"; anything else gives null.
     */
    static Periodicity fromCode(String code) {
      // Codes are matched exactly and case-sensitively, so "M1" or "" give null.
      if (TextUtils.equals(code, GenericConst.PERIODICITY_ONE_WEEK)) return WEEKLY;
      if (TextUtils.equals(code, GenericConst.PERIODICITY_ONE_MONTH)) return MONTHLY;
      if (TextUtils.equals(code, GenericConst.PERIODICITY_THREE_MONTHS)) return QUARTERLY;
      if (TextUtils.equals(code, GenericConst.PERIODICITY_SIX_MONTHS)) return SEMI_ANNUALLY;
      if (TextUtils.equals(code, GenericConst.PERIODICITY_ONE_YEAR)) return ANNUALLY;
      return null;
    }
  }

  private final List<String> associatedRubricIds = new ArrayList<>();
  private final List<StoreSubscriptionOffer> storeSubscriptionOfferList = new ArrayList<>();

  public void addAssociatedRubricIds(List<String> associatedRubricIds) {
    // Appends without removing duplicates.
    this.associatedRubricIds.addAll(associatedRubricIds);
  }

  public List<String> getAssociatedRubricIds() {
    return associatedRubricIds;
  }

  public void addStoreSubscriptionOffer(StoreSubscriptionOffer storeSubscriptionOffer) {
    storeSubscriptionOfferList.add(storeSubscriptionOffer);
  }

  public List<StoreSubscriptionOffer> getStoreSubscriptionOfferList() {
    return storeSubscriptionOfferList;
  }

  public boolean subscriptionIncludesRubric(String linkedRubricId) {
    // Matches ids exactly, by String.equals.
    return associatedRubricIds.contains(linkedRubricId);
  }

  /**
   * Visible when at least one of its offers is.
   */
  public boolean isSubscriptionVisible() {
    // A subscription with no offers is not visible.
    for (StoreSubscriptionOffer offer : storeSubscriptionOfferList) {
      if (offer.visible) {
        return true;
      }
    }
    return false;
  }

  /**
   * One purchasable period of a subscription (display.subscriptions). Offers are equal when their
   * product ids are.
   */
  public static class StoreSubscriptionOffer {
    public String productId;
    public String offerName;
    /**
     * Null when the JSON code is unknown; such offers are dropped by the parser.
     */
    public Periodicity periodicity;
    public List<String> associatedRubricIds = new ArrayList<>();
    /**
     * Stays true when the JSON has no "visible".
     */
    public boolean visible = true;

    /**
     * Keys: productId, offerName, periodicity (code), rubrics (ids), visible (true or 1; default
     * true).
     */
    public void fillObjectFromJSON(JSONObject currentObj) {
      productId = currentObj.optString("productId");
      offerName = currentObj.optString("offerName");
      periodicity = Periodicity.fromCode(currentObj.optString("periodicity"));
      // Each fill builds a new list, so a list handed out earlier keeps its old ids.
      associatedRubricIds = new ArrayList<>();
      JSONArray rubricsArray = currentObj.optJSONArray("rubrics");
      for (int i = 0; i < (rubricsArray == null ? 0 : rubricsArray.length()); i++) {
        associatedRubricIds.add(rubricsArray.optString(i));
      }
      Object visibleValue = currentObj.opt("visible");
      // A number counts as visible only when it is 1, so 0 or 2 hide the offer. Booleans and
      // "true"/"false" strings go through optBoolean, and anything else falls back to true.
      visible = visibleValue instanceof Number
          ? ((Number) visibleValue).intValue() == 1 : currentObj.optBoolean("visible", true);
    }

    @Override
    public boolean equals(Object obj) {
      // Only productId is compared, so duplicate offers are those that share it.
      return obj instanceof StoreSubscriptionOffer
          && TextUtils.equals(productId, ((StoreSubscriptionOffer) obj).productId);
    }

    @Override
    public int hashCode() {
      return productId == null ? 0 : productId.hashCode();
    }
  }
}
