/*
 * Wraps a single POST endpoint called through the shared Volley request queue and reports the
 * outcome to a caller through WebserviceProxyCallback. WebserviceProxyBuilder gathers the URL,
 * form parameters, callback, task code and options, and build() returns an immutable proxy.
 * callWebservice() may first skip the call when the throttle window has not passed, then queues a
 * request whose getBody() adds standard device fields and a fresh token to the parameter map. The
 * response listener reads the status, stores the success time in shared preferences, may write the
 * encrypted response to a file that getCachedData() reads back, and picks a callback.
 */
package com.melvarex.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.core.os.HandlerCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.melvarex.actions.MonitoringManager;
import com.melvarex.model.AppParameters;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.R;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ContextWrapper over the application context supplied by the builder, so file, preference
 * and resource calls never hold an activity.
 */
public class WebserviceProxy extends ContextWrapper {

    //initialisation of error code
    public static final int SYSTEM_ERROR = -1;
    /**
     * Error codes placed in WebserviceResult.errorCode; a successful result keeps the int default
     * of 0.
     */
    public static final int NETWORK_ERROR = -11;
    public static final int DEFAULT_ERROR_CODE = 99;

    /**
     * Both flags are fixed at build time; the builder leaves them false unless it is told
     * otherwise.
     */
    private final boolean minimumDelayBetweenCallsApplied;
    private final boolean responseSavedInInternalStorage;
    private final Map<String, String> parameters;
    /**
     * The callback is held weakly, so the caller must keep its own strong reference or every
     * result is dropped.
     */
    private final WeakReference<WebserviceProxyCallback> webserviceProxyCallbackWeakReference;
    private final String urlString;
    private final int taskCode;
    private final SharedPreferences systemPrefs;
    private final String lastCallTimePrefName;

    /**
     * Reads everything from the builder once; the file name and preference key below depend on
     * urlString and parameters, so those two must be assigned first.
     */
    private WebserviceProxy(WebserviceProxyBuilder builder) {
        super(builder.context);
        urlString = builder.urlString;
        minimumDelayBetweenCallsApplied = builder.minimumDelayBetweenCallsApplied;
        responseSavedInInternalStorage = builder.responseSavedToInternalStorage;
        // A caller map is used as the same object rather than a copy, so the keys added by
        // getBody() also show up in the caller's map.
        if (builder.parameters == null) {
            parameters = new HashMap<>();
        } else {
            parameters = builder.parameters;
        }
        webserviceProxyCallbackWeakReference = builder.webserviceProxyCallbackWeakReference;
        taskCode = builder.taskCode;
        // One private preferences file is shared by all proxies and holds only the last-success
        // timestamps.
        systemPrefs = getApplicationContext().getSharedPreferences("system_prefs", Context.MODE_PRIVATE);
        // The key comes from the service file name, so proxies with the same URL and the same
        // kiosk mode share one throttle timestamp.
        lastCallTimePrefName = String.format("%s_last_call", getServiceFileName());
    }

    /**
     * Get the cached JSONObject
     *
     * @return the cached JSONObject
     */
    public JSONObject getCachedData() throws JSONException {
        // Parses the whole stored response and returns only its "data" object, or an empty object
        // when there is none; content that is not JSON throws JSONException.
        return getDataJsonObject(new JSONObject(
                GenericFileUtils.readEncryptedFileFromInternalStorage(getBaseContext(), getServiceFileName())));
    }

    /**
     * Call the web service asynchronously
     */
    public void callWebservice() {

        // When throttling is on and the window has not passed, the call returns without any
        // callback, so callers get no signal in that case.
        if (minimumDelayBetweenCallsApplied && !minimumDelayBetweenCallsElapsed()) {
            return;
        }

        // The null body argument leaves the payload to the getBody() override below, which sends
        // form-encoded parameters instead of JSON.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, urlString, null, jsonObjectResponse -> {
            // Without a live callback the response is ignored, and then neither the timestamp nor
            // the cache file is updated.
            if (this.webserviceProxyCallbackWeakReference.get() == null) {
                return;
            }
            Log.d("LOG_VOLLEY ", String.format("%s => %s", urlString, jsonObjectResponse.toString()));
            // Callers receive only the "data" part; the full response is used for the status
            // check, monitoring and caching.
            JSONObject dataJsonObject = getDataJsonObject(jsonObjectResponse);
            // A missing status counts as 0 and is treated as success; only the value 1 is routed
            // to onServiceError.
            int status = jsonObjectResponse.optInt("status", 0);
            WebserviceResult webserviceResult = new WebserviceResult();
            webserviceResult.responseJsonObject = dataJsonObject;
            webserviceResult.taskCode = taskCode;
            // The timestamp is written only on the success branch, so a failed call does not delay
            // the next attempt.
            if (status == 1) {
                webserviceProxyCallbackWeakReference.get().onServiceError(webserviceResult);
                sendMonitoringMessage(jsonObjectResponse.toString());
            } else {
                // Stores the wall-clock time, which, unlike the uptime, goes on across reboots.
                systemPrefs.edit().putLong(lastCallTimePrefName, System.currentTimeMillis()).apply();
                // File reading, hashing and writing run off the response thread, and the callback
                // is posted back to the main looper afterwards.
                if (responseSavedInInternalStorage) {
                    Utils.executeTask(() -> {
                        // Compares the hash of the stored text with the hash of the new full
                        // response, so the file is rewritten and dataRefreshed set only when the
                        // content changed.
                        final boolean dataRefreshed = !TextUtils.equals(Utils.sha1(GenericFileUtils.readEncryptedFileFromInternalStorage(getBaseContext(), getServiceFileName())),
                                Utils.sha1(jsonObjectResponse.toString()));
                        if (dataRefreshed) {
                            GenericFileUtils.saveEncryptedDataInPrivateStorage(getBaseContext(), getServiceFileName(), jsonObjectResponse.toString());
                        }
                        webserviceResult.dataRefreshed = dataRefreshed;
                        // We need to send callback to the main thread to update UI
                        HandlerCompat.createAsync(Looper.getMainLooper()).post(() -> {
                            // The callback is fetched again because it may have been collected
                            // while the background task ran.
                            WebserviceProxyCallback callback = webserviceProxyCallbackWeakReference.get();
                            if (callback != null) {
                                callback.onJSONObjectReturned(webserviceResult);
                            }
                        });
                    });
                } else {
                    // Without caching, dataRefreshed stays false and the callback runs directly on
                    // the thread that delivered the response.
                    webserviceProxyCallbackWeakReference.get().onJSONObjectReturned(webserviceResult);
                }
            }
        }, error -> {
            // Errors also go unreported once the callback has been collected.
            if (this.webserviceProxyCallbackWeakReference.get() == null) {
                return;
            }
            //Test Case 1 No internet - TimeoutError/NetworkError
            // => Network Error
            //Test Case 2 Server Error - code 500
            // => Network Error
            //Test Case 3 Any other error
            // => Service Error
            final int errorCode;
            // Timeouts and connection failures give -11 and HTTP 500 gives -1; both of these go to
            // onNetworkError, and every other error gives 99 and goes to onServiceError.
            if (error instanceof TimeoutError || error instanceof NetworkError) {
                //Test Case 1
                errorCode = NETWORK_ERROR;
            } else if (error.networkResponse != null && error.networkResponse.statusCode == 500) {
                //Test Case 2
                errorCode = SYSTEM_ERROR;
            } else {
                //Test case 3
                errorCode = DEFAULT_ERROR_CODE;
            }
            WebserviceResult webserviceResult = new WebserviceResult();
            webserviceResult.taskCode = taskCode;
            webserviceResult.errorCode = errorCode;
            // Only the 99 case is reported to monitoring, with the Volley error message as text.
            if (errorCode == DEFAULT_ERROR_CODE) {
                sendMonitoringMessage(error.getMessage());
                webserviceProxyCallbackWeakReference.get().onServiceError(webserviceResult);
            } else {
                webserviceProxyCallbackWeakReference.get().onNetworkError(webserviceResult);

            }
        }) {
            @Override
            public String getBodyContentType() {
                // The charset matches the encoding used by encodeParameters, so the server decodes
                // the body with the same charset.
                return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
            }

            @Override
            public byte[] getBody() {
                // Runs each time the body is built, so the standard fields and a new random,
                // timestamp and token overwrite the previous values under the same keys.
                addStandardPropertiesToMap(getBaseContext(), parameters);
                addTokenRelatedParams();
                Log.e("parameters", String.format("%s => %s", urlString, parameters.toString()));
                // The size check cannot fail once the fields above are added; an encoding error
                // falls through to a null body.
                if (parameters.size() > 0) {
                    try {
                        return encodeParameters(parameters, getParamsEncoding());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        };

        // A 30 s socket timeout, so a server that stops answering ends in a network error. With
        // no retries and a backoff of 0.0 Volley never resends the request. Each call therefore
        // carries exactly one token.
        req.setRetryPolicy(new DefaultRetryPolicy(30000, -1, 0.0F));
        // The URL is the tag, which cancelWebserviceCall() uses to find the request.
        req.setTag(urlString);
        // The request is queued asynchronously; callWebservice() returns right away and results
        // arrive through the listeners.
        GenericMagDataHolder.getSharedInstance().getVolleyRequestQueue().add(req);
    }

    private void sendMonitoringMessage(String errorMessage) {
        // Joins the URL, the error text, all parameters (token included) and the device model and
        // maker with " => " separators.
        String message = String.format("%s => %s => %s => %s", urlString, errorMessage, parameters.toString(), String.format("%s / %s", Build.MODEL, Build.MANUFACTURER));
        MonitoringManager.sendMonitoringMessage(getBaseContext(), MonitoringManager.MonitoringActionType.DATA_PARSING_ERROR, message);
    }

    /**
     * Builds "key=value" pairs joined by '&'; for example {a=1, b=x y} in UTF-8 gives "a=1&b=x+y",
     * because URLEncoder turns spaces into '+'.
     */
    private byte[] encodeParameters(Map<String, String> params, String paramsEncoding) throws UnsupportedEncodingException {
        StringBuilder encodedParams = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
            encodedParams.append('=');
            encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
            encodedParams.append('&');
        }
        // Removes the trailing '&' left by the loop; an empty map gives an empty byte array.
        if (encodedParams.length() > 0) {
            encodedParams.setLength(encodedParams.length() - 1);
        }
        return encodedParams.toString().getBytes(paramsEncoding);
    }

    /**
     * Cancel the web service call
     */
    public void cancelWebserviceCall() {
        // Cancels every queued request with this URL tag, including those made by other proxies
        // for the same URL.
        GenericMagDataHolder.getSharedInstance().getVolleyRequestQueue().cancelAll(urlString);
    }

    /**
     * The name is guessed from the URL alone and then gets the prefix "corporate_" when a
     * "kioskUserToken" parameter is present, so kiosk and normal responses use separate cache
     * files and throttle keys.
     */
    private String getServiceFileName() {
        String fileName = URLUtil.guessFileName(urlString, null, null);
        for (String parametersKey : parameters.keySet()) {
            if (TextUtils.equals(parametersKey, "kioskUserToken")) {
                fileName = String.format("%s_%s", "corporate", fileName);
                break;
            }
        }
        return fileName;
    }

    /**
     * A missing or non-object "data" value gives an empty object, so callers never receive null
     * here.
     */
    private JSONObject getDataJsonObject(JSONObject responseJsonObject) {
        JSONObject dataJsonObject = responseJsonObject.optJSONObject("data");
        return dataJsonObject == null ? new JSONObject() : dataJsonObject;
    }

    /**
     * Returns 0 when no successful call has been recorded, which the throttle check treats as long
     * expired.
     */
    private long getLastCallTimestamp() {
        return systemPrefs.getLong(lastCallTimePrefName, 0);
    }

    private boolean minimumDelayBetweenCallsElapsed() {
        final long currentTimeInMillis = System.currentTimeMillis();
        // Both times come from currentTimeMillis, and the difference is truncated to whole seconds.
        // A stored 0 (no call yet) gives the time since 1970, which opens the throttle. The
        // comparison is strictly greater than REFRESH_DATA_FREQ_IN_SECONDS.
        final long elapsedTimeSinceLastCall = TimeUnit.MILLISECONDS.toSeconds(currentTimeInMillis - getLastCallTimestamp());
        return elapsedTimeSinceLastCall > AppParameters.REFRESH_DATA_FREQ_IN_SECONDS;
    }

    /**
     * Public and static, so other requests can add the same device fields; existing values under
     * these keys are replaced.
     */
    public static void addStandardPropertiesToMap(Context context, Map<String, String> webserviceProperties) {
        webserviceProperties.put("appId", AppParameters.APP_ID);
        webserviceProperties.put("locale", Locale.getDefault().getLanguage());
        webserviceProperties.put("os", "ANDROID");
        // Gives "T" when the boolean resource marks a tablet and "S" otherwise.
        webserviceProperties.put("deviceType", context.getResources().getBoolean(R.bool.deviceIsATablet) ? "T" : "S");
        // Locale.US keeps the density as ASCII digits whatever the device language is.
        webserviceProperties.put("screenResolution", String.format(Locale.US, "%d", context.getResources().getDisplayMetrics().densityDpi));
        webserviceProperties.put("uuId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        webserviceProperties.put("version", "5.6.1");
        // Sends 1 or 0 from the build-time flag.
        webserviceProperties.put("readerMode", String.valueOf(AppParameters.IS_MOZZO_READER_DEVICE ? 1 : 0));
    }

    private void addTokenRelatedParams() {
        // nextInt(1000000000) gives 0 to 999999999, so adding 100000 yields 100000 to 1000099999,
        // which is still below the int maximum.
        final String random = Integer.toString(new Random().nextInt(1000000000) + 100000);
        parameters.put("random", random);
        final String currentTs = Long.toString(System.currentTimeMillis());
        parameters.put("currentTs", currentTs);
        // The native result, computed from the URL, timestamp, app id and random value, passes
        // through Utils.sha1 before it is sent, so the server gets the three inputs plus the
        // derived token.
        final String token = Utils.sha1(getWebServiceToken(urlString, currentTs, AppParameters.APP_ID, random));
        parameters.put("token", token);
    }

    /**
     * Implemented in native code, which has to be loaded before the first request body is built.
     */
    private static native String getWebServiceToken(String service, String d, String appId, String random);

    /**
     * Plain holder passed to every callback; responseJsonObject stays null on the error paths and
     * errorCode stays 0 on success.
     */
    public static final class WebserviceResult {
        public JSONObject responseJsonObject;
        public int taskCode;
        public int errorCode;
        public boolean dataRefreshed;
    }

    /**
     * Exactly one of the three methods is called per delivered response, and none when the
     * callback has been collected or the call was throttled.
     */
    public interface WebserviceProxyCallback {
        void onJSONObjectReturned(WebserviceResult webserviceResult);

        void onNetworkError(WebserviceResult webserviceResult);

        void onServiceError(WebserviceResult webserviceResult);
    }

    /**
     * Only the context and URL are required; everything else has a default, and build() can be
     * called several times to make independent proxies.
     */
    public static class WebserviceProxyBuilder {
        private final Context context;
        private final String urlString;
        private Map<String, String> parameters;
        private WeakReference<WebserviceProxyCallback> webserviceProxyCallbackWeakReference;
        private boolean responseSavedToInternalStorage;
        private boolean minimumDelayBetweenCallsApplied;
        /**
         * -1 marks a result whose caller set no task code.
         */
        private int taskCode = -1;

        public WebserviceProxyBuilder(Context context, String urlString) {
            // Stores the application context so a proxy built from an activity does not keep that
            // activity alive.
            this.context = context.getApplicationContext();
            this.urlString = urlString;
            // Starts with an empty reference, so a proxy built without responseCallback() drops
            // all results.
            webserviceProxyCallbackWeakReference = new WeakReference<>(null);
        }

        public WebserviceProxyBuilder withParameters(Map<String, String> parameters) {
            this.parameters = parameters;
            return this;
        }

        public WebserviceProxyBuilder saveToInternalStorage() {
            responseSavedToInternalStorage = true;
            return this;
        }

        public WebserviceProxyBuilder applyDelayBetweenCalls(boolean minimumDelayBetweenCallsApplied) {
            this.minimumDelayBetweenCallsApplied = minimumDelayBetweenCallsApplied;
            return this;
        }

        public WebserviceProxyBuilder responseCallback(WebserviceProxyCallback webserviceProxyCallback) {
            // Wraps the callback weakly; a lambda or anonymous instance with no other reference
            // may be collected before the response arrives.
            this.webserviceProxyCallbackWeakReference = new WeakReference<>(webserviceProxyCallback);
            return this;
        }

        public WebserviceProxyBuilder withTaskCode(int taskCode) {
            this.taskCode = taskCode;
            return this;
        }

        public WebserviceProxy build() {
            return new WebserviceProxy(this);
        }
    }
}
