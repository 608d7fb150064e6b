package com.melvarex.views.widget;

/**
 * Called when the back button of a full screen layout is pressed.
 */
public interface BackPressedCallback {

    void onBackButtonPressed();
}
