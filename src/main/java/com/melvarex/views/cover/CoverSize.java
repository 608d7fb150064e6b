package com.melvarex.views.cover;

/**
 * Size class of a cover: thumbnails in lists are SMALL, the cover of the issue details header is
 * LARGE. The cover layer scales its controls with it.
 */
public enum CoverSize {
    /**
     * SMALL is the cover layer's default; LARGE gives a larger pause button.
     */
    SMALL,
    LARGE
}
