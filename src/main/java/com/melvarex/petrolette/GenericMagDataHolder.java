/*
 * Android application object that, when the process starts, builds a cached thread pool, starts
 * Flurry analytics, reads the app id from an XML properties asset and picks a storage root, then
 * writes the derived folder paths into static AppParameters fields. After that it serves as one
 * shared in-memory store for catalog data: subscriptions, overview entries, rubrics, categories,
 * issues, RSS feeds, protected URLs and plus-section categories. Other code refills each
 * collection with its clear and add methods and reads it back through getters and lookups. Lookups
 * return a new empty model object instead of null when nothing matches. The collections exist only
 * after onCreate has run initGenericMagModel, so every data method depends on onCreate having run
 * first.
 */
package com.melvarex.petrolette;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.flurry.android.FlurryAgent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueCategory;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.PlusSectionCategory;
import com.melvarex.model.ProtectedUrl;
import com.melvarex.model.RssFeed;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class GenericMagDataHolder extends Application {

    /**
     * Set to the real application instance in onCreate, so it replaces any instance that
     * getSharedInstance had to create earlier.
     */
    private static GenericMagDataHolder genericMagDataHolder;
    private ThreadPoolExecutor executor;
    private RequestQueue requestQueue;

    private List<StoreSubscription> storeSubscriptionList;
    private List<OverviewEntry> overviewEntries;
    private List<IssueRubric> issueRubricsList;
    private List<IssueCategory> issueCategoryList;
    private List<RssFeed> rssFeedList;
    private List<ProtectedUrl> protectedUrlList;
    private Map<String, Issue> issuesMap;
    private boolean appStartupCompleted;
    private List<PlusSectionCategory> plusSectionCategoryList;

    /**
     * Returns the instance that onCreate stored. If it is called before onCreate has run, it
     * builds a plain instance whose collections are still null.
     */
    public static synchronized GenericMagDataHolder getSharedInstance() {
        if (genericMagDataHolder == null) {
            genericMagDataHolder = new GenericMagDataHolder();
        }
        return genericMagDataHolder;
    }

    private File rootDirectory;
    private String issueFilePath;

    @Override
    public void onCreate() {
        super.onCreate();
        // The executor field is assigned here. The rejection handler it installs is a field
        // initializer, so it is already non-null by the time onCreate runs.
        initExecutor();
        new FlurryAgent.Builder()
                .withCaptureUncaughtExceptions(true)
                .withLogEnabled(false)
                .build(this, "YOUR_FLURRY_API_KEY");
        genericMagDataHolder = this;
        initGenericMagModel();
    }

    private void initExecutor() {
        // A cached pool creates a new thread for each task when no idle thread is free, so it
        // rejects work only after it has been shut down, as cleanupResources does.
        executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        executor.setRejectedExecutionHandler(rejectedExecutionHandler);
    }

    private void initGenericMagModel() {
        Properties properties = new Properties();
        try {
            InputStream inputStream = getAssets().open("generic_properties.xml");
            properties.loadFromXML(inputStream);
            inputStream.close();
        } catch (IOException e) {
            // The failure is only reported. The properties stay empty, so APP_ID below becomes
            // null.
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
        AppParameters.APP_ID = properties.getProperty("AppID");
        setupFilePaths();
        storeSubscriptionList = new ArrayList<>();
        issueRubricsList = new ArrayList<>();
        issueCategoryList = new ArrayList<>();
        overviewEntries = new ArrayList<>();
        plusSectionCategoryList = new ArrayList<>();
        rssFeedList = new ArrayList<>();
        protectedUrlList = new ArrayList<>();
        issuesMap = new HashMap<>();
    }

    /**
     * This method is public so the paths can be worked out again, for example after the storage
     * preference changes. Each path is built from the chosen root; a root of /r gives /r/issues,
     * /r/rss and /r/contents.
     */
    public void setupFilePaths() {
        rootDirectory = resolveFileRootDirectory();

        String rootPath = rootDirectory.getAbsolutePath();
        issueFilePath = rootPath + "/issues";
        AppParameters.RSS_FILES_PATH = rootPath + "/rss";
        AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH = rootPath + "/contents";
        // getExternalCacheDir returns null when shared storage is not available; the internal
        // cache directory is used then.
        File cacheDirectory = getExternalCacheDir();
        AppParameters.CACHE_FILES_PATH = (cacheDirectory != null ? cacheDirectory : getCacheDir()).getAbsolutePath();
        AppParameters.IMG_FILES_PATH = AppParameters.CACHE_FILES_PATH + "/" + "img";
        AppParameters.OFFLINE_FILES_PATH = AppParameters.CACHE_FILES_PATH + "/" + "offline";
    }

    /**
     * With a single candidate directory, the user's storage preference is ignored. With several,
     * the loop takes the first directory that matches the preference and keeps getFilesDir if none
     * matches. For example, with /storage/emulated/0/... and /storage/ABCD/..., a false preference
     * picks the first and a true preference picks the second.
     */
    private File resolveFileRootDirectory() {
        boolean storeDownloadOnExternalDir = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.external_storage_key_name), false);
        List<File> allRootDirectories = getAllRootDirectories();
        File activeRootDirectory;
        if (allRootDirectories.size() == 1) {//on retourne le seul existant
            activeRootDirectory = allRootDirectories.get(0);
        } else if (allRootDirectories.size() > 1) {//on s'occupe de choisir le bon root dir en diffenciant en fonction du choix de lutilisateur
            activeRootDirectory = getFilesDir();
            for (File file : allRootDirectories) {
                // A path containing "emulated" is taken as built-in storage, and any other path as
                // removable storage.
                boolean internalDir = !storeDownloadOnExternalDir && file.getAbsolutePath().contains("emulated");
                if (internalDir) {
                    activeRootDirectory = file;
                    break;
                }
                boolean externalDir = storeDownloadOnExternalDir && !file.getAbsolutePath().contains("emulated");
                if (externalDir) {
                    activeRootDirectory = file;
                    break;
                }
            }
        } else {//aucune valeur ? on s'assure davoir notre appdir
            activeRootDirectory = getFilesDir();
        }

        return activeRootDirectory;
    }

    /**
     * Asks for per-volume directories under a subpath named after the data directory, and falls
     * back to the plain per-volume app directories if none come back. It never returns null.
     * The null entries of volumes that are not mounted are left out.
     */
    public List<File> getAllRootDirectories() {
        File[] fileArray = getExternalFilesDirs(Environment.getDataDirectory().getAbsolutePath());
        if (fileArray == null || fileArray.length == 0) {
            fileArray = getExternalFilesDirs(null);
        }
        if (fileArray == null) {
            return new ArrayList<>();
        } else {
            List<File> rootDirectories = new ArrayList<>(Arrays.asList(fileArray));
            rootDirectories.removeAll(Collections.singleton(null));
            return rootDirectories;
        }
    }

    public File getActiveRootDirectory() {
        return rootDirectory;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public ThreadPoolExecutor getExecutor() {
        return executor;
    }

    /**
     * The queue is created lazily on first use. Because cleanupResources sets it back to null, the
     * next call after cleanup builds a fresh queue.
     */
    public RequestQueue getVolleyRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this, new HurlStack());
        }
        return requestQueue;
    }

    public String getIssueFilePath() {
        return issueFilePath;
    }

    public boolean isAppStartupCompleted() {
        return appStartupCompleted;
    }

    public void setAppStartupCompleted() {
        this.appStartupCompleted = true;
    }

    /**
     * This literal must stay equal to the one in isFirstRunForCurrentVersionNumber; otherwise
     * every launch counts as a first run.
     */
    public void saveCurrentVersionNumberToPref() {
        getApplicationContext().getSharedPreferences("system_prefs", Context.MODE_PRIVATE).edit()
                .putString("version_code", "5.6.1")
                .apply();
    }

    /**
     * The default of "" makes a fresh install count as a first run. After
     * saveCurrentVersionNumberToPref it returns false until the literal changes.
     */
    public boolean isFirstRunForCurrentVersionNumber() {
        String ourBuildVersionNumber = "5.6.1";
        return !TextUtils.equals(ourBuildVersionNumber, getApplicationContext().getSharedPreferences("system_prefs", Context.MODE_PRIVATE).getString("version_code", ""));
    }

    public void clearStoreSubscriptionsList() {
        if (!storeSubscriptionList.isEmpty()) {
            storeSubscriptionList.clear();
        }
    }

    /**
     * Offers are grouped by their rubric id list. An offer joins the first subscription whose ids
     * the helper reports as matching. Otherwise a new subscription is created, seeded with those
     * ids, and appended to the list.
     */
    public void addStoreSubscriptionOffer(StoreSubscription.StoreSubscriptionOffer storeSubscriptionOffer) {
        boolean offerAdded = false;
        for (StoreSubscription storeSubscription : storeSubscriptionList) {
            if (Utils.compareTwoStringLists(storeSubscription.getAssociatedRubricIds(), storeSubscriptionOffer.associatedRubricIds)) {
                storeSubscription.addStoreSubscriptionOffer(storeSubscriptionOffer);
                offerAdded = true;
                break;
            }
        }
        if (!offerAdded) {
            StoreSubscription storeSubscription = new StoreSubscription();
            storeSubscription.addAssociatedRubricIds(storeSubscriptionOffer.associatedRubricIds);
            storeSubscription.addStoreSubscriptionOffer(storeSubscriptionOffer);
            storeSubscriptionList.add(storeSubscription);
        }
    }

    /**
     * Returns the stored list itself, not a copy, so changes the caller makes alter the shared
     * data. The other list getters below behave the same way.
     */
    public List<StoreSubscription> getStoreSubscriptions() {
        return storeSubscriptionList;
    }

    public void clearOverviewEntries() {
        if (!overviewEntries.isEmpty()) {
            overviewEntries.clear();
        }
    }

    /**
     * Duplicates are judged by OverviewEntry.equals. Each call scans the whole list, so adding n
     * entries takes quadratic time.
     */
    public void addOverviewEntry(OverviewEntry overviewEntry) {
        if (!overviewEntries.contains(overviewEntry)) {
            overviewEntries.add(overviewEntry);
        }
    }

    public List<OverviewEntry> getOverviewEntries() {
        return overviewEntries;
    }

    public void clearIssueRubrics() {
        if (!issueRubricsList.isEmpty()) {
            issueRubricsList.clear();
        }
    }

    public void clearIssueCategories() {
        if (!issueCategoryList.isEmpty()) {
            issueCategoryList.clear();
        }
    }

    public void addIssueRubric(IssueRubric issueRubric) {
        if (!issueRubricsList.contains(issueRubric)) {
            issueRubricsList.add(issueRubric);
        }
    }

    public void addIssueCategory(IssueCategory issueCategory) {
        if (!issueCategoryList.contains(issueCategory)) {
            issueCategoryList.add(issueCategory);
        }
    }

    public List<IssueRubric> getIssueRubrics() {
        return issueRubricsList;
    }

    public List<IssueCategory> getIssueCategories() {
        return issueCategoryList;
    }

    /**
     * Never returns null. When no identifier matches, the caller gets a new ALaUneEntry that is in
     * no list, even if the missing entry would have been of another kind.
     */
    public OverviewEntry getOverviewEntryById(String overviewIdentifier) {
        for (OverviewEntry overviewEntry : overviewEntries) {
            if (TextUtils.equals(overviewEntry.identifier, overviewIdentifier)) {
                return overviewEntry;
            }
        }
        return new ALaUneEntry();
    }

    /**
     * When no rubric matches, the caller gets a new rubric with an empty id rather than null.
     * getCategoryById uses the same fallback.
     */
    public IssueRubric getRubricById(String rubricId) {
        for (IssueRubric issueRubric : issueRubricsList) {
            if (TextUtils.equals(issueRubric.getRubricId(), rubricId)) {
                return issueRubric;
            }
        }
        return new IssueRubric("");
    }

    public IssueCategory getCategoryById(String categoryId) {
        for (IssueCategory issueCategory : issueCategoryList) {
            if (TextUtils.equals(issueCategory.getCategoryId(), categoryId)) {
                return issueCategory;
            }
        }
        return new IssueCategory("");
    }

    /**
     * Issues are keyed by contentId, so adding a second issue with the same id replaces the first.
     */
    public void addIssue(Issue issue) {
        issuesMap.put(issue.contentId, issue);
    }

    /**
     * Returns a new list each time, so callers may change it freely. Its order follows the HashMap
     * and is not insertion order.
     */
    public List<Issue> getLoadedIssuesList() {
        return new ArrayList<>(issuesMap.values());
    }

    public void clearLoadedIssuesList() {
        issuesMap.clear();
    }

    /**
     * Searches one level deep. It checks top-level issues first, then the supplements of each
     * loaded issue. If nothing matches, it returns a new empty Issue.
     */
    public Issue getIssueByContentId(String contentID) {
        Issue result = issuesMap.get(contentID);
        if (result != null) {
            return result;
        }

        // Not a top-level issue: look among the supplements of loaded issues
        for (Map.Entry<String, Issue> issueEntry :
                issuesMap.entrySet()) {
            Issue issue = issueEntry.getValue();
            if (!issue.getSupplementsList().isEmpty()) {
                for (Issue supplement : issue.getSupplementsList()) {
                    if (TextUtils.equals(supplement.contentId, contentID)) {
                        return supplement;
                    }
                }
            }
        }

        return new Issue();
    }

    /**
     * Only top-level keys are removed. A supplement stays reachable through its parent issue.
     */
    public void removeIssueByContentId(String contentId) {
        issuesMap.remove(contentId);
    }

    /**
     * Returns the first rubric, in list order, whose content ids include the given id.
     * getCategoryForContentId uses the same first-match rule over categories.
     */
    public IssueRubric getRubricForContentId(String contentID) {
        List<IssueRubric> rubrics = getIssueRubrics();
        for (IssueRubric rubric : rubrics) {
            List<String> contentIdsForRubric = rubric.getContentIds();
            if (contentIdsForRubric.contains(contentID)) {
                return rubric;
            }
        }
        return new IssueRubric("");
    }

    public IssueCategory getCategoryForContentId(String contentId) {
        List<IssueCategory> categories = getIssueCategories();
        for (IssueCategory category : categories) {
            List<String> contentIdsForCategory = category.getContentIds();
            if (contentIdsForCategory.contains(contentId)) {
                return category;
            }
        }
        return new IssueCategory("");
    }

    /**
     * True as soon as any rubric's offered list contains the id, and false when there are no
     * rubrics.
     */
    public boolean isContentIdOffered(String contentId) {
        List<IssueRubric> rubrics = getIssueRubrics();
        for (IssueRubric issueRubric : rubrics) {
            List<String> offeredContentIdsForRubric = issueRubric.getOfferedContentIdsList();
            if (offeredContentIdsForRubric.contains(contentId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * No duplicate check is made here, unlike for rubrics and categories, so the same feed can be
     * listed twice.
     */
    public void addRssFeed(RssFeed rssFeed) {
        rssFeedList.add(rssFeed);
    }

    public RssFeed getRssFeedByTitle(String rssFeedTitle) {
        for (RssFeed rssFeed : rssFeedList) {
            if (TextUtils.equals(rssFeed.getTitle(), rssFeedTitle)) {
                return rssFeed;
            }
        }
        return new RssFeed();
    }

    public RssFeed getRssFeedByURL(String url) {
        for (RssFeed rssFeed : rssFeedList) {
            // The URL must equal one of the feed's URLs exactly; a prefix or an address that
            // differs only in case does not match.
            if (rssFeed.getFeedUrls().contains(url)) {
                return rssFeed;
            }
        }
        return new RssFeed();
    }

    public List<RssFeed> getRssFeedList() {
        return rssFeedList;
    }

    public void clearRssFeedsList() {
        if (!rssFeedList.isEmpty()) {
            rssFeedList.clear();
        }
    }

    public void clearProtectedUrlList() {
        if (!protectedUrlList.isEmpty()) {
            protectedUrlList.clear();
        }
    }

    public void addProtectedUrl(String protectedUrlPrefix, String protectionAlgorithmName) {
        protectedUrlList.add(new ProtectedUrl(protectedUrlPrefix, protectionAlgorithmName));
    }

    public List<ProtectedUrl> getProtectedUrlList() {
        return protectedUrlList;
    }

    public void clearPlusSectionCategoryList() {
        if (!plusSectionCategoryList.isEmpty()) {
            plusSectionCategoryList.clear();
        }
    }

    public void addPlusSectionCategory(PlusSectionCategory plusSectionCategory) {
        plusSectionCategoryList.add(plusSectionCategory);
    }

    public List<PlusSectionCategory> getPlusSectionCategoryList() {
        return plusSectionCategoryList;
    }

    /**
     * Besides clearing the notifications, this stops the queue and interrupts running tasks with
     * shutdownNow. The executor field keeps pointing at the stopped pool until the next submission
     * is rejected and the handler below replaces it.
     */
    public void cleanupResources() {
        NotificationManagerCompat.from(this).cancelAll();
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        if (!executor.isShutdown()) {
            executor.shutdownNow();
        }
    }

    // On rejection, recreate the executor and run the task on the new one
    private final RejectedExecutionHandler rejectedExecutionHandler = (r, executor) -> {
        initExecutor();
        this.executor.execute(r);
    };
}
