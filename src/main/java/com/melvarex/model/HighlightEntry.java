package com.melvarex.model;

import com.melvarex.actions.UIAction;

/**
 * Overview module with a title, an icon or background and one button running an action.
 */
public class HighlightEntry extends OverviewEntry {

  public UIAction action;
  public String buttonTitle;
  public String titleColor;
  public String iconUrl;
  public String backgroundURL;
  /**
   * Colours are kept as strings here, unlike the int colours of CategoryPreviewEntry.
   */
  public String backgroundColor;
}
