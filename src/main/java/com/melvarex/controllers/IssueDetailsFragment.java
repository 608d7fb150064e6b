/*
 * Shows the details screen for one issue: a header with its cover and action buttons, then its
 * supplements, an optional "more editions" title, and suggested issues that a loader fetches page
 * by page. onCreate resolves the issue, its rubric and an optional category from the shared data
 * holder. generateViewAdapters fills two parallel lists: the layout's adapter list and issueList,
 * kept index-aligned so that clicks and download events can map a row position back to an issue.
 * EventBus handlers for price results, unlocks, billing, download progress and loaded data then
 * update those adapters in place. The main button reads cancel, read or download for an owned
 * issue, and a price otherwise.
 */
package com.melvarex.controllers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.DownloadIssueAction;
import com.melvarex.actions.MonitoringManager;
import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.actions.ReadIssueAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.QueryPriceResultEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueCategory;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.StoreSubscription;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.R;
import com.melvarex.utils.ImageFetcher;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.cover.IssueDetailsHeaderView;
import com.melvarex.views.cover.IssueDetailsLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment arguments must be set through newInstance, because onCreate reads them with
 * requireArguments.
 */
public class IssueDetailsFragment extends Fragment {

    private GenericMagDataHolder genericMagDataHolder;
    private IssueDetailsLayout issueDetailsLayout;
    private WorkerFragment workerFragment;
    /**
     * Looked up in onCreate and dereferenced right away, so a content id that resolves to no issue
     * fails there.
     */
    private Issue issue;
    private IssueRubric issueRubric;
    /**
     * Null when no category id was passed; when present and not nil, its color replaces the rubric
     * color for action buttons and cover triangles.
     */
    private IssueCategory issueCategory;
    /**
     * Rebuilt from the issue's extract page numbers and handed to the extracts slideshow.
     */
    private List<ExtractsSlideshowFragment.IssueExtract> extractList;
    /**
     * Row-aligned with the layout's adapter list: title rows hold an empty Issue so that index i
     * here always describes adapter i.
     */
    private List<Issue> issueList;
    private SecureDataHandler secureDataHandler;
    private DownloadManager downloadManager;
    private LocalStorageManager localStorageManager;
    /**
     * Supplies the suggestion rows; keyed by the category id when one was given, else by the
     * rubric id.
     */
    private ContentsListLoader contentsListLoader;
    /**
     * JSON text from the "action_json" argument, turned into reader extras only when the issue is
     * opened for reading.
     */
    private String readerExtraParams;
    private OnBillingEventAction onBillingEventAction;
    /**
     * Created when the view is created and reused by the share button to attach the cover file.
     */
    private ImageFetcher imageFetcher;

    /**
     * Packs the three values under the keys onCreate reads back; readerExtraParams and
     * searchCategoryId may be null.
     */
    public static IssueDetailsFragment newInstance(String contentId, String readerExtraParams, String searchCategoryId) {
        IssueDetailsFragment issueDetailsFragment = new IssueDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("contentId", contentId);
        bundle.putString("action_json", readerExtraParams);
        bundle.putString("categoryId", searchCategoryId);
        issueDetailsFragment.setArguments(bundle);
        return issueDetailsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy, so the handlers stay subscribed for the
        // whole fragment lifetime, not only while the view exists.
        EventBus.getDefault().register(this);
        String contentId = requireArguments().getString("contentId");
        readerExtraParams = requireArguments().getString("action_json");
        String categoryId = requireArguments().getString("categoryId");

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        workerFragment = WorkerFragment.getWorkerFragment();
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        downloadManager = DownloadManager.getDownloadManager();
        localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        onBillingEventAction = new OnBillingEventAction(requireActivity());

        issue = genericMagDataHolder.getIssueByContentId(contentId);
        // The rubric comes from the issue's own content id, so it is the rubric of the resolved
        // issue rather than a separate argument.
        issueRubric = genericMagDataHolder.getRubricForContentId(issue.contentId);

        // Picks the loader key: a search category id when one was passed, otherwise the issue's
        // rubric id.
        if (categoryId != null) {
            issueCategory = genericMagDataHolder.getCategoryById(categoryId);
            contentsListLoader = new ContentsListLoader(requireContext(), issueCategory.getCategoryId());
        } else {
            contentsListLoader = new ContentsListLoader(requireContext(), issueRubric.getRubricId());
        }

        extractList = new ArrayList<>();
        issueList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        issueDetailsLayout = (IssueDetailsLayout) inflater.inflate(R.layout.issue_details_layout, container, false);
        issueDetailsLayout.setIssueDetailsLayoutCallback(issueDetailsLayoutCallback);

        return issueDetailsLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // The result arrives later as a QueryPriceResultEvent; issues that cannot be bought never
        // query a price.
        if (!issue.isNotPurchasable) {
            workerFragment.queryPriceForIssues(issue.productId);
        }

        // Must run before the share button can be used, since the share handler reads
        // imageFetcher.
        downloadIssueCover();

        issueDetailsLayout.setHeaderViewCallback(headerViewCallback);
        // Adapters are built before updateAllViews so the first bind already sees the header,
        // supplements and any suggestions loaded so far.
        generateViewAdapters();
        issueDetailsLayout.updateAllViews();

        configureExtractsList();

        // The tag carries the issue's publisher code and content id, added by sendAnalyticTag.
        sendAnalyticTag("fiche_\u00e9dition_ouverte");
    }

    private void downloadIssueCover() {

        imageFetcher = new ImageFetcher(requireActivity(), issue.coverURL, issue.coverTimestamp, Bitmap.CompressFormat.JPEG);

        // Skips the network fetch when the cover is already stored; the fetcher still knows the
        // file path for sharing.
        if (!imageFetcher.isImageDownloaded()) {
            imageFetcher.loadImage();
        }
    }

    /**
     * Builds every row from scratch; both lists are cleared first so a rerun after an unlock does
     * not duplicate rows.
     */
    private void generateViewAdapters() {

        if (!issueDetailsLayout.getViewAdaptersList().isEmpty()) {
            issueDetailsLayout.getViewAdaptersList().clear();
        }
        if (!issueList.isEmpty()) {
            issueList.clear();
        }

        IssueDetailsHeaderView.HeaderViewAdapter headerViewAdapter = new IssueDetailsHeaderView.HeaderViewAdapter();

        headerViewAdapter.coverUrl = issue.coverHDURL;
        headerViewAdapter.coverTimestamp = issue.coverTimestamp;
        headerViewAdapter.placeHolderUrl = issue.coverURL;
        headerViewAdapter.coverSpareUrl = issue.coverSpareURL;
        // The cover layer shows the download state; its callback gives it the stop and restart
        // buttons.
        headerViewAdapter.coverLayerViewAdapter = new IssueBinderVisitor(issue).getAdapterForCoverLayerView();
        headerViewAdapter.coverLayerViewAdapter.coverLayerViewCallback = coverLayerViewCallback;
        headerViewAdapter.title = issue.issueName;
        headerViewAdapter.date = Utils.timestampToDateString(issue.publicationTimestamp);
        headerViewAdapter.enrichmentAvailable = issue.hasEnrichment;
        headerViewAdapter.reflowAvailable = issue.hasReflow;
        // Extract button shows only when the issue lists at least one extract page.
        headerViewAdapter.extractAvailable = !issue.getExtractPagesList().isEmpty();
        headerViewAdapter.tableOfContentsAvailable = issue.hasTableOfContents;
        headerViewAdapter.mainAction = resolveMainButtonTitle();
        // An empty title hides the main button, which happens when the issue is neither owned nor
        // purchasable.
        headerViewAdapter.mainActionAvailable = !Utils.isEmptyString(headerViewAdapter.mainAction);
        headerViewAdapter.subscriptionAvailable = resolveSubscriptionButtonVisibility();
        headerViewAdapter.signInAvailable = resolveSignInButtonVisibility();
        // Rubric color by default; a non-nil category overrides it just below.
        headerViewAdapter.actionButtonsColor = issueRubric.getColor();

        if (issueCategory != null && !issueCategory.isNil()) {
            headerViewAdapter.actionButtonsColor = issueCategory.getColor();
        }

        headerViewAdapter.accessibilityDescription = buildAccessibilityDescription();

        issueDetailsLayout.getViewAdaptersList().add(headerViewAdapter);
        issueList.add(issue);

        // Section titles get an empty placeholder issue so that issueList stays aligned with the adapter list
        if (!issue.getSupplementsList().isEmpty()) {
            String supplementTitle = getResources().getQuantityString(R.plurals.associated_supplements, issue.getSupplementsList().size());
            issueDetailsLayout.getViewAdaptersList().add(supplementTitle);
            issueList.add(new Issue());
        }

        // Each supplement row gets the download callback too, and its issue is appended in the
        // same step to keep both lists aligned.
        for (Issue supplement : issue.getSupplementsList()) {

            IssueCoverView.IssueCoverViewAdapter viewAdapter = generateIssueCoverViewAdapter(supplement);

            viewAdapter.coverLayerViewAdapter.coverLayerViewCallback = coverLayerViewCallback;

            issueDetailsLayout.getViewAdaptersList().add(viewAdapter);
            issueList.add(supplement);
        }

        // The "more editions" title is added only when the category (or, without one, the rubric)
        // holds more than one issue; the title row takes an empty Issue as placeholder.
        if (issueCategory != null && !issueCategory.isNil()) {
            if (issueCategory.getIssueCount() > 1) {
                issueDetailsLayout.getViewAdaptersList().add(getString(R.string.more_edition));
                issueList.add(new Issue());
            }
        } else {
            if (issueRubric.getIssueCount() > 1) {
                issueDetailsLayout.getViewAdaptersList().add(getString(R.string.more_edition));
                issueList.add(new Issue());
            }
        }

        // Suggestions follow the fixed rows: with two supplements and the title rows, the adapters
        // hold header, title, two supplements and "more editions", so suggestions start at index
        // 5.
        contentsListLoader.updateIssueList();
        addLoadedSuggestions();
    }

    /**
     * Resolution order: the owned-state title wins, then an empty title for non-purchasable
     * issues, then the store price. While the price query has not answered, the price is empty and
     * the button shows "..." until onQueryPriceResultEventReceived replaces it.
     */
    private String resolveMainButtonTitle() {

        String mainButtonTitle;

        if (! Utils.isEmptyString(mainButtonTitle = getMainButtonTitleIfIssueDownloaded())) {
            return mainButtonTitle;
        }
        if (issue.isNotPurchasable) {
            return "";
        }
        String formattedPrice = secureDataHandler.getPriceForProductId(issue.productId);
        if (Utils.isEmptyString(formattedPrice)) {
            formattedPrice = "...";
        } else {

            formattedPrice = getString(R.string.purchase, formattedPrice);
        }
        return formattedPrice;
    }

    /**
     * Hidden for owned issues; otherwise visible as soon as one visible store subscription covers
     * the issue's rubric. The category is not consulted here, even when one was passed.
     */
    private boolean resolveSubscriptionButtonVisibility() {

        if (secureDataHandler.isIssueOwned(issue)) {
            return false;
        }

        for (StoreSubscription storeSubscription : genericMagDataHolder.getStoreSubscriptions()) {

            if (storeSubscription.subscriptionIncludesRubric(issueRubric.getRubricId()) && storeSubscription.isSubscriptionVisible()) {
                return true;
            }
        }

        return false;
    }

    private boolean resolveSignInButtonVisibility() {

        // Needs the editor subscription feature flag and an issue the user does not own yet.
        return AppParameters.EDITOR_SUBSCRIPTION_ENABLED && !secureDataHandler.isIssueOwned(issue);
    }

    /**
     * Spoken text: name and date, then reflow and supplement count when present, then downloaded
     * or available status. An issue that is neither stored nor owned gets no status after the
     * trailing space.
     */
    private String buildAccessibilityDescription() {

        StringBuilder descriptionBuilder = new StringBuilder();

        descriptionBuilder.append(getString(R.string.access_issue_description, issue.issueName, Utils.timestampToDateString(issue.publicationTimestamp)));

        if (issue.hasReflow) {
            descriptionBuilder.append(" ").append(getString(R.string.access_reflow_available));
        }

        if (!issue.getSupplementsList().isEmpty()) {
            descriptionBuilder.append(" ").append(getResources().getQuantityString(R.plurals.access_available_supplements, issue.getSupplementsList().size(), issue.getSupplementsList().size()));
        }

        descriptionBuilder.append(" ");

        if (localStorageManager.isIssueOnStorage(issue)) {
            descriptionBuilder.append(getString(R.string.access_downloaded));
        } else if (secureDataHandler.isIssueOwned(issue)) {
            descriptionBuilder.append(getString(R.string.access_available));
        }

        return descriptionBuilder.toString();
    }

    /**
     * Extract page numbers are 1-based while the thumb helpers take a 0-based index, so page 3
     * maps to index 2.
     */
    private void configureExtractsList() {

        if (!extractList.isEmpty()) {
            extractList.clear();
        }
        for (Integer pageNumber : issue.getExtractPagesList()) {
            String hdThumbUrl = Utils.getHDThumbUrlForIssueAtPageIndex(issue, pageNumber - 1);
            String smallHdThumbUrl = Utils.getSmallThumbUrlForIssueAtPageIndex(issue, pageNumber - 1);
            ExtractsSlideshowFragment.IssueExtract issueExtract = new ExtractsSlideshowFragment.IssueExtract(hdThumbUrl, smallHdThumbUrl);
            extractList.add(issueExtract);
        }
    }

    /**
     * Owned issues keep their read or download title, so price results are ignored for them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueryPriceResultEventReceived(QueryPriceResultEvent queryPriceResultEvent) {

        if (!secureDataHandler.isIssueOwned(issue)) {
            if (queryPriceResultEvent.areNewDataAvailable()) {
                refreshMainButtonTitle(resolveIssuePriceString());
            }
        }
    }

    /**
     * Called only after a price query has answered, so an empty price here is reported to
     * monitoring as a billing error and shown as unavailable, unlike the "..." placeholder shown
     * before the answer.
     */
    private String resolveIssuePriceString() {
        String formattedPrice;
        formattedPrice = secureDataHandler.getPriceForProductId(issue.productId);
        if (Utils.isEmptyString(formattedPrice)) {
            MonitoringManager.sendMonitoringMessage(requireContext(), MonitoringManager.MonitoringActionType.BILLING_ERROR, issue.productId);
            return getString(R.string.unavailable);
        } else {
            return getString(R.string.purchase, formattedPrice);
        }
    }

    /**
     * The header adapter is always at index 0 because generateViewAdapters adds it first. The
     * adapter is updated so a later bind shows the text, and the live header view too when it is
     * on screen.
     */
    private void refreshMainButtonTitle(String mainAction) {

        IssueDetailsHeaderView.HeaderViewAdapter adapter = (IssueDetailsHeaderView.HeaderViewAdapter) issueDetailsLayout.getViewAdaptersList().get(0);
        adapter.mainAction = mainAction;
        if (issueDetailsLayout.getHeaderView() != null) {
            issueDetailsLayout.getHeaderView().setMainActionText(adapter.mainAction);
        }
    }

    /**
     * Ownership changes the main title, subscription and sign-in buttons and the accessibility
     * text, so the whole list is rebuilt rather than patched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onUnlockContentEventReceived(UnlockContentEvent unlockContentEvent) {

        // The progress message belongs to the resumed screen; a fragment in the background leaves
        // it alone.
        if (isResumed()) {
            onBillingEventAction.dismissProgressMessageIfAny();
        }
        if (AppParameters.CLOSE_LOGIN_VIEW_AFTER_SIGN_IN) {
            Utils.closeEditorSubscriptionScreen(requireActivity());
        }

        generateViewAdapters();
        issueDetailsLayout.updateAllViews();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingEventReceived(BillingEvent billingEvent) {

        // Billing events are handled only while resumed, so a details screen in the background
        // ignores them.
        if (isResumed()) {
            onBillingEventAction.handleBillingEvent(billingEvent, issueDetailsLayout);
        }
    }

    /**
     * The event either targets the shown issue, whose cover sits in the header at index 0, or
     * another row found by content id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onIssueDownloadEventReceived(IssueDownloadEvent downloadEvent) {

        int adapterIndex;

        if (TextUtils.equals(downloadEvent.getIssueContentId(), issue.contentId)) {
            // RUNNING progress ticks leave the title unchanged; every other state recomputes it
            // from the owned, queued and stored checks.
            if (downloadEvent.getDownloadState() != IssueDownloadEvent.DownloadState.RUNNING) {
                refreshMainButtonTitle(getMainButtonTitleIfIssueDownloaded());
            }

            IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter = generateIssueCoverViewAdapter(issue);
            issueCoverViewAdapter.coverLayerViewAdapter.coverLayerViewCallback = coverLayerViewCallback;

            // The header keeps its own cover layer adapter, replaced here so a rebind reflects the
            // new download state.
            IssueDetailsHeaderView.HeaderViewAdapter headerAdapter = (IssueDetailsHeaderView.HeaderViewAdapter) issueDetailsLayout.getViewAdaptersList().get(0);
            headerAdapter.coverLayerViewAdapter = issueCoverViewAdapter.coverLayerViewAdapter;

            // A null header view means the header is off screen, so the row is simply rebound;
            // otherwise the visitor applies the event to the live cover layer.
            if (issueDetailsLayout.getHeaderView() == null) {
                issueDetailsLayout.refreshCoverAtIndex(0);
            } else {
                DownloadEventVisitor visitor = new DownloadEventVisitor(downloadEvent);
                visitor.visit(issueDetailsLayout.getHeaderView().getCoverLayerView());
            }
        } else {

            adapterIndex = -1;

            // Takes the first row whose content id matches; an issue not listed here is ignored.
            for (int i = 0; i < issueList.size(); i++) {

                if (TextUtils.equals(downloadEvent.getIssueContentId(), issueList.get(i).contentId)) {
                    adapterIndex = i;
                    break;
                }
            }

            if (adapterIndex < 0) {
                return;
            }

            Issue issueToRefresh = issueList.get(adapterIndex);
            IssueCoverView.IssueCoverViewAdapter viewAdapter = generateIssueCoverViewAdapter(issueToRefresh);

            // Only supplement rows get the download callback, matching how rows were first built;
            // suggestion rows never get one.
            if (issue.getSupplementsList().contains(issueToRefresh)) {
                viewAdapter.coverLayerViewAdapter.coverLayerViewCallback = coverLayerViewCallback;
            }

            issueDetailsLayout.getViewAdaptersList().set(adapterIndex, viewAdapter);

            // A null cover view means the row is not on screen, so only the adapter change plus a
            // rebind is needed.
            IssueCoverView coverView = issueDetailsLayout.getIssueCoverViewAtIndex(adapterIndex);
            if (coverView == null) {
                issueDetailsLayout.refreshCoverAtIndex(adapterIndex);
            } else {
                DownloadEventVisitor visitor = new DownloadEventVisitor(downloadEvent);
                visitor.visit(coverView);
            }
        }
    }

    /**
     * Returns an empty string for issues the user does not own. For an owned issue: cancel while
     * it is the current download (same instance) or queued, read once it is stored, download
     * otherwise.
     */
    private String getMainButtonTitleIfIssueDownloaded() {

        String mainAction = "";

        if (secureDataHandler.isIssueOwned(issue)) {

            if (downloadManager.getCurrentlyDownloadingIssue() == issue || downloadManager.isIssueInDownloadQueue(issue)) {
                mainAction = getString(R.string.cancel);
            } else if (localStorageManager.isIssueOnStorage(issue)) {
                mainAction = getString(R.string.read);
            } else {
                mainAction = getString(R.string.download);
            }
        }

        return mainAction;
    }

    /**
     * buttonPressed separates the main button from a cover tap: only the button can cancel a
     * running or queued download. Issues the user does not own go to purchase, whose outcome comes
     * back through billing and unlock events.
     */
    private void performMainAction(boolean buttonPressed) {

        if (secureDataHandler.isIssueOwned(issue)) {

            if (buttonPressed) {

                if (downloadManager.getCurrentlyDownloadingIssue() == issue || downloadManager.isIssueInDownloadQueue(issue)) {
                    downloadManager.cancelDownload(issue);
                    return;
                }
            }
            if (localStorageManager.isIssueOnStorage(issue)) {

                // The reader gets the search start page and keywords parsed from
                // readerExtraParams.
                new ReadIssueAction(requireContext()).execute(issue, buildReaderParamsBundle());

            } else {

                // Asks for every part of the issue before queueing it.
                issue.addPartToBeDownloaded(Issue.PartToDownload.ALL);
                DownloadIssueAction.execute(requireContext(), issue);
                // Shows the download state on the header cover at once; it uses the header view
                // directly, so the header must be bound.
                configureCoverLayer();
            }
        } else {

            workerFragment.purchaseItem(issue.contentId, issue.productId, issue.purchaseItemType);
        }
    }

    /**
     * Returns an empty bundle when no params were passed. Each key is read in turn and a missing
     * or mistyped one throws, so the bundle keeps only the entries put before the failure: with
     * START_PAGE present but no PAGED_SEARCH_KEYWORDS, only START_PAGE survives.
     */
    private Bundle buildReaderParamsBundle() {

        Bundle readerExtrasBundle = new Bundle();

        if (!Utils.isEmptyString(readerExtraParams)) {

            try {

                JSONObject jsonObject = new JSONObject(readerExtraParams);

                readerExtrasBundle.putInt("START_PAGE", jsonObject.getInt("START_PAGE"));

                ArrayList<String> keywords = new ArrayList<>();

                JSONArray keywordArray = jsonObject.getJSONArray("PAGED_SEARCH_KEYWORDS");

                for (int i = 0; i < keywordArray.length(); i++) {
                    keywords.add(keywordArray.getString(i));
                }

                readerExtrasBundle.putStringArrayList("PAGED_SEARCH_KEYWORDS", keywords);

                ArrayList<Integer> lookupPages = new ArrayList<>();

                JSONArray lookupArray = jsonObject.getJSONArray("PAGED_SEARCH_LOOKUP_PAGES");

                for (int i = 0; i < lookupArray.length(); i++) {
                    lookupPages.add(lookupArray.getInt(i));
                }

                readerExtrasBundle.putIntegerArrayList("PAGED_SEARCH_LOOKUP_PAGES", lookupPages);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return readerExtrasBundle;
    }

    private void configureCoverLayer() {
        IssueBinderVisitor issueBinderVisitor = new IssueBinderVisitor(issue);
        CoverLayerView.CoverLayerViewAdapter coverLayerViewAdapter = issueBinderVisitor.getAdapterForCoverLayerView();
        coverLayerViewAdapter.coverLayerViewCallback = coverLayerViewCallback;
        issueDetailsLayout.getHeaderView().getCoverLayerView().fillViewWithData(coverLayerViewAdapter);
    }

    /**
     * Every tag carries the publisher code and content id of the shown issue.
     */
    private void sendAnalyticTag(String action) {
        AnalyticTag analyticTag = AnalyticTag.newInstance(action);
        analyticTag.addParameter("code", issue.idForPublisher);
        analyticTag.addParameter("contentId", issue.contentId);
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
    }

    /**
     * Hides the progress shown by onScrollBottomReached, then appends the newly loaded page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onDataLoaded(DataLoadedEvent dataLoadedEvent) {

        issueDetailsLayout.setProgressShown(false);
        contentsListLoader.updateIssueList();
        addLoadedSuggestions();
    }

    /**
     * Rows already listed are removed by Issue equality, and the rest are appended to both lists.
     * With 5 rows and a loader list of 8 that includes the shown issue, 7 rows are added from
     * index 5.
     */
    private void addLoadedSuggestions() {

        List<Issue> suggestionList = new ArrayList<>(contentsListLoader.getIssueList());
        suggestionList.removeAll(issueList);

        int startIndex = issueList.size();
        int itemAdded = suggestionList.size();

        // This loop variable shadows the field, so each adapter is built for the suggestion, not
        // the shown issue.
        for (Issue issue : suggestionList) {
            issueList.add(issue);
            IssueCoverView.IssueCoverViewAdapter viewAdapter = generateIssueCoverViewAdapter(issue);
            issueDetailsLayout.getViewAdaptersList().add(viewAdapter);
        }

        issueDetailsLayout.appendAdaptersWithData(startIndex, itemAdded);
    }

    /**
     * Triangle color follows the same rule as the header buttons: rubric color unless a non-nil
     * category is set.
     */
    private IssueCoverView.IssueCoverViewAdapter generateIssueCoverViewAdapter(Issue issue) {
        IssueBinderVisitor binderVisitor = new IssueBinderVisitor(issue);

        IssueCoverView.IssueCoverViewAdapter viewAdapter = binderVisitor.getFullAdapterForCoverThumb();
        viewAdapter.triangleViewAdapter.triangleColor = issueRubric.getColor();

        if (issueCategory != null && !issueCategory.isNil()) {
            viewAdapter.triangleViewAdapter.triangleColor = issueCategory.getColor();
        }

        return viewAdapter;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private final IssueDetailsHeaderView.HeaderViewCallback headerViewCallback = new IssueDetailsHeaderView.HeaderViewCallback() {

        @Override
        public void onCoverPressed() {

            // A cover tap acts only when the main button has a title. An issue that is neither
            // owned nor purchasable does nothing, while a pending price ("...") still starts a
            // purchase.
            String mainButtonTitle = resolveMainButtonTitle();
            if (!Utils.isEmptyString(mainButtonTitle)) {
                performMainAction(false);
            }
        }

        @Override
        public void onExtractButtonPressed() {

            ExtractsSlideshowFragment extractsSlideshowFragment = ExtractsSlideshowFragment.newInstance(issue.contentId, extractList);
            extractsSlideshowFragment.show(getChildFragmentManager(), "extracts_fragment");
        }

        @Override
        public void onTableOfContentsButtonPressed() {
            TableOfContentsFragment tableOfContentsFragment = TableOfContentsFragment.newInstance(issue.contentId);
            // Shown through the activity's fragment manager with the table of contents as its
            // child.
            FullscreenFragment fullscreenFragment = FullscreenFragment.newInstance(FullscreenFragment.NO_ANIMATION);
            fullscreenFragment.setChildFragment(tableOfContentsFragment, getString(R.string.contents));
            fullscreenFragment.show(requireActivity().getSupportFragmentManager(), "table_of_contents");
        }

        @Override
        public void onShareButtonPressed() {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // The wildcard type leaves room for the optional image stream; the cover is attached
            // through the app's ".provider" FileProvider authority only once it is stored.
            shareIntent.setType("*/*");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_edition_title, getString(R.string.app_name)));
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_edition_message, issue.issueName, getString(R.string.app_name), AppParameters.SHARE_APP_URL));

            if (imageFetcher.isImageDownloaded()) {
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(requireContext().getApplicationContext(), requireContext().getPackageName() + ".provider", new File(imageFetcher.getImageFilePath())));
            }

            startActivity(Intent.createChooser(shareIntent, getString(R.string.select_app_to_share)));

            sendAnalyticTag("\u00e9dition_partag\u00e9e");
        }

        @Override
        public void onMainActionButtonPressed() {
            performMainAction(true);
        }

        @Override
        public void onSubscribeButtonPressed() {

            UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION);
            uiAction.addParameter("rubricId", issueRubric.getRubricId());
            UIActionManager.performUIAction(requireActivity(), uiAction);
        }

        @Override
        public void onSignInButtonPressed() {

            UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_EDITOR_SUBSCRIPTION);
            UIActionManager.performUIAction(requireActivity(), uiAction);
        }
    };

    /**
     * Stop and restart act on the download manager's single current download, not necessarily on
     * the issue of the row that was tapped.
     */
    private final CoverLayerView.CoverLayerViewCallback coverLayerViewCallback = new CoverLayerView.CoverLayerViewCallback() {

        @Override
        public void onStopDownloadButtonClicked() {

            if (downloadManager.isDownloadRunning()) {
                downloadManager.stopDownload();
            }
        }

        @Override
        public void onRestartDownloadButtonClicked() {

            if (!downloadManager.isDownloadRunning()) {
                downloadManager.continueDownloadForIssue(downloadManager.getCurrentlyDownloadingIssue());
            }
        }
    };

    private final IssueDetailsLayout.IssueDetailsLayoutCallback issueDetailsLayoutCallback = new IssueDetailsLayout.IssueDetailsLayoutCallback() {

        @Override
        public void onItemClickedAtIndex(int position) {

            // position indexes issueList thanks to its alignment with the adapters. Supplements
            // open or download only when the parent issue is owned; otherwise a dialog offers to
            // buy the parent.
            if (issueList.get(position).isSupplement) {

                if (secureDataHandler.isIssueOwned(issue)) {

                    Issue supplement = issueList.get(position);

                    if (localStorageManager.isIssueOnStorage(supplement)) {

                        new ReadIssueAction(requireActivity()).execute(supplement);
                    } else {

                        supplement.addPartToBeDownloaded(Issue.PartToDownload.ALL);
                        DownloadIssueAction.execute(requireActivity(), supplement);
                    }
                } else {

                    MaterialDialog.MaterialDialogBuilder dialogBuilder = new MaterialDialog.MaterialDialogBuilder(requireActivity())
                            .withTitle(getString(R.string.app_name))
                            .withMessage(getString(R.string.buy_issue_to_access_supplement));
                    dialogBuilder.setPositiveButton(R.string.purchase_action, () -> workerFragment.purchaseItem(issue.contentId, issue.productId, issue.purchaseItemType));

                    dialogBuilder.build().showDialog();
                }
            } else {

                // Any other row opens its own details screen by content id.
                UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
                uiAction.addParameter("contentId", issueList.get(position).contentId);
                UIActionManager.performUIAction(requireActivity(), uiAction);
            }
        }

        @Override
        public void onScrollBottomReached() {
            // Progress shows only when a new page request actually started; onDataLoaded hides it
            // again.
            if (contentsListLoader.loadMoreContentIfAvailable()) {
                issueDetailsLayout.setProgressShown(true);
            }
        }
    };
}
