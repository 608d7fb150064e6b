package com.melvarex.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A category (a themed selection of issues across rubrics): its ordered issue ids and how its
 * overview carousel looks. Created from display.categoryIds, then filled from
 * fetchContentContainers. Categories are equal when their ids are.
 */
public class IssueCategory {

  /**
   * Where an issue opened from this category takes its "more editions" from: the category itself
   * or the issue's rubric ("siblingIssueDisplayedFrom").
   */
  public enum Type {
    CATEGORY,
    RUBRIC
  }

  private final String categoryId;
  private String categoryName;
  private final List<String> contentIds = new ArrayList<>();
  private int issueCount;
  private int issueDisplayRange = GenericConst.ISSUES_COUNT_ON_RUBRIC_PREVIEW;
  private int color = -1;
  private int backgroundColor = -1;
  private String titleFontName;
  private Type siblingType = Type.CATEGORY;

  public IssueCategory(String categoryId) {
    this.categoryId = categoryId;
  }

  /**
   * Same keys and defaults as IssueRubric.fillObjectFromJSON, plus "siblingIssueDisplayedFrom".
   */
  public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
    categoryName = jsonObject.optString("title");
    IssueRubric.fillStringList(jsonObject.optJSONArray("contentIds"), contentIds);
    issueCount = jsonObject.optInt("issueCount", contentIds.size());
    issueDisplayRange = jsonObject.optInt("issueDisplayRange", GenericConst.ISSUES_COUNT_ON_RUBRIC_PREVIEW);
    color = IssueRubric.parseColor(jsonObject, "color");
    backgroundColor = IssueRubric.parseColor(jsonObject, "moduleBackgroundColor");
    titleFontName = jsonObject.optString("moduleTitleFont");
    siblingType = TextUtils.equals(jsonObject.optString("siblingIssueDisplayedFrom"), "RUBRIC")
        ? Type.RUBRIC : Type.CATEGORY;
  }

  public boolean isNil() {
    return TextUtils.isEmpty(categoryId);
  }

  public String getCategoryId() {
    return categoryId;
  }

  public String getCategoryName() {
    return categoryName;
  }

  public List<String> getContentIds() {
    return contentIds;
  }

  public int getIssueCount() {
    return issueCount;
  }

  /**
   * Never more than the number of content ids, so it can end a subList of them.
   */
  public int getOverviewIssueDisplayRange() {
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

  public Type getSiblingType() {
    return siblingType;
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
    return obj instanceof IssueCategory && TextUtils.equals(categoryId, ((IssueCategory) obj).categoryId);
  }

  @Override
  public int hashCode() {
    return categoryId == null ? 0 : categoryId.hashCode();
  }
}
