/*
 * Drives a WebWidgetLayout for one screen. It holds a URL or HTML string set by the caller,
 * decides in loadWebView how to show it, and turns link loads carrying a custom scheme into in-app
 * actions. It wraps the context it is given so the link handler can use that context as its base.
 * Pause, resume and destroy calls go straight to the layout, and back presses step back through
 * the web view's history when it has any.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.webkit.URLUtil;

import com.melvarex.actions.UIActionManager;
import com.melvarex.actions.UIActionParser;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.WebWidgetLayout;

public class WebWidgetController extends ContextWrapper {

    private final WebWidgetLayout webWidgetLayout;

    private String url;

    private String htmlData;

    private final WebWidgetLayout.WebViewDelegate webViewDelegate = new WebWidgetLayout.WebViewDelegate() {
        @Override
        public boolean urlLoadingHandled(String uri) {
            if (uri.contains("mozzo://")) {

                // Parse URL and perform UIAction
                UIActionManager.performUIAction(getBaseContext(), UIActionParser.parseUIAction(uri));

                return true;
            }

            return false;
        }

        @Override
        public void onPageStarted(String url) {

        }

    };

    public WebWidgetController(Context context, WebWidgetLayout webWidgetLayout) {
        super(context);
        this.webWidgetLayout = webWidgetLayout;
        // The delegate is attached in the constructor, so link handling is in place before the
        // first load.
        this.webWidgetLayout.setWebViewDelegate(webViewDelegate);
    }

    // Utilities for Fragment save/restore their state
    public void initFromBundle(Bundle savedInstanceState) {
        this.url = savedInstanceState.getString("url");
    }

    /**
     * initFromBundle reads the same "url" key back.
     */
    public void saveStateToBundle(Bundle outState) {
        // Do not save HTML page content into bundle
        outState.putString("url", url);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setHtmlData(String htmlData) {
        this.htmlData = htmlData;
    }

    public String getHtmlData() {
        return htmlData;
    }

    public void clearHistory() {
        webWidgetLayout.clearHistory();
    }

    /**
     * Returns true after moving back one page when the web view has history, so the caller skips
     * its own back handling. False leaves the press to the caller.
     */
    public boolean isBackPressedEventIntercepted() {
        if (webWidgetLayout.webViewCanGoBack()) {
            webWidgetLayout.webViewGoBack();
            return true;
        }
        return false;
    }

    /**
     * Non-empty HTML wins over the URL, so with both set the HTML is shown. A non-file URL is
     * loaded only when the network is reachable; otherwise the offline message is shown.
     */
    public void loadWebView() {
        if(!Utils.isEmptyString(htmlData)){
            webWidgetLayout.showWebView();
            webWidgetLayout.loadData(htmlData);
        } else if (URLUtil.isFileUrl(url)) {
            // Local files are loaded without a network check
            webWidgetLayout.showWebView();
            webWidgetLayout.loadURL(url);
        } else{
            if (Utils.isNetworkReachable(GenericMagDataHolder.getSharedInstance())) {
                webWidgetLayout.showWebView();
                webWidgetLayout.loadURL(url);
            } else {
                // Show "offline mode" message
                webWidgetLayout.showOfflineMessage();
            }
        }
    }

    /**
     * Asks the layout for the page it shows, unlike getUrl, which returns the last value given to
     * setUrl.
     */
    public String getCurrentUrl() {
        return webWidgetLayout.getCurrentUrl();
    }

    public void resumeWebPage(){
        webWidgetLayout.resumeWebPage();
    }

    public void pauseWebPage() {
        webWidgetLayout.pauseWebPage();
    }

    public void destroyWebPage() {
        webWidgetLayout.destroyWebPage();
    }
}
