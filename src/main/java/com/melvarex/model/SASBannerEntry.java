package com.melvarex.model;

/**
 * Overview module holding a Smart AdServer banner placement.
 */
public class SASBannerEntry extends OverviewEntry {

  /**
   * Stay 0 and null until the parser sets them.
   */
  public int formatId;
  public String pageId;
}
