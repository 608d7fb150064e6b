package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;

import com.melvarex.events.CorporateLoginEvent;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateData;
import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Signs in to a corporate (kiosk) account, by login and password or by the profile given by the
 * web login. The token the server answers is kept in {@link CorporateData} and then sent as
 * kioskUserToken with the catalogue calls; when the signed-in account or its token changes, a
 * {@link CorporateLoginEvent} tells the app to reload them.
 */
public class CorporateLoginManager extends ContextWrapper {

    /**
     * Kept for the answer: the login stands in when the server returns none, and the password is
     * stored with the account.
     */
    private String login;
    private String password;

    private final SecureDataHandler secureDataHandler;
    /**
     * Held weakly, like the editor login's, so a closed screen is not kept alive by a pending call.
     */
    private WeakReference<CorporateLoginManagerCallback> corporateLoginManagerCallbackWeakReference;

    public interface CorporateLoginManagerCallback {
        void connectedToCorporateWithMessage(String message);
        void failedToConnectWithMessage(String errorMessage);
    }

    public CorporateLoginManager(Context base) {
        super(base);
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        // Starts out empty, so the null checks on get() hold before any callback is set.
        corporateLoginManagerCallbackWeakReference = new WeakReference<>(null);
    }

    public void setCorporateLoginManagerCallback(CorporateLoginManagerCallback corporateLoginManagerCallback) {
        this.corporateLoginManagerCallbackWeakReference = new WeakReference<>(corporateLoginManagerCallback);
    }

    public void connectToCorporate(String login, String password) {
        this.login = login;
        this.password = password;
        Map<String, String> params = new HashMap<>();
        params.put("login", login);
        params.put("password", password);
        callLoginWebservice(AppParameters.LOGIN_TO_CORPORATE_URL, params);
    }

    /**
     * The profile comes from the redirection that ends the web login; the account then has no
     * password of its own.
     */
    public void connectToCorporateByProfile(String profile) {
        // The profile stands in as the login until the server answers with the account's own.
        this.login = profile;
        this.password = "";
        Map<String, String> params = new HashMap<>();
        params.put("profile", profile);
        callLoginWebservice(AppParameters.LOGIN_TO_CORPORATE_BY_PROFILE_URL, params);
    }

    private void callLoginWebservice(String url, Map<String, String> params) {
        // Application context, so a pending call does not keep the screen that created this
        // manager.
        new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), url)
                .withParameters(params).responseCallback(webserviceProxyCallback).build().callWebservice();
    }

    private void notifyFailure(String errorMessage) {
        if (corporateLoginManagerCallbackWeakReference.get() != null) {
            corporateLoginManagerCallbackWeakReference.get().failedToConnectWithMessage(errorMessage);
        }
    }

    private final WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {
        @Override
        public void onJSONObjectReturned(WebserviceProxy.WebserviceResult result) {
            JSONObject data = result.responseJsonObject;
            CorporateData corporateData = secureDataHandler.getCorporateData();
            // optString gives "" when the key is missing, so an answer without a token stores an
            // empty one.
            String token = data.optString("kioskUserToken");
            CorporateData.CorporateAccount previousAccount = corporateData.getSignedInCorporateAccount();
            // The startup re-login of the same account changes nothing, so it reloads nothing.
            boolean loginStateChanged = !previousAccount.isAccountSignedIn() || !TextUtils.equals(previousAccount.getCorporateToken(), token);
            // A profile login is shown under the account login the server gives for it.
            corporateData.signInCorporateAccount(data.optString("login", login), password, token);
            // Only 1 turns protection on; a missing key gives 0 through optInt and turns it off.
            corporateData.setSessionProtectionEnabled(data.optInt("sessionProtection") == 1);
            // Saved before the event is posted, so whatever reloads on the event reads the new
            // token.
            secureDataHandler.saveData();
            if (loginStateChanged) {
                EventBus.getDefault().post(new CorporateLoginEvent());
            }

            String message = data.optString("message");
            // An empty or whitespace-only server message falls back to the generic success text.
            if (Utils.isEmptyString(message)) {
                message = getString(R.string.editor_login_successful);
            }
            if (corporateLoginManagerCallbackWeakReference.get() != null) {
                corporateLoginManagerCallbackWeakReference.get().connectedToCorporateWithMessage(message);
            }
        }

        @Override
        public void onServiceError(WebserviceProxy.WebserviceResult result) {
            // A service error may come with no body; then, as with an empty errorMessage, the
            // support text is shown.
            String errorMessage = result.responseJsonObject == null ? null : result.responseJsonObject.optString("errorMessage");
            notifyFailure(Utils.isEmptyString(errorMessage) ? getString(R.string.error_contact_support) : errorMessage);
        }

        @Override
        public void onNetworkError(WebserviceProxy.WebserviceResult result) {
            // A network error while the network is reachable points at the server, so the user is
            // sent to support instead.
            notifyFailure(getString(Utils.isNetworkReachable(getBaseContext()) ? R.string.error_contact_support : R.string.error_no_network));
        }
    };
}
