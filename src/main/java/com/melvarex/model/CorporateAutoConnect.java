package com.melvarex.model;

/**
 * How a signed-in corporate account reconnects at startup: never, always, or as the user chose
 * on the sign-in screen (AppParameters.CORPORATE_AUTO_CONNECT_STRATEGY).
 */
public enum CorporateAutoConnect {
  DISABLED,
  ENABLED,
  USER_DEFINED;

  /**
   * Matches a constant name, ignoring case; anything else gives USER_DEFINED.
   */
  public static CorporateAutoConnect fromString(String value) {
    for (CorporateAutoConnect item : values()) {
      if (item.name().equalsIgnoreCase(value)) {
        return item;
      }
    }
    // A null value also gives USER_DEFINED, since equalsIgnoreCase returns false for null.
    return USER_DEFINED;
  }
}
