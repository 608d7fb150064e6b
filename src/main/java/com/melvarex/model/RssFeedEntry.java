package com.melvarex.model;

/**
 * Overview module listing the latest items of an RSS feed; its identifier is the feed URL.
 */
public class RssFeedEntry extends OverviewEntry {

  /**
   * The URL the items are read from. Equality goes by identifier instead.
   */
  public String feedURL;
}
