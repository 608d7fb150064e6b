package com.melvarex.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvarex.model.AppParameters;

/**
 * Décide quand proposer l'avis utilisateur : la popup est activée par l'app data, l'avis n'a pas
 * déjà été donné, au moins READER_USAGE_COUNT_THRESHOLD lectures ont été faites et au moins
 * READER_USAGE_MIN_TIME_INTERVAL ms se sont écoulées depuis la première d'entre elles.
 */
public class UserFeedbackManager {

    private static final String PREFS_NAME = "user_feedback";
    private static final String READ_COUNT = "read_count";
    private static final String FIRST_READ_TIME = "first_read_time";
    private static final String FEEDBACK_SENT = "feedback_sent";

    private final SharedPreferences preferences;

    public UserFeedbackManager(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void incrementReadCount() {
        int readCount = preferences.getInt(READ_COUNT, 0);
        SharedPreferences.Editor editor = preferences.edit().putInt(READ_COUNT, readCount + 1);
        // Only the read that finds a count of 0 stamps the first read time, so after
        // resetReadCount the next read starts the interval again.
        if (readCount == 0) {
            editor.putLong(FIRST_READ_TIME, System.currentTimeMillis());
        }
        editor.apply();
    }

    public boolean isUserFeedbackAvailable() {
        // Once sent, feedback is never proposed again: no method in this class clears
        // FEEDBACK_SENT.
        if (!AppParameters.FEEDBACK_POPUP_ENABLED || preferences.getBoolean(FEEDBACK_SENT, false)) {
            return false;
        }
        // Before any read FIRST_READ_TIME defaults to 0, which passes the interval test at once;
        // the read count test is what holds the popup back then.
        return preferences.getInt(READ_COUNT, 0) >= AppParameters.READER_USAGE_COUNT_THRESHOLD
                && System.currentTimeMillis() - preferences.getLong(FIRST_READ_TIME, 0) >= AppParameters.READER_USAGE_MIN_TIME_INTERVAL;
    }

    public void resetReadCount() {
        preferences.edit().putInt(READ_COUNT, 0).apply();
    }

    public void setUserFeedbackSent() {
        preferences.edit().putBoolean(FEEDBACK_SENT, true).apply();
    }
}
