package com.melvarex.helpers;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melvarex.controllers.SplashScreenActivity;
import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;

import java.util.Map;

/**
 * Firebase Cloud Messaging entry point. A new token is registered on the server; a push received
 * while the app runs is shown on the firebase channel, and a tap on it starts the app from the
 * splash screen with the push's "action" extra (a push arriving in the background is shown by
 * Firebase itself, whose tap opens the launcher with the same extras).
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String token) {
        new DataWebServicesHelper(this).sendRegistrationToServer(token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // The settings switch is read here, since the app may run without MainActivity.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.activate_push_key_name), true)) return;

        Map<String, String> data = remoteMessage.getData();
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        String title = notification != null ? notification.getTitle() : data.get("title");
        String body = notification != null ? notification.getBody() : data.get("message");

        Intent intent = new Intent(this, SplashScreenActivity.class);
        intent.putExtra("action", data.get("action"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        int notificationId = (int) System.currentTimeMillis();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.firebase_notification_channel_id))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(Utils.isEmptyString(title) ? getString(R.string.app_name) : title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | Utils.getFlagImmutable()));
        NotificationManagerCompat.from(this).notify(notificationId, builder.build());
    }
}
