package com.melvarex.helpers;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.MonitoringManager;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AnalyticsConst;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Headless fragment that downloads the queued issues one after the other. An issue's download list
 * is {@code <previewImagesDownloadUrl><contentId>/files.json}, {"files":[{"path","url"}, ...]};
 * each file is fetched through FileLoader and kept as {@code <issue folder>/<path>}. Progress and
 * state go out as IssueDownloadEvent and on the download notification. The queue's first issue is
 * the current one; FileLoader serves one request at a time, so nothing new is asked while an answer
 * is awaited.
 */
public class DownloadManager extends Fragment implements FileLoader.FileLoaderCallback {

    private static final String FILES_LIST_NAME = "files.json";

    private static DownloadManager downloadManager;

    private final List<Issue> downloadsList = new ArrayList<>();
    private final FileLoader fileLoader = new FileLoader();
    private final GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
    private DownloadNotificationManager downloadNotificationManager;

    private Issue currentlyDownloadingIssue;
    private int currentlyDownloadingIssueProgress;
    private boolean downloadRunning;
    private JSONArray currentIssueFiles;
    private int currentFileIndex;
    private String currentFileUrl;
    /** The issue whose file is being fetched, or null when no request is awaited. */
    private Issue loadingIssue;

    public static DownloadManager getDownloadManager() {
        if (downloadManager == null) {
            downloadManager = new DownloadManager();
        }
        return downloadManager;
    }

    /**
     * The newest instance always becomes the shared one, including one the framework creates
     * through this public constructor.
     */
    public DownloadManager() {
        downloadManager = this;
        fileLoader.setFileLoaderCallback(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The queue lives in this instance, so it must outlive the activity's recreation.
        setRetainInstance(true);
    }

    //region<Queue>
    public void downloadIssue(Issue issue) {
        // The notification's Download button resumes the stopped current issue.
        if (issue.equals(currentlyDownloadingIssue) && !downloadRunning) {
            continueDownloadForIssue(issue);
            return;
        }
        if (isIssueInDownloadQueue(issue)) {
            return;
        }
        downloadsList.add(issue);
        // An idle queue starts the new issue at once; behind a current issue it only shows as
        // pending.
        if (currentlyDownloadingIssue == null) {
            startNextDownload();
        } else {
            postEvent(issue, IssueDownloadEvent.DownloadState.PENDING, 0);
            refreshNotification();
        }
    }

    public void continueDownloadForIssue(Issue issue) {
        // Only the current issue can be resumed, and only while it is stopped.
        if (issue == null || !issue.equals(currentlyDownloadingIssue) || downloadRunning) {
            return;
        }
        downloadRunning = true;
        postEvent(issue, IssueDownloadEvent.DownloadState.RUNNING, currentlyDownloadingIssueProgress);
        refreshNotification();
        requestNextFile();
    }

    /**
     * Pauses the current download; the file being fetched is kept and the rest waits for
     * continueDownloadForIssue.
     */
    public void stopDownload() {
        if (currentlyDownloadingIssue == null || !downloadRunning) {
            return;
        }
        // The file already requested is not cancelled: onFileLoaded counts it, then
        // requestNextFile stops.
        downloadRunning = false;
        postEvent(currentlyDownloadingIssue, IssueDownloadEvent.DownloadState.PAUSED, currentlyDownloadingIssueProgress);
        refreshNotification();
    }

    /**
     * Takes the issue off the queue; for the current issue the files already fetched are deleted.
     */
    public void cancelDownload(Issue issue) {
        if (!isIssueInDownloadQueue(issue)) {
            return;
        }
        // Removed before startNextDownload runs, so the queue's first issue is the next one.
        downloadsList.remove(issue);
        if (issue.equals(currentlyDownloadingIssue)) {
            // If a file of this issue is still awaited, loadingIssue stays set. The next issue's
            // first request then waits until onFileLoaded clears it and deletes the late file.
            removePartialIssue(currentlyDownloadingIssue);
            postEvent(currentlyDownloadingIssue, IssueDownloadEvent.DownloadState.DOWNLOAD_CANCELLED, 0);
            currentlyDownloadingIssue = null;
            downloadRunning = false;
            startNextDownloadOrRemoveNotification();
        } else {
            postEvent(issue, IssueDownloadEvent.DownloadState.PENDING_CANCELLED, 0);
            refreshNotification();
        }
    }

    public void cancelAllDownloads() {
        // The current issue goes last, so no waiting issue is started only to be cancelled.
        for (int i = downloadsList.size() - 1; i >= 0; i--) {
            cancelDownload(downloadsList.get(i));
        }
    }

    public List<Issue> getDownloadsList() {
        return downloadsList;
    }

    public boolean isIssueInDownloadQueue(Issue issue) {
        return downloadsList.contains(issue);
    }

    public Issue getCurrentlyDownloadingIssue() {
        return currentlyDownloadingIssue;
    }

    public int getCurrentlyDownloadingIssueProgress() {
        return currentlyDownloadingIssueProgress;
    }

    public boolean isDownloadRunning() {
        return downloadRunning;
    }
    //endregion<Queue>

    //region<Files>
    private void startNextDownload() {
        // Reset before the empty check, so an idle manager holds no state from the last issue.
        currentIssueFiles = null;
        currentFileIndex = 0;
        currentlyDownloadingIssueProgress = 0;
        if (downloadsList.isEmpty()) {
            currentlyDownloadingIssue = null;
            return;
        }
        currentlyDownloadingIssue = downloadsList.get(0);
        // A new issue always starts running, even if the one before it was paused.
        downloadRunning = true;
        postEvent(currentlyDownloadingIssue, IssueDownloadEvent.DownloadState.STARTED, 0);
        refreshNotification();
        requestNextFile();
    }

    private void startNextDownloadOrRemoveNotification() {
        startNextDownload();
        if (currentlyDownloadingIssue == null) {
            getDownloadNotificationManager().cancelNotification();
        }
    }

    private void requestNextFile() {
        // An answer still awaited calls this again when it lands.
        if (loadingIssue != null || currentlyDownloadingIssue == null || !downloadRunning) {
            return;
        }
        // Off Wi-Fi under the Wi-Fi-only setting, the download waits, paused, until it is resumed.
        if (AppParameters.DOWNLOAD_ON_WIFI_ONLY && !Utils.isWifiConnected(genericMagDataHolder)) {
            stopDownload();
            return;
        }
        String issuePath = currentlyDownloadingIssue.getLocalStoragePath();
        if (currentIssueFiles == null) {
            String baseUrl = AppParameters.PREVIEW_IMAGES_BASE_URL.endsWith("/") ? AppParameters.PREVIEW_IMAGES_BASE_URL : AppParameters.PREVIEW_IMAGES_BASE_URL + "/";
            loadFile(baseUrl + currentlyDownloadingIssue.contentId + "/" + FILES_LIST_NAME, issuePath);
        } else if (currentFileIndex < currentIssueFiles.length()) {
            JSONObject fileJSON = currentIssueFiles.optJSONObject(currentFileIndex);
            // Only the folder is passed: a path "pages/p1.jpg" gives the directory <issue
            // folder>/pages.
            loadFile(fileJSON.optString("url"), new File(issuePath, fileJSON.optString("path")).getParent());
        } else {
            onIssueDownloaded();
        }
    }

    private void loadFile(String url, String directoryPath) {
        loadingIssue = currentlyDownloadingIssue;
        currentFileUrl = url;
        fileLoader.loadFileAtUrl(url, directoryPath);
    }

    @Override
    public void onFileLoaded(String path) {
        // Cleared before requestNextFile, whose guard would otherwise treat this answer as still
        // awaited.
        Issue loadedIssue = loadingIssue;
        loadingIssue = null;
        if (!loadedIssue.equals(currentlyDownloadingIssue)) {
            // Cancelled while the file was on its way: FileLoader has just written it again.
            removePartialIssue(loadedIssue);
        } else if (currentIssueFiles == null) {
            try {
                // A list without a "files" array fails the whole issue. The list file is deleted
                // once read so it does not stay among the issue's files.
                currentIssueFiles = new JSONObject(GenericFileUtils.readFileFromExternalStorage(path)).getJSONArray("files");
                new File(path).delete();
            } catch (JSONException e) {
                // loadingIssue is already null here, so onFileLoadFailed charges the current
                // issue.
                onFileLoadFailed();
                return;
            }
        } else {
            currentFileIndex++;
            // Integer percentage: 3 files of 8 give 37. The array is never empty here, since an
            // empty list completes in requestNextFile before any file is asked.
            currentlyDownloadingIssueProgress = currentFileIndex * 100 / currentIssueFiles.length();
            // A file landing after a stop counts, but the issue stays shown as paused.
            if (downloadRunning && currentFileIndex < currentIssueFiles.length()) {
                postEvent(currentlyDownloadingIssue, IssueDownloadEvent.DownloadState.RUNNING, currentlyDownloadingIssueProgress);
                refreshNotification();
            }
        }
        requestNextFile();
    }

    /**
     * A file that cannot be had fails the whole issue: its files are deleted and the next issue
     * starts.
     */
    @Override
    public void onFileLoadFailed() {
        // With no request awaited, as after a files list that could not be parsed, the failure
        // belongs to the current issue.
        Issue failedIssue = loadingIssue == null ? currentlyDownloadingIssue : loadingIssue;
        loadingIssue = null;
        removePartialIssue(failedIssue);
        if (failedIssue.equals(currentlyDownloadingIssue)) {
            // currentFileUrl is the URL asked last, so it names the file that failed.
            MonitoringManager.sendMonitoringMessage(genericMagDataHolder, MonitoringManager.MonitoringActionType.FILE_UNREACHABLE_ERROR, currentFileUrl);
            downloadsList.remove(failedIssue);
            postEvent(failedIssue, IssueDownloadEvent.DownloadState.FAILED, 0);
            currentlyDownloadingIssue = null;
            startNextDownloadOrRemoveNotification();
        } else {
            requestNextFile();
        }
    }

    private void onIssueDownloaded() {
        Issue downloadedIssue = currentlyDownloadingIssue;
        // Added to storage before it leaves the queue and SUCCESSFUL is posted, so listeners find
        // it stored.
        LocalStorageManager.getLocalStorageManagerSharedInstance().addIssueToStorage(downloadedIssue);
        downloadsList.remove(downloadedIssue);

        AnalyticTag analyticTag = AnalyticTag.newInstance(AnalyticsConst.ISSUE_DOWNLOADED);
        analyticTag.addParameter(AnalyticsConst.CONTENT_CODE, downloadedIssue.idForPublisher);
        analyticTag.addParameter(AnalyticsConst.CONTENT_ID, downloadedIssue.contentId);
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);

        currentlyDownloadingIssue = null;
        downloadRunning = false;
        postEvent(downloadedIssue, IssueDownloadEvent.DownloadState.SUCCESSFUL, 100);
        // The completion notice is shown only when the queue is empty; otherwise the next issue's
        // progress replaces it.
        if (downloadsList.isEmpty()) {
            getDownloadNotificationManager().showDownloadCompleteNotification(downloadedIssue.contentId, downloadedIssue.issueName);
        }
        // Not startNextDownloadOrRemoveNotification, which would cancel the completion notice just
        // shown.
        startNextDownload();
    }
    //endregion<Files>

    /**
     * Deletes the files of an issue whose download stopped short. An update of an issue already on
     * storage keeps the stored copy, whose files are each whole, old or new.
     */
    private void removePartialIssue(Issue issue) {
        LocalStorageManager localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        // An issue already on storage is an update, so its stored copy is kept.
        if (!localStorageManager.isIssueOnStorage(issue)) {
            localStorageManager.removeIssueFromStorage(issue);
        }
    }

    private void postEvent(Issue issue, IssueDownloadEvent.DownloadState downloadState, int progress) {
        EventBus.getDefault().post(new IssueDownloadEvent(issue.contentId, downloadState, progress));
    }

    /**
     * Running: progress with Pause and Cancel; stopped: the pending issues with Download.
     */
    private void refreshNotification() {
        // With nothing current there is nothing to show; emptying the queue cancels the
        // notification elsewhere.
        if (currentlyDownloadingIssue == null) {
            return;
        }
        if (downloadRunning) {
            getDownloadNotificationManager().showDownloadProgressNotification(currentlyDownloadingIssue.contentId,
                    currentlyDownloadingIssue.issueName, currentlyDownloadingIssueProgress, downloadsList.size());
        } else {
            getDownloadNotificationManager().showDownloadPendingNotification(downloadsList.size());
        }
    }

    private DownloadNotificationManager getDownloadNotificationManager() {
        if (downloadNotificationManager == null) {
            downloadNotificationManager = new DownloadNotificationManager(genericMagDataHolder);
        }
        return downloadNotificationManager;
    }
}
