/*
 * Keeps a reader's editor subscription: login, password, connection flag, profile, user id,
 * subscription periods that each list rubric ids, and ids of delivered content. It round-trips
 * through fillObjectFromJSON and parseToJSON, and answers whether a date falls inside a period for
 * a rubric or whether a content id was delivered. Disconnecting through
 * setConnectedToEditor(false) wipes the credentials and both lists but keeps profile and user id.
 */
package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorSubscription implements JSONParcelable {

  private String editorSubscriptionLogin = "";
  private String editorSubscriptionPassword = "";
  private String profile;
  private String userId;
  private boolean isConnectedToEditor;
  private final List<SubscriptionPeriod> subscriptionPeriodList = new ArrayList<>();
  private final List<String> deliveredContentIds = new ArrayList<>();

  @Override
  public void fillObjectFromJSON(JSONObject jo) {
    // getString and getBoolean throw when a key is missing; the exception is only printed, and
    // fields already read keep their new values while the rest stay as they were.
    try {
      editorSubscriptionLogin = jo.getString("editorSubscriptionLogin");
      editorSubscriptionPassword =
          jo.getString("editorSubscriptionPassword");
      isConnectedToEditor = jo.getBoolean("isConnectedToEditor");
      profile = jo.optString("profile");
      userId = jo.optString("userId");

      // Lists are replaced only when the key is present and not null, so an absent or null key
      // leaves the current periods untouched.
      if (jo.has("periods") &&
          !jo.isNull("periods")) {
        final JSONArray periodArray = jo.getJSONArray("periods");

        if (!subscriptionPeriodList.isEmpty()) {
          subscriptionPeriodList.clear();
        }

        for (int index = 0; index < periodArray.length(); index++) {
          final SubscriptionPeriod subscriptionPeriod = new SubscriptionPeriod();
          // A period missing startDate or endDate throws here, so the loop stops with a partial
          // list and the issues array below is not read.
          subscriptionPeriod.fillObjectFromJSON(periodArray.getJSONObject(index));
          subscriptionPeriodList.add(subscriptionPeriod);
        }
      }

      if (jo.has("issues") &&
          !jo.isNull("issues")) {
        final JSONArray contentIdArray = jo.getJSONArray("issues");

        if (!deliveredContentIds.isEmpty()) {
          deliveredContentIds.clear();
        }

        for (int index = 0; index < contentIdArray.length(); index++) {
          deliveredContentIds.add(contentIdArray.getString(index));
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public JSONObject parseToJSON() {
    JSONObject editorSubscriptionJSONObject = new JSONObject();

    try {
      editorSubscriptionJSONObject.put("editorSubscriptionLogin", editorSubscriptionLogin);
      editorSubscriptionJSONObject.put("editorSubscriptionPassword", editorSubscriptionPassword);
      editorSubscriptionJSONObject.put("isConnectedToEditor", isConnectedToEditor);

      // Empty profile and user id are left out; a later fill reads them back as empty strings
      // through optString.
      if (!Utils.isEmptyString(profile)) {
        editorSubscriptionJSONObject.put("profile", profile);
      }

      if (!Utils.isEmptyString(userId)) {
        editorSubscriptionJSONObject.put("userId", userId);
      }

      // Empty lists are omitted, and fillObjectFromJSON keeps its current lists when the key is
      // absent.
      if (!subscriptionPeriodList.isEmpty()) {
        JSONArray subscriptionPeriodJSONFormatList = new JSONArray();

        for (SubscriptionPeriod subscriptionPeriod : subscriptionPeriodList) {
          subscriptionPeriodJSONFormatList.put(subscriptionPeriod.parseToJSON());
        }

        editorSubscriptionJSONObject.put("periods", subscriptionPeriodJSONFormatList);
      }

      if (!deliveredContentIds.isEmpty()) {
        final JSONArray deliveredContentIdsJSONFormat = new JSONArray(deliveredContentIds);
        editorSubscriptionJSONObject.put("issues", deliveredContentIdsJSONFormat);
      }

    } catch (JSONException e) {
      e.printStackTrace();
      // Callers get null instead of a partial object when any put fails.
      editorSubscriptionJSONObject = null;
    }
    return editorSubscriptionJSONObject;
  }

  public String getEditorSubscriptionLogin() {
    return Utils.isEmptyString(editorSubscriptionLogin) ? "" : editorSubscriptionLogin;
  }

  public String getEditorSubscriptionPassword() {
    return Utils.isEmptyString(editorSubscriptionPassword) ? "" : editorSubscriptionPassword;
  }

  /**
   * Empty arguments are ignored, so this can set but never clear a credential; clearing goes
   * through setConnectedToEditor(false).
   */
  public void setEditorSubscriptionCredentials(String login, String password) {
    if (!Utils.isEmptyString(login)) {
      editorSubscriptionLogin = login;
    }
    if (!Utils.isEmptyString(password)) {
      editorSubscriptionPassword = password;
    }
  }

  public boolean isConnectedToEditor() {
    return isConnectedToEditor;
  }

  public void setConnectedToEditor(boolean connectedToEditor) {
    isConnectedToEditor = connectedToEditor;

    if (!connectedToEditor) {
      clearData();
    }
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public String getProfile() {
    return profile;
  }

  public void setProfile(String profile) {
    this.profile = profile;
  }

  /**
   * Merges by date pair: periods are equal when start and end match, so a rubric is added to an
   * existing period instead of creating a twin. Returns true only when the rubric is new for that
   * period; for example adding (s, e, r1) gives true, repeating it gives false, and then (s, e,
   * r2) gives true with the period holding r1 and r2.
   */
  public boolean addSubscriptionPeriod(String startDate, String endDate, String rubric) {
    final SubscriptionPeriod subscriptionPeriod = new SubscriptionPeriod();
    subscriptionPeriod.startDate = startDate;
    subscriptionPeriod.endDate = endDate;

    SubscriptionPeriod subscriptionPeriodInstance;
    // contains and indexOf both rely on SubscriptionPeriod.equals, which ignores the rubric list.
    if (subscriptionPeriodList.contains(subscriptionPeriod)) {
      final int subscriptionPeriodIndex = subscriptionPeriodList.indexOf(subscriptionPeriod);
      subscriptionPeriodInstance = subscriptionPeriodList.get(subscriptionPeriodIndex);
    } else {
      subscriptionPeriodList.add(subscriptionPeriod);
      subscriptionPeriodInstance = subscriptionPeriod;
    }

    if (!subscriptionPeriodInstance.relatedRubricsList.contains(rubric)) {
      subscriptionPeriodInstance.relatedRubricsList.add(rubric);
      return true;
    } else {
      return false;
    }
  }

  public List<SubscriptionPeriod> getAvailablePeriodsList() {
    return subscriptionPeriodList;
  }

  public List<String> getAvailableContentIdList() {
    return deliveredContentIds;
  }

  /**
   * Bounds are inclusive and the first period that lists the rubric and spans the date wins; with
   * start "b" and end "d", the date "d" gives compareTo 0 against the end and so matches.
   */
  public boolean isDateWithinEditorSubscriptionPeriod(String rubricId, String date) {
    // Dates are compared as strings, so they must share a sortable format
    for (SubscriptionPeriod period : subscriptionPeriodList) {
      if (period.relatedRubricsList.contains(rubricId) && date.compareTo(period.startDate) >= 0 &&
          date.compareTo(period.endDate) <= 0) {
        return true;
      }

    }
    return false;
  }

  public boolean isContentDeliveredByEditorSubscription(String contentId) {
    return deliveredContentIds.contains(contentId);
  }

  private void clearData() {
    subscriptionPeriodList.clear();
    deliveredContentIds.clear();
    editorSubscriptionLogin = "";
    editorSubscriptionPassword = "";
  }

  /**
   * Replaces the whole delivered list with the given ids rather than appending to it.
   */
  public void addDeliveredContentIds(List<String> contentIdList) {
    if (!deliveredContentIds.isEmpty()) {
      deliveredContentIds.clear();
    }
    deliveredContentIds.addAll(contentIdList);
  }

  /**
   * One subscription window as start and end strings plus the rubric ids it covers.
   */
  public static class SubscriptionPeriod implements JSONParcelable {
    private String startDate;
    private String endDate;
    private final List<String> relatedRubricsList = new ArrayList<>();

    public String getStartDate() {
      return startDate;
    }

    public String getEndDate() {
      return endDate;
    }

    public List<String> getRelatedRubricsList() {
      return relatedRubricsList;
    }

    /**
     * Unlike the outer class, this throws JSONException to its caller, and it appends rubrics
     * without clearing, so filling the same object twice doubles them.
     */
    @Override
    public void fillObjectFromJSON(JSONObject jo) throws JSONException {
      startDate = jo.getString("startDate");
      endDate = jo.getString("endDate");

      if (jo.has("rubrics") &&
          !jo.isNull("rubrics")) {
        final JSONArray rubricIdArray = jo.getJSONArray("rubrics");
        for (int index = 0; index < rubricIdArray.length(); index++) {
          relatedRubricsList.add(rubricIdArray.getString(index));
        }
      }

    }

    @Override
    public JSONObject parseToJSON() {
      JSONObject subscriptionPeriodObject = new JSONObject();

      try {
        subscriptionPeriodObject.put("startDate", startDate);
        subscriptionPeriodObject.put("endDate", endDate);

        if (!relatedRubricsList.isEmpty()) {
          JSONArray relatedRubricsJSONFormatList = new JSONArray();

          for (String relatedRubricName : relatedRubricsList) {
            relatedRubricsJSONFormatList.put(relatedRubricName);
          }

          subscriptionPeriodObject.put("rubrics", relatedRubricsJSONFormatList);
        }

      } catch (JSONException e) {
        e.printStackTrace();
        subscriptionPeriodObject = null;
      }

      return subscriptionPeriodObject;
    }

    /**
     * Equality uses only the two dates, compared with TextUtils.equals so two null dates count as
     * equal; rubrics do not take part.
     */
    @Override
    public boolean equals(Object obj) {
      if (getClass() != obj.getClass()) {
        return false;
      }
      final SubscriptionPeriod subscriptionPeriod = (SubscriptionPeriod) obj;
      return TextUtils.equals(subscriptionPeriod.startDate, startDate) && TextUtils.equals(
          subscriptionPeriod.endDate, endDate);
    }
  }

}
