/*
 * Overview module that keeps associated applications in the order they are added. The getter hands
 * out the live list itself.
 */
package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

public class AssociatedApplicationsEntry extends OverviewEntry {

  private final List<AssociatedApplication> associatedApplicationList = new ArrayList<>();

  public void addAssociatedApplication(AssociatedApplication application) {
    associatedApplicationList.add(application);
  }

  public List<AssociatedApplication> getAssociatedApplicationList() {
    return associatedApplicationList;
  }
}
