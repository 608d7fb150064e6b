package com.melvarex.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A timed free preview of one issue, in seconds: how long it lasts and how much was used.
 * Previews are equal when their content ids are.
 */
public class Preview {

  public String contentId;
  /**
   * Counted in seconds.
   */
  public long initialPreviewDuration;
  public long spentPreviewDuration;

  public Preview() {
  }

  public Preview(String contentId, int durationTime) {
    this.contentId = contentId;
    // The int duration is widened to long. The spent time starts at 0.
    this.initialPreviewDuration = durationTime;
  }

  public void fillObjectFromJSON(JSONObject jObj) throws JSONException {
    // getString throws when "contentId" is missing, so a preview is never read without an id.
    contentId = jObj.getString("contentId");
    // Missing durations read as 0.
    initialPreviewDuration = jObj.optLong("initialPreviewDuration");
    spentPreviewDuration = jObj.optLong("spentPreviewDuration");
  }

  public JSONObject parseToJSON() {
    JSONObject jObj = new JSONObject();
    try {
      jObj.put("contentId", contentId);
      jObj.put("initialPreviewDuration", initialPreviewDuration);
      jObj.put("spentPreviewDuration", spentPreviewDuration);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return jObj;
  }

  @Override
  public boolean equals(Object obj) {
    // Only contentId is compared, so the same issue with different spent times is one preview.
    return obj instanceof Preview && TextUtils.equals(contentId, ((Preview) obj).contentId);
  }

  @Override
  public int hashCode() {
    return contentId == null ? 0 : contentId.hashCode();
  }
}
