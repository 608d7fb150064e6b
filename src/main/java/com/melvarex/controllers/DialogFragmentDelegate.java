package com.melvarex.controllers;

/**
 * Implemented by the host activity to know when a dialog fragment is shown over it.
 */
public interface DialogFragmentDelegate {

    /**
     * Called when a dialog is shown over the host; onDismissDialog is its counterpart.
     */
    void onShowDialog();

    void onDismissDialog();
}
