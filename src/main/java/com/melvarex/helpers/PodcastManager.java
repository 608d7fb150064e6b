/*
 * Plays one podcast at a time: playAudio releases any previous player, puts the title in the media
 * session and prepares a new MediaPlayer asynchronously, which starts by itself once ready.
 * resume, pause and stop, called directly or through handlePodcastIntent, move the shared state
 * field, and every change goes through changeState, which updates the notification before posting
 * the event. The session and notification helper are created in onAttach, so playback calls need
 * the fragment to be attached first.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.melvarex.events.PodcastEvent;
import com.melvarex.model.PodcastParams;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

/**
 * Headless fragment playing a podcast's audio URL with Android's MediaPlayer, publishing it in a
 * media session with its notification (PodcastNotificationManager) and posting PodcastEvent on
 * each state change. Notification actions come back through MainActivity.handlePodcastIntent.
 */
public class PodcastManager extends Fragment {

    static final String ACTION_PLAY = "com.melvarex.petrolette.audioplayer.ACTION_PLAY";
    static final String ACTION_PAUSE = "com.melvarex.petrolette.audioplayer.ACTION_PAUSE";
    static final String ACTION_STOP = "com.melvarex.petrolette.audioplayer.ACTION_STOP";

    /**
     * Replaced by the attached instance in onAttach, so a fragment re-created by the system
     * becomes the one getPodcastManager returns.
     */
    private static PodcastManager podcastManager;

    private MediaPlayer mediaPlayer;
    private MediaSessionCompat mediaSession;
    private PodcastNotificationManager podcastNotificationManager;
    private PodcastParams currentParams;
    private PodcastEvent.State state = PodcastEvent.State.STOPPED;

    public static PodcastManager getPodcastManager() {
        if (podcastManager == null) {
            podcastManager = new PodcastManager();
        }
        return podcastManager;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        podcastManager = this;
        mediaSession = new MediaSessionCompat(context.getApplicationContext(), "podcast");
        podcastNotificationManager = new PodcastNotificationManager(context.getApplicationContext());
    }

    @Override
    public void onDestroy() {
        // stop has to run while the session is still alive, since it deactivates the session
        // before it is released.
        stop();
        mediaSession.release();
        super.onDestroy();
    }

    public void playAudio(PodcastParams params) {
        // The previous track gets no STOPPED event here; the next event comes when the new player
        // is prepared or fails.
        releasePlayer();
        currentParams = params;
        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, params.getTitle())
                .build());
        mediaSession.setActive(true);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build());
        // Its callback starts playback and reports PLAYING, and the end of the track releases the
        // player and reports STOPPED.
        mediaPlayer.setOnPreparedListener(player -> resume());
        mediaPlayer.setOnCompletionListener(player -> stop());
        try {
            mediaPlayer.setDataSource(params.getAudioURL());
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // The player exists at this point, so stop releases it, deactivates the session and
            // reports STOPPED.
            stop();
        }
    }

    public void handlePodcastIntent(Intent intent) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            resume();
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        }
    }

    public void resume() {
        if (mediaPlayer == null) return;
        mediaPlayer.start();
        changeState(PodcastEvent.State.PLAYING);
    }

    public void pause() {
        // isPlaying is false while the player is still preparing or already paused, so no second
        // PAUSED event is posted.
        if (mediaPlayer == null || !mediaPlayer.isPlaying()) return;
        mediaPlayer.pause();
        changeState(PodcastEvent.State.PAUSED);
    }

    public void stop() {
        // Acts when a player was released or the state is not yet STOPPED; a second stop, with no
        // player and the state already STOPPED, does nothing and posts no duplicate event.
        if (releasePlayer() || state != PodcastEvent.State.STOPPED) {
            mediaSession.setActive(false);
            changeState(PodcastEvent.State.STOPPED);
        }
    }

    public PodcastEvent.State getState() {
        return state;
    }

    public PodcastParams getCurrentParams() {
        return currentParams;
    }

    private boolean releasePlayer() {
        if (mediaPlayer == null) return false;
        mediaPlayer.release();
        mediaPlayer = null;
        return true;
    }

    private void changeState(PodcastEvent.State newState) {
        state = newState;
        // The notification reads the session's metadata through its controller: without it, the
        // plain notification is shown.
        podcastNotificationManager.setSession(mediaSession.getController().getMetadata() == null ? null : mediaSession);
        switch (newState) {
            case PLAYING:
                podcastNotificationManager.showPauseNotification();
                break;
            case PAUSED:
                podcastNotificationManager.showPlayNotification();
                break;
            default:
                podcastNotificationManager.cancelNotification();
                break;
        }
        // Subscribers get the new state with the current params, which stay set after a stop.
        EventBus.getDefault().post(new PodcastEvent(newState, currentParams));
    }
}
