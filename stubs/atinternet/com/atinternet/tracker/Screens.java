package com.atinternet.tracker;

/**
 * STAND-IN for the AT Internet tracker SDK (see ATInternet): makes screen hits.
 */
public class Screens {

    Screens() {
    }

    public Screen add(String name) {
        return new Screen();
    }

    public Screen add(String name, String chapter1) {
        return new Screen();
    }

    public Screen add(String name, String chapter1, String chapter2) {
        return new Screen();
    }
}
