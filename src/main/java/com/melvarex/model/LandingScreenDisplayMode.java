package com.melvarex.model;

/**
 * When the landing web page is shown at startup (AppParameters.LANDING_SCREEN_DISPLAY_MODE).
 */
public enum LandingScreenDisplayMode {
  NEVER,
  ONCE,
  ALWAYS;

  /**
   * Matches a constant name, ignoring case; anything else gives NEVER.
   */
  public static LandingScreenDisplayMode fromString(String value) {
    for (LandingScreenDisplayMode item : values()) {
      if (item.name().equalsIgnoreCase(value)) {
        return item;
      }
    }
    // A null or unknown value gives NEVER, so the landing page is not shown.
    return NEVER;
  }
}
