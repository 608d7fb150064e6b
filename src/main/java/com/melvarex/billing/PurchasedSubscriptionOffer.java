/*
 * Holds one verified subscription and moves it between the server reply, the stored JSON and the
 * screens. BillingManager creates it with the Builder from a verification reply; the no-argument
 * constructor plus fillObjectFromJSON rebuild a stored copy, and parseToJSON writes the same five
 * keys back. isNil and isSubscriptionStillValid judge only the string fields, with no date
 * parsing.
 */
package com.melvarex.billing;

import android.text.TextUtils;

import com.melvarex.model.JSONParcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store subscription the user bought, as verified by the server. Dates are "yyyy-MM-dd" strings.
 */
public class PurchasedSubscriptionOffer implements JSONParcelable {

    private String productId;
    private String purchaseToken;
    private String startDate;
    private String endDate;
    private boolean autoRenewing;

    /**
     * Empty instance for fillObjectFromJSON; nil until filled.
     */
    public PurchasedSubscriptionOffer() {
    }

    private PurchasedSubscriptionOffer(Builder builder) {
        productId = builder.productId;
        purchaseToken = builder.purchaseToken;
        startDate = builder.startDate;
        endDate = builder.endDate;
        autoRenewing = builder.autoRenewing;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    /**
     * Nil when the product id or a date is missing (the server reply left a field out, or no
     * purchase is stored for the product).
     */
    public boolean isNil() {
        return TextUtils.isEmpty(productId) || TextUtils.isEmpty(startDate) || TextUtils.isEmpty(endDate);
    }

    /**
     * True while today is on or before the end date (both compared as "yyyy-MM-dd" strings).
     */
    public boolean isSubscriptionStillValid() {
        if (TextUtils.isEmpty(endDate)) {
            return false;
        }
        // Today in the default time zone; both strings are fixed-width with year, month and day
        // zero-padded from most to least significant, so string order equals date order and the
        // end date itself still counts as valid.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        return today.compareTo(endDate) <= 0;
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        // getString throws JSONException when productId is absent; the other keys fall back to an
        // empty string or false.
        productId = jsonObject.getString("productId");
        purchaseToken = jsonObject.optString("purchaseToken");
        startDate = jsonObject.optString("startDate");
        endDate = jsonObject.optString("endDate");
        autoRenewing = jsonObject.optBoolean("autoRenewing");
    }

    @Override
    public JSONObject parseToJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            // org.json removes a key whose value is null, so a null token or date is left out and
            // reads back as an empty string.
            jsonObject.put("productId", productId);
            jsonObject.put("purchaseToken", purchaseToken);
            jsonObject.put("startDate", startDate);
            jsonObject.put("endDate", endDate);
            jsonObject.put("autoRenewing", autoRenewing);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static class Builder {
        /**
         * The only required value; the others stay null or false unless set.
         */
        private final String productId;
        private String purchaseToken;
        private String startDate;
        private String endDate;
        private boolean autoRenewing;

        public Builder(String productId) {
            this.productId = productId;
        }

        public Builder withPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public Builder withStartDate(String startDate) {
            this.startDate = startDate;
            return this;
        }

        public Builder withEndDate(String endDate) {
            this.endDate = endDate;
            return this;
        }

        public Builder isAutoRenewing(boolean autoRenewing) {
            this.autoRenewing = autoRenewing;
            return this;
        }

        public PurchasedSubscriptionOffer build() {
            return new PurchasedSubscriptionOffer(this);
        }
    }
}
