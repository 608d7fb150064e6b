package com.atinternet.tracker;

/**
 * STAND-IN for the AT Internet tracker SDK (see ATInternet): a screen hit, optionally carrying an
 * internal search; nothing is sent.
 */
public class Screen {

    Screen() {
    }

    public void sendView() {
    }

    public Object InternalSearch(String keyword, int resultScreenNumber) {
        return this;
    }
}
