/*
 * Fills one inflated row from an adapter, choosing by view type. A period row shows the period as
 * its title and hides the count. Any other type shows the rubric name and the issue count. The
 * child views are looked up on every fill, so the row must come from a layout containing both ids.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.petrolette.R;

/**
 * One row of the editor account summary: a rubric and its issue count, or a subscription period.
 */
public class EditorSubscriptionItemView extends LinearLayout {

    public enum ViewType {
        ISSUE_COUNT,
        PERIOD
    }

    public EditorSubscriptionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void fillViewWithData(EditorSubscriptionItemViewAdapter adapter) {
        TextView titleTextView = findViewById(R.id.title_text_view);
        TextView countTextView = findViewById(R.id.count_text_view);
        // A null viewType fails this test and is shown as an issue count row.
        if (adapter.viewType == ViewType.PERIOD) {
            titleTextView.setText(adapter.period);
            countTextView.setVisibility(GONE);
        } else {
            titleTextView.setText(adapter.rubricName);
            countTextView.setText(adapter.issueCount);
        }
    }

    public static class EditorSubscriptionItemViewAdapter {
        public ViewType viewType;
        public String rubricName;
        public String issueCount;
        public String period;
    }
}
