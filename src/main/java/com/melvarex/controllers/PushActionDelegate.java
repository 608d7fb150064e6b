package com.melvarex.controllers;

import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.model.GenericConst;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.MainActivity;
import com.melvarex.utils.Utils;

/**
 * Runs the action carried by a push (or an ACTION notification) on the main screen. An action
 * naming a news feed ("feedUrl" parameter) first opens the RSS tab on that feed, and runs once the
 * feed has loaded, so what it opens comes above the news list.
 */
public class PushActionDelegate extends ContextWrapper {

    /**
     * Only one action can be pending. A newer push naming a feed replaces an older one that has
     * not run yet.
     */
    private UIAction pendingRssFeedAction;

    /**
     * The base context is the main activity; the casts and the performUIAction calls rely on this.
     */
    public PushActionDelegate(MainActivity mainActivity) {
        super(mainActivity);
    }

    public void handleAction(UIAction pushAction) {
        String feedUrl = pushAction.getParameterValue(GenericConst.FEED_URL);
        // Without a feed, the action runs right away.
        if (Utils.isEmptyString(feedUrl)) {
            UIActionManager.performUIAction(getBaseContext(), pushAction);
            return;
        }

        pendingRssFeedAction = pushAction;
        String feedTitle = GenericMagDataHolder.getSharedInstance().getRssFeedByURL(feedUrl).getTitle();
        // Posted: on a warm start this runs from MainActivity.onCreate, before its tabs are bound
        // and the home tab is selected.
        new Handler(Looper.getMainLooper()).post(() -> ((MainActivity) getBaseContext()).showRssFragmentForName(feedTitle));
    }

    public void handleRssFeedLoadedEvent(RssFeedLoadedEvent event) {
        // Only the load of the pending action's feed releases it. TextUtils.equals also treats two
        // nulls as equal.
        if (pendingRssFeedAction == null
                || !TextUtils.equals(event.getFeedUrl(), pendingRssFeedAction.getParameterValue(GenericConst.FEED_URL))) return;

        // Cleared first so the action runs once, even if the feed loads again.
        UIAction action = pendingRssFeedAction;
        pendingRssFeedAction = null;
        UIActionManager.performUIAction(getBaseContext(), action);
    }
}
