package com.melvarex.model;

/**
 * Overview module showing one issue's cover as the front page.
 */
public class ALaUneEntry extends OverviewEntry {

  /**
   * Content id of the issue whose cover is shown.
   */
  public String contentId;
}
