/*
 * Builds a vertical scrolling list with one RssFeedView for each feed in the shared data holder
 * that has at least one URL. Each view gets its own RssFeedModuleDelegate, set up with the feed's
 * title and first URL. The title given to newInstance picks the view to scroll to; if several
 * feeds share that title, the last one wins. While started, the fragment listens on the default
 * EventBus. Each RssFeedLoadedEvent goes to every delegate, and then the scroll runs again,
 * because feeds that fill above the chosen one move its top.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.model.RssFeed;
import com.melvarex.model.RssFeedEntry;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.views.overview.RssFeedView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The RSS tab: one section per feed of the app data, scrolled to the feed whose title MainActivity
 * names.
 */
public class RssFeedParentFragment extends Fragment {

    /**
     * Argument key under which newInstance stores the title that onCreateView compares against
     * each feed title.
     */
    private static final String SELECTED_RSS_FEED_TITLE = "selected_rss_feed_title";

    /**
     * Holds one delegate per section built, in the same order as the views, so every section
     * receives each loaded event.
     */
    private final List<RssFeedModuleDelegate> rssFeedModuleDelegateList = new ArrayList<>();
    /**
     * Stays null when no feed title matches the argument, and then no scroll happens.
     */
    private View selectedRssFeedView;

    public static RssFeedParentFragment newInstance(String selectedRssFeedTitle) {
        RssFeedParentFragment fragment = new RssFeedParentFragment();
        Bundle arguments = new Bundle();
        arguments.putString(SELECTED_RSS_FEED_TITLE, selectedRssFeedTitle);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(requireContext());
        LinearLayout feedsLayout = new LinearLayout(requireContext());
        feedsLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(feedsLayout);
        // Without this, a recreated view would keep the delegates of the views it replaced, and
        // events would go to them too.
        rssFeedModuleDelegateList.clear();

        // One section per feed, in the app data's order.
        for (RssFeed rssFeed : GenericMagDataHolder.getSharedInstance().getRssFeedList()) {
            // A feed with no URL gets no section, so it can never be the one scrolled to.
            if (rssFeed.getFeedUrls().isEmpty())
                continue;
            RssFeedView rssFeedView = new RssFeedView(requireContext());
            feedsLayout.addView(rssFeedView);
            RssFeedEntry rssFeedEntry = new RssFeedEntry();
            rssFeedEntry.title = rssFeed.getTitle();
            // Only the first URL is shown, even when the feed lists several.
            rssFeedEntry.feedURL = rssFeed.getFeedUrls().get(0);
            RssFeedModuleDelegate rssFeedModuleDelegate = new RssFeedModuleDelegate(rssFeedView);
            rssFeedModuleDelegate.configureRSSFeedView(rssFeedView, rssFeedEntry);
            rssFeedModuleDelegateList.add(rssFeedModuleDelegate);
            // TextUtils.equals treats two nulls as equal, so a null argument matches a feed whose
            // title is also null.
            if (TextUtils.equals(rssFeed.getTitle(), requireArguments().getString(SELECTED_RSS_FEED_TITLE)))
                selectedRssFeedView = rssFeedView;
        }
        scrollToSelectedFeed(scrollView);
        return scrollView;
    }

    /**
     * The section that MainActivity names is scrolled to once laid out, and again as the feeds
     * above it fill.
     */
    private void scrollToSelectedFeed(ScrollView scrollView) {
        // post waits for the next layout pass, because getTop is still 0 before the view has been
        // laid out.
        if (selectedRssFeedView != null)
            scrollView.post(() -> scrollView.scrollTo(0, selectedRssFeedView.getTop()));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means feeds that finish loading while the
        // fragment is stopped are not passed on.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRssFeedLoaded(RssFeedLoadedEvent rssFeedLoadedEvent) {
        for (RssFeedModuleDelegate rssFeedModuleDelegate : rssFeedModuleDelegateList)
            rssFeedModuleDelegate.handleRssFeedLoadedEvent(rssFeedLoadedEvent);
        // The root view is the ScrollView returned by onCreateView, so this cast holds.
        scrollToSelectedFeed((ScrollView) requireView());
    }
}
