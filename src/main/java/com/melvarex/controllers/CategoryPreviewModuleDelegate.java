/*
 * Binds one category preview row to the issues held by GenericMagDataHolder and handles its
 * clicks. configureCategoryPreviewView must run first: it stores the entry and view, loads
 * issueList and builds the adapter; refreshCovers and handleDownloadEvent return early until then.
 * issueList is shared by all methods and its order matches the cover positions, so an index from a
 * click or a download lookup maps straight to a cover. Cover clicks go to OnIssueAction; the plus
 * button and shortcut tile open the category screen through an OPEN_RUBRIC_VIEW action.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;

import com.melvarex.actions.OnIssueAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.model.CategoryPreviewEntry;
import com.melvarex.model.Issue;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.R;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.overview.CategoryPreviewView;
import com.melvarex.views.overview.RubricPreviewView;

import java.util.ArrayList;
import java.util.List;

/**
 * Category counterpart of RubricPreviewModuleDelegate: fills a category preview with the first
 * covers of the category and opens the category's cover grid from its "+" button or shortcut tile.
 */
public class CategoryPreviewModuleDelegate extends ContextWrapper {

    /**
     * The callback reads the fields at click time, so after a reconfigure it uses the new entry
     * and list.
     */
    private final RubricPreviewView.HorizontalCoverListCallback horizontalCoverListCallback = new RubricPreviewView
            .HorizontalCoverListCallback() {
        @Override
        public void onPlusButtonClicked() {
            openCategoryScreen();
        }

        @Override
        public void onItemClickedAtIndex(int coverIndex) {
            // The slot just past the last cover is the shortcut tile.
            if (coverIndex == issueList.size()) {
                // With four covers loaded, indices 0 to 3 open issues and index 4 lands here.
                openCategoryScreen();
                return;
            }

            new OnIssueAction(getBaseContext()).actionPerformedOnCover(issueList.get(coverIndex), categoryPreviewEntry.identifier);
        }

        private void openCategoryScreen() {
            UIAction uiActionOpenRubricView = new UIAction(UIAction.UIActionType.OPEN_RUBRIC_VIEW);
            // The category identifier travels as the containerId parameter.
            uiActionOpenRubricView.addParameter("containerId", categoryPreviewEntry.identifier);
            UIActionManager.performUIAction(getBaseContext(), uiActionOpenRubricView);
        }
    };

    private CategoryPreviewEntry categoryPreviewEntry;
    private CategoryPreviewView categoryPreviewView;
    /**
     * Cleared and refilled in place by refreshIssueList, never replaced.
     */
    private final List<Issue> issueList;
    private final GenericMagDataHolder genericMagDataHolder;

    public CategoryPreviewModuleDelegate(Context base) {
        super(base);
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        issueList = new ArrayList<>();
    }

    public void configureCategoryPreviewView(CategoryPreviewEntry categoryPreviewEntry, CategoryPreviewView categoryPreviewView, boolean isFirstRubricPreview) {
        this.categoryPreviewEntry = categoryPreviewEntry;
        this.categoryPreviewView = categoryPreviewView;
        int coverNumberDisplayed = refreshIssueList();

        if (isFirstRubricPreview) {
            categoryPreviewView.setContentDescription(getString(R.string.first_rubric_preview_view));
        }

        RubricPreviewView.RubricPreviewViewAdapter adapter = new RubricPreviewView.RubricPreviewViewAdapter();
        // Compared with the display range, not the covers loaded: range 6 and issueCount 10 show
        // the tile, issueCount 6 hides it.
        adapter.isShortcutViewShown = categoryPreviewEntry.issueCount > coverNumberDisplayed;
        adapter.title = categoryPreviewEntry.title;
        adapter.mainColor = categoryPreviewEntry.color;
        adapter.backgroundColor = categoryPreviewEntry.backgroundColor;
        adapter.titleFontName = categoryPreviewEntry.titleFontName;
        adapter.accessibilityDescription = getString(R.string.access_rubric_description, categoryPreviewEntry.title);

        for (Issue issue : issueList) {
            adapter.addCoverViewAdapter(generateIssueCoverViewAdapter(issue));
        }

        categoryPreviewView.setHorizontalCoverListCallback(horizontalCoverListCallback);
        categoryPreviewView.fillViewWithData(adapter);
    }

    /**
     * Loads the displayed issues that are in memory, up to the category's display range, and
     * returns that range.
     */
    private int refreshIssueList() {
        issueList.clear();

        int coverNumber = genericMagDataHolder.getCategoryById(categoryPreviewEntry.identifier).getOverviewIssueDisplayRange();
        // Stops at whichever ends first, e.g. with 8 ids and range 5 only the first 5 are looked
        // up.
        for (int i = 0; i < categoryPreviewEntry.getDisplayedContentIds().size() && i < coverNumber; i++) {
            Issue issue = genericMagDataHolder.getIssueByContentId(categoryPreviewEntry.getDisplayedContentIds().get(i));
            // An issue not in memory is skipped without taking a further id, so a row can hold
            // fewer covers than the range.
            if (!issue.isNil()) issueList.add(issue);
        }

        return coverNumber;
    }

    public void handleDownloadEvent(IssueDownloadEvent downloadEvent) {
        // Events can arrive before the posted configuration has run.
        if (categoryPreviewEntry == null)
            return;

        // -1 means the downloaded issue is not in this row.
        int position = -1;
        for (int i = 0; i < issueList.size(); i++) {
            if (issueList.get(i).contentId.equals(downloadEvent.getIssueContentId())) {
                position = i;
                break;
            }
        }
        if (position < 0) return;
        // The adapter is updated first so a cover drawn later shows the new state.
        categoryPreviewView.updateViewAdapterAtIndex(generateIssueCoverViewAdapter(issueList.get(position)), position);

        // A cover that has a view gets the event applied to it; otherwise the cover at that
        // position is redrawn from its updated adapter.
        IssueCoverView itemView = categoryPreviewView.getCoverViewAtIndex(position);
        if (itemView == null)
            categoryPreviewView.refreshCoverAtIndex(position);
        else
            new DownloadEventVisitor(downloadEvent).visit(itemView);
    }

    /**
     * Rebuilds every cover adapter from the refreshed issues (status icons, new issues...).
     */
    public void refreshCovers() {
        if (categoryPreviewView == null)
            return;

        int coverNumberDisplayed = refreshIssueList();
        // Reuses the view's adapter, keeping the title, colours and description from
        // configuration; only the tile flag and the covers are rebuilt.
        RubricPreviewView.RubricPreviewViewAdapter adapter = categoryPreviewView.getHorizontalCoverListAdapter();
        adapter.isShortcutViewShown = categoryPreviewEntry.issueCount > coverNumberDisplayed;
        adapter.getCoverViewAdaptersList().clear();
        for (Issue issue : issueList)
            adapter.addCoverViewAdapter(generateIssueCoverViewAdapter(issue));

        categoryPreviewView.fillViewWithData(adapter);
    }

    private IssueCoverView.IssueCoverViewAdapter generateIssueCoverViewAdapter(Issue forIssue) {
        IssueCoverView.IssueCoverViewAdapter adapter = new IssueBinderVisitor(forIssue).getFullAdapterForCoverThumb();
        // Every cover's triangle takes the category colour.
        adapter.triangleViewAdapter.triangleColor = categoryPreviewEntry.color;
        return adapter;
    }

}
