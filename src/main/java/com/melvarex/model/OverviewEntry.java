package com.melvarex.model;

import android.text.TextUtils;

/**
 * One module of the overview (home) screen. Entries are equal when they have the same type and
 * identifier, so the data holder keeps each module once.
 */
public class OverviewEntry {

  public enum EntryType {
    A_LA_UNE,
    RUBRIC_SHORTCUT,
    SUBSCRIPTION_HIGHLIGHT,
    HIGHLIGHT,
    BANNER,
    ASSOCIATED_APPLICATIONS,
    SAS_BANNER,
    RSS_FEED,
    INFO,
    WEB_LINKS,
    RUBRIC_PREVIEW,
    CATEGORY_PREVIEW,
    NONE
  }

  /**
   * Stays NONE until the parser sets a type.
   */
  public EntryType entryType = EntryType.NONE;
  public String identifier;
  public String title;

  /**
   * Lookups that miss return a bare entry with no identifier.
   */
  public boolean isNil() {
    // True for a null or empty identifier.
    return TextUtils.isEmpty(identifier);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    OverviewEntry other = (OverviewEntry) obj;
    // The title is not compared, so two entries that differ only in title are one module.
    return entryType == other.entryType && TextUtils.equals(identifier, other.identifier);
  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, so equal entries hash alike.
    return (identifier == null ? 0 : identifier.hashCode()) * 31 + entryType.hashCode();
  }
}
