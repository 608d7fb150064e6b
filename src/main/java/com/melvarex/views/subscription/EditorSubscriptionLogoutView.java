/*
 * Shows the connected account by setting three texts and rebuilding the rows container from the
 * adapter's list, inflating one EditorSubscriptionItemView per entry in list order. The views are
 * looked up in onFinishInflate. The logout button only gets a listener once a callback is set.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.petrolette.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The connected editor account: its login, what it gives access to (one row per rubric or per
 * period) and the logout button.
 */
public class EditorSubscriptionLogoutView extends LinearLayout {
    private TextView titleTextView;
    private TextView accountNameTextView;
    private TextView descriptionTextView;
    private LinearLayout itemsLayout;

    public EditorSubscriptionLogoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleTextView = findViewById(R.id.title_text_view);
        accountNameTextView = findViewById(R.id.account_name_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
        itemsLayout = findViewById(R.id.items_layout);
    }

    /**
     * Each call replaces the button's listener. Passing null installs a listener that does
     * nothing.
     */
    public void setEditorSubscriptionLogoutViewCallback(EditorSubscriptionLogoutViewCallback logoutViewCallback) {
        findViewById(R.id.logout_button).setOnClickListener(v -> {
            if (logoutViewCallback != null) {
                logoutViewCallback.onLogoutButtonClicked();
            }
        });
    }

    public void fillViewWithData(EditorSubscriptionLogoutViewAdapter adapter) {
        titleTextView.setText(adapter.title);
        accountNameTextView.setText(adapter.accountName);
        descriptionTextView.setText(adapter.description);
        // Old rows are dropped first, so filling again shows only the new list. An empty list
        // leaves the container empty.
        itemsLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter itemViewAdapter : adapter.editorSubscriptionItemViewAdapterList) {
            // attachToRoot is false, so the container's layout params are applied while the row is
            // added by hand. The cast requires the layout's root to be an
            // EditorSubscriptionItemView.
            EditorSubscriptionItemView itemView = (EditorSubscriptionItemView) inflater.inflate(R.layout.editor_subscription_item_view, itemsLayout, false);
            itemView.fillViewWithData(itemViewAdapter);
            itemsLayout.addView(itemView);
        }
    }

    public static class EditorSubscriptionLogoutViewAdapter {
        public String title;
        public String accountName;
        /**
         * A SpannableStringBuilder, so the description can carry styled spans set by the caller.
         */
        public SpannableStringBuilder description;
        /**
         * Final and created empty, so callers add rows to it rather than assigning a list.
         */
        public final List<EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter> editorSubscriptionItemViewAdapterList = new ArrayList<>();
    }

    public interface EditorSubscriptionLogoutViewCallback {
        void onLogoutButtonClicked();
    }
}
