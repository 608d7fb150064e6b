/*
 * Exercises the News tab and the audio player of the main activity. The News helpers select the
 * tab, take the feed sections from the main fragment's view and read each section's item cards.
 * Two tests check feed order with an article's share intent, and how large and small cards lay out
 * when rebound with different item data. The feed parser is given a truncated document directly.
 * The audio test registers a media source with ShadowMediaPlayer, starts an OPEN_AUDIO_PLAYER
 * action, then drives pause and close through the notification's buttons.
 */
package com.melvarex.controllers;

import static com.melvarex.TestHost.startMainActivity;
import static com.melvarex.TestHost.startMainActivityController;
import static com.melvarex.TestHost.tapNotificationAction;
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

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.PodcastEvent;
import com.melvarex.helpers.PodcastManager;
import com.melvarex.petrolette.MainActivity;
import com.melvarex.petrolette.R;
import com.melvarex.stubs.backend.BackendServer;
import com.melvarex.utils.Utils;
import com.melvarex.views.overview.RssFeedView;
import com.melvarex.views.rss.RssLargeItemView;
import com.melvarex.views.rss.RssSmallItemView;
import com.melvarex.views.rss.RssWebItemViewAdapter;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * News (J19) and podcasts (J24), through the main screen: the News tab with each feed of the
 * stand-in listed newest first, an article opened with its share action, a malformed feed, and
 * an audio played with the player bar and its notification's buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class RssPodcastTest {

    @After
    public void tearDown() {
        // Stops the server that startMainActivity leaves running, so each test gets its own.
        BackendServer.stop();
    }

    @Test
    public void newsTabListsEveryFeedNewestFirstAndAnArticleOpensWithShare() throws Exception {
        MainActivity activity = startMainActivity();
        ViewGroup feeds = openNewsTab(activity);
        // Expects two sections, the first with two items and the second with one. Cards arrive
        // asynchronously, so wait for all three counts.
        waitFor(() -> feeds.getChildCount() == 2 && items(feeds, 0).getChildCount() == 2 && items(feeds, 1).getChildCount() == 1);
        // The first card of the first feed must be its newest item.
        assertEquals("Le salon ouvre ses portes", text(items(feeds, 0).getChildAt(0), R.id.title_text_view));
        // The first title view found in the second section must read Essais.
        assertEquals("Essais", text(feeds.getChildAt(1), R.id.title_text_view));

        items(feeds, 0).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The article opens in a WebFragment tagged web_fragment. Its toolbar's share action
        // starts a chooser whose EXTRA_INTENT is the send intent.
        WebFragment article = (WebFragment) activity.getSupportFragmentManager().findFragmentByTag("web_fragment");
        ((Toolbar) article.requireView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_share, 0);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must end with the article's page URL under the server's base URL.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(BackendServer.BASE_URL + "/pages/actu-1.html"));
    }

    @Test
    public void newsCardsReboundForAnotherItemKeepTheirTextInsideTheCard() throws Exception {
        MainActivity activity = startMainActivity();
        ViewGroup feeds = openNewsTab(activity);
        waitFor(() -> feeds.getChildCount() == 2 && items(feeds, 0).getChildCount() == 2);
        // The expected gaps, converted from dp to px for the current display density.
        int gap10 = Utils.convertDpToPx(activity, 10), gap15 = Utils.convertDpToPx(activity, 15);

        // Large card: an item with image, tag, lock and time, then one with only a tag and comments.
        RssLargeItemView large = (RssLargeItemView) items(feeds, 0).getChildAt(0);
        // Binding first with every field, then with only a tag and comments, checks that parts
        // hidden by the second binding give up their space. With no image, the tag must sit 15 dp
        // from the top and the title 15 dp below the tag.
        large.fillViewWithData(item("https://api.example/static/ad_portrait.png", true, "20 sept. 2024", null, "Salon"));
        layOut(large);
        large.fillViewWithData(item(null, false, null, "3 commentaires", "Salon"));
        layOut(large);
        assertEquals(gap15, large.findViewById(R.id.tag_text_view).getTop());
        assertEquals(large.findViewById(R.id.tag_text_view).getBottom() + gap15, large.findViewById(R.id.title_text_view).getTop());
        // The comments line must sit below the description and still end inside the card's height.
        assertTrue(large.findViewById(R.id.comments_text_view).getTop() > large.findViewById(R.id.description_text_view).getBottom());
        assertTrue(large.findViewById(R.id.comments_text_view).getBottom() <= large.getHeight());

        // Small card: centred beside a thumbnail with both tickers, then stacked with only the tag,
        // then beside a thumbnail again with only the tag and a long title.
        RssSmallItemView small = (RssSmallItemView) items(feeds, 0).getChildAt(1);
        // The small card goes from the thumbnail layout to the stacked one. The title must then
        // sit 10 dp under the tag.
        small.fillViewWithData(item("https://api.example/static/ad_portrait.png", true, null, null, "Salon"));
        layOut(small);
        small.fillViewWithData(item(null, false, "20 sept. 2024", null, "Salon"));
        layOut(small);
        assertEquals(small.findViewById(R.id.tag_text_view).getBottom() + gap10, small.findViewById(R.id.title_text_view).getTop());
        RssWebItemViewAdapter longTitle = item("https://api.example/static/ad_portrait.png", false, "20 sept. 2024", null, "Salon");
        // new char[12] holds twelve NUL characters. Replacing each with the sentence repeats it
        // twelve times, giving a title long enough to wrap over many lines.
        longTitle.title = new String(new char[12]).replace("\0", "Le salon ouvre ses portes avec les nouveautés de la saison. ");
        small.fillViewWithData(longTitle);
        layOut(small);
        assertEquals(small.findViewById(R.id.tag_text_view).getBottom() + gap10, small.findViewById(R.id.title_text_view).getTop());
        // Even with the long title, the time line must stay within the card's height.
        assertTrue(small.findViewById(R.id.time_text_view).getBottom() <= small.getHeight());
    }

    @Test
    public void malformedFeedShowsNothing() throws Exception {
        // A document cut off inside an item's title yields an empty list, not a partial item.
        assertTrue(RssFeedModuleDelegate.parseFeed(new ByteArrayInputStream("<rss><channel><item><title>x".getBytes(StandardCharsets.UTF_8))).isEmpty());
    }

    @Test
    public void audioActionPlaysWithPlayerBarAndNotificationThenPausesAndCloses() throws Exception {
        ActivityController<MainActivity> controller = startMainActivityController();
        MainActivity activity = controller.get();
        String url = "https://api.example/static/podcast.mp3";
        // Describes the URL as a 60000 ms source with no preparation delay, so the shadow player
        // can prepare and play it at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        View playerBar = activity.findViewById(R.id.audio_player_view);
        PodcastManager podcastManager = PodcastManager.getPodcastManager();

        // The action carries the episode title and the audio URL as parameters.
        UIAction play = new UIAction(UIAction.UIActionType.OPEN_AUDIO_PLAYER);
        play.addParameter("title", "Épisode 1");
        play.addParameter("action_url", url);
        UIActionManager.performUIAction(activity, play);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PodcastEvent.State.PLAYING, podcastManager.getState());
        assertEquals(View.VISIBLE, playerBar.getVisibility());

        // Playing posts exactly one notification. Its pause button is tapped through the
        // controller.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        tapNotificationAction(controller, R.string.pause);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PodcastEvent.State.PAUSED, podcastManager.getState());
        assertEquals(View.VISIBLE, playerBar.getVisibility());

        // Pausing keeps both the notification and the bar. Close must remove the single
        // notification and hide the bar.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        tapNotificationAction(controller, R.string.close);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, playerBar.getVisibility());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    /**
     * Builds item data with a fixed title and description. Only the parts whose presence changes
     * the card's layout vary.
     */
    private static RssWebItemViewAdapter item(String imageUrl, boolean locked, String time, String comments, String tag) {
        RssWebItemViewAdapter item = new RssWebItemViewAdapter();
        item.title = "Le salon ouvre ses portes";
        item.description = "Toutes les nouveautés à découvrir ce week-end.";
        item.imageUrl = imageUrl;
        item.isLockVisible = locked;
        item.time = time;
        item.comments = comments;
        item.tag = tag;
        return item;
    }

    /** Measures the card on a phone's width, as its feed does, and lays it out. */
    private static void layOut(View card) {
        // Exactly 1080 px wide, with an unspecified height so the card takes its content height.
        card.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        card.layout(0, 0, card.getMeasuredWidth(), card.getMeasuredHeight());
    }

    /** Selects the News tab and returns its list of feed sections. */
    private static ViewGroup openNewsTab(MainActivity activity) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_rss_feed);
        shadowOf(Looper.getMainLooper()).idle();
        // The list of feed sections is the first child of the main fragment's root view.
        return (ViewGroup) ((ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container).requireView()).getChildAt(0);
    }

    private static ViewGroup items(ViewGroup feeds, int index) {
        // The items of a section sit inside its content_layout.
        return feeds.getChildAt(index).findViewById(R.id.content_layout);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
