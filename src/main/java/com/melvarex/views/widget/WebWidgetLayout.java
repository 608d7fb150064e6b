/*
 * Frame that creates a JavaScript-enabled WebView and an OfflineView in code, stacks them full
 * size and toggles which one is visible. A private WebViewClient routes both forms of
 * shouldOverrideUrlLoading through isUrlLoadingHandled and forwards page starts. The delegate
 * field is read at each event, so it can be set or replaced at any time. The lifecycle methods
 * pass straight through to the WebView; destroyWebPage detaches and destroys it, so no WebView
 * call should follow it.
 */
package com.melvarex.views.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.melvarex.petrolette.R;

/**
 * The in-app web view, with the offline message shown in its place when there is no network.
 * Link loading and page starts are handed to the {@link WebViewDelegate}, which may keep a link
 * out of the web view (app links) or read a redirection (web logins).
 */
public class WebWidgetLayout extends FrameLayout {

    private final WebView webView;
    private final OfflineView offlineView;

    private WebViewDelegate webViewDelegate;

    public interface WebViewDelegate {
        /**
         * @return true when the link was handled and must not be loaded by the web view
         */
        boolean urlLoadingHandled(String url);

        void onPageStarted(String url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public WebWidgetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        webView = new WebView(context);
        // Fixed ids let other code find these children with findViewById.
        webView.setId(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // webViewClient is a field initializer, which runs before the rest of the constructor
        // body, so it is already assigned here.
        webView.setWebViewClient(webViewClient);
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        offlineView = new OfflineView(context, null);
        offlineView.setId(R.id.offline_view);
        // Starts hidden, so the web view shows until showOfflineMessage is called.
        offlineView.setVisibility(GONE);
        addView(offlineView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true stops the web view from loading the link. With no delegate, every
            // link loads in place.
            return isUrlLoadingHandled(request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return isUrlLoadingHandled(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The delegate hears every page start, including redirects followed inside the web
            // view, with the new URL.
            super.onPageStarted(view, url, favicon);
            if (webViewDelegate != null) {
                webViewDelegate.onPageStarted(url);
            }
        }
    };

    private boolean isUrlLoadingHandled(String url) {
        return webViewDelegate != null && webViewDelegate.urlLoadingHandled(url);
    }

    public void setWebViewDelegate(WebViewDelegate webViewDelegate) {
        this.webViewDelegate = webViewDelegate;
    }

    public void loadURL(String url) {
        webView.loadUrl(url);
    }

    public void loadData(String htmlData) {
        // With a null base URL the page gets about:blank as its address, so relative links in the
        // HTML do not resolve to a site.
        webView.loadDataWithBaseURL(null, htmlData, "text/html", "UTF-8", null);
    }

    public String getCurrentUrl() {
        // Returns null while nothing has been loaded yet.
        return webView.getUrl();
    }

    public void showWebView() {
        offlineView.setVisibility(GONE);
        webView.setVisibility(VISIBLE);
    }

    public void showOfflineMessage() {
        webView.setVisibility(GONE);
        offlineView.setVisibility(VISIBLE);
    }

    public boolean webViewCanGoBack() {
        return webView.canGoBack();
    }

    public void webViewGoBack() {
        webView.goBack();
    }

    public void clearHistory() {
        webView.clearHistory();
    }

    public void resumeWebPage() {
        webView.onResume();
    }

    public void pauseWebPage() {
        webView.onPause();
    }

    public void destroyWebPage() {
        // The WebView is removed from the hierarchy first, because it should be detached before
        // destroy is called.
        removeView(webView);
        webView.destroy();
    }
}
