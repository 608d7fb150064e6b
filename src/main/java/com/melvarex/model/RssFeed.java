package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A news feed of the RSS tab: a title, the URLs of its XML files and the protection of its articles'
 * links (NONE where the app data gives none).
 */
public class RssFeed {

  private String title;
  private final List<String> feedUrls = new ArrayList<>();
  private ProtectionAlgoType protectionAlgoType = ProtectionAlgoType.NONE;

  public void fillObjectFromJSON(JSONObject currentObj) {
    title = currentObj.optString("title");
    // A missing "protectionAlgorithm" reads as "", which parses to NONE.
    protectionAlgoType = ProtectionAlgoType.parseName(currentObj.optString("protectionAlgorithm"));
    JSONArray xmlFiles = currentObj.optJSONArray("xmlFiles");
    // feedUrls is never cleared, so filling again appends the URLs a second time.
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

  public ProtectionAlgoType getProtectionAlgoType() {
    return protectionAlgoType;
  }
}
