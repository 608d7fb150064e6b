package com.melvarex.model;

import com.melvarex.actions.UIAction;

/**
 * Overview presentation module: a description and a button running an action.
 */
public class InfoEntry extends OverviewEntry {

  /**
   * Run by the button titled buttonTitle.
   */
  public UIAction action;
  public String buttonTitle;
  public String description;
  public String backgroundURL;
}
