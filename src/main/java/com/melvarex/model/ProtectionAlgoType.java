package com.melvarex.model;

/**
 * How a protected web link or feed is signed. The ordinal picks the secret in ProtectedURLHelper,
 * so the order must not change.
 */
public enum ProtectionAlgoType {
  NONE,
  RVF,
  MCI;

  /**
   * Matches a constant name, ignoring case; anything else (an empty or missing name) gives NONE.
   */
  public static ProtectionAlgoType parseName(String name) {
    // equalsIgnoreCase is false for null, so a null name falls through to NONE.
    for (ProtectionAlgoType type : values()) {
      if (type.name().equalsIgnoreCase(name)) {
        return type;
      }
    }
    return NONE;
  }
}
