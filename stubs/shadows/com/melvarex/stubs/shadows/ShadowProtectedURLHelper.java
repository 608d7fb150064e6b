package com.melvarex.stubs.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native library behind ProtectedURLHelper, which hides the link-protection
 * secrets and is not served: every native answers "", so no token is made and protected links are
 * opened as they are (the code's own empty-token path). Registered for every test in
 * robolectric.properties.
 */
@Implements(className = "com.melvarex.helpers.ProtectedURLHelper", isInAndroidSdk = false)
public class ShadowProtectedURLHelper {

    @Implementation
    protected static String getTokenForWebLink(String timestamp, String activeLogin, String appId) {
        return "";
    }

    @Implementation
    protected static String getTokenForRSSWithIndex(String timestamp, String activeLogin, String subscriptionType, String url, String appId, int protectionAlgoTypeIndex) {
        return "";
    }

    @Implementation
    protected static String getProtectionAlgorithmSecretByIndex(int protectionAlgoTypeIndex) {
        return "";
    }
}
