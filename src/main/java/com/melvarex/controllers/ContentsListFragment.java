/*
 * Shows a grid of issue covers for one rubric or category, identified by the container id passed
 * through the fragment arguments. A ContentsListLoader holds the loaded issues. Each time the view
 * is created or a DataLoadedEvent arrives, the fragment rebuilds one cover adapter per issue and
 * hands them to the ContentsGridView. Scrolling to the bottom, or resuming with an incomplete
 * first page, asks the loader for more issues; the progress indicator then stays on until the next
 * DataLoadedEvent. Unlock events rebuild every adapter, while download events update only the
 * cover of the affected issue.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.OnIssueAction;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueCategory;
import com.melvarex.model.IssueRubric;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.views.ContentsGridView;
import com.melvarex.views.cover.IssueCoverView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContentsListFragment extends Fragment
{
	private String containerId;
	private ContentsListLoader contentsListLoader;

	private ContentsGridView contentsGridView;
	private List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;

	private final ContentsGridView.ContentsListViewCallback contentsListViewCallback = new ContentsGridView.ContentsListViewCallback()
	{
		@Override
		public void onItemClickedAtIndex(int index)
		{
			// Indices at or past the number of loaded issues are ignored, so a click can never
			// read beyond the issue list.
			if (index >= contentsListLoader.getIssueList().size())
				return;

			Issue issue = contentsListLoader.getIssueList().get(index);

			new OnIssueAction(requireActivity()).actionPerformedOnCover(issue, containerId);
		}

		@Override
		public void onScrollBottomReached()
		{
			// Progress is shown only when the loader actually sent a fetch request; onDataLoaded
			// hides it again.
			if (contentsListLoader.loadMoreContentIfAvailable())
				contentsGridView.setProgressShown(true);
		}
	};

	public ContentsListFragment()
	{
	}

	public static ContentsListFragment newInstance(String containerId)
	{
		ContentsListFragment fragment = new ContentsListFragment();
		Bundle args = new Bundle();
		args.putString("containerId", containerId);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// This registration is paired with the unregister in onDestroy, so the subscriber methods
		// below receive events for the whole fragment lifetime.
		EventBus.getDefault().register(this);

		// requireArguments throws when the fragment has no arguments, so instances must be created
		// through newInstance.
		containerId = requireArguments().getString("containerId");
		issueCoverViewAdaptersList = new ArrayList<>();
		contentsListLoader = new ContentsListLoader(requireContext(), containerId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		contentsGridView = new ContentsGridView(requireContext());
		contentsGridView.setContentsListViewCallback(contentsListViewCallback);

		return contentsGridView;
	}

	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState)
	{
		super.onViewCreated(rootView, savedInstanceState);

		// The loader first copies whatever issues the shared data holder already has, so
		// previously fetched issues appear without a new request.
		contentsListLoader.updateIssueList();
		fillAdaptersWithData();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// With fewer issues loaded than fit on one page, a fetch is requested and progress shown;
		// with a full page or more, nothing happens.
		if (contentsListLoader.completeFirstPageIfNeeded())
			contentsGridView.setProgressShown(true);
	}

	/**
	 * Called when the data brought by a worker fragment is loaded.
	 */
	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	public void onDataLoaded(DataLoadedEvent event)
	{
		// The loader is refreshed from the data holder before the adapters are regenerated, so the
		// grid receives the newly fetched issues.
		contentsGridView.setProgressShown(false);
		contentsListLoader.updateIssueList();
		fillAdaptersWithData();
	}

	private void fillAdaptersWithData()
	{
		generateAdapters();
		contentsGridView.appendAdaptersWithData(issueCoverViewAdaptersList);
	}

	private void generateAdapters()
	{
		// The list object is reused, so after this loop it holds exactly one adapter per loaded
		// issue, in the same order as the loader's list.
		if (!issueCoverViewAdaptersList.isEmpty())
			issueCoverViewAdaptersList.clear();

		for (Issue issue : contentsListLoader.getIssueList())
			issueCoverViewAdaptersList.add(generateIssueCoverViewAdapter(issue));
	}

	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUnlockContentEventReceived(UnlockContentEvent event)
	{
		refreshAdaptersWithData();
	}

	private void refreshAdaptersWithData()
	{
		generateAdapters();
		contentsGridView.refreshAllAdaptersWithData(issueCoverViewAdaptersList);
	}

	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void onIssueDownloadEventReceived(IssueDownloadEvent event)
	{
		// This runs on a background thread. The index stays 0 when the container is neither a
		// rubric nor a category, in which case the first cover is updated.
		int issueIndex = 0;

		IssueRubric issueRubric = GenericMagDataHolder.getSharedInstance().getRubricById(containerId);
		if (!issueRubric.isNil())
		{
			issueIndex = issueRubric.getIssueIndexByContentId(
				contentsListLoader.getIssueList(), event.getIssueContentId());
		}
		else
		{
			IssueCategory issueCategory = GenericMagDataHolder.getSharedInstance().getCategoryById(containerId);
			if (!issueCategory.isNil())
			{
				issueIndex = issueCategory.getIssueIndexByContentId(
					contentsListLoader.getIssueList(), event.getIssueContentId());
			}
		}

		// A negative index from the lookup ends the handler without touching the grid.
		if (issueIndex < 0)
			return;

		final int issueLambdaIndex = issueIndex;
		// View changes must run on the UI thread, so the work is posted to the grid. The index is
		// copied into a final local so the lambda can capture it.
		contentsGridView.post(() ->
		{
			contentsGridView.updateViewAdapterAtIndex(
				generateIssueCoverViewAdapter(contentsListLoader.getIssueList().get(issueLambdaIndex)),
				issueLambdaIndex);

			IssueCoverView issueCoverView = contentsGridView.getCoverViewAtIndex(issueLambdaIndex);
			// When the grid returns no cover view for that index, the position is refreshed from
			// its new adapter; otherwise the download visitor updates the existing cover directly.
			if (issueCoverView == null)
				contentsGridView.refreshCoverAtIndex(issueLambdaIndex);
			else
				new DownloadEventVisitor(event).visit(issueCoverView);
		});
	}

	/**
	 * Builds the full cover adapter from the issue, then replaces only its triangle colour with
	 * the colour of the rubric or category this fragment shows; if neither exists, the issue's own
	 * colour is kept.
	 */
	private IssueCoverView.IssueCoverViewAdapter generateIssueCoverViewAdapter(Issue issue)
	{
		IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter = new IssueBinderVisitor(issue).getFullAdapterForCoverThumb();

		IssueRubric issueRubric = GenericMagDataHolder.getSharedInstance().getRubricById(containerId);
		// The lookups return nil objects, never null, so isNil decides; a rubric wins over a
		// category when both match.
		if (!issueRubric.isNil())
		{
			issueCoverViewAdapter.triangleViewAdapter.triangleColor = issueRubric.getColor();
		}
		else
		{
			IssueCategory issueCategory = GenericMagDataHolder.getSharedInstance().getCategoryById(containerId);
			if (!issueCategory.isNil())
				issueCoverViewAdapter.triangleViewAdapter.triangleColor = issueCategory.getColor();
		}

		return issueCoverViewAdapter;
	}

	@Override
	public void onDestroy()
	{
		// Unregistering before super.onDestroy stops event delivery to this fragment once it is
		// being destroyed.
		EventBus.getDefault().unregister(this);

		super.onDestroy();
	}
}
