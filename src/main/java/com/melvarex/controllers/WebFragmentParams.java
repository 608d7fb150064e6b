/*
 * Immutable values that tell WebFragment what to show: a guid and a title used for the toolbar and
 * screen logging, either inline HTML or a resolver that yields the URL to load, an optional share
 * URL that enables sharing, and a flag that stops a reload after unlock. The Builder collects the
 * values and the constructor copies them once into final fields.
 */
package com.melvarex.controllers;

import com.melvarex.helpers.ProtectedURLHelper;

public class WebFragmentParams {

    private final String guid;

    private final String title;

    private final String htmlData;

    private final String sharedURL;

    /**
     * When true, WebFragment does not reload its content on an unlock event. It is false unless
     * the builder sets it.
     */
    private final boolean unlockContentEventHandled;

    /**
     * Used only when htmlData is empty, by WebFragment's callUrl.
     */
    private final ProtectedURLHelper.ProtectedURLResolver protectedURLResolver;

    public WebFragmentParams(Builder builder) {
        this.guid = builder.guid;
        this.title = builder.title;
        this.htmlData = builder.htmlData;
        this.sharedURL = builder.sharedURL;
        this.unlockContentEventHandled = builder.unlockContentEventHandled;
        this.protectedURLResolver = builder.protectedURLResolver;
    }

    public String getGuid() {
        return guid;
    }

    public String getTitle() {
        return title;
    }

    public String getHtmlData() {
        return htmlData;
    }

    public String getSharedURL() {
        return sharedURL;
    }

    public boolean isUnlockContentEventHandled() {
        return unlockContentEventHandled;
    }

    public ProtectedURLHelper.ProtectedURLResolver getProtectedURLResolver() {
        return protectedURLResolver;
    }

    /**
     * Unset fields stay null and the flag stays false. build does no checks, so callers choose
     * which fields matter. Each with method returns the same builder for chaining.
     */
    public static class Builder {
        private String guid;
        private String title;
        private String htmlData;
        private String sharedURL;
        private boolean unlockContentEventHandled;
        private ProtectedURLHelper.ProtectedURLResolver protectedURLResolver;

        public Builder withGuid(String guid) {
            this.guid = guid;
            return this;
        }

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder withHtmlData(String htmlData) {
            this.htmlData = htmlData;
            return this;
        }

        public Builder withSharedURL(String sharedURL) {
            this.sharedURL = sharedURL;
            return this;
        }

        public Builder withUnlockContentEventHandled(boolean unlockContentEventHandled) {
            this.unlockContentEventHandled = unlockContentEventHandled;
            return this;
        }

        public Builder withProtectedURLResolver(ProtectedURLHelper.ProtectedURLResolver protectedURLResolver) {
            this.protectedURLResolver = protectedURLResolver;
            return this;
        }

        public WebFragmentParams build() {
            return new WebFragmentParams(this);
        }

    }
}
