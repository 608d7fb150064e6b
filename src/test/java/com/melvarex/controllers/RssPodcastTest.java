package com.melvarex.controllers;

import static com.melvarex.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melvarex.events.PodcastEvent;
import com.melvarex.helpers.PodcastManager;
import com.melvarex.model.PodcastParams;
import com.melvarex.model.RssFeedEntry;
import com.melvarex.petrolette.AudioPlayerViewController;
import com.melvarex.petrolette.R;
import com.melvarex.stubs.backend.BackendServer;
import com.melvarex.views.overview.RssFeedView;
import com.melvarex.views.widget.AudioPlayerView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * News (J19) and podcasts (J24): a feed of the stand-in listed newest first, a malformed feed,
 * and an audio played with its player bar and notification.
 */
@RunWith(RobolectricTestRunner.class)
public class RssPodcastTest {

    // EventBus reaches public methods of public classes only, so the test forwards the events the
    // way MainActivity and the RSS fragments do.
    private RssFeedModuleDelegate delegate;
    private AudioPlayerViewController controller;

    @Subscribe
    public void onLoaded(com.melvarex.events.RssFeedLoadedEvent event) {
        delegate.handleRssFeedLoadedEvent(event);
    }

    @Subscribe
    public void onPodcast(PodcastEvent event) {
        controller.handlePodcastEvent(event);
    }

    @Test
    public void feedFromStandInIsListedNewestFirst() throws Exception {
        BackendServer.start();
        try {
            AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            RssFeedView rssFeedView = new RssFeedView(activity);
            activity.setContentView(rssFeedView);
            delegate = new RssFeedModuleDelegate(rssFeedView);
            EventBus.getDefault().register(this);
            RssFeedEntry entry = new RssFeedEntry();
            entry.title = "Actualités";
            entry.feedURL = BackendServer.BASE_URL + "/rss/news.xml";
            delegate.configureRSSFeedView(rssFeedView, entry);

            ViewGroup items = rssFeedView.findViewById(R.id.content_layout);
            waitFor(() -> items.getChildCount() > 0);
            assertEquals(2, items.getChildCount());
            TextView firstTitle = items.getChildAt(0).findViewById(R.id.title_text_view);
            assertEquals("Le salon ouvre ses portes", firstTitle.getText().toString());
        } finally {
            BackendServer.stop();
        }
    }

    @Test
    public void malformedFeedShowsNothing() throws Exception {
        assertTrue(RssFeedModuleDelegate.parseFeed(new ByteArrayInputStream("<rss><channel><item><title>x".getBytes(StandardCharsets.UTF_8))).isEmpty());
    }

    @Test
    public void audioActionPlaysWithPlayerBarAndNotificationThenPausesAndCloses() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        String url = "https://api.example/static/podcast.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        PodcastManager podcastManager = PodcastManager.getPodcastManager();
        activity.getSupportFragmentManager().beginTransaction().add(podcastManager, "podcast_fragment").commitNow();
        AudioPlayerView playerView = new AudioPlayerView(activity, null);
        controller = new AudioPlayerViewController(podcastManager, playerView);
        controller.setUpAudioPlayerView();
        EventBus.getDefault().register(this);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        podcastManager.playAudio(PodcastParams.newBuilder().setId("ep1").setTitle("Épisode 1").setAudioURL(url).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PodcastEvent.State.PLAYING, podcastManager.getState());
        assertEquals(View.VISIBLE, playerView.getVisibility());
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        podcastManager.handlePodcastIntent(new Intent("com.melvarex.petrolette.audioplayer.ACTION_PAUSE"));
        assertEquals(PodcastEvent.State.PAUSED, podcastManager.getState());
        assertTrue(playerView.getVisibility() == View.VISIBLE);

        podcastManager.handlePodcastIntent(new Intent("com.melvarex.petrolette.audioplayer.ACTION_STOP"));
        assertEquals(View.GONE, playerView.getVisibility());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }
}
