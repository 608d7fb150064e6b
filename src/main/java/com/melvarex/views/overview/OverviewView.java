/*
 * Home screen container: onFinishInflate wires the three header buttons to one shared listener.
 * The caller then appends module views and 15 dp spacers to the scrolling column in display order.
 * Header visibility is recomputed from all three buttons whenever one changes. Modules can be
 * centred when there is only one, removed by String tag together with the spacer before them, or
 * cleared, and clearing also undoes the centring.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;

import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Home screen: a row of header buttons (editor login, corporate sign-in, search), each shown only
 * when its feature is on, above a scrolling column of module views in the order they are added.
 */
public class OverviewView extends LinearLayout {

    public interface OverviewViewCallback {
        void onEditorLoginButtonClicked();

        void onSearchButtonClicked();

        void onCorporateConnectionButtonClicked();
    }

    private View headerLayout;
    private View editorLoginButton;
    private View corporateSignInButton;
    private View searchButton;
    private ScrollView scrollView;
    private LinearLayout contentLayout;
    /**
     * Weak, so the screen does not keep its callback alive; when the referent is gone, header taps
     * are dropped.
     */
    private WeakReference<OverviewViewCallback> overviewViewCallbackWeakReference = new WeakReference<>(null);

    /**
     * One listener serves all three buttons and dispatches by comparing the clicked view's
     * identity with each field.
     */
    private final View.OnClickListener onClickListener = view -> {
        OverviewViewCallback callback = overviewViewCallbackWeakReference.get();
        if (callback == null)
            return;
        if (view == editorLoginButton)
            callback.onEditorLoginButtonClicked();
        else if (view == corporateSignInButton)
            callback.onCorporateConnectionButtonClicked();
        else if (view == searchButton)
            callback.onSearchButtonClicked();
    };

    public OverviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        headerLayout = findViewById(R.id.header_layout);
        editorLoginButton = findViewById(R.id.editor_login_button);
        editorLoginButton.setOnClickListener(onClickListener);
        corporateSignInButton = findViewById(R.id.corporate_sign_in_button);
        corporateSignInButton.setOnClickListener(onClickListener);
        searchButton = findViewById(R.id.search_button);
        searchButton.setOnClickListener(onClickListener);
        scrollView = findViewById(R.id.scroll_view);
        contentLayout = findViewById(R.id.content_layout);
    }

    public void setOverviewViewCallback(OverviewViewCallback overviewViewCallback) {
        overviewViewCallbackWeakReference = new WeakReference<>(overviewViewCallback);
    }

    /**
     * Shows or hides the editor login button, and the header row with it when needed.
     */
    public void setEditorSubscriptionButtonVisible(boolean visible) {
        setHeaderButtonVisible(editorLoginButton, visible);
    }

    public void setCorporateSignInButtonVisible(boolean visible) {
        setHeaderButtonVisible(corporateSignInButton, visible);
    }

    public void setSearchButtonVisible(boolean visible) {
        setHeaderButtonVisible(searchButton, visible);
    }

    /**
     * The header row itself is hidden while none of its buttons is shown.
     */
    private void setHeaderButtonVisible(View button, boolean visible) {
        button.setVisibility(visible ? VISIBLE : GONE);
        // Recomputed from all three buttons rather than from this one. Example: hiding search
        // while login and sign-in are already GONE hides the whole header, and showing any one of
        // them brings it back.
        boolean anyVisible = editorLoginButton.getVisibility() == VISIBLE
                || corporateSignInButton.getVisibility() == VISIBLE
                || searchButton.getVisibility() == VISIBLE;
        headerLayout.setVisibility(anyVisible ? VISIBLE : GONE);
    }

    public void addChildView(View view) {
        // Appends at the end of the column at full width with wrapped height, so modules appear in
        // the order they are added.
        contentLayout.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void addSpaceBetweenViews() {
        // removeChildViewWithTag relies on this Space sitting just before the module that follows
        // it.
        contentLayout.addView(new Space(getContext()), new LayoutParams(LayoutParams.MATCH_PARENT, Utils.convertDpToPx(getContext(), 15)));
    }

    /**
     * Centres the modules vertically, used when the overview holds a single module.
     */
    public void centerContent() {
        // fillViewport stretches the content to at least the viewport height, which leaves room
        // for the vertical centring to take effect.
        scrollView.setFillViewport(true);
        contentLayout.setGravity(Gravity.CENTER_VERTICAL);
    }

    public void clearOverview() {
        contentLayout.removeAllViews();
        // Resets both centring settings so a refilled overview scrolls normally from the top.
        scrollView.setFillViewport(false);
        contentLayout.setGravity(Gravity.NO_GRAVITY);
    }

    /**
     * Removes the first module whose default tag equals the given one, with the space added before
     * it.
     */
    public void removeChildViewWithTag(String tag) {
        for (int i = 0; i < contentLayout.getChildCount(); i++) {
            View child = contentLayout.getChildAt(i);
            // Only String tags are compared; TextUtils.equals also matches a null tag with a null
            // argument.
            if (child.getTag() instanceof String && TextUtils.equals((String) child.getTag(), tag)) {
                contentLayout.removeViewAt(i);
                // After removing index i, the view before it is still at i - 1. Example: for [A,
                // Space, B], removing B at 2 then removes the Space at 1, leaving [A]. A module at
                // index 0 keeps the Space that follows it.
                if (i > 0 && contentLayout.getChildAt(i - 1) instanceof Space)
                    contentLayout.removeViewAt(i - 1);
                // Stops at the first match, so later modules with the same tag stay.
                return;
            }
        }
    }
}
