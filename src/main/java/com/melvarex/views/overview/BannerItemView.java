/*
 * Shows two images stacked on the same area, a background and a foreground, each loaded from a URL
 * with Glide into a box whose height is its width divided by GOLDEN_RATIO. The two image views are
 * looked up in onFinishInflate, so the view relies on being inflated from a layout that holds
 * children with those ids. fillViewWithData defers the loads with post, and each load asks Glide
 * for an image sized to the image view's measured size at the moment the load runs.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.model.GenericConst;
import com.melvarex.petrolette.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;

public class BannerItemView extends ViewGroup {
    /*------------------------------------------*
     * CONSTANTS
     *------------------------------------------*/

    static public class BannerItemViewAdapter {
        /**
         * An empty URL, for either image, leaves the matching image view untouched.
         */
        public String backgroundImageUrl;
        public String foregroundImageUrl;
    }

    /*------------------------------------------*
     * ATTRIBUTES
     *------------------------------------------*/

    private ImageView backgroundImageView;
    private ImageView foregroundImageView;

    /*------------------------------------------*
     * CONSTRUCTORS
     *------------------------------------------*/

    public BannerItemView(Context context) {
        super(context);
    }

    public BannerItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /*------------------------------------------*
     * VIEW METHODS
     *------------------------------------------*/

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children exist only once this view's XML content has been inflated, so the lookup
        // happens here and not in the constructors.
        backgroundImageView = findViewById(R.id.background_image_view);
        foregroundImageView = findViewById(R.id.foreground_image_view);
    }

    /*------------------------------------------*
     * PUBLIC METHODS
     *------------------------------------------*/

    public void fillViewWithData(BannerItemViewAdapter bannerItemViewAdapter) {
        // Posting runs the loads later on the UI thread, so the measured sizes that
        // loadImageAtUrlInImageView passes to Glide are read at that later moment and not at call
        // time.
        post(() -> {
            // Skips both loads if the view has no context when the posted code runs.
            if (getContext() == null)
                return;
            loadImageAtUrlInImageView(bannerItemViewAdapter.backgroundImageUrl, backgroundImageView);
            loadImageAtUrlInImageView(bannerItemViewAdapter.foregroundImageUrl, foregroundImageView);
        });
    }

    /*------------------------------------------*
     * PRIVATE METHODS
     *------------------------------------------*/

    private void loadImageAtUrlInImageView(String imageUrl, ImageView imageView) {
        if (Utils.isEmptyString(imageUrl))
            return;

        // The request size is fixed to the image view's measured width and height, the listener is
        // built around the same image view, and the fade_in animation plays when the image
        // arrives.
        Glide.with(getContext()).load(imageUrl)
                .listener(new ImageRequestListener(getContext()).withImageView(imageView))
                .apply(new RequestOptions().override(imageView.getMeasuredWidth(), imageView.getMeasuredHeight()))
                .transition(GenericTransitionOptions.with(R.anim.fade_in))
                .into(imageView);
    }

    /*------------------------------------------*
     * VIEW METHODS
     *------------------------------------------*/

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Height derived from the golden ratio
        int measuredHeight = (int) (measuredWidth / GenericConst.GOLDEN_RATIO);

        // A 1080 px width gives a height of 1080 / GOLDEN_RATIO, truncated, and both images are
        // measured to exactly that box.
        backgroundImageView.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
        foregroundImageView.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Both children are placed at this view's top-left corner with their measured sizes, so
        // they overlap completely.
        int backgroundImageViewLeft = 0;
        int backgroundImageViewTop = 0;
        int backgroundImageViewRight = backgroundImageView.getMeasuredWidth();
        int backgroundImageViewBottom = backgroundImageView.getMeasuredHeight();
        backgroundImageView.layout(backgroundImageViewLeft, backgroundImageViewTop, backgroundImageViewRight, backgroundImageViewBottom);

        int foregroundImageViewLeft = 0;
        int foregroundImageViewTop = 0;
        int foregroundImageViewRight = foregroundImageView.getMeasuredWidth();
        int foregroundImageViewBottom = foregroundImageView.getMeasuredHeight();
        foregroundImageView.layout(foregroundImageViewLeft, foregroundImageViewTop, foregroundImageViewRight, foregroundImageViewBottom);
    }
}
