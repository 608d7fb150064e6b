/*
 * Shows one slide at a time in an ImageView that fills the zone, and tracks a 1-based
 * currentPosition that showSlide updates and the tap handler reports. setEnrichment shows slide 1
 * and, when the duration is positive, posts nextSlideRunnable to the view's queue. Each run
 * advances one slide and reposts itself, stopping at the last slide unless loop is set. Pending
 * runs are removed on detach.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.model.SlideshowProperties;

/**
 * Shows the slides of a slideshow in its zone, moving on by itself when the slideshow has a slide
 * duration; a tap opens it full screen at the slide shown (1-based).
 */
public class SlideshowView extends BaseEnrichmentView {

    public interface OnSlideshowViewEventListener {
        void onFullscreenRequested(String enrichmentId, int currentPosition);
    }

    private final ImageView slideImageView;
    /**
     * 1-based; it stays 1 when the slide list is empty, because showSlide then returns before
     * assigning.
     */
    private int currentPosition = 1;

    private final Runnable nextSlideRunnable = new Runnable() {
        @Override
        public void run() {
            SlideshowProperties properties = (SlideshowProperties) enrichment.specificProperties;
            // Example with 3 slides: from 1 it moves to 1 % 3 + 1 = 2; from 3 it stops unless loop
            // is set, in which case 3 % 3 + 1 wraps to 1.
            if (currentPosition < properties.slideshowChildrenList.size() || properties.loop) {
                showSlide(currentPosition % properties.slideshowChildrenList.size() + 1);
                // Reposting from inside run keeps the chain going; with loop set, only
                // removeCallbacks on detach ends it.
                postDelayed(this, properties.durationBeforeAutomaticSlide * 1000L);
            }
        }
    };

    public SlideshowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        slideImageView = new ImageView(context);
        addView(slideImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setEnrichment(Enrichment enrichment, String enrichmentPath) {
        super.setEnrichment(enrichment, enrichmentPath);
        showSlide(1);
        int duration = ((SlideshowProperties) enrichment.specificProperties).durationBeforeAutomaticSlide;
        if (duration > 0) {
            postDelayed(nextSlideRunnable, duration * 1000L);
        }
    }

    public void setOnSlideshowViewEventListener(OnSlideshowViewEventListener listener) {
        setOnClickListener(v -> listener.onFullscreenRequested(enrichment.id, currentPosition));
    }

    private void showSlide(int position) {
        SlideshowProperties properties = (SlideshowProperties) enrichment.specificProperties;
        if (properties.slideshowChildrenList.isEmpty()) {
            return;
        }
        currentPosition = position;
        SlideshowProperties.SlideshowChild slide = properties.slideshowChildrenList.get(position - 1);
        // valueOf throws IllegalArgumentException when scaleType names no ImageView.ScaleType
        // constant.
        slideImageView.setScaleType(ImageView.ScaleType.valueOf(slide.scaleType));
        slideImageView.setImageBitmap(BitmapFactory.decodeFile(enrichmentPath + slide.resource));
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the pending slide change, so the runnable no longer updates the view after it
        // leaves the window.
        removeCallbacks(nextSlideRunnable);
        super.onDetachedFromWindow();
    }
}
