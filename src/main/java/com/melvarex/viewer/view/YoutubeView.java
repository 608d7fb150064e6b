package com.melvarex.viewer.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A tap zone over a YouTube video; the video opens full screen.
 */
public class YoutubeView extends BaseEnrichmentView {

    public interface OnYoutubeViewEventListener {
        void onYoutubeClicked(String enrichmentId);
    }

    public YoutubeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnYoutubeViewEventListener(OnYoutubeViewEventListener listener) {
        // The listener becomes the click listener and only receives the enrichment id; setting
        // another replaces it.
        setOnClickListener(v -> listener.onYoutubeClicked(enrichment.id));
    }
}
