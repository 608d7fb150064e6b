/*
 * Scrolling container for the editor subscription screen. It holds a login view and a logout view,
 * inflated from layout and looked up once inflation ends. It exposes both views to callers and
 * switches which one is visible. The getters return null, and showLoginInterface fails, until
 * onFinishInflate has run.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

import com.melvarex.petrolette.R;

/**
 * The editor subscription screen: the login form, or the account summary with the logout button
 * once connected.
 */
public class EditorSubscriptionParentLayout extends NestedScrollView {
    private EditorSubscriptionLoginView editorSubscriptionLoginView;
    private EditorSubscriptionLogoutView editorSubscriptionLogoutView;

    public EditorSubscriptionParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        editorSubscriptionLoginView = findViewById(R.id.editor_subscription_login_view);
        editorSubscriptionLogoutView = findViewById(R.id.editor_subscription_logout_view);
    }

    public EditorSubscriptionLoginView getEditorSubscriptionLoginView() {
        return editorSubscriptionLoginView;
    }

    public EditorSubscriptionLogoutView getEditorSubscriptionLogoutView() {
        return editorSubscriptionLogoutView;
    }

    /**
     * Afterwards exactly one of the two views is visible. GONE rather than INVISIBLE means the
     * hidden one takes no room in the scroll.
     */
    public void showLoginInterface(boolean showLoginInterface) {
        editorSubscriptionLoginView.setVisibility(showLoginInterface ? VISIBLE : GONE);
        editorSubscriptionLogoutView.setVisibility(showLoginInterface ? GONE : VISIBLE);
    }
}
