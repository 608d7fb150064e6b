/*
 * Feeds one rubric's horizontal cover strip. configureRubricPreviewView stores the entry and the
 * view, rebuilds issueList from the entry's displayed content ids through the shared
 * GenericMagDataHolder, and fills the view with an adapter holding one cover adapter per issue.
 * The shared callback turns cover taps into issue actions. Taps on the plus button, or on the slot
 * just past the last issue, become an open-rubric UI action. handleDownloadEvent and refreshCovers
 * reuse the stored entry, view and issueList, so configureRubricPreviewView must run first;
 * handleDownloadEvent returns early until it has.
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
import com.melvarex.model.Issue;
import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.R;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.overview.RubricPreviewView;

import java.util.ArrayList;
import java.util.List;

public class RubricPreviewModuleDelegate extends ContextWrapper {

    /**
     * Registered on the view in configureRubricPreviewView; it reads issueList and
     * rubricPreviewEntry at click time, so it follows the latest configuration.
     */
    private final RubricPreviewView.HorizontalCoverListCallback horizontalCoverListCallback = new RubricPreviewView
            .HorizontalCoverListCallback() {
        @Override
        public void onPlusButtonClicked() {
            openRubricScreen();
        }

        @Override
        public void onItemClickedAtIndex(int coverIndex) {
            // An index equal to issueList.size() is one past the last issue cover, and it is
            // handled like the plus button.
            if (coverIndex == issueList.size()) {
                openRubricScreen();
                return;
            }

            Issue clickedIssue = issueList.get(coverIndex);
            OnIssueAction onIssueAction = new OnIssueAction(getBaseContext());
            onIssueAction.actionPerformedOnCover(clickedIssue, rubricPreviewEntry.identifier);
        }

        private void openRubricScreen() {
            UIAction uiActionOpenRubricView = new UIAction(UIAction.UIActionType.OPEN_RUBRIC_VIEW);
            // The rubric screen receives the entry identifier under "containerId".
            uiActionOpenRubricView.addParameter("containerId", rubricPreviewEntry.identifier);
            UIActionManager.performUIAction(getBaseContext(), uiActionOpenRubricView);
        }
    };

    private RubricPreviewEntry rubricPreviewEntry;
    private RubricPreviewView rubricPreviewView;
    /**
     * Indexes in this list are the cover slot indexes used by the click callback and by download
     * updates.
     */
    private final List<Issue> issueList;
    private final GenericMagDataHolder genericMagDataHolder;

    public RubricPreviewModuleDelegate(Context base) {
        super(base);
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        issueList = new ArrayList<>();
    }

    public void configureRubricPreviewView(RubricPreviewEntry rubricPreviewEntry, RubricPreviewView rubricPreviewView, boolean isFirstRubric) {
        this.rubricPreviewEntry = rubricPreviewEntry;
        this.rubricPreviewView = rubricPreviewView;
        int coverNumberDisplayed = refreshIssueList();

        if (isFirstRubric) {
            // This is the key which allows TalkBack to give focus to the first rubric preview.
            rubricPreviewView.setContentDescription(getString(R.string.first_rubric_preview_view));
        }

        // Progressively fill adapter
        RubricPreviewView.RubricPreviewViewAdapter adapter = new RubricPreviewView.RubricPreviewViewAdapter();

        // refreshIssueList returns the display range, not the number of issues kept. With a range
        // of 5, an issueCount of 8 shows the shortcut and an issueCount of 5 does not.
        adapter.isShortcutViewShown = rubricPreviewEntry.issueCount > coverNumberDisplayed;
        adapter.title = this.rubricPreviewEntry.title;
        adapter.mainColor = this.rubricPreviewEntry.color;
        adapter.backgroundColor = this.rubricPreviewEntry.backgroundColor;
        adapter.titleFontName = this.rubricPreviewEntry.titleFontName;
        adapter.accessibilityDescription = getString(R.string.access_rubric_description, rubricPreviewEntry.title);

        for (Issue issue : issueList) {
            adapter.addCoverViewAdapter(generateIssueCoverViewAdapter(issue));
        }

        rubricPreviewView.setHorizontalCoverListCallback(horizontalCoverListCallback);
        rubricPreviewView.fillViewWithData(adapter);
    }

    private int refreshIssueList() {
        if (!issueList.isEmpty()) issueList.clear();

        // Walks the displayed content ids up to the rubric's display range and drops ids whose
        // issue is nil. With a range of 5, seven ids and one nil issue among the first five,
        // issueList holds 4 issues while 5 is returned.
        int coverNumber = genericMagDataHolder.getRubricById(rubricPreviewEntry.identifier).getOverviewIssueDisplayRange();
        for (int i = 0; i < rubricPreviewEntry.getDisplayedContentIds().size() && i < coverNumber; i++) {
            String contentId = rubricPreviewEntry.getDisplayedContentIds().get(i);
            Issue issue = genericMagDataHolder.getIssueByContentId(contentId);
            if (!issue.isNil()) issueList.add(issue);
        }

        return coverNumber;
    }

    public void handleDownloadEvent(IssueDownloadEvent downloadEvent) {
        if (rubricPreviewEntry == null)
            return;

        // The position is the issue's index in issueList, which is also its cover slot.
        int position = -1;
        for (int i = 0; i < issueList.size(); i++) {
            if (issueList.get(i).contentId.equals(downloadEvent.getIssueContentId())) {
                position = i;
                break;
            }
        }
        // Events for issues that are not in this strip are ignored.
        if (issueList.isEmpty() || position < 0) return;
        rubricPreviewView.updateViewAdapterAtIndex(generateIssueCoverViewAdapter(issueList.get(position)), position);

        IssueCoverView itemView = rubricPreviewView.getCoverViewAtIndex(position);
        // When no cover view exists at that index, the slot is refreshed from the updated adapter;
        // otherwise the event is applied directly to the live cover view.
        if (itemView == null)
            rubricPreviewView.refreshCoverAtIndex(position);
        else
            new DownloadEventVisitor(downloadEvent).visit(itemView);
    }

    /**
     * Rebuilds the view's existing adapter in place from a fresh issue list, so the title and
     * colors set by configureRubricPreviewView are kept; that method must have run before this
     * one.
     */
    public void refreshCovers() {
        int coverNumberDisplayed = refreshIssueList();

        // Refresh covers (for status icons, and so on...)
        RubricPreviewView.RubricPreviewViewAdapter adapter = rubricPreviewView.getHorizontalCoverListAdapter();
        // The slots are rebuilt from the refreshed issues, which the display range already bounds.
        adapter.getCoverViewAdaptersList().clear();
        for (int index = 0; index < coverNumberDisplayed && index < issueList.size(); index++)
            adapter.addCoverViewAdapter(generateIssueCoverViewAdapter(issueList.get(index)));

        rubricPreviewView.fillViewWithData(adapter);
    }

    private IssueCoverView.IssueCoverViewAdapter generateIssueCoverViewAdapter(Issue forIssue) {
        IssueBinderVisitor issueBinderVisitor = new IssueBinderVisitor(forIssue);
        IssueCoverView.IssueCoverViewAdapter adapter = issueBinderVisitor.getFullAdapterForCoverThumb();
        // Each cover's triangle takes the rubric color, so the covers match the strip's main
        // color.
        adapter.triangleViewAdapter.triangleColor = rubricPreviewEntry.color;
        return adapter;
    }

}
