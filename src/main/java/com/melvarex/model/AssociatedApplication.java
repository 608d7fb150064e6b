package com.melvarex.model;

import com.melvarex.actions.UIAction;

/**
 * Another application of the publisher, shown in the associated applications module.
 */
public class AssociatedApplication {

  public String label;
  public String description;
  public String iconURL;
  /**
   * The action run for this application.
   */
  public UIAction action;
}
