/*
 * Keeps an event name, fixed when newInstance creates the tag, and string parameters in the order
 * they were added. Callers add the parameters first, then read them either as the live map or as a
 * new Bundle of string extras.
 */
package com.melvarex.model;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named analytics event with its string parameters, sent to every tracker by AnalyticsManager.
 */
public class AnalyticTag {

  private final String tagName;
  private final Map<String, String> tagParameters = new LinkedHashMap<>();

  private AnalyticTag(String tagName) {
    this.tagName = tagName;
  }

  public static AnalyticTag newInstance(String tagName) {
    return new AnalyticTag(tagName);
  }

  /**
   * Adding an existing key again replaces its value but keeps the key's first position in the
   * order.
   */
  public void addParameter(String key, String value) {
    tagParameters.put(key, value);
  }

  public String getTagName() {
    return tagName;
  }

  public Map<String, String> getTagParametersMap() {
    return tagParameters;
  }

  public Bundle getTagParametersBundle() {
    Bundle bundle = new Bundle();
    for (Map.Entry<String, String> parameter : tagParameters.entrySet()) {
      bundle.putString(parameter.getKey(), parameter.getValue());
    }
    return bundle;
  }
}
