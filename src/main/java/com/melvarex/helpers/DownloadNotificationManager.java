/*
 * Posts and updates one download notification whose id is stored in the default shared
 * preferences, so later instances find and reuse the same id. The constructor builds a single
 * NotificationCompat.Builder with the channel, color, category, large icon and a content intent to
 * MainActivity. Each show method then changes that same builder and posts it again under the same
 * id, so each call replaces the progress, completed or pending state shown before. Settings one
 * call makes, such as auto-cancel or ongoing, stay in the builder until a later call sets them
 * again. cancelNotification removes the notification by that id.
 */
package com.melvarex.helpers;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.melvarex.petrolette.MainActivity;
import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;

import java.util.Locale;

public class DownloadNotificationManager extends ContextWrapper {

    private NotificationCompat.Builder notificationBuilder;
    /**
     * Used both as the notification id and as the request code of every PendingIntent built here.
     */
    private int notificationId;
    private static final String NOTIFICATION_ID_PREF_NAME = "notificationId_pref";

    private NotificationManagerCompat notificationManager;
    private final SharedPreferences appPrefs;

    public DownloadNotificationManager(Context context) {
        super(context);
        appPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        setUpNotificationBuilder();
    }

    /**
     * Must run after appPrefs is assigned, because generateNotificationId reads it, and the id
     * must exist before it is used as the content intent's request code.
     */
    private void setUpNotificationBuilder() {
        notificationManager = NotificationManagerCompat.from(getBaseContext());
        generateNotificationId();
        notificationBuilder = new NotificationCompat.Builder(getBaseContext(),
                getString(R.string.download_notification_channel_id));
        notificationBuilder.setColor(ContextCompat.getColor(getBaseContext(), R.color.colorPrimary));
        notificationBuilder.setColorized(false);
        notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), notificationId,
                getNotificationIntent(), Utils.getFlagImmutable());
        notificationBuilder.setContentIntent(contentIntent);
    }


    /**
     * Reads the stored id, and creates and stores a new one only when the stored value is missing
     * or equals 99.
     */
    private void generateNotificationId() {
        notificationId = appPrefs.getInt(NOTIFICATION_ID_PREF_NAME, 99);
        // 99 marks that no id has been stored yet; the generated id is saved so it is reused afterwards
        if (notificationId == 99) {
            long notificationElapsedRealtime = SystemClock.elapsedRealtime();
            // Example: elapsedRealtime 123456 ms gives 456 + 26 = 482. Results range from 26 to
            // 1025. A result of exactly 99 is stored, but the next read treats it as unset and
            // generates a new id.
            notificationId = (int) (notificationElapsedRealtime % 1000) + 26;
            appPrefs.edit().putInt(NOTIFICATION_ID_PREF_NAME, notificationId).apply();
        }
    }

    /**
     * The title uses issuesPending both to pick the plural form and as its format argument. The
     * text reads, for example, "42% : name" for progress 42. The bar is determinate on a 0 to 100
     * scale, and ongoing stops the user from swiping it away.
     */
    public void showDownloadProgressNotification(String issueId, String issueName, int progress, int issuesPending) {
        String title = getResources().getQuantityString(R.plurals.download_active, issuesPending, issuesPending);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setTicker(title);
        String text = String.format(Locale.getDefault(), "%d%% : %s", progress, issueName);
        notificationBuilder.setContentText(text);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setProgress(100, progress, false);
        notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
        notificationBuilder.setOngoing(true);

        Intent stopIntent = getNotificationIntent();
        stopIntent.putExtra("contentId", issueId);
        stopIntent.setAction("com.melvarex.petrolette.action.STOP_DOWNLOAD");

        Intent cancelIntent = getNotificationIntent();
        cancelIntent.putExtra("contentId", issueId);
        cancelIntent.setAction("com.melvarex.petrolette.action.CANCEL_DOWNLOAD");

        // Clearing the actions keeps repeated progress updates from piling up buttons; each call
        // adds Cancel and Pause again.
        notificationBuilder.mActions.clear();
        // Both PendingIntents share the request code and target, but their action strings differ,
        // so they stay separate. FLAG_UPDATE_CURRENT puts the current issueId into any existing
        // matching PendingIntent.
        notificationBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_cancel_notification,
                        getString(R.string.cancel),
                PendingIntent.getActivity(getBaseContext(), notificationId, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)))
                .addAction(new NotificationCompat.Action(R.drawable.ic_stop,
                        getString(R.string.pause),
                PendingIntent.getActivity(getBaseContext(), notificationId, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    public void showDownloadCompleteNotification(String contentId, String contentText) {
        // Progress (0, 0) removes the bar. Auto-cancel and not-ongoing make the finished
        // notification dismissable, and a tap on it removes it.
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setSmallIcon(R.drawable.ic_check_notification);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setTicker(getString(R.string.app_name));
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setContentText(contentText);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setOngoing(false);

        // Removes the Cancel and Pause actions left by the progress state, so only Read remains.
        notificationBuilder.mActions.clear();

        Intent intent = getNotificationIntent();
        intent.putExtra("contentId", contentId);
        intent.setAction("com.melvarex.petrolette.action.READ");
        notificationBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_play,
                getString(R.string.read),
                PendingIntent.getActivity(getBaseContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | Utils.getFlagImmutable())));
        // Lights blink in the primary color, 500 ms on and 2000 ms off.
        notificationBuilder.setLights(ContextCompat.getColor(getBaseContext(), R.color.colorPrimary), 500, 2000);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Switches the notification to a paused state with a single Download action whose intent
     * carries no contentId.
     */
    public void showDownloadPendingNotification(int pendingIssues) {
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setTicker(getString(R.string.app_name));
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setOngoing(false);
        notificationBuilder.setSmallIcon(R.drawable.ic_stop);

        notificationBuilder.mActions.clear();
        Intent intent = getNotificationIntent();
        intent.setAction("com.melvarex.petrolette.action.RESUME_DOWNLOAD");
        notificationBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_download_notification,
                getString(R.string.download),
                PendingIntent.getActivity(getBaseContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | Utils.getFlagImmutable())));
        // pendingIssues only selects the plural form here; no format arguments are passed.
        notificationBuilder.setContentText(getResources().getQuantityString(R.plurals.download_pending, pendingIssues));
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Each caller gets a fresh Intent, so extras and actions set for one button do not leak into
     * another. With CLEAR_TOP and SINGLE_TOP, an existing MainActivity at the top gets the intent
     * through onNewIntent instead of being recreated.
     */
    private Intent getNotificationIntent() {
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        intent.putExtra("intent_category", "com.melvarex.petrolette.category.DOWNLOAD");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public void cancelNotification() {
        notificationManager.cancel(notificationId);
    }
}
