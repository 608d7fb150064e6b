package com.melvarex.viewer.view.fullscreen;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * A web page, or a local HTML file of the enrichment folder, full screen.
 */
public class FullScreenHTMLActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.loadUrl(getIntent().getStringExtra("url_link_key"));
        setContentView(webView);
    }
}
