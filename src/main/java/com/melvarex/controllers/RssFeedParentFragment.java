package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.List;

/**
 * The RSS tab: shows the feed whose title MainActivity names, or the first feed of the app data.
 */
public class RssFeedParentFragment extends Fragment {

    private static final String SELECTED_RSS_FEED_TITLE = "selected_rss_feed_title";

    private RssFeedModuleDelegate rssFeedModuleDelegate;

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
        RssFeedView rssFeedView = new RssFeedView(requireContext());
        scrollView.addView(rssFeedView);

        GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        RssFeed rssFeed = genericMagDataHolder.getRssFeedByTitle(requireArguments().getString(SELECTED_RSS_FEED_TITLE));
        List<RssFeed> rssFeedList = genericMagDataHolder.getRssFeedList();
        if (rssFeed.getFeedUrls().isEmpty() && !rssFeedList.isEmpty())
            rssFeed = rssFeedList.get(0);
        if (!rssFeed.getFeedUrls().isEmpty()) {
            RssFeedEntry rssFeedEntry = new RssFeedEntry();
            rssFeedEntry.title = rssFeed.getTitle();
            rssFeedEntry.feedURL = rssFeed.getFeedUrls().get(0);
            rssFeedModuleDelegate = new RssFeedModuleDelegate(rssFeedView);
            rssFeedModuleDelegate.configureRSSFeedView(rssFeedView, rssFeedEntry);
        }
        return scrollView;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRssFeedLoaded(RssFeedLoadedEvent rssFeedLoadedEvent) {
        if (rssFeedModuleDelegate != null)
            rssFeedModuleDelegate.handleRssFeedLoadedEvent(rssFeedLoadedEvent);
    }
}
