package com.melvarex.reader.reflow;

/**
 * Posted on the EventBus when the reader changes the reflow text zoom.
 */
public class ZoomChangedEvent {
    /**
     * Stored as the sender gives it; no range is checked here.
     */
    private final float zoomFactor;

    public ZoomChangedEvent(float zoomFactor) {
        this.zoomFactor = zoomFactor;
    }

    public float getZoomFactor() {
        return zoomFactor;
    }
}
