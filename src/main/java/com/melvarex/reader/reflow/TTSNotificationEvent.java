package com.melvarex.reader.reflow;

/**
 * Posted on the EventBus when a read-aloud notification action (play, pause, close) reaches
 * ReflowActivity, or when an article has been read to its end.
 */
public class TTSNotificationEvent {
    public enum TTSState {
        /**
         * NONE is not handled by TTSHelper.handleTTSNotificationEvent.
         */
        NONE,
        STARTED,
        PAUSED,
        STOPPED
    }

    private final TTSState state;

    public TTSNotificationEvent(TTSState state) {
        this.state = state;
    }

    public TTSState getTTSState() {
        return state;
    }
}
