/*
 * Fills one rubric row with a name and a count; the rows are built and filled by
 * CorporateSignOutView.
 */
package com.melvarex.views.corporate;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.petrolette.R;

/**
 * One row of the corporate account summary: a rubric and its document count.
 */
public class CorporateAccountItemView extends LinearLayout {

    public CorporateAccountItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * documentCount is a String, so setText shows it as text. Each view is found again by id on
     * every call.
     */
    void fillViewWithData(CorporateAccountItemViewAdapter adapter) {
        ((TextView) findViewById(R.id.title_text_view)).setText(adapter.rubricName);
        ((TextView) findViewById(R.id.count_text_view)).setText(adapter.documentCount);
    }

    public static class CorporateAccountItemViewAdapter {
        public String rubricName;
        public String documentCount;
    }
}
