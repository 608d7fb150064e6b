package com.melvarex.reader.reflow;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentActivity;

import com.melvarex.model.GenericConst;
import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;

import org.greenrobot.eventbus.EventBus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads one reflow article aloud with Android's TextToSpeech, sentence by sentence, so a pause
 * resumes at the sentence it stopped in. While it reads or is paused it shows a notification whose
 * play, pause and close actions come back to ReflowActivity.onNewIntent as TTS intents.
 */
public class TTSHelper implements TextToSpeech.OnInitListener {
    /**
     * Used both as the notification id and as the PendingIntent request code, so each update
     * replaces the one notification.
     */
    private static final int NOTIFICATION_ID = 811;

    private final Context context;
    private final NotificationManagerCompat notificationManager;
    /**
     * Utterance callbacks arrive on an engine thread. Posting them here keeps the state fields on
     * the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Filled from the article loading thread, read on the main thread.
    private final List<String> textParts = new CopyOnWriteArrayList<>();

    private TextToSpeech textToSpeech;
    private boolean engineReady;
    private boolean speakingText;
    private int currentPartIndex;
    private boolean notificationShown;
    private String title;

    private final UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            mainHandler.post(() -> {
                if (speakingText) {
                    // Utterance ids are part indexes (see speakFromCurrentPart). While paused the
                    // index is kept, so resuming restarts the sentence that was cut off.
                    currentPartIndex = Integer.parseInt(utteranceId);
                }
            });
        }

        @Override
        public void onDone(String utteranceId) {
            mainHandler.post(() -> {
                // Only the end of the last part finishes reading. With no parts, size - 1 is -1
                // and never matches; speakFromCurrentPart handles that case.
                if (speakingText && Integer.parseInt(utteranceId) == textParts.size() - 1) {
                    finishReading();
                }
            });
        }

        @Override
        public void onError(String utteranceId) {
        }
    };

    public TTSHelper(FragmentActivity activity) {
        // The application context keeps the helper from holding on to the activity.
        context = activity.getApplicationContext();
        notificationManager = NotificationManagerCompat.from(context);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Splits the text into sentences (after . ! ? or …, and at line breaks), leaving out the
     * placeholders that images leave in text taken from HTML.
     */
    public void addText(String text) {
        final int maxLength = TextToSpeech.getMaxSpeechInputLength();

        // The lookbehind keeps the punctuation with its sentence. For example, "Hi. Go!\nEnd"
        // gives "Hi.", "Go!", "End".
        for (String sentence : text.replace("\uFFFC", "").split("(?<=[.!?…])\\s+|\\n+")) {
            sentence = sentence.trim();

            // The engine refuses longer input, so an overlong sentence is cut.
            while (sentence.length() > maxLength) {
                textParts.add(sentence.substring(0, maxLength));
                sentence = sentence.substring(maxLength);
            }

            if (!sentence.isEmpty()) {
                // Parts only accumulate: stop() resets the position but never clears the text, so
                // a second addText appends.
                textParts.add(sentence);
            }
        }
    }

    public boolean isSpeakingText() {
        return speakingText;
    }

    /**
     * Starts or resumes reading; the engine is created on the first call and reading starts once
     * it is ready.
     */
    public void readText() {
        // Set before the engine exists, so onInit starts reading once it is ready.
        speakingText = true;

        if (textToSpeech == null) {
            textToSpeech = new TextToSpeech(context, this);
        } else if (engineReady) {
            speakFromCurrentPart();
        }

        showNotification();
    }

    public void pauseText() {
        speakingText = false;

        if (textToSpeech != null) {
            // Flushes the queue but keeps currentPartIndex for the resume.
            textToSpeech.stop();
        }

        showNotification();
    }

    /**
     * Stops reading, releases the engine and removes the notification; the next read starts from
     * the beginning.
     */
    public void stop() {
        speakingText = false;
        currentPartIndex = 0;

        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            // Dropping the engine makes the next readText create a new one, starting again at part
            // 0.
            textToSpeech = null;
            engineReady = false;
        }

        if (notificationShown) {
            notificationManager.cancel(NOTIFICATION_ID);
            notificationShown = false;
        }
    }

    /**
     * Every article page gets the notification actions; only the one whose notification is shown
     * acts on them.
     */
    public void handleTTSNotificationEvent(TTSNotificationEvent ttsNotificationEvent) {
        if (!notificationShown) {
            return;
        }

        switch (ttsNotificationEvent.getTTSState()) {
            case STARTED: {
                readText();
                break;
            }
            case PAUSED: {
                pauseText();
                break;
            }
            case STOPPED: {
                stop();
                break;
            }
        }
    }

    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            // A failed engine is treated like a finished article.
            finishReading();
            return;
        }

        // The engine was released (stop) before it got ready.
        if (textToSpeech == null) {
            return;
        }

        engineReady = true;
        // Set before speaking, so onStart and onDone are reported for every part.
        textToSpeech.setOnUtteranceProgressListener(utteranceProgressListener);

        if (speakingText) {
            speakFromCurrentPart();
        }
    }

    private void speakFromCurrentPart() {
        if (currentPartIndex >= textParts.size()) {
            finishReading();
            return;
        }

        for (int i = currentPartIndex; i < textParts.size(); i++) {
            // The first part flushes anything still queued and the rest are appended. The index
            // doubles as utterance id.
            textToSpeech.speak(textParts.get(i), i == currentPartIndex ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, String.valueOf(i));
        }
    }

    /**
     * The whole article has been read (or the engine failed): stop, and let the article pages
     * show their read button as paused.
     */
    private void finishReading() {
        stop();
        // Posted after stop(), so notificationShown is already false and this helper ignores its
        // own STOPPED event.
        EventBus.getDefault().post(new TTSNotificationEvent(TTSNotificationEvent.TTSState.STOPPED));
    }

    private void showNotification() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.audio_notification_channel_id))
                .setSmallIcon(R.drawable.ic_speaker_icon)
                .setContentTitle(title)
                .setContentText(context.getString(R.string.app_name))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(getPendingIntent(null))
                // Ongoing while reading, so it cannot be swiped away; a paused one can.
                .setOngoing(speakingText);

        if (speakingText) {
            builder.addAction(android.R.drawable.ic_media_pause, context.getString(R.string.pause), getPendingIntent(GenericConst.ACTION_TTS_PAUSE));
        } else {
            builder.addAction(android.R.drawable.ic_media_play, context.getString(R.string.play), getPendingIntent(GenericConst.ACTION_TTS_PLAY));
        }

        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, context.getString(R.string.close), getPendingIntent(GenericConst.ACTION_TTS_STOP));

        notificationManager.notify(NOTIFICATION_ID, builder.build());
        notificationShown = true;
    }

    /**
     * The single-top ReflowActivity gets the action in onNewIntent; without an action it is only
     * brought to the front.
     */
    private PendingIntent getPendingIntent(String action) {
        final Intent intent = new Intent(context, ReflowActivity.class);
        intent.putExtra(GenericConst.INTENT_CATEGORY, GenericConst.CATEGORY_TTS);
        intent.setAction(action);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The three PendingIntents share a request code but differ by action, which is part of the
        // intent's identity; extras are not.
        return PendingIntent.getActivity(context, NOTIFICATION_ID, intent, Utils.getFlagImmutable());
    }
}
