/*
 * Builds the view adapters a cover thumbnail shows for one Issue. The base adapter copies the
 * cover URLs, timestamp and title, takes ownership from SecureDataHandler and presence on disk
 * from LocalStorageManager, and adds a download-layer adapter and an accessibility description.
 * The full adapter adds a triangle adapter on top. The shared managers are fetched once at
 * construction, but every getter call reads their current state, so a new call shows the current
 * download and storage status.
 */
package com.melvarex.helpers;

import com.melvarex.model.Issue;
import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;

/**
 * Binder for an issue object
 */
public class IssueBinderVisitor {
    private final Issue issue;
    private final LocalStorageManager localStorageManager;
    private final DownloadManager downloadManager;
    private final SecureDataHandler secureDataHandler;

    public IssueBinderVisitor(Issue issue) {
        this.issue = issue;
        this.localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        this.downloadManager = DownloadManager.getDownloadManager();
        this.secureDataHandler = SecureDataHandler.getSecureDataHandler();
    }

    public IssueCoverView.IssueCoverViewAdapter getBaseAdapterForCoverThumb() {
        IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter = new IssueCoverView.IssueCoverViewAdapter();
        issueCoverViewAdapter.coverURL = issue.coverURL;
        issueCoverViewAdapter.coverSpareURL = issue.coverSpareURL;
        issueCoverViewAdapter.coverTimestamp = issue.coverTimestamp;
        issueCoverViewAdapter.title = issue.issueName;
        // The storage icon shows ownership. Readable needs both ownership and the issue being on
        // storage, so an issue on disk but not owned is not readable.
        issueCoverViewAdapter.onStorageIconVisible = secureDataHandler.isIssueOwned(issue);
        issueCoverViewAdapter.isIssueReadable = issueCoverViewAdapter.onStorageIconVisible && (localStorageManager.isIssueOnStorage(issue));
        issueCoverViewAdapter.coverLayerViewAdapter = getAdapterForCoverLayerView();
        issueCoverViewAdapter.accessibilityDescription = buildAccessibilityDescription(issueCoverViewAdapter.onStorageIconVisible,
                issueCoverViewAdapter.isIssueReadable);
        return issueCoverViewAdapter;
    }

    /**
     * Joins the formatted name and publication date, a space, then "downloaded" if readable,
     * otherwise "available" if owned, otherwise nothing, which leaves a trailing space.
     */
    private String buildAccessibilityDescription(boolean isIssueOwned, boolean isIssueReadable) {
        StringBuilder accessibilityDescription = new StringBuilder();

        accessibilityDescription.append(secureDataHandler.getString(R.string.access_issue_description, issue.issueName, Utils.timestampToDateString(issue.publicationTimestamp)));
        accessibilityDescription.append(" ");
        if(isIssueReadable) {
            accessibilityDescription.append(secureDataHandler.getString(R.string.access_downloaded));
        }
        else if(isIssueOwned) {
            accessibilityDescription.append(secureDataHandler.getString(R.string.access_available));
        }

        return accessibilityDescription.toString();
    }

    public IssueCoverView.IssueCoverViewAdapter getFullAdapterForCoverThumb() {
        IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter = getBaseAdapterForCoverThumb();
        TriangleViewBinder triangleViewBinder = new TriangleViewBinder();
        issueCoverViewAdapter.triangleViewAdapter = triangleViewBinder.getTriangleViewAdapterForIssue(issue);
        return issueCoverViewAdapter;
    }

    /**
     * If the download manager is null or the issue is not queued, the adapter keeps its initial
     * values. A queued issue that is downloading now shows progress and is paused when the
     * download is not running. Any other queued issue shows as waiting.
     */
    public CoverLayerView.CoverLayerViewAdapter getAdapterForCoverLayerView() {
        CoverLayerView.CoverLayerViewAdapter coverLayerViewAdapter = new CoverLayerView.CoverLayerViewAdapter();
        if (downloadManager != null) {
            if (downloadManager.isIssueInDownloadQueue(issue)) {
                coverLayerViewAdapter.coverLayerVisible = true;
                if (issue.equals(downloadManager.getCurrentlyDownloadingIssue())) {
                    coverLayerViewAdapter.isProgressVisible = true;
                    coverLayerViewAdapter.isWaitingForDownload = false;
                    coverLayerViewAdapter.isPaused = !downloadManager.isDownloadRunning();
                    coverLayerViewAdapter.progress = downloadManager.getCurrentlyDownloadingIssueProgress();
                } else {
                    coverLayerViewAdapter.isProgressVisible = false;
                    coverLayerViewAdapter.isWaitingForDownload = true;
                }
            }
        }
        return coverLayerViewAdapter;
    }
}
