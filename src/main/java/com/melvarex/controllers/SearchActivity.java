/*
 * Runs a paged content search against the search webservice and shows the matching issues as
 * covers. A toolbar search or an options change calls launchSearchRequestFromOffset(0), which
 * resets state and posts keywords, mode, sort, searchId and offset. The response callback appends
 * deduplicated results to sourceSearchResultList. processSearchResult shows only the results whose
 * issue the shared GenericMagDataHolder already holds and asks WorkerFragment for the rest.
 * EventBus events then rerun that processing when data loads, refresh the covers on unlock and
 * update single covers on download. visibleSearchResultList is the list whose indexes match the
 * view's cover positions.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.melvarex.events.DataLoadedEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.SearchResult;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.search.ContentSearchView;
import com.melvarex.views.search.SearchParentLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {

    /**
     * Bundle keys; the result count is stored under "total".
     */
    private static final String SEARCH_OPTIONS = "search_options";
    private static final String SEARCH_PHRASE = "search_phrase";
    private static final String SEARCH_RESULT_COUNT = "total";

    // Search Layouts
    private SearchParentLayout searchParentLayout;
    private ContentSearchView contentSearchView;

    private GenericMagDataHolder genericMagDataHolder;
    /**
     * Total count reported by the server, used in the header text and to decide whether reaching
     * the bottom of the list loads another page.
     */
    private int searchResultCount;
    /**
     * Every result received across pages, without duplicates; only results whose issue is loaded
     * are copied into visibleSearchResultList.
     */
    private List<SearchResult> sourceSearchResultList;
    private String searchPhrase;
    private ArrayList<String> filteredKeywords;
    /**
     * Two slots: [0] selects the search mode and [1] the sort order, as mapped by
     * getSearchModeOption and getSortOption.
     */
    private int[] searchOptions;
    /**
     * Sent back with later requests once the server returns one; resetView empties it.
     */
    private String searchId;

    private List<SearchResult> visibleSearchResultList;
    /**
     * Content ids already passed to WorkerFragment, so each missing issue is fetched at most once
     * per search.
     */
    private final List<String> requestedContentIds = new ArrayList<>();

    private final SearchParentLayout.SearchToolbarCallback searchToolbarCallback = new SearchParentLayout.SearchToolbarCallback() {
        @Override
        public void onSearchAction(String searchPhrase) {
            SearchActivity.this.searchPhrase = searchPhrase;
            launchSearchRequestFromOffset(0);

            // The tag is sent after the request is launched and carries the same phrase and option
            // strings as the request.
            AnalyticTag analyticTagSearch = AnalyticTag.newInstance("recherche_cp_activée");
            analyticTagSearch.addParameter("mot_clé", SearchActivity.this.searchPhrase);
            analyticTagSearch.addParameter("tri_par", getSortOption());
            analyticTagSearch.addParameter("mode_de_recherche", getSearchModeOption());
            AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTagSearch);
        }

        @Override
        public void onClearButtonClicked() {
            searchParentLayout.clearSearchInput();
            resetView();
        }

        @Override
        public void onOptionsButtonClicked() {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The popup opens with the current options; its callback applies them only when the
            // toolbar holds a non-empty phrase.
            SearchOptionsPopup searchOptionsPopup = SearchOptionsPopup.newInstance(searchOptions);
            searchOptionsPopup.setSearchOptionsPopupCallback(searchOptionsPopupCallback);
            searchOptionsPopup.show(fragmentManager, "search_options_fragment");
        }

        @Override
        public void onBackButtonClicked() {
            Utils.hideKeyboardFromView(SearchActivity.this, searchParentLayout);
            onBackPressed();
        }
    };

    private final WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {
        @Override
        public void onJSONObjectReturned(WebserviceProxy.WebserviceResult result) {
            // Parse failures are caught and reported inside parseJsonResponse, so processing goes
            // on with whatever was added before the failure. An empty accumulated list shows the
            // no-result message; otherwise results are shown only while a search phrase is set.
            parseJsonResponse(result.responseJsonObject);
            hideTopProgressBarIfVisible();

            // Start search result processing
            if (sourceSearchResultList.isEmpty())
                showNoResultView();
            else if (!Utils.isEmptyString(searchPhrase))
                processSearchResult();
        }

        @Override
        public void onServiceError(WebserviceProxy.WebserviceResult result) {
            // Service errors only hide the progress bar and show no message, unlike network
            // errors.
            hideTopProgressBarIfVisible();
        }

        @Override
        public void onNetworkError(WebserviceProxy.WebserviceResult result) {
            hideTopProgressBarIfVisible();
            Toast.makeText(SearchActivity.this, getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
        }

        private void parseJsonResponse(JSONObject jsonObject) {
            try {
                searchId = jsonObject.optString("searchId");
                // getInt throws when "total" is missing or not a number, which skips the keywords
                // and contents below; the catch then reports the exception.
                searchResultCount = jsonObject.getInt("total");
                AnalyticsManager.getAnalyticsManagerInstance().addSearch(searchPhrase, searchResultCount);
                parseFilteredKeywords(jsonObject);

                JSONArray dataArray = jsonObject.getJSONArray("contents");
                for (int index = 0; index < dataArray.length(); index++) {
                    JSONObject jsonForSearchResult = dataArray.getJSONObject(index);
                    SearchResult searchResult = new SearchResult();
                    searchResult.fillObjectFromJSON(jsonForSearchResult);
                    // A result already held (by equals) is skipped, so overlapping pages do not
                    // duplicate entries.
                    if (!sourceSearchResultList.contains(searchResult))
                        sourceSearchResultList.add(searchResult);
                }
            } catch (JSONException e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
        }

        private void parseFilteredKeywords(JSONObject jsonObject) throws JSONException {
            // Without "filteredKeywords" in the response, the list falls back to the locally split
            // keywords from getSearchKeywords.
            JSONArray jsonArray = jsonObject.optJSONArray("filteredKeywords");
            if (!filteredKeywords.isEmpty()) filteredKeywords.clear();
            if (jsonArray == null)
                filteredKeywords.addAll(getSearchKeywords());
            else {
                for (int index = 0; index < jsonArray.length(); index++) {
                    filteredKeywords.add(jsonArray.getString(index));
                }
            }
        }
    };

    /**
     * Called by the options popup. A non-empty toolbar phrase replaces searchPhrase and restarts
     * the search from offset 0 with the new options; an empty phrase leaves everything unchanged,
     * including the options.
     */
    private final SearchOptionsPopup.SearchOptionsPopupCallback searchOptionsPopupCallback = searchOptions -> {
        String newSearch = searchParentLayout.getSearchPhrase();
        if (Utils.isEmptyString(newSearch))
            return;

        searchPhrase = newSearch;
        SearchActivity.this.searchOptions = searchOptions;
        launchSearchRequestFromOffset(0);
    };

    private final ContentSearchView.ContentSearchViewCallback contentSearchViewCallback = new ContentSearchView.ContentSearchViewCallback() {
        @Override
        public void onSearchResultClickedAtIndex(int position) {
            if (position >= visibleSearchResultList.size())
                return;

            SearchResult clickedSearchResult = visibleSearchResultList.get(position);
            // The page list is sorted in place before its page numbers are passed to the details
            // fragment.
            Collections.sort(clickedSearchResult.getResultPageList());
            FragmentManager fragmentManager = getSupportFragmentManager();
            SearchDetailsFragment detailsFragment = SearchDetailsFragment.newInstance(clickedSearchResult.getContentId(), getFormattedSearchKeyword(),
                    filteredKeywords, clickedSearchResult.getPagesNumberList());
            detailsFragment.show(fragmentManager, "search_detail_fragment");
        }

        @Override
        public void onScrollBottomReached() {
            // The next page starts at the number of visible results. With 20 of 45 visible the
            // request uses offset 20, and nothing is requested once 45 are visible.
            if (visibleSearchResultList.size() < searchResultCount) {
                launchSearchRequestFromOffset(visibleSearchResultList.size());
                contentSearchView.setMoreResultsLoaderShown(true);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_layout);
        // Registration is paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this);
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        // The defaults {0, 0} give mode AND and sort by relevance. The lists are created before
        // restoreStateAfterRotation because it may launch a request that reads them.
        searchOptions = new int[2];
        sourceSearchResultList = new ArrayList<>();
        visibleSearchResultList = new ArrayList<>();
        filteredKeywords = new ArrayList<>();

        // Recover views
        searchParentLayout = findViewById(R.id.search_root_layout);
        searchParentLayout.setSearchToolbarCallback(searchToolbarCallback);
        contentSearchView = searchParentLayout.getContentSearchView();
        contentSearchView.setContentSearchViewCallback(contentSearchViewCallback);

        restoreStateAfterRotation(savedInstanceState);
    }

    private void restoreStateAfterRotation(Bundle savedInstanceState) {
        // A fresh start only focuses the input. After recreation, the saved phrase, options,
        // searchId and keywords are restored and the first page is requested again.
        if (savedInstanceState == null) {
            searchParentLayout.requestSearchInputFocus();
        } else {
            searchOptions = savedInstanceState.getIntArray(SEARCH_OPTIONS);
            searchId = savedInstanceState.getString("searchId");
            searchPhrase = savedInstanceState.getString(SEARCH_PHRASE);
            filteredKeywords = savedInstanceState.getStringArrayList("filteredKeywords");
            // The result lists are new and empty here, so offset 0 does not call resetView and the
            // restored searchId is sent.
            launchSearchRequestFromOffset(0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString(SEARCH_PHRASE, searchPhrase);
        savedInstanceState.putStringArrayList("filteredKeywords", filteredKeywords);
        savedInstanceState.putIntArray(SEARCH_OPTIONS, searchOptions);
        savedInstanceState.putInt(SEARCH_RESULT_COUNT, searchResultCount);
        savedInstanceState.putString("searchId", searchId);
    }

    //---------------//
    //  Search Logic //
    //---------------//
    private void launchSearchRequestFromOffset(int offset) {
        // A new first-page search clears any earlier results. resetView also empties searchId, so
        // the request leaves the searchId parameter out.
        if (offset == 0 && !sourceSearchResultList.isEmpty())
            resetView();

        if (Utils.isEmptyString(searchPhrase))
            return;

        Map<String, String> searchParameters = new HashMap<>();
        // The phrase is sent as one JSON array element, so "red cars" becomes ["red cars"].
        searchParameters.put("keywords", new JSONArray(Collections.singletonList(searchPhrase)).toString());
        searchParameters.put("searchMode", getSearchModeOption());
        searchParameters.put("sortBy", getSortOption());
        if (!Utils.isEmptyString(searchId)) searchParameters.put("searchId", searchId);
        searchParameters.put("offset", String.valueOf(offset));

        new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.CONTENT_SEARCH_ENGINE_URL)
                .withParameters(searchParameters)
                .responseCallback(webserviceProxyCallback)
                .build()
                .callWebservice();

        // The top progress bar is used only until results are visible; later pages rely on the
        // more-results loader.
        if (visibleSearchResultList.isEmpty()) {
            contentSearchView.setProgressBarVisibility(true);
        }
    }

    private List<String> getSearchKeywords() {
        List<String> keywordsList = new ArrayList<>();
        // EQUAL mode keeps the phrase whole, and other modes split it on single spaces, so "red
        // cars" gives [red, cars].
        if (TextUtils.equals(getSearchModeOption(), "EQUAL"))
            keywordsList.add(searchPhrase);
        else
            keywordsList.addAll(Arrays.asList(searchPhrase.split(" ")));

        return keywordsList;
    }

    private String getSortOption() {
        // 0 sorts by relevance ("pertinence") and any other value sorts by date.
        return searchOptions[1] == 0 ? "pertinence" : "date";
    }

    private String getSearchModeOption() {
        // 1 gives OR, 2 gives EQUAL, and any other value, including the default 0, gives AND.
        switch (searchOptions[0]) {
            case 1:
                return "OR";
            case 2:
                return "EQUAL";
            default:
                return "AND";
        }
    }

    //-----------------//
    //	View Handling  //
    //-----------------//
    private void resetView() {
        hideTopProgressBarIfVisible();
        sourceSearchResultList.clear();
        visibleSearchResultList.clear();
        requestedContentIds.clear();
        // Emptied so that the next request leaves out the searchId parameter.
        searchId = "";

        // Update view
        contentSearchView.setRecyclerViewVisible(false);
        contentSearchView.setSearchMessageVisibility(true);
        contentSearchView.setSearchMessage(getString(R.string.search_message));
    }

    private void hideTopProgressBarIfVisible() {
        if (contentSearchView.isProgressBarVisible())
            contentSearchView.setProgressBarVisibility(false);
    }

    private void showNoResultView() {
        // Update view
        contentSearchView.setRecyclerViewVisible(false);
        contentSearchView.setSearchMessageVisibility(true);
        contentSearchView.setSearchMessage(getString(R.string.no_result_found));
    }

    private void processSearchResult() {
        // Update result infos
        contentSearchView.setHeaderText(getResources().getQuantityString(R.plurals.result_found_for_keywords, searchResultCount,
                searchResultCount, getFormattedSearchKeyword()));

        // Update views
        contentSearchView.setRecyclerViewVisible(true);
        contentSearchView.setSearchMessageVisibility(false);

        // Generate covers
        Collections.sort(sourceSearchResultList);
        if (!visibleSearchResultList.isEmpty())
            visibleSearchResultList.clear();

        List<String> missingContentIds = new ArrayList<>();
        List<IssueCoverView.IssueCoverViewAdapter> adapterList = new ArrayList<>();

        for (SearchResult result : sourceSearchResultList) {
            // Results whose issue is not loaded yet are held back and fetched once; the
            // DataLoadedEvent handler then reruns this method to show them.
            if (genericMagDataHolder.getIssueByContentId(result.getContentId()).isNil())
                missingContentIds.add(result.getContentId());
            else {
                visibleSearchResultList.add(result);
                adapterList.add(getIssueCoverViewAdapterForSearchResult(result));
            }
        }

        // The covers of the resolved results are pushed, so they match visibleSearchResultList.
        contentSearchView.refreshAllAdaptersWithData(adapterList);

        // Make request to know more about missing JSONObjects, each id once
        missingContentIds.removeAll(requestedContentIds);
        requestedContentIds.addAll(missingContentIds);
        // With nothing left to fetch, the more-results loader is hidden; otherwise it stays
        // visible until the DataLoadedEvent handler hides it.
        if (missingContentIds.isEmpty()) {
            contentSearchView.setMoreResultsLoaderShown(false);
        } else
            WorkerFragment.getWorkerFragment().fetchIssueJSONForContentIds(missingContentIds);

    }

    private IssueCoverView.IssueCoverViewAdapter getIssueCoverViewAdapterForSearchResult(SearchResult result) {
        Issue issue = genericMagDataHolder.getIssueByContentId(result.getContentId());
        IssueBinderVisitor issueBinderVisitor = new IssueBinderVisitor(issue);
        IssueCoverView.IssueCoverViewAdapter adapter = issueBinderVisitor.getFullAdapterForCoverThumb();
        // The foot text gives the number of matching pages through the plural resource.
        adapter.coverFootText = getResources().getQuantityString(R.plurals.page, result.getResultPageList().size(),
                result.getResultPageList().size());

        return adapter;
    }

    //---------------//
    //	  Utilities   //
    //---------------//
    private String getFormattedSearchKeyword() {
        // Built from the local keyword split, not from filteredKeywords.
        return Utils.formatStringList(getSearchKeywords());
    }


    //-----------------------//
    //  EventBus Management	 //
    //-----------------------//
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataLoaded(DataLoadedEvent dataLoadedEvent) {
        // Reprocessing shows results whose issues have just loaded; visibleSearchResultList is
        // rebuilt from scratch, so positions can shift.
        contentSearchView.setMoreResultsLoaderShown(false);
        processSearchResult();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent unlockContentEvent) {
        // Unlocking can change the state of any cover, so all visible covers are rebuilt.
        refreshCovers();
    }

    private void refreshCovers() {
        List<IssueCoverView.IssueCoverViewAdapter> adapterList = new ArrayList<>();
        for (int position = 0; position < visibleSearchResultList.size(); position++) {
            adapterList.add(getIssueCoverViewAdapterForSearchResult(visibleSearchResultList.get(position)));
            contentSearchView.refreshAllAdaptersWithData(adapterList);
        }
    }


    /**
     * Runs on a background thread; the lookup and all view work are posted to the main thread,
     * where the visible list is changed.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onIssueDownloadEventReceived(final IssueDownloadEvent downloadEvent) {
        contentSearchView.post(() -> {
            int position = -1;
            for (int index = 0; index < visibleSearchResultList.size(); index++) {
                SearchResult searchResult = visibleSearchResultList.get(index);
                if (TextUtils.equals(downloadEvent.getIssueContentId(), searchResult.getContentId())) {
                    position = index;
                    break;
                }
            }
            // Downloads of issues that are not among the visible results are ignored.
            if (position < 0) return;

            SearchResult searchResult = visibleSearchResultList.get(position);
            IssueCoverView.IssueCoverViewAdapter updatedAdapter = getIssueCoverViewAdapterForSearchResult(searchResult);
            contentSearchView.updateViewAdapterAtIndex(updatedAdapter, position);
            IssueCoverView searchListItem = contentSearchView.getItemViewAtIndex(position);
            // A null item view means the cover is not laid out, so the slot is refreshed from the
            // new adapter; otherwise the visitor applies the event to the live view.
            if (searchListItem == null)
                contentSearchView.refreshCoverAtIndex(position);
            else
                new DownloadEventVisitor(downloadEvent).visit(searchListItem);
        });
    }

    //------------------------//
    //  Activity Life Cycle	  //
    //------------------------//
    @Override
    public void onDestroy() {
        // Unregistering stops the event handlers from reaching this activity's views after it is
        // destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
