package com.atinternet.tracker;

/**
 * STAND-IN for the AT Internet tracker SDK (see ATInternet): told when a configuration is set.
 */
public interface SetConfigCallback {
    void setConfigEnd();
}
