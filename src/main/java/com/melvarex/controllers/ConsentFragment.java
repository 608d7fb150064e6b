/*
 * Keeps two stores of the user's consent in step: the default shared preferences, which persist
 * each choice across launches, and the static flags of AppParameters, which the running app reads.
 * onViewCreated reads the saved answers into a ConsentView adapter. After that, every switch
 * change goes through the consentViewCallback field, which writes both stores in the same call.
 */
package com.melvarex.controllers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.melvarex.model.AppParameters;
import com.melvarex.petrolette.R;
import com.melvarex.views.plus.ConsentView;

/**
 * Écran de consentement : chaque interrupteur enregistre sa clé authorise_* (lue par MainActivity
 * au démarrage) et met à jour le drapeau correspondant d'AppParameters. Ouvrir cet écran vaut
 * réponse à l'invitation de consentement.
 */
public class ConsentFragment extends Fragment {

    /**
     * Assigned in onViewCreated. The callback methods use it, so they depend on the view having
     * been created before any switch can fire.
     */
    private SharedPreferences sharedPreferences;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.consent_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        // Saved with apply(), which writes asynchronously. The flag counts as answered even if the
        // user leaves without touching a switch.
        sharedPreferences.edit().putBoolean(getString(R.string.answer_cookies_advice_key_name), true).apply();

        ConsentView consentView = view.findViewById(R.id.consent_view);
        // Le callback doit être posé avant le remplissage : sans lui, ConsentView ignore les changements
        consentView.setConsentViewCallback(consentViewCallback);

        ConsentView.ConsentViewAdapter adapter = new ConsentView.ConsentViewAdapter();
        // Only the tracking row gets an enabled flag from AppParameters. The analytics and
        // reporting rows are given a description and a checked state only.
        adapter.trackingEnabled = AppParameters.CONSENT_TRACKING_ENABLED;
        adapter.trackingDescription = AppParameters.CONSENT_FOR_TRACKING;
        // A key that was never written reads as true, so each switch starts checked until the user
        // turns it off. The analytics and reporting keys below use the same default.
        adapter.trackingChecked = sharedPreferences.getBoolean(getString(R.string.authorise_tracking_key_name), true);
        adapter.analyticsDescription = AppParameters.CONSENT_FOR_ANALYTICS;
        adapter.analyticsChecked = sharedPreferences.getBoolean(getString(R.string.authorise_analytics_key_name), true);
        adapter.reportingDescription = AppParameters.CONSENT_FOR_ERROR_REPORTING;
        adapter.reportingChecked = sharedPreferences.getBoolean(getString(R.string.authorise_reporting_key_name), true);
        consentView.bindAdapterToView(adapter);
    }

    /**
     * Each handler first sets the AppParameters flag for the current session, then stores the same
     * value under its authorise_* key for later launches, so the flag and the key hold the same
     * value.
     */
    private final ConsentView.ConsentViewCallback consentViewCallback = new ConsentView.ConsentViewCallback() {
        @Override
        public void onTrackingSwitched(boolean checked) {
            AppParameters.DATA_TRACKING_ACTIVATED = checked;
            sharedPreferences.edit().putBoolean(getString(R.string.authorise_tracking_key_name), checked).apply();
        }

        @Override
        public void onAnalyticsSwitched(boolean checked) {
            AppParameters.ANALYTICS_GATHERING_ACTIVATED = checked;
            sharedPreferences.edit().putBoolean(getString(R.string.authorise_analytics_key_name), checked).apply();
        }

        @Override
        public void onReportingSwitched(boolean checked) {
            AppParameters.ERROR_REPORTING_ACTIVATED = checked;
            sharedPreferences.edit().putBoolean(getString(R.string.authorise_reporting_key_name), checked).apply();
        }
    };
}
