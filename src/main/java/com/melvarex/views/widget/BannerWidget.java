/*
 * Card inflated from banner_widget_layout that binds a BannerWidgetAdapter to its text, colours,
 * button and two optional images. Taps are reported to a BannerWidgetCallback held by weak
 * reference, so the banner does not keep its listener alive; once the listener is collected,
 * clicks are dropped. The card and its button share one listener that reads the tag at click time,
 * so the tag may be set before or after binding.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.material.card.MaterialCardView;
import com.melvarex.petrolette.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Overview banner with an optional background image or colour, an optional icon, a text and a
 * button. A tap on the banner or its button reports the identifier stored as its view_tag_key tag
 * (null when none was set).
 */
public class BannerWidget extends MaterialCardView {

    public static class BannerWidgetAdapter {
        public String text;
        public String textColor;
        public String buttonTitle;
        public String iconURL;
        public String backgroundColor;
        public String backgroundURL;
    }

    public interface BannerWidgetCallback {
        void onBannerClicked(String identifier);
    }

    private final ImageView backgroundImageView;
    private final ImageView iconImageView;
    private final TextView textView;
    private final TextView buttonView;
    /**
     * Starts as an empty reference, so a click before any callback is set does nothing.
     */
    private WeakReference<BannerWidgetCallback> bannerWidgetCallbackWeakReference = new WeakReference<>(null);

    public BannerWidget(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.banner_widget_layout, this, true);
        backgroundImageView = findViewById(R.id.background_image_view);
        iconImageView = findViewById(R.id.icon_image_view);
        textView = findViewById(R.id.title_text_view);
        buttonView = findViewById(R.id.main_action_button);

        // One listener for both the card and the button, so either tap reports the same
        // identifier.
        View.OnClickListener onClickListener = v -> {
            BannerWidgetCallback callback = bannerWidgetCallbackWeakReference.get();
            if (callback != null)
                callback.onBannerClicked((String) getTag(R.string.view_tag_key));
        };
        setOnClickListener(onClickListener);
        buttonView.setOnClickListener(onClickListener);
        // Elevation of 1dp, converted to pixels for the screen density.
        setCardElevation(Utils.convertDpToPx(context, 1));
    }

    public void setBannerWidgetCallback(BannerWidgetCallback bannerWidgetCallback) {
        bannerWidgetCallbackWeakReference = new WeakReference<>(bannerWidgetCallback);
    }

    public void fillViewWithData(BannerWidgetAdapter bannerWidgetAdapter) {
        textView.setText(bannerWidgetAdapter.text);
        // Colours are applied only when given, so an absent value leaves whatever colour the view
        // already has, including one from an earlier bind. Color.parseColor throws
        // IllegalArgumentException on a string it cannot read.
        if (!Utils.isEmptyString(bannerWidgetAdapter.textColor))
            textView.setTextColor(Color.parseColor(bannerWidgetAdapter.textColor));
        if (!Utils.isEmptyString(bannerWidgetAdapter.backgroundColor))
            setCardBackgroundColor(Color.parseColor(bannerWidgetAdapter.backgroundColor));

        buttonView.setText(bannerWidgetAdapter.buttonTitle);
        // Without a title the button is hidden, which leaves the card itself as the only tap
        // target.
        buttonView.setVisibility(Utils.isEmptyString(bannerWidgetAdapter.buttonTitle) ? GONE : VISIBLE);

        loadImage(bannerWidgetAdapter.iconURL, iconImageView);
        loadImage(bannerWidgetAdapter.backgroundURL, backgroundImageView);
    }

    /**
     * An empty URL hides the image view. Otherwise the view is made visible and Glide loads into
     * it with an ImageRequestListener attached, for both the icon and the background.
     */
    private void loadImage(String url, ImageView imageView) {
        if (Utils.isEmptyString(url)) {
            imageView.setVisibility(GONE);
            return;
        }
        imageView.setVisibility(VISIBLE);
        Glide.with(getContext().getApplicationContext()).load(url)
                .listener(new ImageRequestListener(getContext()).withImageView(imageView))
                .into(imageView);
    }
}
