package com.atinternet.tracker;

import java.util.Map;

/**
 * STAND-IN for the AT Internet tracker (see ATInternet): takes its configuration and makes screen
 * hits; nothing is sent.
 */
public class Tracker {

    private final IdentifiedVisitor identifiedVisitor = new IdentifiedVisitor(this);
    private final Screens screens = new Screens();

    Tracker() {
    }

    /**
     * conf and sync are ignored and the callback runs at once; the SDK applies the configuration.
     */
    public void setConfig(Map<String, Object> conf, SetConfigCallback callback, boolean... sync) {
        if (callback != null) {
            callback.setConfigEnd();
        }
    }

    public IdentifiedVisitor IdentifiedVisitor() {
        return identifiedVisitor;
    }

    public Screens Screens() {
        return screens;
    }
}
