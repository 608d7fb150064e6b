package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;

/**
 * One page of the extracts slideshow: the small thumbnail is shown while the HD page loads.
 */
public class ExtractPageView extends AppCompatImageView {

    public ExtractPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadCover(String thumbUrl, String extractUrl) {
        // The thumbnail shows until the extract loads; a new call replaces the view's previous
        // request.
        Glide.with(this).load(extractUrl)
                .thumbnail(Glide.with(this).load(thumbUrl))
                .into(this);
    }
}
