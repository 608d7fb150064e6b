package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One theme of an issue's table of contents with its articles; the default theme holds the
 * articles that have no theme, and is shown without a header.
 */
public class IssueTableOfContentsTheme {

  private final List<ArticleEntry> articlesList = new ArrayList<>();
  private boolean defaultTheme;

  public String themeTitle;

  /**
   * Reads {"themeTitle", "default", "articles":[{"title", "description"}]}.
   */
  public void fillObjectFromJSON(JSONObject jo) {
    themeTitle = jo.optString("themeTitle");
    // False when the key is absent.
    defaultTheme = jo.optBoolean("default");
    JSONArray articles = jo.optJSONArray("articles");
    // A missing "articles" leaves the list as it was. The list is never cleared, so filling twice
    // appends the articles again.
    for (int i = 0; articles != null && i < articles.length(); i++) {
      JSONObject article = articles.optJSONObject(i);
      ArticleEntry articleEntry = new ArticleEntry();
      articleEntry.title = article.optString("title");
      articleEntry.description = article.optString("description");
      articlesList.add(articleEntry);
    }
  }

  public List<ArticleEntry> getArticlesList() {
    return articlesList;
  }

  public boolean isDefaultTheme() {
    return defaultTheme;
  }

  public static class ArticleEntry {
    public String title;
    public String description;
  }

}
