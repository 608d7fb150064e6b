/*
 * Turns one download event into cover view updates: the event is fixed when the visitor is built,
 * and each visit overload reads its state. The issue cover overload first updates that cover's
 * layer, then looks up the issue to mark it readable once it is on storage.
 */
package com.melvarex.helpers;

import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.model.Issue;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;

public class DownloadEventVisitor {

    private final IssueDownloadEvent event;

    public DownloadEventVisitor(IssueDownloadEvent event) {
        this.event = event;
    }

    public void visit(CoverLayerView coverLayerView) {
        // Only these cases change the layer's visibility; PAUSED leaves it as it was, and a state
        // with no case makes no change at all.
        switch (event.getDownloadState()) {
            case PENDING:
                coverLayerView.showLayer();
                coverLayerView.setWaitingForDownload(true);
                break;
            case STARTED:
                coverLayerView.showLayer();
                coverLayerView.setWaitingForDownload(false);
                coverLayerView.setPaused(false);
                coverLayerView.setProgress(event.getProgress());
                break;
            // Unlike STARTED, this leaves the waiting flag as it was before.
            case RUNNING:
                coverLayerView.showLayer();
                coverLayerView.setPaused(false);
                coverLayerView.setProgress(event.getProgress());
                break;
            // Every ending state, whether it succeeded or not, hides the layer.
            case SUCCESSFUL:
            case FAILED:
            case PENDING_CANCELLED:
            case DOWNLOAD_CANCELLED:
                coverLayerView.hideLayer();
                break;
            case PAUSED:
                coverLayerView.setPaused(true);
                break;
        }
    }

    public void visit(IssueCoverView issueCoverView) {
        final CoverLayerView coverLayerView = issueCoverView.getCoverLayerView();
        visit(coverLayerView);

        final Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(event.getIssueContentId());
        final LocalStorageManager localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        // This turns the readable icon on but never turns it off.
        if (localStorageManager.isIssueOnStorage(issue)) {
            issueCoverView.setIssueReadableIcon(true);
        }
    }
}
