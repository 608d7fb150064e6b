package com.melvarex.petrolette;

/**
 * Set on MainActivity by a fragment that wants the back button first.
 */
public interface BackButtonDelegate
{
    /**
     * @return true when the press was handled, so MainActivity does nothing more with it
     */
    boolean onBackButtonPressedEventHandled();
}
