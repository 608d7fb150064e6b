/*
 * Fills the preference screen from R.xml.preferences and adds click handlers: the consent entry
 * runs a UIAction, and the restore entry opens a dialog through an OnBillingEventAction. Between
 * onResume and onPause, the fragment listens both for SharedPreferences changes and for EventBus
 * billing events. Changed keys are mapped to AppParameters fields, analytics and a
 * PushActivationEvent, or to a file path reset. Billing results go back to the same
 * OnBillingEventAction that started the restore.
 */
package com.melvarex.controllers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.PushActivationEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AppParameters;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Écran des paramètres : push, Wi-Fi uniquement, stockage externe, accès au consentement et à la
 * restauration des achats. Les valeurs sont enregistrées par la librairie preference dans les
 * SharedPreferences par défaut, lues au démarrage par MainActivity ; les changements sont aussi
 * reportés tout de suite dans AppParameters.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Created in onCreatePreferences, which runs before onResume registers on the bus, so it is
     * set before any billing event can reach it.
     */
    private OnBillingEventAction onBillingEventAction;

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);

        // The key must exist in R.xml.preferences, because findPreference returns null for an
        // unknown key.
        Preference consentPreference = findPreference(getString(R.string.consent_preference_key_name));
        consentPreference.setOnPreferenceClickListener(preference -> {
            UIActionManager.performUIAction(requireActivity(), new UIAction(UIAction.UIActionType.OPEN_CONSENT_VIEW));
            return true;
        });

        Preference restorePreference = findPreference(getString(R.string.restore_preference_key_name));
        onBillingEventAction = new OnBillingEventAction(requireActivity());
        restorePreference.setOnPreferenceClickListener(preference -> {
            onBillingEventAction.showRestoreDialog(R.string.restore_purchases_message, requireView());
            return true;
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same SharedPreferences and bus registrations are undone in onPause, so changes made
        // while the screen is hidden are not handled here.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * Le résultat de la restauration lancée depuis cet écran s'affiche ici, l'accueil étant alors
     * recouvert.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingEventReceived(BillingEvent billingEvent) {
        // The result is shown on this screen's view rather than the one behind it.
        onBillingEventAction.handleBillingEvent(billingEvent, requireView());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (TextUtils.equals(key, getString(R.string.activate_push_key_name))) {
            // The stored value says whether push is on, so it is inverted for PUSH_DISABLED. The
            // default of true means a missing value counts as enabled.
            AppParameters.PUSH_DISABLED = !sharedPreferences.getBoolean(key, true);
            AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("état_activation_push", AppParameters.PUSH_DISABLED ? "désactivé" : "activé");
            // Lets other listeners react to the new push state after AppParameters has been
            // updated.
            EventBus.getDefault().post(new PushActivationEvent());
        } else if (TextUtils.equals(key, getString(R.string.wifi_only_key_name))) {
            // The default of false means downloads are allowed on any network when no value is
            // stored.
            AppParameters.DOWNLOAD_ON_WIFI_ONLY = sharedPreferences.getBoolean(key, false);
        } else if (TextUtils.equals(key, getString(R.string.external_storage_key_name))) {
            // The new value is not read here. setupFilePaths is asked to work out the paths again.
            GenericMagDataHolder.getSharedInstance().setupFilePaths();
        }
    }
}
