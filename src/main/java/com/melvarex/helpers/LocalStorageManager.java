package com.melvarex.helpers;

import android.text.TextUtils;

import com.melvarex.model.Issue;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.utils.GenericFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps the list of issues downloaded on the device. Each issue's files sit in its
 * {@link Issue#getLocalStoragePath()} folder, under the issues path of GenericMagDataHolder; the
 * list itself is saved encrypted in private storage as the JSON array of the issues' parseToJSON.
 */
public class LocalStorageManager {

    protected static final String ON_STORAGE_ISSUES_FILE_NAME = "on_storage_issues";
    private static final String INDEXES_FILE_NAME = "indexes.idx";
    private static final String REFLOW_FILE_PATH = "reflow/reflow.json";

    private static LocalStorageManager localStorageManager;

    private final GenericMagDataHolder genericMagDataHolder;
    private final List<Issue> onStorageIssuesList = new ArrayList<>();

    /**
     * The instance belongs to the running application: a new application (e.g. a new test) gets a
     * new instance read from its own storage.
     */
    public static synchronized LocalStorageManager getLocalStorageManagerSharedInstance() {
        GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        if (localStorageManager == null || localStorageManager.genericMagDataHolder != genericMagDataHolder) {
            localStorageManager = new LocalStorageManager(genericMagDataHolder);
        }
        return localStorageManager;
    }

    private LocalStorageManager(GenericMagDataHolder genericMagDataHolder) {
        this.genericMagDataHolder = genericMagDataHolder;
        String storedIssues = GenericFileUtils.readEncryptedFileFromInternalStorage(genericMagDataHolder, ON_STORAGE_ISSUES_FILE_NAME);
        if (TextUtils.isEmpty(storedIssues)) {
            return;
        }
        try {
            JSONArray issuesArray = new JSONArray(storedIssues);
            for (int index = 0; index < issuesArray.length(); index++) {
                Issue issue = new Issue();
                issue.fillObjectFromJSON(issuesArray.getJSONObject(index));
                onStorageIssuesList.add(issue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The live list of stored issues.
     */
    public List<Issue> getOnStorageIssuesList() {
        return onStorageIssuesList;
    }

    /**
     * The stored copy of the issue, or a new empty Issue when it is not on storage.
     */
    public Issue getStoredIssueByContentId(String contentId) {
        for (Issue issue : onStorageIssuesList) {
            if (TextUtils.equals(issue.contentId, contentId)) {
                return issue;
            }
        }
        return new Issue();
    }

    /**
     * True when the issue is listed as downloaded and its folder still exists.
     */
    public boolean isIssueOnStorage(Issue issue) {
        if (issue == null || issue.isNil()) {
            return false;
        }
        Issue storedIssue = getStoredIssueByContentId(issue.contentId);
        return !storedIssue.isNil() && new File(storedIssue.getLocalStoragePath()).isDirectory();
    }

    public boolean areIndexesDownloadedForIssue(Issue issue) {
        return new File(issue.getLocalStoragePath(), INDEXES_FILE_NAME).exists();
    }

    public boolean isReflowDownloadedForIssue(Issue issue) {
        return new File(issue.getLocalStoragePath(), REFLOW_FILE_PATH).exists();
    }

    /**
     * Lists the issue as downloaded (replacing an older copy with the same content id) and saves
     * the list.
     */
    public void addIssueToStorage(Issue issue) {
        removeFromList(issue.contentId);
        onStorageIssuesList.add(issue);
        saveOnStorageIssuesList();
    }

    /**
     * Deletes the issue's folder and removes it from the list.
     */
    public void removeIssueFromStorage(Issue issue) {
        deleteRecursively(new File(issue.getLocalStoragePath()));
        removeFromList(issue.contentId);
        saveOnStorageIssuesList();
    }

    private void removeFromList(String contentId) {
        Iterator<Issue> issueIterator = onStorageIssuesList.iterator();
        while (issueIterator.hasNext()) {
            if (TextUtils.equals(issueIterator.next().contentId, contentId)) {
                issueIterator.remove();
            }
        }
    }

    private void saveOnStorageIssuesList() {
        JSONArray issuesArray = new JSONArray();
        for (Issue issue : onStorageIssuesList) {
            issuesArray.put(issue.parseToJSON());
        }
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(genericMagDataHolder, ON_STORAGE_ISSUES_FILE_NAME, issuesArray.toString(), null);
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
