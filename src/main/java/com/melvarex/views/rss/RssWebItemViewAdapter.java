package com.melvarex.views.rss;

/**
 * Data shown by one RSS item cell (RssLargeItemView or RssSmallItemView).
 */
public class RssWebItemViewAdapter {
    /**
     * The title is a CharSequence so it can carry styled text. The other texts are plain strings.
     */
    public CharSequence title;
    public String description;
    public String imageUrl;
    public String tag;
    public String time;
    public String author;
    public String authorDescription;
    public String comments;
    public boolean areCommentsClickable;
    public boolean isLockVisible;
    public String accessibilityDescription;
}
