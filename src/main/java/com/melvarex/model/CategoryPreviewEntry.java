package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Overview carousel of a category's first issues; its identifier is the category id.
 */
public class CategoryPreviewEntry extends OverviewEntry {

  private final List<String> displayedContentIds = new ArrayList<>();

  public int issueCount;
  public int color = -1;
  public int backgroundColor = -1;
  public String titleFontName;

  /**
   * Appends to the current ids; call clearDisplayedContentIds first to replace them.
   */
  public void addDisplayedContentIds(List<String> contentIds) {
    displayedContentIds.addAll(contentIds);
  }

  public void clearDisplayedContentIds() {
    displayedContentIds.clear();
  }

  /**
   * The live list, not a copy.
   */
  public List<String> getDisplayedContentIds() {
    return displayedContentIds;
  }
}
