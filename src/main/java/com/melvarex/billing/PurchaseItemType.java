package com.melvarex.billing;

/**
 * How a store product is bought: once for good (issues), or again and again (articles).
 */
public enum PurchaseItemType {
    /**
     * Bought once, acknowledged and recorded as owned.
     */
    NON_CONSUMABLE,
    /**
     * Consumed after verification so it can be bought again; never recorded as owned.
     */
    CONSUMABLE
}
