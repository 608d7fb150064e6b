/*
 * Overview module that keeps its web links in the order they are added and hands out the live
 * list.
 */
package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

public class WebLinksEntry extends OverviewEntry {

  private final List<WebLink> webLinkList = new ArrayList<>();

  public void addWebLink(WebLink link) {
    webLinkList.add(link);
  }

  public List<WebLink> getWebLinkList() {
    return webLinkList;
  }
}
