package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

import com.melvarex.JSONParsers.FetchContentIdsJSONParser;
import com.melvarex.JSONParsers.FetchContentJSONParser;
import com.melvarex.JSONParsers.FetchDataJSONParser;
import com.melvarex.events.ContentIdListLoadedEvent;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.events.DisplayInterstitialEvent;
import com.melvarex.fcframework.helpers.FCAdManager;
import com.melvarex.fcframework.model.FCAdParams;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CategoryPreviewEntry;
import com.melvarex.model.CorporateAutoConnect;
import com.melvarex.model.CorporateData;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueCategory;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.model.RubricShortcutEntry;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.MainActivity;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.ImageFetcher;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class that manages the execution of the app startup - related web service chain call
 */
class DataWebServicesHelper extends ContextWrapper implements WebserviceProxy.WebserviceProxyCallback {

    //task code to identify application data fetch service result in hierarchy
    private static final int APPLICATION_DATA_TASK_CODE = 0x81;
    //task code to identify overview content list fetch service result in hierarchy
    private static final int OVERVIEW_CONTENT_LIST_TASK_CODE = 0x8B;
    //task code to identify additional content fetch service result in hierarchy
    private static final int FETCH_CONTENT_TASK_CODE = 0xE7;
    //task code to identify content update check service result in hierarchy
    private static final int CHECK_CONTENT_UPDATE_TASK_CODE = 0xFB;
    //task code to identify rubric list fetch service result in hierarchy
    private static final int FETCH_RUBRIC_LIST_TASK_CODE = 0x398;

    //used to identify the file on storage where the content list data is stored and read from
    protected static final String LOADED_ISSUES_LIST_FILE_NAME = "content_list";

    //the holder for all app data and sub managers
    private final GenericMagDataHolder genericMagDataHolder;
    //the shared preferences used to store the app management data
    private final SharedPreferences systemPrefs;
    //the secure handler used to access stored account data
    private final SecureDataHandler secureDataHandler;
    //the local storage manager for the managed application
    private final LocalStorageManager localStorageManager;

    /**
     * Only set when editor subscription is enabled and the stored subscription is connected; the
     * reference is held so the login started below is not left without an owner.
     */
    private EditorSubscriptionManager editorSubscriptionManager;
    private WeakReference<DataWebServicesHelperCallback> dataWebServicesHelperCallbackWeakReference;

    /**
     * Only set when the app is corporate, auto-connect is enabled and an account is signed in.
     */
    private CorporateLoginManager corporateLoginManager;

    //list containing the fetchers used to download & store the splashscreen images
    private final List<ImageFetcher> imageFetcherList;

    //flag to keep track of state on app status check
    private boolean areAppDataRefreshed;
    /**
     * Set by notifyCorporateLoginStateChanged and consumed on the next rubric list result, where
     * it forces the overview refetch path and is reset to false; while set, requestCorporateData
     * skips the auto-connect attempt.
     */
    private boolean corporateLoginStateChanged;

    /**
     * Instantiates a new Data web services helper.
     *
     * @param baseContext the context used to access the application package data
     */
    protected DataWebServicesHelper(Context baseContext) {
        super(baseContext);

        this.genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        this.systemPrefs = genericMagDataHolder.getSharedPreferences("system_prefs", Context.MODE_PRIVATE);
        this.secureDataHandler = SecureDataHandler.getSecureDataHandler();
        this.localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        // Starts as an empty reference so callers of get() see null instead of a missing reference
        // before a callback is set.
        this.dataWebServicesHelperCallbackWeakReference = new WeakReference<>(null);
        this.imageFetcherList = new ArrayList<>();
    }

    /**
     * Sets the weak reference to the callback used by the helper to notify caller after data is fetched and parsed
     *
     * @param dataWebServicesHelperCallback the data web services helper callback
     */
    protected void setDataWebServicesHelperCallback(DataWebServicesHelperCallback dataWebServicesHelperCallback) {
        // Held weakly so the helper never keeps the caller alive; every notification checks get()
        // for null and is dropped if the caller has been collected.
        this.dataWebServicesHelperCallbackWeakReference = new WeakReference<>(dataWebServicesHelperCallback);
    }

    /**
     * Method that allows to notify the helper that the corporate login status has changed
     */
    protected void notifyCorporateLoginStateChanged(){
        this.corporateLoginStateChanged = true;
    }

    /**
     * Launches the web service chain call
     *
     * @param applyDelayBetweenCalls the apply delay between calls
     */
    protected void launchDataWebServicesChainCall(boolean applyDelayBetweenCalls) {
        requestAppDataParameters(applyDelayBetweenCalls);
    }

    /**
     * Triggers the chain call process with the request for the application data parameters
     *
     * @param applyDelayBetweenCalls the apply delay between calls
     */
    private void requestAppDataParameters(boolean applyDelayBetweenCalls) {
        //Initialization of application parameter fetch service
        areAppDataRefreshed = false;
        Map<String, String> params = new HashMap<>();
        // The corporate token is added only when a corporate account is signed in; otherwise the
        // request carries no token at all.
        addCorporateUserToken(params);

        WebserviceProxy fetchApplicationDataWebserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(genericMagDataHolder, "https://api.example/api56/fetchApplicationData")
                .withParameters(params)
                .responseCallback(this)
                .saveToInternalStorage()
                .applyDelayBetweenCalls(applyDelayBetweenCalls)
                .withTaskCode(APPLICATION_DATA_TASK_CODE)
                .build();

        // Once startup is done the cached copy is skipped and the service is called directly; on
        // first startup the cached data is parsed first so the overview can show before the
        // network answers.
        if (genericMagDataHolder.isAppStartupCompleted()) {
            fetchApplicationDataWebserviceProxy.callWebservice();
        } else {
            // Runs off the main thread because cached JSON is read and parsed here; callbacks are
            // posted back to the main looper.
            Utils.executeTask(() -> {
                try {
                    FetchDataJSONParser.parseJson(fetchApplicationDataWebserviceProxy.getCachedData());

                    //Sets up analytics configuration
                    AnalyticsManager.getAnalyticsManagerInstance().initATInternet(getBaseContext());

                    //Spawn a Handler to notify WeakReference DataWebServicesHelperCallback on the UI thread
                    Handler mainThreadHandler = HandlerCompat.createAsync(Looper.getMainLooper());
                    mainThreadHandler.post(() -> {
                        if (dataWebServicesHelperCallbackWeakReference.get() != null) {
                            dataWebServicesHelperCallbackWeakReference.get().onAppDataLoaded();
                        }
                    });

                    // The cached rubric list proxy is only read here, not called, so the live
                    // rubric list is still requested later from the application data result.
                    final JSONObject contentIdsJson = getRubricListProxy().getCachedData();

                    FetchContentIdsJSONParser.parseRubricsJson(contentIdsJson);
                    FetchContentIdsJSONParser.parseCategoriesJson(contentIdsJson);
                    completeOverviewEntries();

                    //Spawn a Handler to notify WeakReference DataWebServicesHelperCallback on the UI thread
                    mainThreadHandler.post(() -> {
                        if (dataWebServicesHelperCallbackWeakReference.get() != null) {
                            dataWebServicesHelperCallbackWeakReference.get().onOverviewDataLoaded();
                        }
                    });
                } catch (JSONException e) {
                    // A parse failure of cached data skips the cached overview but still falls
                    // through to the live call below.
                    e.printStackTrace();
                }

                // Always reached, so the live application data call happens even when the cache is
                // empty or unreadable.
                fetchApplicationDataWebserviceProxy.callWebservice();
            });
        }
    }

    /**
     * Initiates the process of downloading the issue JSON for each of the ids specified
     *
     * @param contentIds the content ids for the issues whose JSON data needs to be fetched
     */
    protected void fetchIssueJSONForContentIds(List<String> contentIds) {
        //filter the specified ids to keep only those that were not loaded already
        List<String> filteredContentIds = new ArrayList<>();
        for (String id : contentIds) {
            // Skips ids whose issue is already loaded and drops duplicates within the request,
            // e.g. ids [a, b, a] with a loaded send only [b].
            if (genericMagDataHolder.getIssueByContentId(id).isNil() && !filteredContentIds.contains(id)) {
                filteredContentIds.add(id);
            }
        }
        getFetchContentJSONForContentIds(filteredContentIds, FETCH_CONTENT_TASK_CODE);
    }

    /**
     * Builds and initiates the fetch content webservice proxy for the content ids specified
     *
     * @param contentIds the content ids for which the JSON data will be fetched
     *
     * @param taskCode the task code used to identify the purpose of the request in the chain
     */
    private void getFetchContentJSONForContentIds(List<String> contentIds, int taskCode) {
        // An empty list sends no request, so no result with this task code arrives.
        if (contentIds.isEmpty()) return;
        Map<String,String> params = new HashMap<>();
        // The ids travel as one JSON array string, e.g. ["12","34"].
        params.put("contentIds", new JSONArray(contentIds).toString());
        addCorporateUserToken(params);
        new WebserviceProxy.WebserviceProxyBuilder(genericMagDataHolder, AppParameters.FETCH_CONTENT_URL)
                .withParameters(params)
                .responseCallback(this)
                .withTaskCode(taskCode)
                .build()
                .callWebservice();
    }

    private void addCorporateUserToken(Map<String, String> params) {
        CorporateData corporateData = secureDataHandler.getCorporateData();
        CorporateData.CorporateAccount melvaRexAccount = corporateData.getSignedInCorporateAccount();
        if(melvaRexAccount.isAccountSignedIn()){
            params.put("kioskUserToken", melvaRexAccount.getCorporateToken());
        }
    }

    /**
     * Receives the JSON data fetched or cached data from the web services
     * <br>
     * Sequentially initiates webservice calls in the following order :
     * <br><br>
     * 1. fetchApplicationData : to check for app parameters update
     * <br><br>
     * 2. fetchRubricList : to fetch list of all rubric ids that have issues and their associated content ids
     * <br><br>
     * 3. fetchContent : to fetch JSON for all issues that are currently shown on overview
     * <br><br>
     * 4. checkUpdate : to check for changes in content JSON for currently loaded issues, fetch JSON for updates issues
     *
     * @param result the result returned by the web services proxy
     */
    @Override
    public void onJSONObjectReturned(WebserviceProxy.WebserviceResult result) {

        //If the start up application data web services is called, initiate fetch rubric list
        if (result.taskCode == APPLICATION_DATA_TASK_CODE) {
            // A parse failure is reported but does not stop the chain; the rubric list and the
            // rest are still requested.
            try {
                FetchDataJSONParser.parseJson(result.responseJsonObject);
            } catch (JSONException e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
            AnalyticsManager.getAnalyticsManagerInstance().initATInternet(getBaseContext());
            String pendingPushToken = systemPrefs.getString("pending_push_token", null);
            systemPrefs.edit().remove("pending_push_token").apply();
            sendRegistrationToServer(pendingPushToken);
            // Step 2 of the chain: the rubric list result comes back through this same callback
            // with FETCH_RUBRIC_LIST_TASK_CODE.
            getRubricListProxy().callWebservice();
            initSASConfigurationIfAvailable();
            loadFCInterstitialIfAvailable();
            requestEditorSubscriptionData();
            requestCorporateData();
            downloadSplashScreenImagesIfNeeded();

            // Recorded here so the rubric list step can tell whether the overview needs a full
            // refetch.
            areAppDataRefreshed = result.dataRefreshed;
            if (result.dataRefreshed) {
                if (dataWebServicesHelperCallbackWeakReference.get() != null) {
                    dataWebServicesHelperCallbackWeakReference.get().onAppDataLoaded();
                }
                // Only when the server sent fresh data is the stored free/reader status compared
                // and, if changed, local content wiped.
                resetLocalDataOnAppStatusChange();
            }
        }
        //after rubric list is fetched, either fetch the overview contents or check for updates on loaded contents
        else if (result.taskCode == FETCH_RUBRIC_LIST_TASK_CODE) {
            try {
                // Rubrics and categories must be parsed before completeOverviewEntries, which
                // looks them up by id.
                FetchContentIdsJSONParser.parseRubricsJson(result.responseJsonObject);
                FetchContentIdsJSONParser.parseCategoriesJson(result.responseJsonObject);
                completeOverviewEntries();
                //notify entry fetch
                EventBus.getDefault().post(new ContentIdListLoadedEvent());

                // Or-ed so a refresh from the application data step is kept; a corporate login
                // change also forces the refetch path.
                areAppDataRefreshed |= result.dataRefreshed || corporateLoginStateChanged;
                corporateLoginStateChanged = false;

                // Nothing refreshed: skip the overview fetch and go straight to the update check
                // of loaded issues.
                if (!areAppDataRefreshed) {
                    checkUpdateForCachedIssuesWithMinDelayApplied();
                } else {
                    List<String> contentIdsToFetch = getContentIdsToFetchForOverview();
                    // Every overview id is already loaded, so the overview is reported ready now
                    // and the chain moves to the update check.
                    if (contentIdsToFetch.isEmpty()) {
                        if (dataWebServicesHelperCallbackWeakReference.get() != null) {
                            dataWebServicesHelperCallbackWeakReference.get().onOverviewDataLoaded();
                        }
                        checkUpdateForCachedIssuesWithMinDelayApplied();
                    } else {
                        getFetchContentJSONForContentIds(contentIdsToFetch, OVERVIEW_CONTENT_LIST_TASK_CODE);
                    }
                }
            } catch (JSONException e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
        }
        //after the overview contents are fetched, store them and notify the callback
        else if (result.taskCode == OVERVIEW_CONTENT_LIST_TASK_CODE) {
            boolean issuesListParsed = false;
            try {
                issuesListParsed = FetchContentJSONParser.parseIssuesList(result.responseJsonObject);
            } catch (JSONException e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
            // Also notifies when parsing failed but app data was refreshed, so the overview is not
            // left waiting.
            if (issuesListParsed || areAppDataRefreshed) {
                if (dataWebServicesHelperCallbackWeakReference.get() != null) {
                    dataWebServicesHelperCallbackWeakReference.get().onOverviewDataLoaded();
                }
                // Stored before applyUpdatesToIssuesOnStorage so the callback sees the saved list.
                storeContentList();
                if (dataWebServicesHelperCallbackWeakReference.get() != null) {
                    dataWebServicesHelperCallbackWeakReference.get().applyUpdatesToIssuesOnStorage();
                }
            }
        } else if (result.taskCode == FETCH_CONTENT_TASK_CODE || result.taskCode == CHECK_CONTENT_UPDATE_TASK_CODE) {
            boolean issuesParsed = false;
            try {
                issuesParsed = FetchContentJSONParser.parseIssuesList(result.responseJsonObject);
            } catch (JSONException e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }

            //if any issues were parsed, store the fetched issues and then update issues on storage
            if (issuesParsed){
                storeContentList();
                if (dataWebServicesHelperCallbackWeakReference.get() != null) {
                    dataWebServicesHelperCallbackWeakReference.get().applyUpdatesToIssuesOnStorage();
                }
                EventBus.getDefault().post(new DataLoadedEvent());
            }
        }
    }

    /**
     * Called when app data is successfully refreshed after launching the application, initializes the optional SmartAdServer library if it is present
     */
    private void initSASConfigurationIfAvailable() {
        //Initialize SmartAdServer commander
        try {
            // Looked up by reflection so the app still runs without that library; a missing class
            // only prints a stack trace.
            Class<?> sasConfigClass = Class.forName("com.smartadserver.android.library.util.SASConfiguration");
            Method getInstance = sasConfigClass.getMethod("getSharedInstance");
            Object sasConfigInstance = getInstance.invoke(null);
            Method configureSAS = sasConfigClass.getMethod("configure", Context.class, int.class);
            // Static getSharedInstance is invoked with a null receiver, then configure(Context,
            // int) on the instance with the application context.
            configureSAS.invoke(sasConfigInstance, getApplicationContext(), AppParameters.SAS_SITE_ID);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the in-house (FC) interstitial named by the application data; once its images are on
     * disk, MainActivity is asked to show it through a {@link DisplayInterstitialEvent}
     */
    private void loadFCInterstitialIfAvailable() {
        if (Utils.isEmptyString(AppParameters.FCAD_INTERSTITIAL_ID)) return;

        Map<String, String> params = new HashMap<>();
        WebserviceProxy.addStandardPropertiesToMap(genericMagDataHolder, params);
        FCAdManager.getInstance(genericMagDataHolder).loadInterstitial(new FCAdParams.Builder()
                .withServerUrl(AppParameters.FCAD_SERVER_URL)
                .withAdId(AppParameters.FCAD_INTERSTITIAL_ID)
                .withFilePath(genericMagDataHolder.getActiveRootDirectory().getAbsolutePath())
                .withParameters(params)
                .withListener(fcAdListener)
                .build());
    }

    // Held in a field: FCAdManager keeps its listener only through a weak reference
    private final FCAdManager.FCAdListener fcAdListener = (adType, campaignName) -> EventBus.getDefault().post(new DisplayInterstitialEvent(campaignName, adType));

    /**
     * Method called after application data parameters fetch to check if an - editor subscription is implemented
     * and if user is currently connected to an editor account
     * <br>
     * Instantiates an {@link EditorSubscriptionManager} to attempt connection to editor subscription
     */
    private void requestEditorSubscriptionData() {
        if (!AppParameters.EDITOR_SUBSCRIPTION_ENABLED) {
            return;
        }

        EditorSubscription editorSubscription = secureDataHandler.getActiveEditorSubscription();
        if (editorSubscription.isConnectedToEditor()) {
            editorSubscriptionManager = new EditorSubscriptionManager(genericMagDataHolder);
            editorSubscriptionManager.loginToEditorSubscription(editorSubscription.getEditorSubscriptionLogin(), editorSubscription.getEditorSubscriptionPassword());
        } else {
            // Recorded as a user property only when the editor subscription feature is on but no
            // editor account is connected.
            AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("abonnement_éditeur", "déconnecté");
        }
    }

    private void requestCorporateData() {
        // Skipped when the login state was just changed, so a login made since is not overwritten
        // by an automatic reconnect.
        if(!AppParameters.IS_APPLICATION_A_CORPORATE || corporateLoginStateChanged){
            return;
        }

        CorporateData corporateData = secureDataHandler.getCorporateData();
        //if corporate launch strategy has changed, update stored data
        if(AppParameters.CORPORATE_AUTO_CONNECT_STRATEGY == CorporateAutoConnect.DISABLED)
            corporateData.setAutoConnectEnabled(false);
        else if(AppParameters.CORPORATE_AUTO_CONNECT_STRATEGY == CorporateAutoConnect.ENABLED)
            corporateData.setAutoConnectEnabled(true);

        // The server strategy overrides the stored auto-connect flag only for DISABLED or ENABLED;
        // any other value keeps the stored choice.
        CorporateData.CorporateAccount melvaRexAccount = corporateData.getSignedInCorporateAccount();
        if(corporateData.isAutoConnectEnabled() && melvaRexAccount.isAccountSignedIn()){
            corporateLoginManager = new CorporateLoginManager(genericMagDataHolder);
            corporateLoginManager.connectToCorporate(melvaRexAccount.getCorporateLogin(), melvaRexAccount.getCorporatePassword());
        }
    }

    /**
     * Gets content ids to fetch for overview.
     *
     * @return the content ids still need to be requested for overview
     */
    private List<String> getContentIdsToFetchForOverview() {
        // Collects the ids shown on overview plus the ids of issues on storage, each once and only
        // if not loaded yet.
        List<String> contentIdsToFetch = new ArrayList<>();
        for (OverviewEntry entry : genericMagDataHolder.getOverviewEntries()) {
            if (entry.entryType == OverviewEntry.EntryType.A_LA_UNE) {
                addContentIdIfNotLoaded(contentIdsToFetch, ((ALaUneEntry) entry).contentId);
            }

            //if the entry is a rubric, we need to add the displayed content ids to the list of fetched content ids
            if(entry.entryType == OverviewEntry.EntryType.RUBRIC_PREVIEW){
                RubricPreviewEntry rubricPreviewEntry = (RubricPreviewEntry) entry;
                for(int i = 0; i< rubricPreviewEntry.getDisplayedContentIds().size(); i++){
                    addContentIdIfNotLoaded(contentIdsToFetch, rubricPreviewEntry.getDisplayedContentIds().get(i));
                }
            }

            if(entry.entryType == OverviewEntry.EntryType.CATEGORY_PREVIEW){
                CategoryPreviewEntry categoryPreviewEntry = (CategoryPreviewEntry) entry;
                for(int i = 0; i< categoryPreviewEntry.getDisplayedContentIds().size(); i++){
                    addContentIdIfNotLoaded(contentIdsToFetch, categoryPreviewEntry.getDisplayedContentIds().get(i));
                }
            }
        }
        // request all issues on storage
        for (Issue issue : localStorageManager.getOnStorageIssuesList()) {
            addContentIdIfNotLoaded(contentIdsToFetch, issue.contentId);
        }
        return contentIdsToFetch;
    }

    private void addContentIdIfNotLoaded(List<String> list, String contentId){
        if (genericMagDataHolder.getIssueByContentId(contentId).isNil() && !list.contains(contentId)) {
            list.add(contentId);
        }
    }

    /**
     * Downloads and saves the splashscreen images into app internal storage, and updates the urls on application pref tree
     */
    private void downloadSplashScreenImagesIfNeeded() {
        // Fetchers from a previous run are dropped so the list holds only this round's downloads.
        if(!imageFetcherList.isEmpty()) imageFetcherList.clear();
        downloadSplashScreenImageAtURL("splash_bk_url", AppParameters.SPLASHSCREEN_BACKGROUND_URL);
        downloadSplashScreenImageAtURL("splash_logo_url", AppParameters.SPLASHSCREEN_LOGO_URL);
        if (AppParameters.IS_SIGNATURE_VISIBLE) {
            downloadSplashScreenImageAtURL("splash_signature_logo_url", AppParameters.SPLASHSCREEN_SIGNATURE_LOGO_URL);
        } else {
            // The "gone" marker is stored instead of a url when no signature is shown.
            systemPrefs.edit().putString("splash_signature_logo_url", "gone").apply();
        }
    }

    /**
     * Downloads and saves the image at the url specified
     *
     * @param keyOnDisk the key that app pref tree uses to identify the url in pref tree
     * @param imageUrl   the image url
     */
    private void downloadSplashScreenImageAtURL(String keyOnDisk, String imageUrl) {
        // An empty url downloads nothing and leaves the stored url unchanged.
        if(Utils.isEmptyString(imageUrl)) return;

        Uri imageUri = Uri.parse(imageUrl);

        //get api returns an image with cache buster time stamp added as a query parameter (eg ..../image.png?123456778)
        //the image url is saved without its query parameter
        String imageBaseURL = imageUrl.substring(0, imageUrl.lastIndexOf('?'));
        // The first query parameter's value is read as a long cache buster, e.g. image.png?123456
        // gives 123456.
        long cacheBusterValue = Long.parseLong(imageUri.getQueryParameter(new ArrayList<>(imageUri.getQueryParameterNames()).get(0)));

        ImageFetcher currentImageFetcher = new ImageFetcher(genericMagDataHolder, imageBaseURL, cacheBusterValue, Bitmap.CompressFormat.PNG);
        if(!currentImageFetcher.isImageDownloaded()){
            currentImageFetcher.loadImage();
            // Kept in the list so running fetchers stay referenced while they load.
            imageFetcherList.add(currentImageFetcher);
        }

        // The base url is saved even when the image was already on disk.
        systemPrefs.edit().putString(keyOnDisk, imageBaseURL).apply();
    }

    /**
     * Stores the list of content (along with current states) on internal storage
     */
    private void storeContentList() {
        JSONArray jsonArray = new JSONArray();
        for (Issue issue : genericMagDataHolder.getLoadedIssuesList()) {
            jsonArray.put(issue.parseToJSON());
        }

        // Every loaded issue is written, not only new ones, so the file always mirrors the full
        // loaded list.
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(genericMagDataHolder, LOADED_ISSUES_LIST_FILE_NAME, jsonArray.toString(), null);
    }

    private WebserviceProxy getRubricListProxy(){
        List<String> currentlyDisplayedRubricIds = new ArrayList<>();
        List<String> currentlyDisplayedCategoryIds = new ArrayList<>();
        for(IssueRubric rubric : genericMagDataHolder.getIssueRubrics()){
            currentlyDisplayedRubricIds.add(rubric.getRubricId());
        }
        for(IssueCategory category : genericMagDataHolder.getIssueCategories()){
            currentlyDisplayedCategoryIds.add(category.getCategoryId());
        }

        Map<String,String> params = new HashMap<>();
        // Empty id lists are left out of the request instead of sent as [].
        if(!currentlyDisplayedRubricIds.isEmpty()){
            params.put("rubricIds", new JSONArray(currentlyDisplayedRubricIds).toString());
        }

        if(!currentlyDisplayedCategoryIds.isEmpty()){
            params.put("categoryIds", new JSONArray(currentlyDisplayedCategoryIds).toString());
        }

        addCorporateUserToken(params);

        return new WebserviceProxy.WebserviceProxyBuilder(genericMagDataHolder, AppParameters.FETCH_RUBRIC_LIST_URL)
                .withParameters(params)
                .saveToInternalStorage()
                .responseCallback(this)
                .withTaskCode(FETCH_RUBRIC_LIST_TASK_CODE)
                .build();
    }

    /**
     * Resets the local data depending on the current and previous application status (free V free/premium)
     */
    private void resetLocalDataOnAppStatusChange() {
        // Both flags default to false when never stored, so a first run with either status true
        // counts as a change.
        boolean wasMozzoReaderDevice = systemPrefs.getBoolean("mozzo_reader", false);
        boolean wasFreeApplication = systemPrefs.getBoolean("is_free_app", false);

        if (wasMozzoReaderDevice != AppParameters.IS_MOZZO_READER_DEVICE || wasFreeApplication != AppParameters.IS_APPLICATION_FREE) {
            // Wiped in the background; the new status is saved after the wipe, which clears the
            // prefs, so the reset runs once per change.
            Utils.executeTask(() -> {
                resetContentsCachedData();
                systemPrefs.edit()
                        .putBoolean("mozzo_reader", AppParameters.IS_MOZZO_READER_DEVICE)
                        .putBoolean("is_free_app", AppParameters.IS_APPLICATION_FREE)
                        .apply();
            });
        }
    }

    /**
     * Resets the overview data based on displayed rubrics/categories
     */
    private void completeOverviewEntries() {
        // A list iterator is used so entries can be removed while walking the live overview list.
        ListIterator<OverviewEntry> entryIterator = genericMagDataHolder.getOverviewEntries().listIterator();

        Map<String,String> displayedRubricIdNameMap = new HashMap<>();
        RubricShortcutEntry existingRubricShortcutEntry = null;
        while(entryIterator.hasNext()){
            OverviewEntry overviewEntry = entryIterator.next();
            if(overviewEntry.entryType == OverviewEntry.EntryType.RUBRIC_SHORTCUT){
                // Only the last shortcut entry found is kept and resolved.
                existingRubricShortcutEntry = (RubricShortcutEntry) overviewEntry;
                continue;
            }
            if(overviewEntry.entryType == OverviewEntry.EntryType.RUBRIC_PREVIEW) {
                IssueRubric issueRubric = genericMagDataHolder.getRubricById(overviewEntry.identifier);
                // A rubric that is gone or has no issues removes its preview entry from the
                // overview.
                if(issueRubric.isNil() || issueRubric.getIssueCount() == 0){
                    entryIterator.remove();
                }
                else {
                    RubricPreviewEntry rubricPreviewEntry = (RubricPreviewEntry) overviewEntry;

                    rubricPreviewEntry.title = issueRubric.getRubricName();
                    rubricPreviewEntry.issueCount = issueRubric.getIssueCount();
                    rubricPreviewEntry.clearDisplayedContentIds();
                    // Shows the first getOverviewIssueDisplayRange ids; a range above the id count
                    // would make subList throw.
                    rubricPreviewEntry.addDisplayedContentIds(issueRubric.getContentIds().subList(0, issueRubric.getOverviewIssueDisplayRange()));
                    rubricPreviewEntry.color = issueRubric.getColor();
                    rubricPreviewEntry.backgroundColor = issueRubric.getBackgroundColor();
                    rubricPreviewEntry.titleFontName = issueRubric.getTitleFontName();

                    displayedRubricIdNameMap.put(issueRubric.getRubricId(), issueRubric.getRubricName());
                }
            }

            if(overviewEntry.entryType == OverviewEntry.EntryType.CATEGORY_PREVIEW) {
                IssueCategory issueCategory = genericMagDataHolder.getCategoryById(overviewEntry.identifier);
                if(issueCategory.isNil() || issueCategory.getIssueCount() == 0){
                    entryIterator.remove();
                }
                else {
                    CategoryPreviewEntry categoryPreviewEntry = (CategoryPreviewEntry) overviewEntry;

                    categoryPreviewEntry.title = issueCategory.getCategoryName();
                    categoryPreviewEntry.issueCount = issueCategory.getIssueCount();
                    categoryPreviewEntry.clearDisplayedContentIds();
                    categoryPreviewEntry.addDisplayedContentIds(issueCategory.getContentIds().subList(0, issueCategory.getOverviewIssueDisplayRange()));
                    categoryPreviewEntry.color = issueCategory.getColor();
                    categoryPreviewEntry.backgroundColor = issueCategory.getBackgroundColor();
                    categoryPreviewEntry.titleFontName = issueCategory.getTitleFontName();

                    // Category ids share the map with rubric ids, so shortcuts can point to
                    // either.
                    displayedRubricIdNameMap.put(issueCategory.getCategoryId(), issueCategory.getCategoryName());
                }
            }
        }
        resolveRubricShortcuts(displayedRubricIdNameMap, existingRubricShortcutEntry);
    }

    /**
     * Resolves the rubric shortcuts displayed on overview after content update
     *
     * @param displayedRubricIdNameMap map containing the id and name for all rubrics that will be displayed on the overview
     *
     * @param rubricShortcutEntry the existing rubric shortcut entry on the overview
     */
    private void resolveRubricShortcuts(Map<String, String> displayedRubricIdNameMap, RubricShortcutEntry rubricShortcutEntry) {
        //exit if there are no shortcuts on overview
        if(rubricShortcutEntry == null){
            return;
        }

        Iterator<Map.Entry<String,String>> rubricIterator = rubricShortcutEntry.getAllShortcuts().entrySet().iterator();
        while(rubricIterator.hasNext()){
            Map.Entry<String,String> rubricEntry = rubricIterator.next();
            //if the shortcut rubric is not displayed anymore, remove it from the shortcuts
            if(!displayedRubricIdNameMap.containsKey(rubricEntry.getKey())){
                // A shortcut whose rubric or category is no longer shown is dropped; kept ones
                // take the current name.
                rubricIterator.remove();
            } else {
                rubricEntry.setValue(displayedRubricIdNameMap.get(rubricEntry.getKey()));
            }
        }
    }

    /**
     * Resets all magazine contents previously stored locally on device
     */
    protected void resetContentsCachedData(){
        for(Issue issue : localStorageManager.getOnStorageIssuesList()){
            // Timestamps set to 0 so the next update check treats these issues as changed.
            issue.issueTimestamp = 0;
        }
        GenericFileUtils.saveEncryptedDataInPrivateStorage(genericMagDataHolder, LOADED_ISSUES_LIST_FILE_NAME, "");
        genericMagDataHolder.clearLoadedIssuesList();
        // Clears all system prefs, including the splash urls and the stored status flags.
        systemPrefs.edit().clear().apply();
    }

    /**
     * Triggers a web services call to check for any updates on loaded issues.
     * <br>The request contains both content ids and content timestamps for the loaded issues.
     */
    protected void checkUpdateForCachedIssuesWithMinDelayApplied() {
        // Ids and timestamps are sent as two parallel arrays in the same order, e.g. ids ["a","b"]
        // with ts [100,200].
        List<String> loadedIssueIds = new ArrayList<>();
        List<Long> loadedIssueTimestamps = new ArrayList<>();
        for(Issue loadedIssue : genericMagDataHolder.getLoadedIssuesList()){
            loadedIssueIds.add(loadedIssue.contentId);
            loadedIssueTimestamps.add(loadedIssue.issueTimestamp);
        }
        Map<String,String> params = new HashMap<>();
        params.put("contentIds", new JSONArray(loadedIssueIds).toString());
        params.put("contentTs", new JSONArray(loadedIssueTimestamps).toString());
        addCorporateUserToken(params);

        new WebserviceProxy.WebserviceProxyBuilder(genericMagDataHolder, AppParameters.CHECK_CONTENT_UPDATE_URL)
                .withParameters(params)
                .withTaskCode(CHECK_CONTENT_UPDATE_TASK_CODE)
                .responseCallback(this)
                .build()
                .callWebservice();
    }

    /**
     * Sends a web service request to register a device to push notifications
     *
     * @param regId the regId used to uniquely identify this device when sending a push notification
     */
    protected void sendRegistrationToServer(String regId) {
        if (!Utils.isEmptyString(regId)) {
            // A token given before the app data names the push URL is kept until that data is loaded.
            if (Utils.isEmptyString(AppParameters.REGISTER_TO_PUSH_URL)) {
                systemPrefs.edit().putString("pending_push_token", regId).apply();
                return;
            }
            Map<String, String> params = new HashMap<>();
            params.put("regId", regId);
            new WebserviceProxy.WebserviceProxyBuilder(genericMagDataHolder, AppParameters.REGISTER_TO_PUSH_URL)
                    .withParameters(params)
                    .build()
                    .callWebservice();
        }
    }

    //-----------------
    // ERROR CASES
    //-----------------

    @Override
    public void onServiceError(WebserviceProxy.WebserviceResult result) {

    }

    @Override
    public void onNetworkError(WebserviceProxy.WebserviceResult result) {
        // Returns when no base context is set, since the dialog below needs one.
        if(getBaseContext() == null) return;
        // The error dialog is shown only for the application data call failing with NETWORK_ERROR
        // while the overview is still empty, that is when nothing is there to display.
        if(result.taskCode == APPLICATION_DATA_TASK_CODE && result.errorCode == WebserviceProxy.NETWORK_ERROR && genericMagDataHolder.getOverviewEntries().isEmpty()) {
            //Spawn a Handler to show the network error dialog on the UI thread
            // Casts the base context to MainActivity, so this helper must be built with that
            // activity.
            HandlerCompat.createAsync(Looper.getMainLooper()).post(()->((MainActivity) getBaseContext()).displayNetworkErrorDialog());
        }
    }


    /**
     * The interface used to notify caller about app status
     */
    protected interface DataWebServicesHelperCallback {

        /**
         * Called after updating the app status data
         */
        void onAppDataLoaded();

        /**
         * Called after fetching the existing app contents JSON DATA, issue contents are displayed on overview
         */
        void onOverviewDataLoaded();

        /**
         * Called after checking for content changes and storing new content to JSON local file
         */
        void applyUpdatesToIssuesOnStorage();
    }
}
