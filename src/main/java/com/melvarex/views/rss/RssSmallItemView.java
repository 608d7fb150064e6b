/*
 * Shows one feed item as a compact card in one of two arrangements. With an image URL, a thumbnail
 * sits on the right, the description is hidden, and the tickers, title and time are centred
 * vertically beside it. Without one, the description is shown and the children stack from the top.
 * fillViewWithData picks the arrangement by setting the thumbnail's visibility, and onMeasure and
 * onLayout branch on that same visibility. Binding must therefore come before measuring, and both
 * passes must keep their sizes and gaps in step.
 */
package com.melvarex.views.rss;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.model.GenericConst;
import com.melvarex.petrolette.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.google.android.material.card.MaterialCardView;

public class RssSmallItemView extends MaterialCardView {
    private TextView descriptionTextView;
    private TextView subscriberTextView;
    private TextView tagTextView;
    private TextView timeTextView;
    private ImageView thumbImageView;
    private TextView titleTextView;

    public RssSmallItemView(Context context) {
        super(context);
    }

    public RssSmallItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RssSmallItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.thumbImageView = findViewById(R.id.thumb_image_view);
        this.subscriberTextView = findViewById(R.id.subscriber_text_view);
        this.tagTextView = findViewById(R.id.tag_text_view);
        this.titleTextView = findViewById(R.id.title_text_view);
        this.descriptionTextView = findViewById(R.id.description_text_view);
        this.timeTextView = findViewById(R.id.time_text_view);
    }

    /**
     * The thumbnail and the description are always shown as opposites here, so exactly one of the
     * two arrangements is chosen for each bind.
     */
    public void fillViewWithData(RssWebItemViewAdapter adapter) {
        if (Utils.isEmptyString(adapter.imageUrl)) {
            this.thumbImageView.setVisibility(GONE);
            this.descriptionTextView.setVisibility(VISIBLE);
        } else {
            this.thumbImageView.setVisibility(VISIBLE);
            this.descriptionTextView.setVisibility(GONE);
            // Posted so that override reads the thumbnail's measured size after layout and not
            // before measurement.
            post(() -> Glide.with(getContext().getApplicationContext()).load(adapter.imageUrl).listener(new ImageRequestListener(getContext())).transition(DrawableTransitionOptions.withCrossFade()).apply(new RequestOptions().placeholder(R.drawable.rectangle_placeholder).override(this.thumbImageView.getMeasuredWidth(), this.thumbImageView.getMeasuredHeight())).into(this.thumbImageView));
        }
        if (Utils.isEmptyString(adapter.tag)) {
            this.tagTextView.setVisibility(GONE);
        } else {
            this.tagTextView.setVisibility(VISIBLE);
            this.tagTextView.setText(adapter.tag);
        }
        this.subscriberTextView.setVisibility(adapter.isLockVisible ? VISIBLE : GONE);
        this.titleTextView.setText(adapter.title);
        // Reads the visibility set just above, so this check must stay after the image branch.
        // Without an image the description text is bound; with one it is left as it was.
        if (this.descriptionTextView.getVisibility() == VISIBLE) {
            this.descriptionTextView.setText(Utils.textFromHtml(adapter.description));
        }
        if (Utils.isEmptyString(adapter.time)) {
            this.timeTextView.setVisibility(GONE);
        } else {
            this.timeTextView.setVisibility(VISIBLE);
            this.timeTextView.setText(adapter.time);
        }
        setContentDescription(adapter.accessibilityDescription);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width is taken from the spec. The height is always derived from the content.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (this.tagTextView.getVisibility() == VISIBLE) {
            this.tagTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        if (this.subscriberTextView.getVisibility() == VISIBLE) {
            this.subscriberTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        if (this.thumbImageView.getVisibility() == VISIBLE) {
            // The thumbnail arrangement measures title and time on its own and returns. The
            // description is not measured there because it is hidden.
            measureWithThumbImage(width);
            return;
        }
        this.titleTextView.measure(MeasureSpec.makeMeasureSpec((width * 95) / 100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        this.descriptionTextView.measure(MeasureSpec.makeMeasureSpec((width * 95) / 100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        this.timeTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int tickersHeight = 0;
        if (isOneTickerVisible()) {
            // The ticker row adds its taller ticker plus a 10dp gap before the title.
            tickersHeight = getMaxTickerHeight() + Utils.convertDpToPx(getContext(), 10);
        }
        int contentHeight = tickersHeight + this.titleTextView.getMeasuredHeight() + this.descriptionTextView.getMeasuredHeight();
        if (this.timeTextView.getVisibility() == VISIBLE) {
            contentHeight += Utils.convertDpToPx(getContext(), 10) + this.timeTextView.getMeasuredHeight();
        }
        // The children stack with no gap counted between title and description, and 30dp of
        // padding is added at the end.
        setMeasuredDimension(width, contentHeight + Utils.convertDpToPx(getContext(), 30));
    }

    private void measureWithThumbImage(int width) {
        // The thumbnail takes 30% of the width: a 1000px card gives 300px. Its height is 185px at
        // a ratio of about 1.618.
        int imageWidth = (width * 3) / 10;
        // Height follows the golden ratio
        this.thumbImageView.measure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (imageWidth / GenericConst.GOLDEN_RATIO), MeasureSpec.EXACTLY));
        // The title may use what the thumbnail leaves, less 7% of the width. For 1000px that is
        // 1000 - 300 - 70 = 630px.
        this.titleTextView.measure(MeasureSpec.makeMeasureSpec((width - this.thumbImageView.getMeasuredWidth()) - ((width * 7) / 100), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        this.timeTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int tickersHeight = 0;
        if (isOneTickerVisible()) {
            tickersHeight = getMaxTickerHeight() + Utils.convertDpToPx(getContext(), 10);
        }
        int contentHeight = tickersHeight + this.titleTextView.getMeasuredHeight();
        if (this.timeTextView.getVisibility() == VISIBLE) {
            contentHeight += Utils.convertDpToPx(getContext(), 10) + this.timeTextView.getMeasuredHeight();
        }
        // The content height is raised to at least the thumbnail height so the centred thumbnail
        // fits inside the card.
        if (contentHeight < this.thumbImageView.getMeasuredHeight()) {
            contentHeight = this.thumbImageView.getMeasuredHeight();
        }
        setMeasuredDimension(width, contentHeight + Utils.convertDpToPx(getContext(), 30));
    }

    private boolean isOneTickerVisible() {
        return this.subscriberTextView.getVisibility() == VISIBLE || this.tagTextView.getVisibility() == VISIBLE;
    }

    /**
     * Gives the taller measured height of the two tickers. This is used both when measuring and
     * when laying out the ticker row.
     */
    private int getMaxTickerHeight() {
        return Math.max(this.subscriberTextView.getMeasuredHeight(), this.tagTextView.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The laid-out height comes from onMeasure, which includes the padding. The thumbnail
        // arrangement uses it to centre its children vertically.
        int width = r - l;
        int height = b - t;
        if (this.thumbImageView.getVisibility() == VISIBLE) {
            layoutWithThumbImage(width, height);
        } else {
            layoutWithDescription(width);
        }
    }

    /**
     * The text column and the thumbnail are each centred vertically in the card's height. The
     * content height is recomputed the same way as in measureWithThumbImage, without its thumbnail
     * floor, so the two must change together.
     */
    private void layoutWithThumbImage(int width, int height) {
        int subscriberLeft;
        int offset = (width * 5) / 200;
        // Centres the thumbnail within its 30% slot. Because measureWithThumbImage measured it to
        // exactly that width, the margin is normally 0. Thumb width 300 on a 1000px card gives a
        // right edge at 1000 - 25 - 0 = 975 and a left edge at 675.
        int thumbMargin = (((width * 3) / 10) - this.thumbImageView.getMeasuredWidth()) / 2;
        int thumbRight = (width - offset) - thumbMargin;
        int thumbTop = (height - this.thumbImageView.getMeasuredHeight()) / 2;
        this.thumbImageView.layout(thumbRight - this.thumbImageView.getMeasuredWidth(), thumbTop, thumbRight, thumbTop + this.thumbImageView.getMeasuredHeight());
        int tickersHeight = 0;
        if (isOneTickerVisible()) {
            tickersHeight = getMaxTickerHeight() + Utils.convertDpToPx(getContext(), 10);
        }
        int contentHeight = tickersHeight + this.titleTextView.getMeasuredHeight();
        if (this.timeTextView.getVisibility() == VISIBLE) {
            contentHeight += Utils.convertDpToPx(getContext(), 10) + this.timeTextView.getMeasuredHeight();
        }
        // Centres the text block: a 300px card with 200px of content starts it at y = 50.
        int startY = (height - contentHeight) / 2;
        if (this.tagTextView.getVisibility() == VISIBLE) {
            this.tagTextView.layout(offset, startY, offset + this.tagTextView.getMeasuredWidth(), startY + this.tagTextView.getMeasuredHeight());
        }
        if (this.subscriberTextView.getVisibility() == VISIBLE) {
            if (this.tagTextView.getVisibility() == VISIBLE) {
                subscriberLeft = this.tagTextView.getRight() + Utils.convertDpToPx(getContext(), 15);
            } else {
                subscriberLeft = offset;
            }
            this.subscriberTextView.layout(subscriberLeft, startY, subscriberLeft + this.subscriberTextView.getMeasuredWidth(), startY + this.subscriberTextView.getMeasuredHeight());
        }
        // A hidden ticker keeps its old bounds, so only the visible ones give the bottom edge.
        int tickerBottom = Math.max(this.subscriberTextView.getVisibility() == VISIBLE ? this.subscriberTextView.getBottom() : 0,
                this.tagTextView.getVisibility() == VISIBLE ? this.tagTextView.getBottom() : 0);
        int titleTop = startY;
        if (isOneTickerVisible()) {
            titleTop = tickerBottom + Utils.convertDpToPx(getContext(), 10);
        }
        this.titleTextView.layout(offset, titleTop, offset + this.titleTextView.getMeasuredWidth(), titleTop + this.titleTextView.getMeasuredHeight());
        if (this.timeTextView.getVisibility() == VISIBLE) {
            int timeTop = this.titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
            this.timeTextView.layout(offset, timeTop, offset + this.timeTextView.getMeasuredWidth(), timeTop + this.timeTextView.getMeasuredHeight());
        }
    }

    /**
     * Stacks the children from a 12dp top margin. The title sits 10dp below the tickers, the
     * description 5dp below the title, and the time 10dp below the description, all at the 2.5%
     * inset.
     */
    private void layoutWithDescription(int width) {
        int subscriberLeft;
        int offset = (width * 5) / 200;
        int top = Utils.convertDpToPx(getContext(), 12);
        if (this.tagTextView.getVisibility() == VISIBLE) {
            this.tagTextView.layout(offset, top, offset + this.tagTextView.getMeasuredWidth(), top + this.tagTextView.getMeasuredHeight());
        }
        if (this.subscriberTextView.getVisibility() == VISIBLE) {
            if (this.tagTextView.getVisibility() == VISIBLE) {
                subscriberLeft = this.tagTextView.getRight() + Utils.convertDpToPx(getContext(), 15);
            } else {
                subscriberLeft = offset;
            }
            this.subscriberTextView.layout(subscriberLeft, top, subscriberLeft + this.subscriberTextView.getMeasuredWidth(), top + this.subscriberTextView.getMeasuredHeight());
        }
        // A hidden ticker keeps its old bounds, so only the visible ones set the bottom edge.
        int tickerBottom = Math.max(this.subscriberTextView.getVisibility() == VISIBLE ? this.subscriberTextView.getBottom() : 0,
                this.tagTextView.getVisibility() == VISIBLE ? this.tagTextView.getBottom() : 0);
        if (isOneTickerVisible()) {
            top = tickerBottom + Utils.convertDpToPx(getContext(), 10);
        }
        this.titleTextView.layout(offset, top, offset + this.titleTextView.getMeasuredWidth(), top + this.titleTextView.getMeasuredHeight());
        int descriptionTop = this.titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 5);
        this.descriptionTextView.layout(offset, descriptionTop, offset + this.descriptionTextView.getMeasuredWidth(), descriptionTop + this.descriptionTextView.getMeasuredHeight());
        if (this.timeTextView.getVisibility() == VISIBLE) {
            int timeTop = this.descriptionTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
            this.timeTextView.layout(offset, timeTop, offset + this.timeTextView.getMeasuredWidth(), timeTop + this.timeTextView.getMeasuredHeight());
        }
    }
}
