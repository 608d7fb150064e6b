/*
 * Displays the table of contents of one issue. The content id from the arguments is resolved to an
 * issue through the shared data holder, and the shared helper loads that issue's contents
 * asynchronously while a progress indicator shows. When the load reports back, the helper's theme
 * list is flattened into header and article row adapters for the list view. On resume it records a
 * "SOMMAIRE" analytics screen, skipping the resume that follows an orientation change, detected by
 * comparing the orientation saved in the instance state with the current one.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.IssueTableContentsHelper;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueTableOfContentsTheme;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.IssueTableContentsItemView;
import com.melvarex.views.cover.IssueTableContentsView;

import java.util.ArrayList;
import java.util.List;

public class TableOfContentsFragment extends Fragment {
    /**
     * Arguments key under which newInstance stores the content id and onViewCreated reads it back.
     */
    private static final String SELECTED_ISSUE = "selectedIssue";

    /**
     * Set in onViewStateRestored and consumed in onResume; the fragment lifecycle runs the first
     * before the second, so the flag is ready when checked.
     */
    private boolean rotated = false;
    private String contentId;

    private IssueTableContentsView issueTableContentsView;
    private IssueTableContentsHelper issueTableContentsHelper;

    public static TableOfContentsFragment newInstance(String contentId) {
        TableOfContentsFragment fragment = new TableOfContentsFragment();

        Bundle args = new Bundle();
        args.putString(SELECTED_ISSUE, contentId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the view this method
        // returns.
        issueTableContentsView = (IssueTableContentsView) inflater.inflate(R.layout.issue_table_contents_layout, container, false);

        return issueTableContentsView;
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle arguments = requireArguments();
        // A missing argument falls back to "", which is passed to getIssueByContentId as is.
        contentId = arguments.getString(SELECTED_ISSUE, "");

        Issue selectedIssue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId);

        issueTableContentsHelper = IssueTableContentsHelper.getIssueTableContentsHelper();

        // The progress indicator is shown before the load starts; the callback hides it in both
        // branches.
        issueTableContentsView.setProgressVisible(true);

        issueTableContentsHelper.loadTableOfContentsForIssue(selectedIssue, errorText -> {
            issueTableContentsView.setProgressVisible(false);
            // An empty error text leads to the offline message only when the network is
            // unreachable, otherwise nothing more happens; a non-empty text rebuilds the list from
            // the helper.
            if (Utils.isEmptyString(errorText)) {
                if (!Utils.isNetworkReachable(requireContext())) {
                    issueTableContentsView.showOfflineMessage();
                }
            } else {
                refreshAdapters();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A resume caused by rotation is not reported again; the flag is cleared so the next
        // resume is reported.
        if (!rotated) {
            Issue currentIssue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId);
            if(currentIssue != null) {

                // The publisher id is preferred when present and non-empty; an issue with a null
                // or empty publisher id is reported under its content id instead.
                if (currentIssue.idForPublisher != null && !Utils.isEmptyString(currentIssue.idForPublisher)) {
                    AnalyticsManager.getAnalyticsManagerInstance().addScreen("SOMMAIRE", currentIssue.idForPublisher, null);
                } else {
                    AnalyticsManager.getAnalyticsManagerInstance().addScreen("SOMMAIRE", currentIssue.contentId, null);
                }
            }
        }
        // Cleared on every resume, so only the first resume after a rotation is skipped.
        rotated = false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The orientation is read back in onViewStateRestored to tell a rotation.
        outState.putInt("ORIENTATION", getResources().getConfiguration().orientation);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // rotated is true only when saved state exists and its orientation differs from the
        // current one; a recreation without an orientation change is still reported.
        rotated = savedInstanceState != null && savedInstanceState.getInt("ORIENTATION") != getResources().getConfiguration().orientation;
    }

    /**
     * Example: a non-default theme with two articles followed by the default theme with one
     * article gives a header, two rows, then one row, four adapters in all; default themes add no
     * header.
     */
    private void refreshAdapters() {
        List<IssueTableContentsItemView.IssueTableContentsItemViewAdapter> adapterList = new ArrayList<>();

        for (IssueTableOfContentsTheme issueTheme : issueTableContentsHelper.getIssueTableOfContentsThemeList()) {
            IssueTableContentsItemView.IssueTableContentsItemViewAdapter adapter;

            if (!issueTheme.isDefaultTheme()) {
                adapter = new IssueTableContentsItemView.IssueTableContentsItemViewAdapter();
                adapter.isHeader = true;
                adapter.theme = issueTheme.themeTitle;

                adapterList.add(adapter);
            }

            for (IssueTableOfContentsTheme.ArticleEntry articleEntry : issueTheme.getArticlesList()) {
                adapter = new IssueTableContentsItemView.IssueTableContentsItemViewAdapter();
                adapter.isHeader = false;
                adapter.title = articleEntry.title;
                adapter.description = articleEntry.description;

                adapterList.add(adapter);
            }
        }

        issueTableContentsView.fillListViewWithAdapters(adapterList);
    }

}
