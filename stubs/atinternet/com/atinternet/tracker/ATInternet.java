package com.atinternet.tracker;

/**
 * STAND-IN for the AT Internet tracker SDK (not served): only the members the app calls. It keeps
 * one default tracker and sends no hit anywhere.
 */
public class ATInternet {

    private static ATInternet instance;

    private final Tracker defaultTracker = new Tracker();

    public static synchronized ATInternet getInstance() {
        if (instance == null) {
            instance = new ATInternet();
        }
        return instance;
    }

    public Tracker getDefaultTracker() {
        return defaultTracker;
    }
}
