package com.melvarex.viewer.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A tap zone over HTML content; the content opens full screen.
 */
public class HTMLView extends BaseEnrichmentView {

    public interface OnHTMLViewEventListener {
        void onHTMLClicked(String enrichmentId);
    }

    public HTMLView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener becomes the click listener and only receives the enrichment id; setting another
     * replaces it.
     */
    public void setOnHTMLViewEventListener(OnHTMLViewEventListener listener) {
        setOnClickListener(v -> listener.onHTMLClicked(enrichment.id));
    }
}
