package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A news feed of the RSS tab: a title and the URLs of its XML files.
 */
public class RssFeed {

  private String title;
  private final List<String> feedUrls = new ArrayList<>();

  public void fillObjectFromJSON(JSONObject currentObj) {
    title = currentObj.optString("title");
    JSONArray xmlFiles = currentObj.optJSONArray("xmlFiles");
    for (int i = 0; i < (xmlFiles == null ? 0 : xmlFiles.length()); i++) {
      feedUrls.add(xmlFiles.optString(i));
    }
  }

  public String getTitle() {
    return title;
  }

  public List<String> getFeedUrls() {
    return feedUrls;
  }
}
