package com.melvarex.helpers;

import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.views.cover.TriangleView;

/**
 * Builds the corner triangle of a cover: shown on issues a rubric offers, in the colour of the
 * issue's rubric. Rubric and category screens then replace the colour with their own.
 */
public class TriangleViewBinder {

    private final GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

    /**
     * A new adapter is built on every call, so a screen that changes its colour changes only its
     * own copy.
     */
    public TriangleView.TriangleViewAdapter getTriangleViewAdapterForIssue(Issue issue) {
        TriangleView.TriangleViewAdapter triangleViewAdapter = new TriangleView.TriangleViewAdapter();
        triangleViewAdapter.triangleVisible = genericMagDataHolder.isContentIdOffered(issue.contentId);
        IssueRubric issueRubric = genericMagDataHolder.getRubricForContentId(issue.contentId);
        // When no rubric is found, the adapter keeps its default colour; visibility is set either
        // way.
        if (!issueRubric.isNil())
            triangleViewAdapter.triangleColor = issueRubric.getColor();
        return triangleViewAdapter;
    }
}
