package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;

import com.melvarex.JSONParsers.FetchContentJSONParser;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateData;
import com.melvarex.model.Issue;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.utils.WebserviceProxy;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Checks with the server whether an issue on the device has changed before it is read. A newer
 * version is downloaded again (the issue then waits in the download queue); otherwise, or when the
 * check fails, the callback runs so the issue on the device is opened.
 */
public class CheckContentUpdateManager extends ContextWrapper implements WebserviceProxy.WebserviceProxyCallback {

    private Runnable issueUpdateManagerCallback;
    /**
     * Kept for the answer, which does not say which issue it is about.
     */
    private Issue checkedIssue;

    public CheckContentUpdateManager(Context base) {
        super(base);
    }

    public void setIssueUpdateManagerCallback(Runnable issueUpdateManagerCallback) {
        this.issueUpdateManagerCallback = issueUpdateManagerCallback;
    }

    public void checkUpdateForOnDeviceIssue(Issue issue) {
        checkedIssue = issue;
        Map<String, String> params = new HashMap<>();
        // Both values go as one-element JSON arrays, such as contentIds ["abc"] and contentTs
        // [1234].
        params.put("contentIds", new JSONArray(Collections.singletonList(issue.contentId)).toString());
        params.put("contentTs", new JSONArray(Collections.singletonList(issue.issueTimestamp)).toString());
        CorporateData.CorporateAccount corporateAccount = SecureDataHandler.getSecureDataHandler().getCorporateData().getSignedInCorporateAccount();
        // The token is sent only while a corporate account is signed in.
        if (corporateAccount.isAccountSignedIn()) {
            params.put("kioskUserToken", corporateAccount.getCorporateToken());
        }

        new WebserviceProxy.WebserviceProxyBuilder(getBaseContext(), AppParameters.CHECK_CONTENT_UPDATE_URL)
                .withParameters(params)
                .responseCallback(this)
                .build()
                .callWebservice();
    }

    @Override
    public void onJSONObjectReturned(WebserviceProxy.WebserviceResult webserviceResult) {
        try {
            // The answer updates the shared issue list first, so the lookup below sees the
            // server's timestamp.
            if (FetchContentJSONParser.parseIssuesList(webserviceResult.responseJsonObject)) {
                EventBus.getDefault().post(new DataLoadedEvent());
            }
        } catch (JSONException e) {
            // A parse error is only reported; the lookup then uses the list as it was, and the
            // issue normally opens as it is.
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }

        Issue latestIssue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(checkedIssue.contentId);
        // Only a strictly newer timestamp downloads again, and then the callback does not run. An
        // issue the list no longer has is opened as it is.
        if (!latestIssue.isNil() && latestIssue.issueTimestamp > checkedIssue.issueTimestamp) {
            DownloadManager.getDownloadManager().downloadIssue(latestIssue);
        } else {
            runCallback();
        }
    }

    /**
     * When the check cannot be made, the issue on the device is opened.
     */
    @Override
    public void onNetworkError(WebserviceProxy.WebserviceResult webserviceResult) {
        runCallback();
    }

    @Override
    public void onServiceError(WebserviceProxy.WebserviceResult webserviceResult) {
        runCallback();
    }

    private void runCallback() {
        if (issueUpdateManagerCallback != null) {
            issueUpdateManagerCallback.run();
        }
    }
}
