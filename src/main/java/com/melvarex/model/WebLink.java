package com.melvarex.model;

import com.melvarex.actions.UIAction;

/**
 * A link of the web links module; protected links get signing parameters when opened.
 */
public class WebLink {

  public String label;
  public String iconURL;
  public UIAction action;
  /**
   * Links left at NONE open without signing parameters.
   */
  public ProtectionAlgoType protectionAlgoType = ProtectionAlgoType.NONE;
}
