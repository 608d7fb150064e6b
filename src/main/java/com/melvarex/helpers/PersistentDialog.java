/*
 * Puts the title, message and button label in the fragment's arguments, which the fragment system
 * restores on re-creation, and builds the non-cancelable AlertDialog from them in onCreateDialog.
 * The click action lives only in a field set by newInstance.
 */
package com.melvarex.helpers;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Dialog the user cannot cancel: a title, a message and one button running an action. The action
 * is not kept across a re-creation of the fragment; the button then only closes the dialog.
 */
public class PersistentDialog extends DialogFragment {

    private static final String TITLE_KEY = "title";
    private static final String MESSAGE_KEY = "message";
    private static final String BUTTON_TITLE_KEY = "button_title";

    private Runnable buttonAction;

    /**
     * buttonTitle is a string resource id passed to setPositiveButton, so it has to name an
     * existing string.
     */
    public static PersistentDialog newInstance(String title, String message, int buttonTitle, Runnable buttonAction) {
        PersistentDialog persistentDialog = new PersistentDialog();
        Bundle arguments = new Bundle();
        arguments.putString(TITLE_KEY, title);
        arguments.putString(MESSAGE_KEY, message);
        arguments.putInt(BUTTON_TITLE_KEY, buttonTitle);
        persistentDialog.setArguments(arguments);
        persistentDialog.buttonAction = buttonAction;
        return persistentDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // With cancelable off, neither the back button nor a touch outside closes the dialog; only
        // its button does.
        setCancelable(false);
        // Throws when the fragment was not made through newInstance, since nothing else sets the
        // arguments.
        Bundle arguments = requireArguments();
        return new AlertDialog.Builder(requireContext())
                .setTitle(arguments.getString(TITLE_KEY))
                .setMessage(arguments.getString(MESSAGE_KEY))
                .setPositiveButton(arguments.getInt(BUTTON_TITLE_KEY), (dialog, which) -> {
                    if (buttonAction != null) {
                        buttonAction.run();
                    }
                })
                .create();
    }
}
