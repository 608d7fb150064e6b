/*
 * Reports failed image loads to monitoring and can retry a failed load once from a spare url.
 * Otherwise it runs an optional action when the image arrives. Callers set up one instance with
 * the with… setters before passing it to Glide's listener(). The setters only store values, which
 * the callbacks read later. A failed load is retried on the image view with a fresh listener that
 * keeps the success action but has no spare url, so a failing spare is reported again but not
 * retried.
 */
package com.melvarex.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.melvarex.actions.MonitoringManager;

/**
 * Glide listener for remote images: a failed load is reported to monitoring and, when a spare url
 * and the image view are given, the spare image is loaded instead; a success runs the optional
 * action.
 */
public class ImageRequestListener implements RequestListener<Drawable> {

    private final Context context;
    private ImageView imageView;
    private String imageSpareUrl;
    private long imageTimestamp;
    private Runnable onSuccessAction;

    public ImageRequestListener(Context context) {
        // The application context is kept rather than the caller's, so the listener does not hold
        // an activity, and the spare load is tied to the application's lifetime.
        this.context = context.getApplicationContext();
    }

    public ImageRequestListener withImageView(ImageView imageView) {
        this.imageView = imageView;
        return this;
    }

    public ImageRequestListener withImageSpareUrl(String imageSpareUrl) {
        this.imageSpareUrl = imageSpareUrl;
        return this;
    }

    public ImageRequestListener withImageTimestamp(long imageTimestamp) {
        this.imageTimestamp = imageTimestamp;
        return this;
    }

    public ImageRequestListener withOnSuccessAction(Runnable onSuccessAction) {
        this.onSuccessAction = onSuccessAction;
        return this;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        MonitoringManager.sendMonitoringMessage(context, MonitoringManager.MonitoringActionType.IMAGE_UNREACHABLE_ERROR, String.valueOf(model));
        // Glide forbids starting a load from its own callback, so the spare load is posted.
        if (imageView != null && !Utils.isEmptyString(imageSpareUrl) && !TextUtils.equals(imageSpareUrl, String.valueOf(model))) {
            // A retry needs a view, a non-empty spare url, and a spare url that differs from the
            // model that just failed, so the spare url is never retried against itself.
            final ImageView spareImageView = imageView;
            spareImageView.post(() -> Glide.with(context).load(imageSpareUrl)
                    .listener(new ImageRequestListener(context).withOnSuccessAction(onSuccessAction))
                    .apply(new RequestOptions().signature(new TimestampGlideSignature(imageTimestamp)))
                    .into(spareImageView));
        }
        // Returning false lets Glide go on with its own failure handling, such as showing the
        // target's error drawable.
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        if (onSuccessAction != null) {
            onSuccessAction.run();
        }
        // Returning false lets Glide set the drawable on the target as usual, after the action has
        // run.
        return false;
    }
}
