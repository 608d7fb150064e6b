package com.atinternet.tracker;

/**
 * STAND-IN for the AT Internet tracker SDK (see ATInternet): the visitor id hits would carry.
 */
public class IdentifiedVisitor {

    private final Tracker tracker;

    IdentifiedVisitor(Tracker tracker) {
        this.tracker = tracker;
    }

    /**
     * visitorId is dropped here; the SDK keeps it for later hits.
     */
    public Tracker set(String visitorId) {
        return tracker;
    }

    public Tracker unset() {
        return tracker;
    }
}
