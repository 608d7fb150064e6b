/*
 * Posts and updates one media-style podcast notification under a fixed ID, switching between a
 * paused state (play button) and a playing state (pause button). Callers chain setSession and
 * setDescription, then call showPlayNotification or showPauseNotification. Each show call
 * refreshes the content from the session's current metadata on a single reused builder, replaces
 * its action list and notifies. cancelNotification removes the notification by the same ID. Every
 * button opens MainActivity with an Intent action naming the command.
 */
package com.melvarex.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.melvarex.petrolette.MainActivity;
import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;

public class PodcastNotificationManager extends ContextWrapper {

    /**
     * Used for notify, cancel and every PendingIntent request code; with the same request code and
     * component, the PendingIntents stay distinct only through their differing Intent actions.
     */
    private static final int NOTIFICATION_ID = 810;

    private final NotificationManagerCompat notificationManager;
    /**
     * Created once and reused, so fields set by an earlier show call (ongoing, style, title,
     * icons, subtext) remain unless overwritten; actions are cleared explicitly.
     */
    private final NotificationCompat.Builder notificationBuilder;
    /**
     * Optional; without it only the icon, timestamp and visibility are set.
     */
    private MediaSessionCompat mediaSession;
    private String description;

    public PodcastNotificationManager(Context base) {
        super(base);
        this.notificationManager = NotificationManagerCompat.from(getBaseContext()) ;
        this.notificationBuilder = new NotificationCompat.Builder(getBaseContext(), getString(R.string.audio_notification_channel_id));
    }

    public PodcastNotificationManager setSession(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;

        return this;
    }

    public PodcastNotificationManager setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * Called first by each show method. When a session is set, its controller must already hold
     * metadata, because getDescription is called on it without a check.
     */
    private void setUpNotificationBuilder() {
        notificationBuilder.setSmallIcon(R.drawable.ic_podcast);

        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // Returning here leaves in place any title, style or icon from an earlier call, since the
        // builder is reused.
        if(mediaSession == null) {
            return;
        }
        Bitmap largeIcon = null;
        MediaControllerCompat controller = this.mediaSession.getController();
        MediaMetadataCompat metadata = controller.getMetadata();
        MediaDescriptionCompat description = metadata.getDescription();
        // Compact view shows actions 0 and 1, which the show methods fill with the play or pause
        // button and then the close button.
        notificationBuilder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(this.mediaSession.getSessionToken())
                .setShowActionsInCompactView(0,1));
        notificationBuilder.setContentTitle(description.getTitle());
        notificationBuilder.setContentText(description.getSubtitle());
        notificationBuilder.setContentIntent(controller.getSessionActivity());

        // Falls back to the launcher icon when the metadata carries no artwork bitmap.
        if(description.getIconBitmap() == null) {
            largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            notificationBuilder.setLargeIcon(largeIcon);
        } else {
            notificationBuilder.setLargeIcon(description.getIconBitmap());
        }
        // Reads the field set by setDescription, not the local MediaDescriptionCompat that shadows
        // it; an empty value leaves any earlier subtext untouched.
        if(!Utils.isEmptyString(this.description)) {
            notificationBuilder.setSubText(this.description);
        }
    }

    /**
     * Paused state: not ongoing, so the user can dismiss it; actions are play at index 0, close at
     * index 1.
     */
    public void showPlayNotification(){
        setUpNotificationBuilder();

        notificationBuilder
                .setOngoing(false);

        // Needed because the builder is reused; without clearing, each call would append another
        // pair of buttons.
        notificationBuilder.mActions.clear();

        Intent notificationIntent = getNotificationIntent();
        notificationIntent.setAction("com.melvarex.petrolette.audioplayer.ACTION_PLAY");
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(),NOTIFICATION_ID, notificationIntent, Utils.getFlagImmutable());

        // add back play button to start playback
        notificationBuilder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_play, getString(R.string.play), pendingIntent));
        addClosePlayerAction();

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Playing state: ongoing, with pause at index 0 and close at index 1.
     */
    public void showPauseNotification(){
        setUpNotificationBuilder();

        notificationBuilder
                .setOngoing(true);

        notificationBuilder.mActions.clear();


        Intent notificationIntent = getNotificationIntent();
        notificationIntent.setAction("com.melvarex.petrolette.audioplayer.ACTION_PAUSE");
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(),NOTIFICATION_ID, notificationIntent, Utils.getFlagImmutable());


        // add pause button
        notificationBuilder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_pause, getString(R.string.pause), pendingIntent));
        addClosePlayerAction();

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Must run after the main button is added so close lands at compact index 1.
     */
    private void addClosePlayerAction() {
        Intent notificationIntent = getNotificationIntent();
        notificationIntent.setAction("com.melvarex.petrolette.audioplayer.ACTION_STOP");
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID, notificationIntent, Utils.getFlagImmutable());

        notificationBuilder.addAction(new NotificationCompat.Action(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.close), pendingIntent));
    }

    private Intent getNotificationIntent(){
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and delivers the
        // intent through onNewIntent instead of stacking a new instance; the extra marks it as
        // podcast-related.
        Intent notificationIntent = new Intent(getBaseContext(), MainActivity.class);
        notificationIntent.putExtra("intent_category", "com.melvarex.petrolette.category.PODCAST");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return notificationIntent;
    }

    public void cancelNotification(){
        notificationManager.cancel(NOTIFICATION_ID);
    }

}
