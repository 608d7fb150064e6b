/*
 * Shows an issue's articles as reflowed pages in a swipeable pager, with an optional article list,
 * zoom buttons and a tutorial overlay. onCreate reads the intent extras and preferences, then
 * parses reflow.json in a background task into articlesList, picks a start article and posts back
 * to the UI thread to build the pager adapter. articlesList and currentArticleIndex stay in file
 * order; in right-to-left mode the pager gets a reversed copy and pager positions are mirrored
 * with size - 1 - index. Zoom changes are saved to preferences, set on the adapter and posted on
 * the EventBus. finish() returns the current article's first page and saves its index for the
 * issue.
 */
package com.melvarex.reader.reflow;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.GenericConst;
import com.melvarex.model.ReflowArticle;
import com.melvarex.petrolette.R;
import com.melvarex.reader.ReaderEventsManager;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.ObservableHandler;
import com.melvarex.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements the list fragment's listener, so a tapped row is turned into a pager move in
 * onArticleSelectedAtIndex.
 */
public class ReflowActivity extends AppCompatActivity implements ReflowArticlesListFragment.ArticleSelectedListener {
    /**
     * Parsed with valueOf from the READING_DIRECTION extra, so that extra must match a constant
     * name exactly. With RIGHT_TO_LEFT, pager positions run opposite to the article order.
     */
    public enum ReadingDirection {
        LEFT_TO_RIGHT,
        RIGHT_TO_LEFT
    }

    /**
     * Key of the delayed tutorial-hide task in tutorialVisibilityHandler; whether the handler
     * reports it active decides how a page change treats the tutorial.
     */
    private static final int TASK_ID = 198;

    /**
     * Preference key that defaults to true and is set to false during the first launch, so the
     * central tutorial view appears only on the launch that first reads it.
     */
    private static final String FIRST_REFLOW_LAUNCH = "first_reflow_launch";
    /**
     * Bundle key for currentArticleIndex across activity recreation.
     */
    private static final String CURRENT_ARTICLE_INDEX = "CURRENT_ARTICLE_INDEX";

    /**
     * Filled by the background task in onCreate and kept in file order whatever the reading
     * direction.
     */
    private List<ReflowArticle> articlesList;

    private ReflowView reflowView;
    private ReflowArticlePagerAdapter reflowArticlePagerAdapter;
    /**
     * Index into articlesList, never a pager position; -1 means no start article has been chosen
     * yet.
     */
    private int currentArticleIndex;
    /**
     * Kept between 1.0 and 2.0 and moved in steps of 0.2 by the zoom buttons.
     */
    private float zoomFactor;
    private ReflowArticlesListFragment reflowArticlesListFragment;
    private ReadingDirection readingDirection;
    private String issueRootPath;
    private String reflowPath;
    private SharedPreferences userPrefs;
    /**
     * One editor is shared by all writes; each put is followed by apply.
     */
    private SharedPreferences.Editor editor;
    /**
     * Per-issue preference key, built by formatting a string resource with the issue id.
     */
    private String articleIndexPrefName;
    private boolean firstReflowLaunch;
    /**
     * True when restored from saved state; it stops the tutorial arrows from being shown again.
     */
    private boolean isActivityRecreated;
    /**
     * Created at the end of onCreate and used by the page-change callback to schedule and check
     * the tutorial-hide task.
     */
    private ObservableHandler tutorialVisibilityHandler;

    private final ReflowView.ReflowViewCallback reflowViewCallback = new ReflowView.ReflowViewCallback() {
        private boolean selectionFromList;

        @Override
        public void onListButtonClicked() {
            initArticlesListFragment();
        }

        @Override
        public void onArticlePageChanged(int newArticlePageIndex) {
            // Mirrors the pager position back to the article index, e.g. with 5 articles pager
            // position 0 is article 4.
            if (readingDirection == ReadingDirection.RIGHT_TO_LEFT) {
                newArticlePageIndex = articlesList.size() - 1 - newArticlePageIndex;
            }

            // Here, the article selection comes from a swipe gesture
            if (reflowArticlesListFragment != null && !selectionFromList) {
                reflowArticlesListFragment.highlightArticleAtIndex(newArticlePageIndex, true);
            }

            selectionFromList = false;

            // If the hide task is still active, the page change only drops the central view;
            // otherwise the arrows are shown again and hidden 5 seconds later.
            if (tutorialVisibilityHandler.hasActiveRunnable(TASK_ID)) {
                reflowView.hideTutorialCentralView();
            } else {
                reflowView.showTutorialArrows();
                tutorialVisibilityHandler.postDelayed(TASK_ID, 5 * 1000L, hideTutorialViewsRunnable);
            }

            // Reported page number is 1-based, hence the + 1.
            ReaderEventsManager.getReaderEventsManager().tagOpenReflowAtPage(newArticlePageIndex + 1);
            // Stored after mirroring, so it is always an index into articlesList.
            currentArticleIndex = newArticlePageIndex;
        }

        @Override
        public void onClose() {
            finish();
        }

        @Override
        public void onZoomInClicked() {
            // Example: 1.8 becomes 2.0, and 2.0 becomes 2.2 and is clamped back to 2.0.
            zoomFactor += 0.2f;

            // Clamp zoom to its maximum
            if (zoomFactor > 2.0f) {
                zoomFactor = 2.0f;
            }

            updateZoomFactor();
        }

        // The adapter only uses the new zoom for pages it creates later; pages already built get
        // it from the ZoomChangedEvent.
        private void updateZoomFactor() {
            // Store zoom factor into shared preferences
            editor.putFloat(GenericConst.REFLOW_ZOOM_FACTOR, zoomFactor).apply();

            // Propagate change to current article and next one if any (will be built later)
            reflowArticlePagerAdapter.setZoomFactor(zoomFactor);
            EventBus.getDefault().post(new ZoomChangedEvent(zoomFactor));
        }

        @Override
        public void onZoomOutClicked() {
            // Example: 1.2 becomes 1.0, and 1.0 becomes 0.8 and is clamped back to 1.0.
            zoomFactor -= 0.2f;

            // Clamp zoom to its minimum
            if (zoomFactor < 1.0f) {
                zoomFactor = 1.0f;
            }

            updateZoomFactor();
        }

        @Override
        public void onArrowLeftClicked() {
            // The left arrow moves forward in right-to-left mode and backward otherwise; the index
            // is not bounds-checked here, and is turned into a pager position when shown.
            int articleIndex = (readingDirection == ReadingDirection.RIGHT_TO_LEFT) ? currentArticleIndex + 1 : currentArticleIndex - 1;
            // Converts the article index to a pager position: with 5 articles in right-to-left
            // mode and current index 0, the left arrow targets article 1, which is pager position
            // 3.
            reflowView.showHtmlPageAtIndex(readingDirection == ReadingDirection.RIGHT_TO_LEFT ? articlesList.size() - 1 - articleIndex : articleIndex);

            // The list panel is closed after navigating unless the view says it has to stay
            // visible.
            if (!reflowView.articlesListMustStayVisible()) {
                reflowView.hideArticlesListContainerView();
            }
        }

        @Override
        public void onArrowRightClicked() {
            // Mirror of the left arrow: backward in right-to-left mode and forward otherwise, with
            // the same index-to-position conversion.
            int articleIndex = (readingDirection == ReadingDirection.RIGHT_TO_LEFT) ? currentArticleIndex - 1 : currentArticleIndex + 1;
            reflowView.showHtmlPageAtIndex(readingDirection == ReadingDirection.RIGHT_TO_LEFT ? articlesList.size() - 1 - articleIndex : articleIndex);

            if (!reflowView.articlesListMustStayVisible()) {
                reflowView.hideArticlesListContainerView();
            }
        }
    };

    /**
     * Run both after the 5-second delay from page changes and immediately when an article is
     * picked from the list.
     */
    private final Runnable hideTutorialViewsRunnable = () -> {
        reflowView.hideTutorialArrows();
        reflowView.hideTutorialCentralView();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Force activity full screen experience
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Keep screen on during reading
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Remove activity title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Content is set only after requestWindowFeature, which Android requires to be called
        // before setContentView.
        setContentView(R.layout.reflow_layout);
        reflowView = findViewById(R.id.reflow_layout);

        articlesList = new ArrayList<>();

        // Get the intent data and issue path if any.
        final Bundle contentBundle = getIntent().getExtras();
        // The launching intent must carry extras; contentBundle is used without a null check.
        final String issueId = contentBundle.getString(GenericConst.CONTENT_ID);
        issueRootPath = contentBundle.getString(GenericConst.ISSUE_ROOT_DIR);
        reflowPath = issueRootPath + File.separator + GenericConst.REFLOW_FOLDER;
        // A missing or unknown direction name makes valueOf throw, ending onCreate.
        readingDirection = ReadingDirection.valueOf(contentBundle.getString(GenericConst.READING_DIRECTION));
        // Zero-based page index; it is compared against article page numbers after adding 1.
        int openingPageIndex = contentBundle.getInt(GenericConst.CURRENT_PAGE);

        // With no saved state, -1 lets the background task choose the start article; a restored
        // index skips that search.
        if (savedInstanceState == null) {
            // Fresh activity opening
            currentArticleIndex = -1;
        } else {
            // Activity is being recreated
            currentArticleIndex = savedInstanceState.getInt(CURRENT_ARTICLE_INDEX, -1);
            isActivityRecreated = true;
        }

        reflowView.setReflowViewCallback(reflowViewCallback);
        // The callback is set before any view logic runs, so list and arrow events reach this
        // activity.
        reflowView.resolveArticleListVisibilityForOrientation();

        userPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = userPrefs.edit();

        articleIndexPrefName = getString(R.string.reflow_article_index_preference_name, issueId);
        zoomFactor = userPrefs.getFloat(GenericConst.REFLOW_ZOOM_FACTOR, 1.0f);
        // Read before being cleared below, so this launch still sees true and shows the central
        // tutorial.
        firstReflowLaunch = userPrefs.getBoolean(FIRST_REFLOW_LAUNCH, true);

        if (firstReflowLaunch) {
            editor.putBoolean(FIRST_REFLOW_LAUNCH, false).apply();
        }

        // Read the articles list
        Utils.executeTask(() -> {
            try {
                // Only JSONException is caught here; articles parsed before a failing entry stay
                // in the list.
                String artListJSONString = GenericFileUtils.readFileFromExternalStorage(reflowPath, "reflow.json");
                final JSONArray artListJSONArray = new JSONArray(artListJSONString);

                for (int i = 0; i < artListJSONArray.length(); i++) {
                    final ReflowArticle reflowArticle = new ReflowArticle();
                    reflowArticle.fillObjectFromJSON(artListJSONArray.getJSONObject(i));
                    articlesList.add(reflowArticle);
                }
            } catch (JSONException exc) {
                // The failure is reported and the method carries on with whatever was read.
                AnalyticsManager.getAnalyticsManagerInstance().reportException(exc);
            }

            // Also reached when parsing fails, so the start article is chosen from the articles
            // read so far.
            if (currentArticleIndex == -1) {
                // Picks the article nearest to the opening page, or the saved index for this issue
                // if no article lists any page.
                currentArticleIndex = getClosestArticleIndexForPageNumber(openingPageIndex);
            }

            // Adapter and fragment work must happen on the UI thread, so it is posted to the view
            // once parsing is done.
            reflowView.post(() -> {
                ReaderEventsManager.getReaderEventsManager().reflowOpened();
                fillReflowViewAdaptersFromModel();

                if (reflowView.articlesListMustStayVisible()) {
                    initArticlesListFragment();
                }
            });
        });

        // Created after the background task is started; page changes that use it come from the
        // pager built in the posted runnable.
        tutorialVisibilityHandler = new ObservableHandler(Looper.getMainLooper());
    }

    /**
     * Starts from the saved index for this issue (0 if none) and replaces it with the first
     * article having a page nearest to openingPageIndex + 1; strict < keeps the earliest article
     * on ties. Example: opening index 4 is page 5, article 0 lists pages 1 and 2, article 1 lists
     * 6 and 7; distances 3 and 1 give index 1.
     */
    private int getClosestArticleIndexForPageNumber(int openingPageIndex) {
        int closestIndex = userPrefs.getInt(articleIndexPrefName, 0);
        int minDistance = Integer.MAX_VALUE;

        for (int j = 0; j < articlesList.size(); j++) {
            final ReflowArticle article = articlesList.get(j);

            for (int pageNumber : article.getAssociatedPagesNumbers()) {
                int distance = Math.abs(openingPageIndex + 1 - pageNumber);

                if (distance < minDistance) {
                    minDistance = distance;
                    closestIndex = j;
                }
            }
        }

        return closestIndex;
    }

    /**
     * Builds a new list fragment each time, replacing any earlier one in list_container;
     * commitAllowingStateLoss lets it run from posted callbacks even after state has been saved.
     */
    private void initArticlesListFragment() {
        reflowArticlesListFragment = new ReflowArticlesListFragment();
        // The fragment receives the article index, not a pager position, since the list is in file
        // order.
        reflowArticlesListFragment.setCurrentArticleIndex(currentArticleIndex);
        final FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

        trans.replace(R.id.list_container, reflowArticlesListFragment);
        trans.commitAllowingStateLoss();
    }

    /**
     * Indicates that the user has chosen an article from the list.
     *
     * @param articleIndex The selected article index.
     */
    @Override
    public void onArticleSelectedAtIndex(int articleIndex) {
        // We want to hide directly central tutorial Ui View
        reflowView.post(hideTutorialViewsRunnable);
        // The hide is already posted above, so the delayed copy from a page change is removed.
        tutorialVisibilityHandler.removeCallbacks(hideTutorialViewsRunnable);

        // The list is in left-to-right order, so its row is highlighted before the mirroring.
        reflowArticlesListFragment.highlightArticleAtIndex(articleIndex, true);

        if (readingDirection == ReadingDirection.RIGHT_TO_LEFT) {
            // Turns the list row into a pager position, e.g. row 0 of 5 in right-to-left mode is
            // pager position 4.
            articleIndex = articlesList.size() - 1 - articleIndex;
        }

        reflowView.showHtmlPageAtIndex(articleIndex);

        if (!reflowView.articlesListMustStayVisible()) {
            reflowView.hideArticlesListContainerView();
        }
    }

    /**
     * Runs on the UI thread after parsing. The copy keeps articlesList in file order while the
     * pager sees the reversed order.
     */
    private void fillReflowViewAdaptersFromModel() {
        reflowArticlePagerAdapter = new ReflowArticlePagerAdapter(getSupportFragmentManager());
        // Pager positions run backwards in right-to-left mode, so the pager gets the reversed list.
        final List<ReflowArticle> pagerArticlesList = new ArrayList<>(articlesList);
        if (readingDirection == ReadingDirection.RIGHT_TO_LEFT) {
            Collections.reverse(pagerArticlesList);
        }
        reflowArticlePagerAdapter.setArticlesList(pagerArticlesList);
        reflowArticlePagerAdapter.setZoomFactor(zoomFactor);
        reflowView.getViewPager().setAdapter(reflowArticlePagerAdapter);

        if (readingDirection == ReadingDirection.RIGHT_TO_LEFT) {
            // Start article to pager position: with 5 articles and index 1, pager position 3.
            reflowView.showHtmlPageAtIndex(articlesList.size() - 1 - currentArticleIndex);
        } else {
            reflowView.showHtmlPageAtIndex(currentArticleIndex);
        }

        // The central tutorial needs the first-launch flag; the arrows appear on every fresh
        // opening but not after recreation.
        if (firstReflowLaunch) {
            reflowView.showTutorialCentralView();
        }

        if (!isActivityRecreated) {
            reflowView.showTutorialArrows();
        }
    }

    /**
     * Returns the zero-based page of the article's lowest page number, or -1 when the index is out
     * of range or the article lists no pages. Example: pages 7 and 5 give 4.
     */
    private int getFirstPageIndexForArticle(int articleIndex) {
        if (articleIndex < 0 || articleIndex >= articlesList.size()) {
            return -1;
        }

        final List<Integer> associatedPages = articlesList.get(articleIndex).getAssociatedPagesNumbers();

        if (associatedPages.isEmpty()) {
            return -1;
        }

        final int firstPageNumber = Collections.min(associatedPages);
        return firstPageNumber - 1; // pdf page  index is  1 for the user and 0 is the real index.
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate, which then skips the closest-article search.
        outState.putInt(CURRENT_ARTICLE_INDEX, currentArticleIndex);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Maps a TTS notification intent to an event before handing the intent to the superclass.
        processIntentAction(intent);
        super.onNewIntent(intent);
    }

    /**
     * Ignores intents without the TTS category or without an action; an action other than play,
     * pause or stop posts the NONE state.
     */
    private void processIntentAction(Intent intent) {
        final String category = intent.getStringExtra(GenericConst.INTENT_CATEGORY);

        if (!TextUtils.equals(category, GenericConst.CATEGORY_TTS)) {
            return;
        }

        if (intent.getAction() == null) {
            return;
        }

        TTSNotificationEvent.TTSState state = TTSNotificationEvent.TTSState.NONE;

        switch (intent.getAction()) {
            case GenericConst.ACTION_TTS_PLAY: {
                state = TTSNotificationEvent.TTSState.STARTED;
                break;
            }
            case GenericConst.ACTION_TTS_PAUSE: {
                state = TTSNotificationEvent.TTSState.PAUSED;
                break;
            }
            case GenericConst.ACTION_TTS_STOP: {
                state = TTSNotificationEvent.TTSState.STOPPED;
                break;
            }
        }

        // Every registered article fragment receives this and updates its TTS helper and reader
        // button.
        EventBus.getDefault().post(new TTSNotificationEvent(state));
    }

    /**
     * Read by article fragments to find their HTML files.
     */
    public String getReflowPath() {
        return reflowPath;
    }

    public String getIssueRootPath() {
        return issueRootPath;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<ReflowArticle> getArticlesList() {
        return articlesList;
    }

    @Override
    public void onBackPressed() {
        // Just finish the activity.
        finish();
    }

    /**
     * Both onClose and back press arrive here. When currentArticleIndex is -1 or its article lists
     * no pages, the result carries no page extra.
     */
    @Override
    public void finish() {
        // Creates the result intent
        final Intent intent = new Intent();
        // Example: current article with pages 3 and 4 gives page index 2.
        int lastSelectedPage = getFirstPageIndexForArticle(currentArticleIndex);

        // If the activity has found a valid last selected, pass it back.
        if (lastSelectedPage >= 0) {
            intent.putExtra(GenericConst.REFLOW_LAST_SELECTED_PAGE, lastSelectedPage);
        }

        // Pass back the result intent.
        setResult(RESULT_OK, intent);

        // Memorize last article index, once a start article has been chosen.
        if (currentArticleIndex >= 0) {
            // The saved index becomes the starting default in getClosestArticleIndexForPageNumber
            // on the next opening of this issue.
            editor.putInt(articleIndexPrefName, currentArticleIndex).apply();
        }

        super.finish();
    }

    /**
     * Positions are pager positions over the list it is given, which the activity reverses in
     * right-to-left mode.
     */
    private static class ReflowArticlePagerAdapter extends FragmentStatePagerAdapter {
        private float zoomFactor;
        private List<ReflowArticle> articlesList;

        public ReflowArticlePagerAdapter(FragmentManager fm) {
            // Only the current page reaches the resumed state; pages that stop being primary still
            // get setMenuVisibility(false), which the article fragment uses to stop speech.
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        public void setZoomFactor(float zoomFactor) {
            this.zoomFactor = zoomFactor;
        }

        public void setArticlesList(List<ReflowArticle> articlesList) {
            this.articlesList = articlesList;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Each page is created with the zoom in effect at that moment; later changes arrive by
            // event.
            return ReflowArticleFragment.newInstance(zoomFactor, articlesList.get(position));
        }

        @Override
        public int getCount() {
            return articlesList.size();
        }
    }
}
