/*
 * Inflates a fixed layout of three cover images, a description and a subscribe button into this
 * vertical LinearLayout, keeping the three image views in slot order. fillViewWithData sends each
 * of the adapter's three URL, spare URL and timestamp triples through the same Glide request, so
 * cover n of the adapter lands in image view n. The subscribe button passes taps to a strongly
 * held callback and ignores them while none is set.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.petrolette.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;

/**
 * Subscription invitation of the overview: three covers side by side, a description and a
 * subscribe button.
 */
public class SubscriptionHighlightView extends LinearLayout {

    /**
     * Flat holder for exactly three covers, where the suffix gives the position in the row. Each
     * cover has a main URL, a spare URL handed to the image listener, and a timestamp used as the
     * cache signature.
     */
    public static class SubscriptionHighlightViewAdapter {
        public String coverUrl_1;
        public String coverSpareUrl_1;
        public long coverTimestamp_1;
        public String coverUrl_2;
        public String coverSpareUrl_2;
        public long coverTimestamp_2;
        public String coverUrl_3;
        public String coverSpareUrl_3;
        public long coverTimestamp_3;
    }

    public interface SubscriptionHighlightViewCallback {
        void onSubscribeClicked();
    }

    /**
     * Indexes 0 to 2 match the suffixes _1 to _3 of the adapter fields.
     */
    private final ImageView[] coverImageViews = new ImageView[3];
    private final TextView descriptionTextView;
    // Held strongly: the module delegate hands in a lambda that nothing else keeps.
    private SubscriptionHighlightViewCallback subscriptionHighlightViewCallback;

    public SubscriptionHighlightView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // attachToRoot is true, so the inflated children become children of this view, which is
        // why findViewById on this view finds them just below.
        LayoutInflater.from(context).inflate(R.layout.overview_subscription_highlight_layout, this, true);
        coverImageViews[0] = findViewById(R.id.cover_image_view_1);
        coverImageViews[1] = findViewById(R.id.cover_image_view_2);
        coverImageViews[2] = findViewById(R.id.cover_image_view_3);
        descriptionTextView = findViewById(R.id.description_text_view);
        // The field is read at tap time, so a callback set after construction is still used.
        findViewById(R.id.subscribe_button).setOnClickListener(v -> {
            if (subscriptionHighlightViewCallback != null)
                subscriptionHighlightViewCallback.onSubscribeClicked();
        });
    }

    public void setSubscriptionHighlightViewCallback(SubscriptionHighlightViewCallback callback) {
        subscriptionHighlightViewCallback = callback;
    }

    public void setDescription(CharSequence text) {
        descriptionTextView.setText(text);
    }

    /**
     * Starts three independent loads in slot order. Each one replaces whatever its image view was
     * showing or loading.
     */
    public void fillViewWithData(SubscriptionHighlightViewAdapter adapter) {
        loadCover(coverImageViews[0], adapter.coverUrl_1, adapter.coverSpareUrl_1, adapter.coverTimestamp_1);
        loadCover(coverImageViews[1], adapter.coverUrl_2, adapter.coverSpareUrl_2, adapter.coverTimestamp_2);
        loadCover(coverImageViews[2], adapter.coverUrl_3, adapter.coverSpareUrl_3, adapter.coverTimestamp_3);
    }

    private void loadCover(ImageView imageView, String url, String spareUrl, long timestamp) {
        // The application context keeps the request from being tied to the lifecycle of this
        // view's activity. The timestamp signature makes a changed timestamp a new cache key, so
        // an updated cover at the same URL is fetched again. The placeholder shows until the load
        // ends.
        Glide.with(getContext().getApplicationContext()).load(url)
                .listener(new ImageRequestListener(getContext()).withImageView(imageView).withImageSpareUrl(spareUrl).withImageTimestamp(timestamp))
                .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder).signature(new TimestampGlideSignature(timestamp)))
                .into(imageView);
    }
}
