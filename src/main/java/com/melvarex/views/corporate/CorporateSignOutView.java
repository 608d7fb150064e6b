/*
 * Shows the signed-in account's name and description, with one inflated CorporateAccountItemView
 * row per rubric. The sign-out button reports to a callback, and the caller switches the progress
 * bar on and off.
 */
package com.melvarex.views.corporate;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.petrolette.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in corporate account: its login, the documents it gives access to per rubric and
 * the sign-out button.
 */
public class CorporateSignOutView extends LinearLayout {
    private TextView accountNameTextView;
    private TextView descriptionTextView;
    private LinearLayout itemsLayout;
    private View progressBar;

    public CorporateSignOutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        accountNameTextView = findViewById(R.id.account_name_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
        itemsLayout = findViewById(R.id.items_layout);
        progressBar = findViewById(R.id.progress_bar);
    }

    public void setCorporateSignOutViewCallback(CorporateSignOutViewCallback corporateSignOutViewCallback) {
        // The listener is set on the button when this method is called, not during inflation, so
        // the button does nothing until it is called. Calling it again replaces the earlier
        // listener.
        findViewById(R.id.logout_button).setOnClickListener(v -> {
            if (corporateSignOutViewCallback != null) {
                corporateSignOutViewCallback.onSignOutButtonClicked();
            }
        });
    }

    public void fillViewWithData(CorporateSignOutViewAdapter adapter) {
        accountNameTextView.setText(adapter.accountName);
        descriptionTextView.setText(adapter.description);
        // The old rows are removed before new ones are added, so filling the view again does not
        // duplicate them.
        itemsLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (CorporateAccountItemView.CorporateAccountItemViewAdapter itemViewAdapter : adapter.corporateAccountItemViewAdapterList) {
            // Inflating with itemsLayout as the parent but without attaching gives the row that
            // parent's layout params. The cast requires the layout's root to be a
            // CorporateAccountItemView.
            CorporateAccountItemView itemView = (CorporateAccountItemView) inflater.inflate(R.layout.corporate_account_item_view, itemsLayout, false);
            itemView.fillViewWithData(itemViewAdapter);
            itemsLayout.addView(itemView);
        }
    }

    public void setLoaderVisible(boolean visible) {
        progressBar.setVisibility(visible ? VISIBLE : GONE);
    }

    public static class CorporateSignOutViewAdapter {
        public String accountName;
        public SpannableStringBuilder description;
        /**
         * Final and created empty, so the caller adds rows to it instead of assigning a new list.
         * With an empty list, no rows are shown.
         */
        public final List<CorporateAccountItemView.CorporateAccountItemViewAdapter> corporateAccountItemViewAdapterList = new ArrayList<>();
    }

    public interface CorporateSignOutViewCallback {
        void onSignOutButtonClicked();
    }
}
