package com.melvarex.stubs.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native library behind WebserviceProxy.getWebServiceToken, which hides the
 * request-signing secret and is not served: it answers "", so the token sent is the SHA-1 of an
 * empty string (the backend stand-in ignores it). Registered for every test in
 * robolectric.properties.
 */
@Implements(className = "com.melvarex.utils.WebserviceProxy", isInAndroidSdk = false)
public class ShadowWebserviceProxy {

    @Implementation
    protected static String getWebServiceToken(String service, String timestamp, String appId, String random) {
        return "";
    }
}
