/*
 * Image view that sets its own crop, darkening filter and grey backdrop when constructed. On
 * request it shows a cover through Glide and can start an endless zoom. Each display call clears
 * the running animation first, so switching from animated to still stops the zoom.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.TimestampGlideSignature;

/**
 * Background behind the issue details header: the cover, decoded very small so it looks blurred,
 * cropped to fill the view and darkened. When animated it slowly zooms back and forth.
 */
public class AnimatedBackgroundView extends AppCompatImageView {

    public AnimatedBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
        ColorMatrix darken = new ColorMatrix();
        // Red, green and blue are scaled to 60% while alpha is kept, so a channel value of 200
        // becomes 120.
        darken.setScale(0.6f, 0.6f, 0.6f, 1f);
        setColorFilter(new ColorMatrixColorFilter(darken));
        // The dark grey shows while the image loads, or if it never loads.
        setBackgroundColor(Color.DKGRAY);
    }

    public void displayBackgroundImageWithUrl(String coverUrl, long coverTimestamp, boolean animated) {
        // Decoding at 24 by 32 pixels and stretching that to fill the view gives the blur. The
        // timestamp signature makes a changed cover reload even when the URL is the same.
        Glide.with(getContext().getApplicationContext()).load(coverUrl)
                .apply(new RequestOptions().override(24, 32).signature(new TimestampGlideSignature(coverTimestamp)))
                .into(this);

        clearAnimation();
        if (animated) {
            // Scales from 100% to 115% around the view centre, 12 seconds each way, reversing
            // forever.
            ScaleAnimation zoom = new ScaleAnimation(1f, 1.15f, 1f, 1.15f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            zoom.setDuration(12000);
            zoom.setRepeatMode(Animation.REVERSE);
            zoom.setRepeatCount(Animation.INFINITE);
            startAnimation(zoom);
        }
    }
}
