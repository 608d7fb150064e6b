/*
 * Holds a category name fixed at construction and an ordered list of menu items, each pairing a
 * title and icon URL with the UIAction it runs; items are only ever appended.
 */
package com.melvarex.model;

import com.melvarex.actions.UIAction;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled group of entries of the "More" tab.
 */
public class PlusSectionCategory {

  private final String categoryName;
  private final List<PlusSectionMenuItem> links = new ArrayList<>();

  public PlusSectionCategory(String categoryName) {
    this.categoryName = categoryName;
  }

  public void addLink(PlusSectionMenuItem menuItem) {
    links.add(menuItem);
  }

  public String getCategoryName() {
    return categoryName;
  }

  /**
   * Returns the live list, so callers see later additions and can change it themselves.
   */
  public List<PlusSectionMenuItem> getLinks() {
    return links;
  }

  public static class PlusSectionMenuItem {
    public String title;
    public String iconUrl;
    public UIAction action;
  }
}
