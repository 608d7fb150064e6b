/*
 * Logs a user in to an editor subscription through the webservice and applies the reply to the
 * active EditorSubscription held by SecureDataHandler. loginToEditorSubscription keeps the
 * credentials in fields and sends the request. The shared callback then merges subscription
 * periods and delivered issue ids, stores the credentials, profile and user id, saves, and posts
 * an UnlockContentEvent when something changed. Service and network failures become a message for
 * the listener. The listener is held weakly, so results are dropped when none was set or it has
 * been collected. logoutEditorSubscription marks the subscription disconnected, posts the event,
 * records an analytics property and saves.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;

import com.melvarex.events.UnlockContentEvent;
import com.melvarex.model.AppParameters;
import com.melvarex.model.EditorSubscription;
import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interacts with the webservice to log in to a user's editor account
 */
public class EditorSubscriptionManager extends ContextWrapper {

    /**
     * Hold the credentials of the most recent login call; the response handler stores whatever
     * they hold when it runs.
     */
    private String login;
    private String password;

    private final SecureDataHandler secureDataHandler;
    /**
     * Starts as a reference to null, so get() can be checked before any listener is set.
     */
    private WeakReference<EditorSubscriptionManagerCallback> editorSubscriptionManagerCallbackWeakReference;

    public interface EditorSubscriptionManagerCallback {
        void connectedToEditorSubscriptionWithMessage(String message);
        void failedToConnectWithMessage(String message);
    }

    public EditorSubscriptionManager(Context base) {
        super(base);
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        editorSubscriptionManagerCallbackWeakReference = new WeakReference<>(null);
    }

    public void setEditorSubscriptionManagerCallback(EditorSubscriptionManagerCallback editorSubscriptionManagerCallback) {
        this.editorSubscriptionManagerCallbackWeakReference = new WeakReference<>(editorSubscriptionManagerCallback);
    }

    public void loginToEditorSubscription(String login, String password) {
        Map<String, String> params = new HashMap<>();
        this.login = login;
        this.password = password;
        params.put("login", this.login);
        params.put("password", this.password);
        new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.LOGIN_TO_EDITOR_URL)
                .withParameters(params).responseCallback(webserviceProxyCallback).build().callWebservice();
    }

    /**
     * Changes the active subscription in memory, tells UnlockContentEvent subscribers about the
     * access change, then saves.
     */
    public void logoutEditorSubscription() {
        secureDataHandler.getActiveEditorSubscription().setConnectedToEditor(false);
        EventBus.getDefault().post(new UnlockContentEvent());
        AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("abonnement_éditeur", "déconnecté");
        secureDataHandler.saveData();
    }

    /**
     * A field initializer, so it exists before the constructor body runs and before any login call
     * can use it.
     */
    private final WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {
        @Override
        public void onJSONObjectReturned(WebserviceProxy.WebserviceResult result) {
            try {
                parseWebServiceResponse(result.responseJsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                if (editorSubscriptionManagerCallbackWeakReference.get() != null) {
                    editorSubscriptionManagerCallbackWeakReference.get().failedToConnectWithMessage(getString(R.string.error_contact_support));
                }
            }
        }

        @Override
        public void onServiceError(WebserviceProxy.WebserviceResult result) {
            // errorCode defaults to 99 when absent. Example: {"errorCode":1} while connected logs
            // out first, then reports the failure. A client that is already disconnected skips the
            // extra event and save.
            int errorCode = result.responseJsonObject.optInt("errorCode", 99);
            if (errorCode == 1) {
                if (secureDataHandler.getActiveEditorSubscription().isConnectedToEditor()) {
                    logoutEditorSubscription();
                }
            }
            String errorMessage = getString(R.string.error_contact_support);
            // A non-empty server errorMessage replaces the generic text.
            String errorReason = result.responseJsonObject.optString("errorMessage");
            if (!Utils.isEmptyString(errorReason)) {
                errorMessage = errorReason;
            }
            if (editorSubscriptionManagerCallbackWeakReference.get() != null) {
                editorSubscriptionManagerCallbackWeakReference.get().failedToConnectWithMessage(errorMessage);
            }
        }

        @Override
        public void onNetworkError(WebserviceProxy.WebserviceResult result) {
            String errorMessage = getString(R.string.error_contact_support);
            // The no-network message is chosen only when the network is unreachable at callback
            // time.
            if (!Utils.isNetworkReachable(getBaseContext())) {
                errorMessage = getString(R.string.error_no_network);
            }
            if (editorSubscriptionManagerCallbackWeakReference.get() != null) {
                editorSubscriptionManagerCallbackWeakReference.get().failedToConnectWithMessage(errorMessage);
            }
        }

        private void parseWebServiceResponse(JSONObject webserviceJsonObject) throws JSONException {
            EditorSubscription editorSubscription = secureDataHandler.getActiveEditorSubscription();
            boolean fullRefreshNeeded = false;
            // Expects an object mapping each rubric name to an array of date ranges. Example:
            // {"sport":[{"startDate":a,"endDate":b}]} leads to one addSubscriptionPeriod(a, b,
            // "sport"). A refresh is needed if any call returns true.
            if (webserviceJsonObject.has("rubrics")) {
                JSONObject rubricsObject = webserviceJsonObject.getJSONObject("rubrics");
                // names() returns null for an empty object, which holds no rubric.
                JSONArray rubrics = rubricsObject.names();
                for (int i = 0; i < (rubrics == null ? 0 : rubrics.length()); i++) {
                    String rubric = rubrics.getString(i);
                    JSONArray rubricArray = rubricsObject.getJSONArray(rubric);
                    for (int j = 0; j < rubricArray.length(); j++) {
                        JSONObject rubricDateRange = rubricArray.getJSONObject(j);
                        if (editorSubscription.addSubscriptionPeriod(rubricDateRange.getString("startDate"),
                                rubricDateRange.getString("endDate"),
                                rubric)) {
                            fullRefreshNeeded = true;
                        }
                    }
                }
            }
            if (webserviceJsonObject.has("issues")) {
                JSONArray issuesJsonArray = webserviceJsonObject.getJSONArray("issues");
                List<String> issuesIdsList = new ArrayList<>();
                for (int j = 0; j < issuesJsonArray.length(); j++) {
                    issuesIdsList.add(issuesJsonArray.getString(j));
                }
                // When the delivered ids differ from the current available list, the whole new
                // list is added and a refresh is flagged.
                boolean sameIssuesList = Utils.compareTwoStringLists(editorSubscription.getAvailableContentIdList(), issuesIdsList);
                if (!sameIssuesList) {
                    editorSubscription.addDeliveredContentIds(issuesIdsList);
                    fullRefreshNeeded = true;
                }
            }
            // optString gives an empty string for a missing key, which falls back to the default
            // success message.
            String message = webserviceJsonObject.optString("message");
            if (Utils.isEmptyString(message)) {
                message = getString(R.string.editor_login_successful);
            }

            // Credentials and the connected flag are set on every parsed success, even when no
            // period or issue changed.
            editorSubscription.setEditorSubscriptionCredentials(login, password);
            editorSubscription.setConnectedToEditor(true);
            String profiles = webserviceJsonObject.optString("profiles");
            if (!Utils.isEmptyString(profiles)) {
                editorSubscription.setProfile(profiles);
            }
            String userId = webserviceJsonObject.optString("userId");
            if (!Utils.isEmptyString(userId)) {
                editorSubscription.setUserId(userId);
            }
            // Saving comes before the event and the listener callback, so both run after the new
            // state is stored.
            secureDataHandler.saveData();
            AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("abonnement_éditeur", "connecté");
            if (fullRefreshNeeded) {
                EventBus.getDefault().post(new UnlockContentEvent());
            }
            if (editorSubscriptionManagerCallbackWeakReference.get() != null) {
                editorSubscriptionManagerCallbackWeakReference.get().connectedToEditorSubscriptionWithMessage(message);
            }
        }
    };
}
