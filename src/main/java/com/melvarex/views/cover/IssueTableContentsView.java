/*
 * A frame that switches between a vertical table-of-contents list, a progress bar and an offline
 * message. The list contents live in one list created here and shared with the list adapter.
 * fillListViewWithAdapters replaces those contents in place and then notifies the adapter.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.IssueTableOfContentsAdapter;
import com.melvarex.petrolette.R;
import com.melvarex.views.widget.OfflineView;

import java.util.ArrayList;
import java.util.List;

public class IssueTableContentsView extends FrameLayout {

    private List<IssueTableContentsItemView.IssueTableContentsItemViewAdapter> issueTableContentsItemViewAdapterList;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private OfflineView offlineView;

    public IssueTableContentsView(Context context) {
        super(context);
    }

    public IssueTableContentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueTableContentsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        recyclerView = findViewById(R.id.recycler_view);
        offlineView = findViewById(R.id.offline_view);
        progressBar = findViewById(R.id.progress_bar);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter receives this exact list instance, so later updates must change its contents
        // rather than assign a new list, or the adapter would keep showing the old one.
        issueTableContentsItemViewAdapterList = new ArrayList<>();
        recyclerView.setAdapter(new IssueTableOfContentsAdapter(issueTableContentsItemViewAdapterList));
    }

    public void fillListViewWithAdapters(List<IssueTableContentsItemView.IssueTableContentsItemViewAdapter> issueTableContentsItemViewAdapterList) {
        // The old entries are cleared and the new ones copied in. An empty argument leaves the
        // table empty.
        if (!this.issueTableContentsItemViewAdapterList.isEmpty())
            this.issueTableContentsItemViewAdapterList.clear();
        this.issueTableContentsItemViewAdapterList.addAll(issueTableContentsItemViewAdapterList);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Only the progress bar and the list are swapped here. The offline view keeps whatever
     * visibility it already has.
     */
    public void setProgressVisible(boolean isProgressVisible) {
        if (isProgressVisible) {
            progressBar.setVisibility(VISIBLE);
            recyclerView.setVisibility(GONE);
        }
        else {
            progressBar.setVisibility(GONE);
            recyclerView.setVisibility(VISIBLE);
        }
    }

    /**
     * Hides both the list and the progress bar so that only the offline message is visible.
     */
    public void showOfflineMessage() {
        recyclerView.setVisibility(GONE);
        progressBar.setVisibility(GONE);
        offlineView.setVisibility(VISIBLE);
    }

}
