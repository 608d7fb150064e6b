package com.melvarex.model;

/**
 * Where the coloured band of a cover is drawn (AppParameters.COVER_BAND_PLACEMENT_STRATEGY).
 */
public enum CoverBandPlacement {
  TOP,
  BOTTOM;

  /**
   * Matches a constant name, ignoring case; anything else gives TOP.
   */
  public static CoverBandPlacement fromString(String value) {
    for (CoverBandPlacement item : values()) {
      if (item.name().equalsIgnoreCase(value)) {
        return item;
      }
    }
    // A null or unknown value gives TOP.
    return TOP;
  }
}
