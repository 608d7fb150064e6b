package com.melvarex.viewer.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A tap zone over embedded web media; the media opens full screen.
 */
public class WebMediaView extends BaseEnrichmentView {

    public interface OnWebMediaViewEventListener {
        void onWebMediaClicked(String enrichmentId);
    }

    public WebMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnWebMediaViewEventListener(OnWebMediaViewEventListener listener) {
        // The listener becomes the click listener and only receives the enrichment id; setting
        // another replaces it.
        setOnClickListener(v -> listener.onWebMediaClicked(enrichment.id));
    }
}
