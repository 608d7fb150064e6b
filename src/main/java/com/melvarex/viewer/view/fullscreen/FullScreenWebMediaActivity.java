/*
 * Loads the URL from the intent in a full-screen WebView with JavaScript enabled. A plain
 * WebChromeClient is installed, so the page gets that client's default handling of browser-chrome
 * events.
 */
package com.melvarex.viewer.view.fullscreen;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Embedded web media (a player page), full screen.
 */
public class FullScreenWebMediaActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl(getIntent().getStringExtra("web_media_link_key"));
        setContentView(webView);
    }
}
