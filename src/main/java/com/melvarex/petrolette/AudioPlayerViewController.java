/*
 * Connects an AudioPlayerView to a PodcastManager: setUpAudioPlayerView installs the button
 * callback and draws the current state, then handlePodcastEvent redraws the bar on each event.
 * Every redraw reads the manager's current params rather than the event's, so the bar follows
 * whatever podcast the manager holds.
 */
package com.melvarex.petrolette;

import com.melvarex.events.PodcastEvent;
import com.melvarex.helpers.PodcastManager;
import com.melvarex.views.widget.AudioPlayerView;

/**
 * Keeps the player bar of the main screen in step with the PodcastManager, and sends the bar's
 * button taps to it.
 */
public class AudioPlayerViewController
{
    private final PodcastManager podcastManager;
    private final AudioPlayerView playerView;

    public AudioPlayerViewController(PodcastManager podcastManager, AudioPlayerView playerView)
    {
        this.podcastManager = podcastManager;
        this.playerView = playerView;
    }

    public void setUpAudioPlayerView()
    {
        playerView.setAudioPlayerViewCallback(new AudioPlayerView.AudioPlayerViewCallback()
        {
            @Override
            public void onPlayPauseClicked()
            {
                // Any state other than PLAYING counts as paused, so the button resumes.
                if (podcastManager.getState() == PodcastEvent.State.PLAYING)
                    podcastManager.pause();
                else
                    podcastManager.resume();
            }

            @Override
            public void onCloseClicked()
            {
                podcastManager.stop();
            }
        });
        showState(podcastManager.getState());
    }

    public void handlePodcastEvent(PodcastEvent event)
    {
        showState(event.getState());
    }

    private void showState(PodcastEvent.State state)
    {
        // The bar hides when stopped or when the manager holds no podcast; otherwise it shows the
        // title and whether it is playing, so a paused podcast keeps the bar visible.
        if (state == PodcastEvent.State.STOPPED || podcastManager.getCurrentParams() == null)
            playerView.hidePlayer();
        else
            playerView.showPlayer(podcastManager.getCurrentParams().getTitle(), state == PodcastEvent.State.PLAYING);
    }
}
