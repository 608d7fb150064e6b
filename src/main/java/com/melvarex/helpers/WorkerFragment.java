package com.melvarex.helpers;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.billing.BillingManager;
import com.melvarex.billing.PurchaseItemType;
import com.melvarex.events.AppDataLoadedEvent;
import com.melvarex.events.CorporateLoginEvent;
import com.melvarex.events.OverviewLoadedEvent;
import com.melvarex.model.Issue;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.utils.GenericFileUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Headless fragment added by MainActivity that runs the app startup web service chain through
 * {@link DataWebServicesHelper} and the store billing through {@link BillingManager}. It is
 * retained across the activity's re-creation, so the chain starts once, on its first attach. It
 * posts AppDataLoadedEvent and OverviewLoadedEvent; the helper itself posts
 * ContentIdListLoadedEvent and DataLoadedEvent.
 */
public class WorkerFragment extends Fragment implements DataWebServicesHelper.DataWebServicesHelperCallback {

    /**
     * Set by the constructor, so it holds the most recently created instance, whether or not it is
     * attached yet.
     */
    private static WorkerFragment workerFragment;

    private DataWebServicesHelper dataWebServicesHelper;
    private BillingManager billingManager;

    public static WorkerFragment getWorkerFragment() {
        return workerFragment;
    }

    public WorkerFragment() {
        workerFragment = this;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // As a retained fragment, onAttach runs again with each new activity; this guard keeps the
        // helper, billing and startup chain from being built and started twice.
        if (dataWebServicesHelper != null) return;

        // The helper casts its base context to MainActivity to show the offline dialog, so it is
        // built with the activity this fragment is attached to.
        dataWebServicesHelper = new DataWebServicesHelper(context);
        dataWebServicesHelper.setDataWebServicesHelperCallback(this);
        // Billing is given the application context, not the activity.
        billingManager = new BillingManager(context.getApplicationContext());

        // Issues loaded in an earlier run come back first, so the cached overview can show them.
        loadStoredContentList();
        // false: the application data call is made however recent the last one was.
        launchDataWebServicesCalls(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance, with its helper and billing, survives activity re-creation, so onCreate
        // and onDestroy run once and the EventBus registration is made only once.
        setRetainInstance(true);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /** A corporate login or logout changes the rubrics the reader may see: reload them. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCorporateLoginEvent(CorporateLoginEvent event) {
        // Notified before the relaunch, so the chain starts with the changed login state.
        dataWebServicesHelper.notifyCorporateLoginStateChanged();
        // false so the application data call is made again at once, not skipped as too recent.
        launchDataWebServicesCalls(false);
    }

    /**
     * Runs the chain: application data, rubric list, overview contents, then the update check.
     *
     * @param applyDelayBetweenCalls true to skip the application data call when the last one is
     *                               more recent than refreshDataFrequencyInSeconds
     */
    public void launchDataWebServicesCalls(boolean applyDelayBetweenCalls) {
        dataWebServicesHelper.launchDataWebServicesChainCall(applyDelayBetweenCalls);
    }

    public void fetchIssueJSONForContentIds(List<String> issuesToLoadContentIds) {
        dataWebServicesHelper.fetchIssueJSONForContentIds(issuesToLoadContentIds);
    }

    /**
     * Sets every cached issue's timestamp to 0 and checks for updates, so the server sends every
     * issue again and downloaded issues are fetched anew.
     */
    public void resetAllCachedIssuesTimestamps() {
        // Stored issues are reset as well: applyUpdatesToIssuesOnStorage downloads only when the
        // loaded timestamp is larger than the stored one, so a stored issue at 0 is fetched again.
        for (Issue issue : GenericMagDataHolder.getSharedInstance().getLoadedIssuesList()) {
            issue.issueTimestamp = 0;
        }
        for (Issue issue : LocalStorageManager.getLocalStorageManagerSharedInstance().getOnStorageIssuesList()) {
            issue.issueTimestamp = 0;
        }
        dataWebServicesHelper.checkUpdateForCachedIssuesWithMinDelayApplied();
    }

    //region Billing
    public void queryPriceForIssues(String productId) {
        billingManager.queryPriceForIssues(productId);
    }

    public void queryDetailsForSubscriptions(List<String> productIdsToQuery) {
        billingManager.queryDetailsForSubscriptions(productIdsToQuery);
    }

    public void purchaseItem(String contentId, String productId, PurchaseItemType purchaseItemType) {
        // requireActivity throws IllegalStateException when the fragment is not attached; the
        // purchase flow needs an activity.
        billingManager.purchaseItem(requireActivity(), contentId, productId, purchaseItemType);
    }

    public void purchaseSubscription(String productId) {
        billingManager.purchaseSubscription(requireActivity(), productId);
    }

    public void updateSubscription(String newProductId, String oldProductId) {
        billingManager.updateSubscription(requireActivity(), newProductId, oldProductId);
    }

    public void restorePurchasesHistory() {
        billingManager.restorePurchasesHistory();
    }
    //endregion

    //region DataWebServicesHelperCallback
    @Override
    public void onAppDataLoaded() {
        EventBus.getDefault().post(new AppDataLoadedEvent());
    }

    @Override
    public void onOverviewDataLoaded() {
        // Posted before startup is marked completed, so the first overview still offers its
        // feedback and consent popups.
        EventBus.getDefault().post(new OverviewLoadedEvent());
        GenericMagDataHolder.getSharedInstance().setAppStartupCompleted();
    }

    /**
     * Downloads again each issue on storage whose loaded copy is newer.
     */
    @Override
    public void applyUpdatesToIssuesOnStorage() {
        GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        for (Issue storedIssue : LocalStorageManager.getLocalStorageManagerSharedInstance().getOnStorageIssuesList()) {
            Issue loadedIssue = genericMagDataHolder.getIssueByContentId(storedIssue.contentId);
            // A stored issue missing from the loaded list gives a nil issue and is left alone;
            // equal timestamps mean no change.
            if (!loadedIssue.isNil() && loadedIssue.issueTimestamp > storedIssue.issueTimestamp) {
                DownloadManager.getDownloadManager().downloadIssue(loadedIssue);
            }
        }
    }
    //endregion

    private void loadStoredContentList() {
        String storedContentList = GenericFileUtils.readEncryptedFileFromInternalStorage(requireContext(), DataWebServicesHelper.LOADED_ISSUES_LIST_FILE_NAME);
        try {
            JSONArray issuesArray = new JSONArray(storedContentList);
            // A malformed entry ends the loop in the catch below; the issues added before it stay
            // in the holder.
            for (int i = 0; i < issuesArray.length(); i++) {
                Issue issue = new Issue();
                issue.fillObjectFromJSON(issuesArray.getJSONObject(i));
                GenericMagDataHolder.getSharedInstance().addIssue(issue);
            }
        } catch (JSONException e) {
            // Nothing stored yet (first run or data reset): the chain fetches the issues.
        }
    }
}
