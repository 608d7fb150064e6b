/*
 * Binds the login form after inflation and turns taps into callback calls. The login button sends
 * the raw text of both fields, and the three links send plain notifications. fillViewWithData
 * resets the form for display: it sets the title and HTML description, shows each optional link as
 * the adapter says, clears the password, and brings back the login button in place of the loader.
 * The separate visibility setters let the owner swap button and loader while a login runs, then
 * restore them.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;

/**
 * The editor login form: login and password, plus the web login, forgotten password and create
 * account links when the server gives their URLs.
 */
public class EditorSubscriptionLoginView extends LinearLayout {
    private TextView titleTextView;
    private TextView descriptionTextView;
    private EditText loginEditText;
    private EditText passwordEditText;
    private View loginButtonTextView;
    private View progressBar;
    private TextView openWebLoginTextView;
    private View forgottenPasswordTextView;
    private View createAccountButton;

    private EditorSubscriptionLoginViewCallback editorSubscriptionLoginViewCallback;

    public EditorSubscriptionLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleTextView = findViewById(R.id.title_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
        loginEditText = findViewById(R.id.login_edit_text);
        passwordEditText = findViewById(R.id.password_edit_text);
        loginButtonTextView = findViewById(R.id.login_button_text_view);
        progressBar = findViewById(R.id.progress_bar);
        openWebLoginTextView = findViewById(R.id.open_web_login_text_view);
        forgottenPasswordTextView = findViewById(R.id.forgotten_password_text_view);
        createAccountButton = findViewById(R.id.create_account_button);

        // Field values are sent as typed, untrimmed and possibly empty. Nothing here checks them
        // or hides the button.
        loginButtonTextView.setOnClickListener(v -> {
            if (editorSubscriptionLoginViewCallback != null) {
                editorSubscriptionLoginViewCallback.onLoginAction(loginEditText.getText().toString(), passwordEditText.getText().toString());
            }
        });
        openWebLoginTextView.setOnClickListener(v -> {
            if (editorSubscriptionLoginViewCallback != null) {
                editorSubscriptionLoginViewCallback.onWebLoginButtonClicked();
            }
        });
        forgottenPasswordTextView.setOnClickListener(v -> {
            if (editorSubscriptionLoginViewCallback != null) {
                editorSubscriptionLoginViewCallback.onForgottenPasswordLinkClicked();
            }
        });
        createAccountButton.setOnClickListener(v -> {
            if (editorSubscriptionLoginViewCallback != null) {
                editorSubscriptionLoginViewCallback.onCreateAccountButtonClicked();
            }
        });
    }

    public void setEditorSubscriptionLoginViewCallback(EditorSubscriptionLoginViewCallback editorSubscriptionLoginViewCallback) {
        this.editorSubscriptionLoginViewCallback = editorSubscriptionLoginViewCallback;
    }

    public void fillViewWithData(EditorSubscriptionLoginViewAdapter adapter) {
        titleTextView.setText(adapter.title);
        // An empty title or description hides its view rather than leaving a blank gap.
        titleTextView.setVisibility(Utils.isEmptyString(adapter.title) ? GONE : VISIBLE);
        descriptionTextView.setText(Utils.textFromHtml(adapter.description));
        descriptionTextView.setVisibility(Utils.isEmptyString(adapter.description) ? GONE : VISIBLE);
        // The web login link has no flag of its own: an empty button title is what hides it.
        openWebLoginTextView.setText(adapter.openWebLoginButtonTitle);
        setOpenWebLoginTextViewVisible(!Utils.isEmptyString(adapter.openWebLoginButtonTitle));
        setForgottenPasswordLinkVisible(adapter.isForgottenPasswordLinkVisible);
        setCreateAnAccountButtonVisible(adapter.isCreateAccountButtonVisible);
        // Only the password is cleared. The login field keeps what was typed across fills.
        passwordEditText.setText("");
        // Each fill restores the idle state, with the loader hidden and the login button shown.
        // Example: a caller that shows the loader and hides the button during a request gets the
        // button back on the next fill.
        setLoaderVisible(false);
        setLoginButtonTextViewVisible(true);
    }

    public void setLoaderVisible(boolean visible) {
        progressBar.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setLoginButtonTextViewVisible(boolean visible) {
        loginButtonTextView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setOpenWebLoginTextViewVisible(boolean visible) {
        openWebLoginTextView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setForgottenPasswordLinkVisible(boolean visible) {
        forgottenPasswordTextView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setCreateAnAccountButtonVisible(boolean visible) {
        createAccountButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * The two booleans default to false, so both links stay hidden unless set.
     */
    public static class EditorSubscriptionLoginViewAdapter {
        public String title;
        public String description;
        public String openWebLoginButtonTitle;
        public boolean isForgottenPasswordLinkVisible;
        public boolean isCreateAccountButtonVisible;
    }

    /**
     * Called from click listeners on the main thread. The view ignores taps while no callback is
     * set.
     */
    public interface EditorSubscriptionLoginViewCallback {
        void onLoginAction(String login, String password);

        void onWebLoginButtonClicked();

        void onForgottenPasswordLinkClicked();

        void onCreateAccountButtonClicked();
    }
}
