/*
 * Lists the issues whose files are present on the device and keeps that list current. issuesList
 * is the only data source for the inner adapter. refreshIssues rebuilds it from
 * LocalStorageManager and notifies the adapter; it runs on every start, after a successful
 * download event and after a deletion. The fragment is subscribed to the EventBus only between
 * onStart and onStop, so downloads that finish while it is stopped are picked up by the refresh at
 * the next start. A deletion goes through a confirmation dialog, then removes the files, sends an
 * analytics tag and refreshes.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melvarex.actions.ReadIssueAction;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AnalyticsConst;
import com.melvarex.model.Issue;
import com.melvarex.petrolette.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * "Mes éditions" tab: the issues downloaded on the device. A row opens its issue in the reader,
 * its delete button removes the issue's files after a confirmation.
 */
public class LibraryFragment extends Fragment {

    private final LocalStorageManager localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
    /**
     * The adapter's backing list. It is changed in place and never replaced, so the adapter always
     * reads the current content.
     */
    private final List<Issue> issuesList = new ArrayList<>();
    private RecyclerView recyclerView;
    private TextView emptyTextView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.library_layout, container, false);
        emptyTextView = view.findViewById(R.id.library_empty_text_view);
        recyclerView = view.findViewById(R.id.library_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(new LibraryAdapter());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop. EventBus throws if the same subscriber is
        // registered twice.
        EventBus.getDefault().register(this);
        // Runs on every start, which covers downloads and deletions that happened while the
        // fragment was stopped and unsubscribed.
        refreshIssues();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged on every resume, so coming back to the tab counts as a new screen view.
        AnalyticsManager.getAnalyticsManagerInstance().addScreen(AnalyticsConst.ATI_MES_EDITIONS, null, null);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * MAIN thread mode delivers the event on the UI thread, which refreshIssues needs because it
     * updates views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIssueDownloadEventReceived(IssueDownloadEvent downloadEvent) {
        // Any other download state leaves the list unchanged.
        if (downloadEvent.getDownloadState() == IssueDownloadEvent.DownloadState.SUCCESSFUL) {
            refreshIssues();
        }
    }

    private void refreshIssues() {
        issuesList.clear();
        for (Issue issue : localStorageManager.getOnStorageIssuesList()) {
            // Only issues whose files are still found on storage are listed, so an entry in the
            // storage list that has lost its files is hidden.
            if (localStorageManager.isIssueOnStorage(issue)) {
                issuesList.add(issue);
            }
        }
        // A full data-set notification rather than per-item ones, since the list is rebuilt from
        // scratch each time.
        recyclerView.getAdapter().notifyDataSetChanged();
        // The empty-state text shows exactly when no issue is listed, and the list view stays in
        // place behind it.
        emptyTextView.setVisibility(issuesList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Nothing is removed unless the positive button is pressed. The negative button has no action
     * attached.
     */
    private void confirmIssueDeletion(Issue issue) {
        new MaterialDialog.MaterialDialogBuilder(requireContext())
                .withTitle(getString(R.string.delete_issue_title))
                .withMessage(getString(R.string.delete_issue_message, issue.issueName))
                .setPositiveButton(R.string.delete, () -> deleteIssue(issue))
                .setNegativeButton(R.string.cancel)
                .build()
                .showDialog();
    }

    private void deleteIssue(Issue issue) {
        // The files are removed first, so the refresh below no longer finds this issue on storage.
        localStorageManager.removeIssueFromStorage(issue);

        // The tag carries both the publisher code and the content id of the deleted issue.
        AnalyticTag analyticTag = AnalyticTag.newInstance(AnalyticsConst.ISSUE_DELETED);
        analyticTag.addParameter(AnalyticsConst.CONTENT_CODE, issue.idForPublisher);
        analyticTag.addParameter(AnalyticsConst.CONTENT_ID, issue.contentId);
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);

        refreshIssues();
    }

    private class LibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // An anonymous subclass, because RecyclerView.ViewHolder is abstract. Child views are
            // looked up by id on each bind rather than cached in the holder.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.library_item_layout, parent, false)) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Issue issue = issuesList.get(position);
            ((TextView) holder.itemView.findViewById(R.id.title_text_view)).setText(issue.issueName);
            ((TextView) holder.itemView.findViewById(R.id.date_text_view)).setText(issue.publicationDate);
            // Loaded with the application context, so the request is not tied to one activity's
            // lifecycle. The placeholder shows until the cover arrives.
            Glide.with(holder.itemView.getContext().getApplicationContext()).load(issue.coverURL)
                    .placeholder(R.drawable.cover_placeholder)
                    .into((ImageView) holder.itemView.findViewById(R.id.cover_image_view));
            // Listeners are set again on every bind, which replaces those of the previous issue
            // when a row is recycled.
            holder.itemView.setOnClickListener(v -> new ReadIssueAction(requireActivity()).execute(issue));
            holder.itemView.findViewById(R.id.delete_button).setOnClickListener(v -> confirmIssueDeletion(issue));
        }

        @Override
        public int getItemCount() {
            return issuesList.size();
        }
    }
}
