package com.melvarex.model;

/**
 * Where an issue's free preview (extract pages and timed preview) comes from, sent as an ordinal
 * (AppParameters.PREVIEW_MODE): the issue's own values, falling back to the application defaults,
 * or the application defaults only.
 */
public enum PreviewMode {
  ISSUE_SPECIFIC,
  APPLICATION_DEFAULT;

  /**
   * An ordinal out of range gives the first mode.
   */
  public static PreviewMode byOrdinal(int ordinal) {
    PreviewMode[] modes = values();
    // Example: ordinal 2 or -1 gives ISSUE_SPECIFIC. The ordinal is what gets sent, so the order
    // must not change.
    return ordinal >= 0 && ordinal < modes.length ? modes[ordinal] : modes[0];
  }
}
