package com.melvarex.model;

/**
 * Which search the overview offers (AppParameters.SEARCH_MODE); only WEB shows the search button.
 */
public enum SearchMode {
  NONE,
  WEB;

  /**
   * Matches a constant name, ignoring case; anything else gives NONE.
   */
  public static SearchMode fromString(String value) {
    for (SearchMode item : values()) {
      if (item.name().equalsIgnoreCase(value)) {
        return item;
      }
    }
    // A null or unknown value gives NONE, which hides the search button.
    return NONE;
  }
}
