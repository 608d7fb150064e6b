/*
 * Builds the front-page module in code: the constructor inflates its layout and the whole view
 * acts as a single click target. bindAdapterToView copies an adapter's texts, accessibility
 * description and sub-adapters into the child views, then starts a Glide load of the cover.
 * onMeasure resizes the cover container from the available width before each layout pass. The
 * click callback is held weakly, so this view never keeps its receiver alive.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.model.GenericConst;
import com.melvarex.petrolette.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.TriangleView;

import java.lang.ref.WeakReference;

/**
 * Front-page module: the rubric name, one large cover (the HD image, with the small cover as its
 * thumbnail) carrying its download layer and triangle, and the issue name.
 */
public class ALaUneView extends LinearLayout {

    /**
     * Plain data holder filled by the caller; bindAdapterToView reads every field except
     * coverSpareUrl and coverTimestamp directly, and passes those two to Glide.
     */
    public static class ALaUneViewAdapter {
        public String rubricName;
        public String coverName;
        public String coverUrl;
        public String placeHolderUrl;
        public String coverSpareUrl;
        /**
         * Used as the Glide signature of both the cover and its thumbnail, so a new timestamp
         * misses the cache and forces a reload of both images.
         */
        public long coverTimestamp;
        public String accessibilityDescription;
        public CoverLayerView.CoverLayerViewAdapter coverLayerViewAdapter;
        public TriangleView.TriangleViewAdapter triangleViewAdapter;
    }

    public interface ALaUneViewCallback {
        void onALaUneClicked();
    }

    private final TextView rubricNameTextView;
    private final View coverContainer;
    private final ImageView coverImageView;
    private final TriangleView triangleView;
    private final CoverLayerView coverLayerView;
    private final TextView coverNameTextView;
    /**
     * Starts as an empty reference, so a click before any callback is set does nothing.
     */
    private WeakReference<ALaUneViewCallback> aLaUneViewCallbackWeakReference = new WeakReference<>(null);

    public ALaUneView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Attaching to this view lets the findViewById calls below find the children right away.
        LayoutInflater.from(context).inflate(R.layout.overview_a_la_une_layout, this, true);
        rubricNameTextView = findViewById(R.id.title_text_view);
        coverContainer = findViewById(R.id.cover_container);
        coverImageView = findViewById(R.id.cover_image_view);
        triangleView = findViewById(R.id.triangle_view);
        coverLayerView = findViewById(R.id.cover_layer_view);
        coverNameTextView = findViewById(R.id.issue_title_text_view);
        // The listener is on the whole module, so a tap anywhere on it reports the same event.
        setOnClickListener(v -> {
            if (aLaUneViewCallbackWeakReference.get() != null)
                aLaUneViewCallbackWeakReference.get().onALaUneClicked();
        });
    }

    public void setALaUneViewCallback(ALaUneViewCallback aLaUneViewCallback) {
        aLaUneViewCallbackWeakReference = new WeakReference<>(aLaUneViewCallback);
    }

    public CoverLayerView getCoverLayerView() {
        return coverLayerView;
    }

    /**
     * Every field is applied on each call, so binding a new adapter replaces all the previous
     * content, including a cover load that is still in progress.
     */
    public void bindAdapterToView(ALaUneViewAdapter aLaUneViewAdapter) {
        rubricNameTextView.setText(aLaUneViewAdapter.rubricName);
        coverNameTextView.setText(aLaUneViewAdapter.coverName);
        setContentDescription(aLaUneViewAdapter.accessibilityDescription);
        triangleView.fillViewWithData(aLaUneViewAdapter.triangleViewAdapter);
        coverLayerView.fillViewWithData(aLaUneViewAdapter.coverLayerViewAdapter);

        // The application context ties the request to the app lifecycle rather than to an
        // activity. The cover_placeholder drawable shows until the thumbnail from placeHolderUrl
        // arrives, then the full image replaces it with a fade-in. The listener also receives the
        // spare URL and timestamp.
        Glide.with(getContext().getApplicationContext()).load(aLaUneViewAdapter.coverUrl)
                .listener(new ImageRequestListener(getContext()).withImageView(coverImageView)
                        .withImageSpareUrl(aLaUneViewAdapter.coverSpareUrl)
                        .withImageTimestamp(aLaUneViewAdapter.coverTimestamp))
                .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder)
                        .signature(new TimestampGlideSignature(aLaUneViewAdapter.coverTimestamp)))
                .thumbnail(Glide.with(getContext().getApplicationContext()).load(aLaUneViewAdapter.placeHolderUrl)
                        .apply(new RequestOptions().signature(new TimestampGlideSignature(aLaUneViewAdapter.coverTimestamp))))
                .transition(GenericTransitionOptions.with(R.anim.fade_in))
                .into(coverImageView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The cover takes 60% of the width (40% on tablets) at the 1.294 cover ratio.
        int coverWidth = MeasureSpec.getSize(widthMeasureSpec) * (getResources().getBoolean(R.bool.deviceIsATablet) ? 40 : 60) / 100;
        // The container's layout params are rewritten before super.onMeasure so the same pass
        // measures the cover at the new size. Example on a phone 1080 px wide: 1080 * 60 / 100 =
        // 648 px wide, and the height is 648 multiplied by GenericConst.ISO_A4_RATIO and
        // truncated. Multiplying before dividing keeps precision; 1080 / 100 * 60 would give 600.
        coverContainer.getLayoutParams().width = coverWidth;
        coverContainer.getLayoutParams().height = (int) (coverWidth * GenericConst.ISO_A4_RATIO);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
