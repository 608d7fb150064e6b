package com.melvarex.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One issue found by fetchSearchContents, with the (1-based) pages that match. Results are equal
 * when their content ids are, and sort by the server's optional "rank"; a stable sort keeps the
 * server order among equal ranks.
 */
public class SearchResult implements Comparable<SearchResult> {

  private String contentId;
  private int rank;
  private final List<Integer> pages = new ArrayList<>();

  public void fillObjectFromJSON(JSONObject jsonForSearchResult) throws JSONException {
    // getString throws when "contentId" is missing.
    contentId = jsonForSearchResult.getString("contentId");
    // A missing rank is 0, so unranked results sort before positive ranks.
    rank = jsonForSearchResult.optInt("rank");
    pages.clear();
    JSONArray pagesArray = jsonForSearchResult.optJSONArray("pages");
    for (int i = 0; i < (pagesArray == null ? 0 : pagesArray.length()); i++) {
      pages.add(pagesArray.getInt(i));
    }
  }

  public String getContentId() {
    return contentId;
  }

  /**
   * The matching pages; the same list as getPagesNumberList, so sorting one sorts both.
   */
  public List<Integer> getResultPageList() {
    return pages;
  }

  public List<Integer> getPagesNumberList() {
    return pages;
  }

  @Override
  public int compareTo(SearchResult other) {
    // Sorts by ascending rank. Integer.compare cannot overflow the way subtraction could.
    return Integer.compare(rank, other.rank);
  }

  @Override
  public boolean equals(Object obj) {
    // Only contentId is compared. Rank and pages are not.
    return obj instanceof SearchResult && TextUtils.equals(contentId, ((SearchResult) obj).contentId);
  }

  @Override
  public int hashCode() {
    return contentId == null ? 0 : contentId.hashCode();
  }
}
