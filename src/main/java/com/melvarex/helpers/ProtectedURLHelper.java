/*
 * Adds time-stamped, signed query parameters to web-link and RSS article URLs, except when the
 * protection type is NONE. Both public builders go through buildProtectedUrl and pass a lambda
 * that selects the native token function; the per-algorithm secret also comes from native code.
 * The token is SHA-1 hashed, signed with HMAC using that secret, and appended with the timestamp,
 * subscription type and optional login.
 */
package com.melvarex.helpers;

import android.net.Uri;

import com.melvarex.model.AppParameters;
import com.melvarex.model.ProtectionAlgoType;
import com.melvarex.utils.Utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class ProtectedURLHelper {


    /**
     * Lets both builders share one signing flow while supplying different native token calls; the
     * web-link lambda ignores subscriptionType.
     */
    private interface TokenResolver {
        String resolveToken(String timestamp, String activeLogin, String subscriptionType);
    }

    public interface ProtectedURLResolver {
        String resolveProtectedUrl();
    }


    public static String buildProtectedWebLink(String categoryUrl, ProtectionAlgoType protectionAlgoType) {
        return buildProtectedUrl(categoryUrl, protectionAlgoType,
                (timestamp, activeLogin, subscriptionType) -> getTokenForWebLink(timestamp, activeLogin, AppParameters.APP_ID));
    }

    public static String buildRssArticleProtectedUrl(String rssArticleUrl, String rssCategoryURL, ProtectionAlgoType protectionAlgoType) {
        return buildProtectedUrl(rssArticleUrl, protectionAlgoType,
                (timestamp, activeLogin, subscriptionType) -> getTokenForRSSWithIndex(timestamp, activeLogin, subscriptionType, rssCategoryURL, AppParameters.APP_ID, protectionAlgoType.ordinal()));
    }



    public static String getProtectionAlgorithmSecret(ProtectionAlgoType protectionAlgoType) {
        return getProtectionAlgorithmSecretByIndex(protectionAlgoType.ordinal());
    }

    private static String buildProtectedUrl(String urlToProtect, ProtectionAlgoType protectionAlgoType, TokenResolver tokenResolver) {
        if (protectionAlgoType == ProtectionAlgoType.NONE) {
            return urlToProtect;
        }
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        // The same timestamp string feeds both the token and the query parameter, so the two
        // match.
        String timestamp = Long.toString(System.currentTimeMillis());
        String activeLogin = secureDataHandler.getActiveEditorSubscription().getEditorSubscriptionLogin();
        String subscriptionType;
        // Maps store subscription and editor connection to one of four labels, for example store
        // only gives "STORE".
        if (secureDataHandler.hasActiveStoreSubscription() && secureDataHandler.getActiveEditorSubscription().isConnectedToEditor()) {
            subscriptionType = "STORE_AND_EDITOR";
        } else if (secureDataHandler.hasActiveStoreSubscription() && !secureDataHandler.getActiveEditorSubscription().isConnectedToEditor()) {
            subscriptionType = "STORE";
        } else if (!secureDataHandler.hasActiveStoreSubscription() && secureDataHandler.getActiveEditorSubscription().isConnectedToEditor()) {
            subscriptionType = "EDITOR";
        } else {
            subscriptionType = "NONE";
        }
        String token;

        token = tokenResolver.resolveToken(timestamp, activeLogin, subscriptionType);

        // An empty token from native code leaves the URL unchanged.
        if (token.isEmpty()) {
            return urlToProtect;
        }
        String tokenHashed;
        String hashedSign;
        tokenHashed = Utils.sha1(token);
        try {
            getProtectionAlgorithmSecret(protectionAlgoType);
            hashedSign = Utils.HMAC(tokenHashed, getProtectionAlgorithmSecret(protectionAlgoType));
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // On HMAC failure the sign parameter is an empty string while the other parameters are
            // still appended.
            e.printStackTrace();
            hashedSign = "";
        }
        // Uri.Builder encodes the values and keeps any query already on the URL.
        Uri.Builder builder = Uri.parse(urlToProtect)
                .buildUpon()
                .appendQueryParameter("token", tokenHashed)
                .appendQueryParameter("sign", hashedSign)
                .appendQueryParameter("timestamp", timestamp)
                .appendQueryParameter("subscriptionType", subscriptionType);
        if (activeLogin != null && !activeLogin.isEmpty()) {
            builder.appendQueryParameter("login", activeLogin);
        }
        return builder.build().toString();
    }

    /**
     * Implemented in native code through JNI.
     */
    private native static String getTokenForWebLink(String timestamp, String activeLogin, String appId);

    private native static String getTokenForRSSWithIndex(String timestamp, String activeLogin, String subscriptionType, String url, String appId, int protectionAlgoTypeIndex);

    private native static String getProtectionAlgorithmSecretByIndex(int protectionAlgoTypeIndex);

}
