package com.melvarex.model;

/**
 * Overview module promoting the store subscriptions; it carries no data of its own.
 */
public class SubscriptionHighlightEntry extends OverviewEntry {
}
