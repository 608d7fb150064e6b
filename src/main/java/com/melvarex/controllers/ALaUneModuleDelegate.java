/*
 * Shows one featured issue in an ALaUneView and keeps it in step with the shared issue data. The
 * caller must run configureALaUneView first, because it stores the entry and view that
 * refreshALaUne and handleDownloadEvent later read. refreshALaUne looks up the issue by the
 * entry's content id in the shared data holder, builds a fresh adapter from it and binds that
 * adapter to the view. Download events only touch the cover layer of that same issue, and a tap on
 * the view opens that issue by its content id.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.TriangleViewBinder;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.Issue;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.R;
import com.melvarex.views.overview.ALaUneView;

public class ALaUneModuleDelegate extends ContextWrapper {

    private ALaUneEntry aLaUneEntry;
    private final GenericMagDataHolder genericMagDataHolder;
    private ALaUneView aLaUneView;
    private ALaUneView.ALaUneViewAdapter aLaUneViewAdapter;
    private Issue aLaUneIssue;
    /**
     * Reads aLaUneIssue when the tap happens, not when the lambda is created, so it opens
     * whichever issue the last refresh loaded.
     */
    private final ALaUneView.ALaUneViewCallback aLaUneViewCallback = () -> {
        UIAction goToIssueViewAction = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
        goToIssueViewAction.addParameter("contentId", aLaUneIssue.contentId);
        UIActionManager.performUIAction(getBaseContext(), goToIssueViewAction);
    };

    public ALaUneModuleDelegate(Context base) {
        super(base);
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        // Starts with an empty Issue so aLaUneIssue is never null before the first refresh
        // replaces it.
        aLaUneIssue = new Issue();
    }

    public void configureALaUneView(@NonNull ALaUneEntry aLaUneEntry, @NonNull ALaUneView aLaUneView)
    {
        this.aLaUneEntry = aLaUneEntry;
        this.aLaUneView = aLaUneView;
        this.aLaUneView.setALaUneViewCallback(aLaUneViewCallback);
        refreshALaUne();
    }

    /**
     * Each call builds a new adapter rather than editing the old one, so nothing from the previous
     * issue carries over.
     */
    public void refreshALaUne()
    {
        // Retrieve our aLaUne issue from the data holder so that we can show its cover.
        aLaUneIssue = genericMagDataHolder.getIssueByContentId(aLaUneEntry.contentId);
        // Instantiate the new ALaUneViewAdapter
        aLaUneViewAdapter = new ALaUneView.ALaUneViewAdapter();
        // Assign the associated values of the aLaUneViewAdapter
        aLaUneViewAdapter.rubricName = aLaUneEntry.title;
        aLaUneViewAdapter.coverUrl = aLaUneIssue.coverHDURL;
        aLaUneViewAdapter.placeHolderUrl = aLaUneIssue.coverURL;
        aLaUneViewAdapter.coverSpareUrl = aLaUneIssue.coverHDSpareURL;
        aLaUneViewAdapter.coverTimestamp = aLaUneIssue.coverTimestamp;
        // Assign coverLayerView adapter data by using the IssueBinderVisitor
        aLaUneViewAdapter.coverLayerViewAdapter =
                new IssueBinderVisitor(aLaUneIssue).getAdapterForCoverLayerView();
        // Assign triangleViewAdapter data using the TriangleViewBinder.getTriangleViewAdapterForIssue method.
        aLaUneViewAdapter.triangleViewAdapter =
                new TriangleViewBinder().getTriangleViewAdapterForIssue(aLaUneIssue);
        aLaUneViewAdapter.coverName = aLaUneIssue.issueName;
        // Assign accesibilityDescription data.
        aLaUneViewAdapter.accessibilityDescription = getString(R.string.access_a_la_une_description, aLaUneEntry.title, aLaUneIssue.issueName);
        // Finally, send the viewadapter to the ALaUneView's bindAdapterToView method.
        aLaUneView.bindAdapterToView(aLaUneViewAdapter);
    }

    public void handleDownloadEvent(IssueDownloadEvent downloadEvent)
    {
        // Events for any other issue are ignored, so only downloads of the featured issue change
        // this view.
        if(!TextUtils.equals(downloadEvent.getIssueContentId(), aLaUneIssue.contentId)) {
            return;
        }

        new DownloadEventVisitor(downloadEvent).visit(aLaUneView.getCoverLayerView());
        // The visitor has already updated the view directly. The adapter is rebuilt from the issue
        // so the stored adapter matches the new download state, but it is not rebound here.
        aLaUneViewAdapter.coverLayerViewAdapter =
                new IssueBinderVisitor(aLaUneIssue).getAdapterForCoverLayerView();
    }

}
