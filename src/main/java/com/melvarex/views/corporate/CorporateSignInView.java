/*
 * Shows either the server's login page in a WebWidgetLayout or a login and password form, chosen
 * on each fillViewWithData. The login button sends the fields' current texts to the callback, and
 * the forgotten-password link sends a separate event. The caller drives the rest of the state: it
 * toggles the loader while a request runs, changes the link's visibility, and reads the checkbox
 * after login.
 */
package com.melvarex.views.corporate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.WebWidgetLayout;

/**
 * The corporate sign-in: the server's login page in a web view when a web login URL is given,
 * otherwise the login and password form with its optional auto-connect checkbox.
 */
public class CorporateSignInView extends LinearLayout {
    private TextView titleTextView;
    private TextView descriptionTextView;
    private View credentialsLayout;
    private EditText loginEditText;
    private EditText passwordEditText;
    private CheckBox autoConnectCheckBox;
    private View progressBar;
    private View forgottenPasswordTextView;
    private WebWidgetLayout webWidgetLayout;

    /**
     * Held strongly, unlike the weak references in BookmarksView and CoverLayerView. The view
     * keeps its callback alive for as long as the view itself lives.
     */
    private CorporateSignInViewCallback corporateSignInViewCallback;

    public CorporateSignInView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleTextView = findViewById(R.id.title_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
        credentialsLayout = findViewById(R.id.credentials_layout);
        loginEditText = findViewById(R.id.login_edit_text);
        passwordEditText = findViewById(R.id.password_edit_text);
        autoConnectCheckBox = findViewById(R.id.auto_connect_check_box);
        progressBar = findViewById(R.id.progress_bar);
        forgottenPasswordTextView = findViewById(R.id.forgotten_password_text_view);
        webWidgetLayout = findViewById(R.id.web_widget_layout);

        findViewById(R.id.login_button_text_view).setOnClickListener(v -> {
            if (corporateSignInViewCallback != null) {
                // Both texts are read at click time, so they are empty strings rather than null
                // when the fields are blank.
                corporateSignInViewCallback.onLoginAction(loginEditText.getText().toString(), passwordEditText.getText().toString());
            }
        });
        forgottenPasswordTextView.setOnClickListener(v -> {
            if (corporateSignInViewCallback != null) {
                corporateSignInViewCallback.onForgottenPasswordLinkClicked();
            }
        });
    }

    public void setCorporateSignInViewCallback(CorporateSignInViewCallback corporateSignInViewCallback) {
        this.corporateSignInViewCallback = corporateSignInViewCallback;
    }

    public void setWebViewDelegate(WebWidgetLayout.WebViewDelegate webViewDelegate) {
        webWidgetLayout.setWebViewDelegate(webViewDelegate);
    }

    public void fillViewWithData(CorporateSignInViewAdapter adapter) {
        titleTextView.setText(adapter.title);
        // A null or empty title or description hides its view, so no blank gap is left.
        titleTextView.setVisibility(Utils.isEmptyString(adapter.title) ? GONE : VISIBLE);
        descriptionTextView.setText(Utils.textFromHtml(adapter.description));
        descriptionTextView.setVisibility(Utils.isEmptyString(adapter.description) ? GONE : VISIBLE);
        // Every fill hides the loader, so a loader left on by an earlier request does not carry
        // over.
        setLoaderVisible(false);

        // Any non-empty webLoginURL selects the web login. For example, null or "" shows the
        // credentials form, and any other URL hides the form and shows the web widget.
        boolean webLogin = !Utils.isEmptyString(adapter.webLoginURL);
        credentialsLayout.setVisibility(webLogin ? GONE : VISIBLE);
        webWidgetLayout.setVisibility(webLogin ? VISIBLE : GONE);
        if (webLogin) {
            // Network reachability is checked only here, when the data is filled in. A connection
            // that comes back later shows nothing until fillViewWithData is called again.
            if (Utils.isNetworkReachable(getContext())) {
                webWidgetLayout.showWebView();
                webWidgetLayout.loadURL(adapter.webLoginURL);
            } else {
                webWidgetLayout.showOfflineMessage();
            }
            // Returns early, so in web mode the login field, the checkbox and the link keep
            // whatever state they had before.
            return;
        }

        loginEditText.setText(adapter.corporateLogin);
        // The password is cleared on every form fill, while the login is restored from the
        // adapter.
        passwordEditText.setText("");
        autoConnectCheckBox.setVisibility(adapter.isCheckboxVisible ? VISIBLE : GONE);
        setForgottenPasswordLinkVisible(adapter.isForgottenPasswordLinkVisible);
    }

    /**
     * This is the checkbox state even when the checkbox is hidden.
     */
    public boolean isCheckboxChecked() {
        return autoConnectCheckBox.isChecked();
    }

    public void setLoaderVisible(boolean visible) {
        progressBar.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setForgottenPasswordLinkVisible(boolean visible) {
        forgottenPasswordTextView.setVisibility(visible ? VISIBLE : GONE);
    }

    public static class CorporateSignInViewAdapter {
        public String title;
        public String description;
        public String corporateLogin;
        public boolean isForgottenPasswordLinkVisible;
        public boolean isCheckboxVisible;
        public String webLoginURL;
    }

    public interface CorporateSignInViewCallback {
        void onLoginAction(String login, String password);

        void onForgottenPasswordLinkClicked();
    }
}
