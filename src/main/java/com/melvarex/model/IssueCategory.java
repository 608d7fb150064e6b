package com.melvarex.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A category (a themed selection of issues across rubrics): its ordered issue ids and how its
 * overview carousel looks, read like a rubric's. Created from display.categoryIds, then filled
 * from fetchContentContainers. Categories are equal when their ids are.
 */
public class IssueCategory extends IssueRubric {

  /**
   * Where an issue opened from this category takes its "more editions" from: the category itself
   * or the issue's rubric ("siblingIssueDisplayedFrom").
   */
  public enum Type {
    CATEGORY,
    RUBRIC
  }

  /**
   * Stays CATEGORY when "siblingIssueDisplayedFrom" is absent or holds any value other than
   * "RUBRIC".
   */
  private Type siblingType = Type.CATEGORY;

  public IssueCategory(String categoryId) {
    super(categoryId);
  }

  /**
   * Same keys and defaults as IssueRubric.fillObjectFromJSON, plus "siblingIssueDisplayedFrom".
   */
  @Override
  public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
    super.fillObjectFromJSON(jsonObject);
    // Only the exact, case-sensitive "RUBRIC" picks RUBRIC. A missing key reads as "" and so gives
    // CATEGORY, as does "rubric".
    siblingType = TextUtils.equals(jsonObject.optString("siblingIssueDisplayedFrom"), "RUBRIC")
        ? Type.RUBRIC : Type.CATEGORY;
  }

  public String getCategoryId() {
    // A category keeps its id in the rubric id field, so equality and hashing go by it.
    return getRubricId();
  }

  public String getCategoryName() {
    return getRubricName();
  }

  public Type getSiblingType() {
    return siblingType;
  }
}
