/*
 * Appends the intent's video id to the YouTube embed path and loads the result in a full-screen
 * WebView. JavaScript and a plain WebChromeClient are enabled for the player page.
 */
package com.melvarex.viewer.view.fullscreen;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A YouTube video, by id, in the embedded web player, full screen.
 */
public class FullScreenYoutubeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl("https://www.youtube.com/embed/" + getIntent().getStringExtra("youtube_key"));
        setContentView(webView);
    }
}
