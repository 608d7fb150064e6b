/*
 * Information card that inflates its own layout in the constructor. fillViewWithData sets the
 * description and button and loads an optional background image. A button tap reports the String
 * stored under the view_tag_key tag through a weakly held callback, so the caller must tag the
 * card for the identifier to be known.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.material.card.MaterialCardView;
import com.melvarex.petrolette.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Information card of the overview: a description over an optional background image, with a
 * button. A tap on the button reports the identifier stored as the view_tag_key tag.
 */
public class InfoView extends MaterialCardView {

    public static class InfoViewAdapter {
        public String description;
        public String buttonTitle;
        public String backgroundURL;
    }

    public interface InfoViewCallback {
        void onInfoClicked(String identifier);
    }

    private final ImageView backgroundImageView;
    private final TextView descriptionTextView;
    private final TextView buttonView;
    /**
     * Starts empty, so taps are ignored until a callback is set; being weak, it does not keep the
     * receiver alive.
     */
    private WeakReference<InfoViewCallback> infoViewCallbackWeakReference = new WeakReference<>(null);

    public InfoView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.overview_info_layout, this, true);
        backgroundImageView = findViewById(R.id.background_image_view);
        descriptionTextView = findViewById(R.id.description_text_view);
        buttonView = findViewById(R.id.main_action_button);
        buttonView.setOnClickListener(v -> {
            if (infoViewCallbackWeakReference.get() != null)
                infoViewCallbackWeakReference.get().onInfoClicked((String) getTag(R.string.view_tag_key));
        });
    }

    public void setInfoViewCallback(InfoViewCallback infoViewCallback) {
        infoViewCallbackWeakReference = new WeakReference<>(infoViewCallback);
    }

    public void fillViewWithData(InfoViewAdapter infoViewAdapter) {
        descriptionTextView.setText(infoViewAdapter.description);
        buttonView.setText(infoViewAdapter.buttonTitle);
        // An empty button title hides the button completely, so the card then offers no tap
        // action.
        buttonView.setVisibility(Utils.isEmptyString(infoViewAdapter.buttonTitle) ? GONE : VISIBLE);
        // With an empty URL no request is made, and the image view keeps whatever it already
        // shows.
        if (!Utils.isEmptyString(infoViewAdapter.backgroundURL))
            Glide.with(getContext().getApplicationContext()).load(infoViewAdapter.backgroundURL)
                    .listener(new ImageRequestListener(getContext()).withImageView(backgroundImageView))
                    .into(backgroundImageView);
    }
}
