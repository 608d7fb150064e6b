package com.melvarex.model;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rubric (a magazine title): its ordered issue ids and how its overview carousel looks. Created
 * from display.rubricIds, then filled from fetchContentContainers. Rubrics are equal when their ids
 * are.
 */
public class IssueRubric {

  private final String rubricId;
  private String rubricName;
  private final List<String> contentIds = new ArrayList<>();
  private final List<String> offeredContentIds = new ArrayList<>();
  private int issueCount;
  /**
   * Holds this default until fillObjectFromJSON runs.
   */
  private int issueDisplayRange = GenericConst.ISSUES_COUNT_ON_RUBRIC_PREVIEW;
  /**
   * -1 means no colour, the same value parseColor returns for absent or unreadable input.
   */
  private int color = -1;
  private int backgroundColor = -1;
  private String titleFontName;

  public IssueRubric(String rubricId) {
    this.rubricId = rubricId;
  }

  /**
   * Without "issueCount" the count is the number of content ids; without "issueDisplayRange" the
   * carousel shows up to GenericConst.ISSUES_COUNT_ON_RUBRIC_PREVIEW issues.
   */
  public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
    rubricName = jsonObject.optString("title");
    fillStringList(jsonObject.optJSONArray("contentIds"), contentIds);
    fillStringList(jsonObject.optJSONArray("offeredIssues"), offeredContentIds);
    // The default counts contentIds, so contentIds must be filled before this line.
    issueCount = jsonObject.optInt("issueCount", contentIds.size());
    issueDisplayRange = jsonObject.optInt("issueDisplayRange", GenericConst.ISSUES_COUNT_ON_RUBRIC_PREVIEW);
    color = parseColor(jsonObject, "color");
    backgroundColor = parseColor(jsonObject, "moduleBackgroundColor");
    titleFontName = jsonObject.optString("moduleTitleFont");
  }

  static void fillStringList(JSONArray jsonArray, List<String> list) throws JSONException {
    // Cleared first, so filling again replaces the list instead of appending to it. A null array
    // leaves the list empty.
    list.clear();
    for (int i = 0; i < (jsonArray == null ? 0 : jsonArray.length()); i++) {
      list.add(jsonArray.getString(i));
    }
  }

  /**
   * Takes "#RRGGBB" / "#AARRGGBB" strings or int values; -1 stands for no colour.
   */
  static int parseColor(JSONObject jsonObject, String key) {
    Object value = jsonObject.opt(key);
    // JSON numbers are taken as ARGB ints. A value above int range keeps its low 32 bits:
    // 4294901760 becomes -65536, which is 0xFFFF0000.
    if (value instanceof Number) {
      return ((Number) value).intValue();
    }
    if (value instanceof String && !((String) value).isEmpty()) {
      try {
        return Color.parseColor((String) value);
      } catch (IllegalArgumentException e) {
        return -1;
      }
    }
    return -1;
  }

  public boolean isNil() {
    return TextUtils.isEmpty(rubricId);
  }

  public String getRubricId() {
    return rubricId;
  }

  public String getRubricName() {
    return rubricName;
  }

  public List<String> getContentIds() {
    return contentIds;
  }

  public List<String> getOfferedContentIdsList() {
    return offeredContentIds;
  }

  public int getIssueCount() {
    return issueCount;
  }

  /**
   * Never more than the number of content ids, so it can end a subList of them.
   */
  public int getOverviewIssueDisplayRange() {
    // Example: a range of 5 with 3 ids gives 3, and a negative range gives 0.
    return Math.max(0, Math.min(issueDisplayRange, contentIds.size()));
  }

  public int getColor() {
    return color;
  }

  public int getBackgroundColor() {
    return backgroundColor;
  }

  public String getTitleFontName() {
    return titleFontName;
  }

  /**
   * Position of the issue in the given list, or -1.
   */
  public int getIssueIndexByContentId(List<Issue> issueList, String issueContentId) {
    for (int i = 0; i < issueList.size(); i++) {
      if (TextUtils.equals(issueList.get(i).contentId, issueContentId)) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public boolean equals(Object obj) {
    // Compares exact classes, so an IssueRubric and an IssueCategory with the same id are not
    // equal.
    return obj != null && obj.getClass() == getClass() && TextUtils.equals(rubricId, ((IssueRubric) obj).rubricId);
  }

  @Override
  public int hashCode() {
    return rubricId == null ? 0 : rubricId.hashCode();
  }
}
