package com.melvarex.model;

/**
 * Which subscription screen a subscribe button opens by default (AppParameters.DEFAULT_SUBSCRIPTION_REDIRECTION).
 */
public enum SubscriptionType {
  EDITOR,
  STORE;

  /**
   * Matches a constant name, ignoring case; anything else gives EDITOR.
   */
  public static SubscriptionType fromString(String value) {
    for (SubscriptionType item : values()) {
      if (item.name().equalsIgnoreCase(value)) {
        return item;
      }
    }
    // A null or unknown value gives EDITOR.
    return EDITOR;
  }
}
