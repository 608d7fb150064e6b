/*
 * Models an overview entry that shows a set of banner images with an auto-scroll period, each
 * image filled from a JSON object with its two image URLs and a parsed UI action.
 */
package com.melvarex.model;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BannerEntry extends OverviewEntry {

  /**
   * Final and created once; the getter hands out this same list, so callers that change it change
   * the entry.
   */
  private final List<BannerImage> bannerImageList = new ArrayList<>();

  public int autoScrollPeriodInSeconds;

  public void addBannerImageEntry(BannerImage bannerImageItem) {
    bannerImageList.add(bannerImageItem);
  }

  public List<BannerImage> getBannerImageList() {
    return bannerImageList;
  }

  public static class BannerImage implements JSONParcelable {
    private String backgroundImageUrl;
    private String foregroundImageUrl;
    private UIAction action;

    @Override
    public void fillObjectFromJSON(JSONObject jo) {
      // optString yields an empty string for a missing key rather than null, and that empty string
      // also reaches the action parser.
      backgroundImageUrl = jo.optString("backgroundImageUrl");
      foregroundImageUrl = jo.optString("foregroundImageUrl");
      action = UIActionParser.parseUIAction(jo.optString("action"));
    }

    @Override
    public JSONObject parseToJSON() {
      return new JSONObject();
    }

    public String getBackgroundImageUrl() {
      return backgroundImageUrl;
    }

    public String getForegroundImageUrl() {
      return foregroundImageUrl;
    }

    public UIAction getAction() {
      return action;
    }
  }

}
