/*
 * Tracks which issues of one rubric or category are available and requests further pages of them.
 * The constructor resolves the container id to an ordered list of content ids, preferring a rubric
 * over a category, and leaves the list empty when neither exists. updateIssueList copies the
 * leading run of issues already present in the shared GenericMagDataHolder.
 * loadMoreContentIfAvailable asks the WorkerFragment to fetch the next page of ids. Extending
 * ContextWrapper gives access to the resources that determine the page size.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueCategory;
import com.melvarex.model.IssueRubric;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.R;

import java.util.ArrayList;
import java.util.List;

public class ContentsListLoader extends ContextWrapper
{
	private final List<Issue> issueList;
	private List<String> contentIds;
	private final GenericMagDataHolder genericMagDataHolder;

	public ContentsListLoader(Context base, String containerId)
	{
		super(base);
		
		this.issueList = new ArrayList<>();
		this.contentIds = new ArrayList<>();
		this.genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

		IssueRubric issueRubric = genericMagDataHolder.getRubricById(containerId);
		if (!issueRubric.isNil())
		{
			contentIds = issueRubric.getContentIds();
		}
		else
		{
			IssueCategory issueCategory = genericMagDataHolder.getCategoryById(containerId);
			if (!issueCategory.isNil())
			{
				contentIds = issueCategory.getContentIds();
			}
		}
	}

	public List<Issue> getIssueList()
	{
		return issueList;
	}

	/**
	 * Requests more content when the first page of issues is not complete.
	 * @return true if more content was requested, false otherwise.
	 */
	public boolean completeFirstPageIfNeeded()
	{
		// Worked example: with a page size of 12 and 7 issues listed, a load is attempted; with 12
		// or more, this returns false without any request.
		if (issueList.size() < getIssueCountPerPage())
			return loadMoreContentIfAvailable();
		return false;
	}

	public boolean loadMoreContentIfAvailable()
	{
		// A request is sent whenever fewer issues are listed than ids exist, so an empty id list
		// never triggers a fetch.
		if (issueList.size() < contentIds.size())
		{
			List<String> issuesToLoadContentIds = getContentIdsForFetchRequest();
			WorkerFragment.getWorkerFragment().fetchIssueJSONForContentIds(issuesToLoadContentIds);
			return true;
		}
		return false;
	}
	
	private List<String> getContentIdsForFetchRequest()
	{
		int startIndex = 0;

		// startIndex becomes the position of the first id whose issue the holder lacks; if every
		// issue is present, it stays 0.
		for (int i = 0; i < contentIds.size(); ++i)
		{
			if(genericMagDataHolder.getIssueByContentId(contentIds.get(i)).isNil())
			{
				startIndex = i;
				break;
			}
		}
		
		int numberOfIssuesToLoad = getIssueCountPerPage();
		// The batch is shortened so that it ends on a page boundary. For example, with a page size
		// of 12 and startIndex 15, the remainder is 3, so 9 ids are loaded and the end is 24. With
		// only 20 ids, the min trims this to subList(15, 20).
		int remainder = startIndex % numberOfIssuesToLoad;
		if (remainder > 0)
		{
			numberOfIssuesToLoad -= remainder;
		}

		int endIndex = startIndex + numberOfIssuesToLoad;

		return contentIds.subList(startIndex, Math.min(endIndex, contentIds.size()));
	}

	private int getIssueCountPerPage()
	{
		// A page holds six rows in portrait and four in landscape; with 3 columns that gives 18 or
		// 12 issues.
		int issuesPerPage = getResources().getInteger(R.integer.number_of_columns_for_issues) * 6;

		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			issuesPerPage = getResources().getInteger(R.integer.number_of_columns_for_issues) * 4;

		return issuesPerPage;
	}

	public void updateIssueList()
	{
		if (!issueList.isEmpty())
			issueList.clear();

		for (String contentId : contentIds)
		{
			Issue issue = genericMagDataHolder.getIssueByContentId(contentId);
			// Stopping at the first missing issue keeps the list a contiguous prefix of
			// contentIds. Issues held further on are left out until the gap is filled.
			if (issue.isNil())
				break;

			issueList.add(issue);
		}
	}
}
