/*
 * Builds a dialog that cannot be cancelled and has two buttons. Both buttons go through
 * saveAnswer; the customize button then asks UIActionManager to open the consent screen.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.model.AppParameters;
import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;

/**
 * Invitation au consentement affichée au premier chargement : "Accepter" garde les autorisations
 * (activées par défaut), "Paramétrer" ouvre l'écran de consentement. Les deux réponses enregistrent
 * answer_cookies_advice_key_name, si bien que l'invitation ne revient plus.
 */
public class ConsentPopup extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // With this off, back and outside taps cannot close the dialog, so it only goes away
        // through a button that saves an answer.
        setCancelable(false);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.consent_screen_title)
                .setMessage(Utils.textFromHtml(AppParameters.CONSENT_POPUP_TEXT))
                .setPositiveButton(R.string.consent_accept, (dialog, which) -> saveAnswer())
                .setNegativeButton(R.string.consent_customize, (dialog, which) -> {
                    // Saved before the consent screen opens. ConsentFragment writes the same key
                    // again when it appears, which does no harm since the value is the same.
                    saveAnswer();
                    UIActionManager.performUIAction(requireActivity(), new UIAction(UIAction.UIActionType.OPEN_CONSENT_VIEW));
                })
                .create();
    }

    /**
     * Writes to the default shared preferences, the same store ConsentFragment uses, so both
     * classes read and write one flag.
     */
    private void saveAnswer() {
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                .putBoolean(getString(R.string.answer_cookies_advice_key_name), true).apply();
    }
}
