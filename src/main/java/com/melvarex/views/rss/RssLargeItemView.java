/*
 * Shows one feed item as a card that places its children by hand and does not rely on the inflated
 * layout's own positioning. onFinishInflate looks up the child views, and fillViewWithData binds
 * an adapter's values and shows or hides each child. onMeasure and onLayout then read those
 * visibilities to size and stack the visible children. The thumbnail, tickers, title, author
 * lines, description and time go top to bottom, with the comments label right-aligned on the time
 * row. The measure and layout passes repeat the same dp gaps, so a spacing change has to be made
 * in both.
 */
package com.melvarex.views.rss;

import android.content.Context;
import android.graphics.Rect;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.TouchDelegate;
import android.view.View;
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

public class RssLargeItemView extends MaterialCardView {
    private TextView authorDescriptionTextView;
    private TextView authorTextView;
    private TextView commentsTextView;
    private TextView descriptionTextView;
    private TextView subscriberTextView;
    private TextView tagTextView;
    private TextView timeTextView;
    private ImageView thumbImageView;
    private TextView titleTextView;

    /**
     * Asks the direct parent not to intercept this gesture, so a scrolling parent cannot take the
     * touch away from the comments label. Returning false lets the event carry on to the label's
     * own click handling.
     */
    private final View.OnTouchListener onTouchListener = (v, event) -> {
        v.getParent().requestDisallowInterceptTouchEvent(true);
        return false;
    };

    public RssLargeItemView(Context context) {
        super(context);
    }

    public RssLargeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RssLargeItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        // The child lookups below need the inflated children, so they must run after the
        // superclass has finished inflating.
        super.onFinishInflate();
        this.thumbImageView = findViewById(R.id.thumb_image_view);
        this.subscriberTextView = findViewById(R.id.subscriber_text_view);
        this.tagTextView = findViewById(R.id.tag_text_view);
        this.titleTextView = findViewById(R.id.title_text_view);
        this.authorTextView = findViewById(R.id.author_text_view);
        this.authorDescriptionTextView = findViewById(R.id.author_description_text_view);
        this.descriptionTextView = findViewById(R.id.description_text_view);
        this.timeTextView = findViewById(R.id.time_text_view);
        this.commentsTextView = findViewById(R.id.comments_text_view);
        this.commentsTextView.setOnTouchListener(this.onTouchListener);
        // Tablets get a flat card, with elevation set to zero, through a boolean resource.
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            setCardElevation(0.0f);
        }
    }

    /**
     * Rebinds every child from the adapter, setting visibility in both branches each time, so a
     * reused card never keeps the state of an earlier item. It must run before the next measure
     * pass, because onMeasure and onLayout decide what to place from the visibilities set here.
     */
    public void fillViewWithData(RssWebItemViewAdapter adapter) {
        if (Utils.isEmptyString(adapter.imageUrl)) {
            this.thumbImageView.setVisibility(GONE);
        } else {
            this.thumbImageView.setVisibility(VISIBLE);
            // Posted so that the override size is read from the thumbnail's measured width and
            // height after a layout pass, not before the view has been measured. The application
            // context keeps the request from being tied to this view's context.
            post(() -> Glide.with(getContext().getApplicationContext()).load(adapter.imageUrl).listener(new ImageRequestListener(getContext())).transition(DrawableTransitionOptions.withCrossFade()).apply(new RequestOptions().placeholder(R.drawable.rectangle_placeholder).override(this.thumbImageView.getMeasuredWidth(), this.thumbImageView.getMeasuredHeight())).into(this.thumbImageView));
        }
        bindDataToTextView(adapter.tag, this.tagTextView);
        // The subscriber ticker has no text to bind and is driven only by the boolean flag.
        this.subscriberTextView.setVisibility(adapter.isLockVisible ? VISIBLE : GONE);
        this.titleTextView.setText(adapter.title);
        this.descriptionTextView.setText(Utils.textFromHtml(adapter.description));
        if (Utils.isEmptyString(adapter.time)) {
            this.timeTextView.setVisibility(GONE);
        } else {
            this.timeTextView.setVisibility(VISIBLE);
            this.timeTextView.setText(adapter.time);
        }
        bindDataToTextView(adapter.author, this.authorTextView);
        bindDataToTextView(adapter.authorDescription, this.authorDescriptionTextView);
        if (Utils.isEmptyString(adapter.comments)) {
            this.commentsTextView.setVisibility(GONE);
            // The enlarged touch area of earlier comments goes with them.
            setTouchDelegate(null);
        } else {
            this.commentsTextView.setVisibility(VISIBLE);
            // Enlarge the touch area of the comments view by 10dp on each side
            post(() -> {
                Rect rect = new Rect();
                this.commentsTextView.getHitRect(rect);
                int dp = Utils.convertDpToPx(getContext(), 10);
                rect.top -= dp;
                rect.left -= dp;
                rect.bottom += dp;
                rect.right += dp;
                setTouchDelegate(new TouchDelegate(rect, this.commentsTextView));
            });
            // An underline across the whole text marks the comments as clickable. Otherwise the
            // plain string is set.
            if (adapter.areCommentsClickable) {
                SpannableString spannableString = new SpannableString(adapter.comments);
                spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
                this.commentsTextView.setText(spannableString);
            } else {
                this.commentsTextView.setText(adapter.comments);
            }
        }
        setContentDescription(adapter.accessibilityDescription);
    }

    /**
     * Hides the view for empty data and otherwise shows it and sets the text. Visibility is set
     * either way because the view may still be hidden from an earlier item.
     */
    private void bindDataToTextView(String data, TextView textView) {
        if (Utils.isEmptyString(data)) {
            textView.setVisibility(GONE);
            return;
        }
        textView.setVisibility(VISIBLE);
        textView.setText(data);
    }

    /**
     * Stores the row position under the tag key so a click listener shared by many cards can tell
     * which item was tapped.
     */
    public void setUpCommentsButton(int position, View.OnClickListener clickListener) {
        this.commentsTextView.setTag(R.string.view_tag_key, position);
        this.commentsTextView.setOnClickListener(clickListener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width of the incoming spec is used. The height is always computed from the
        // visible children, whatever heightMeasureSpec asks for.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (this.thumbImageView.getVisibility() == VISIBLE) {
            // Ninety-five percent of the width: a 1000px card gives a 950px thumbnail. With the
            // usual ratio of about 1.618 its height is cut to 587px.
            int imageWidth = (width * 95) / 100;
            // Height follows the golden ratio
            this.thumbImageView.measure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (imageWidth / GenericConst.GOLDEN_RATIO), MeasureSpec.EXACTLY));
        }
        measureTextViewIfVisible(this.tagTextView);
        measureTextViewIfVisible(this.subscriberTextView);
        // Title and description may wrap within 95% of the width. The tickers and time are
        // measured at their natural, unconstrained size.
        this.titleTextView.measure(MeasureSpec.makeMeasureSpec((width * 95) / 100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        measureTextViewIfVisible(this.authorTextView);
        measureTextViewIfVisible(this.authorDescriptionTextView);
        this.descriptionTextView.measure(MeasureSpec.makeMeasureSpec((width * 95) / 100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        this.timeTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Comments share the row of the time view, to the right, so they add to the height only
        // without a time.
        measureTextViewIfVisible(this.commentsTextView);
        int tickersHeight = 0;
        if (isOneTickerVisible()) {
            // The row height is the taller of the two tickers plus a 15dp gap before the title.
            tickersHeight = Math.max(this.subscriberTextView.getMeasuredHeight(), this.tagTextView.getMeasuredHeight()) + Utils.convertDpToPx(getContext(), 15);
        }
        int contentHeight = tickersHeight + this.titleTextView.getMeasuredHeight();
        if (this.authorTextView.getVisibility() == VISIBLE) {
            contentHeight += Utils.convertDpToPx(getContext(), 10) + this.authorTextView.getMeasuredHeight();
        }
        // The author description is counted only under a visible author, matching onLayout, which
        // places it only there.
        if (this.authorTextView.getVisibility() == VISIBLE && this.authorDescriptionTextView.getVisibility() == VISIBLE) {
            contentHeight += Utils.convertDpToPx(getContext(), 5) + this.authorDescriptionTextView.getMeasuredHeight();
        }
        if (this.thumbImageView.getVisibility() == VISIBLE) {
            contentHeight += Utils.convertDpToPx(getContext(), 15) + this.thumbImageView.getMeasuredHeight();
        }
        if (this.descriptionTextView.getVisibility() == VISIBLE) {
            contentHeight += Utils.convertDpToPx(getContext(), 10) + this.descriptionTextView.getMeasuredHeight();
        }
        if (this.timeTextView.getVisibility() == VISIBLE) {
            contentHeight += Utils.convertDpToPx(getContext(), 10) + this.timeTextView.getMeasuredHeight();
        } else if (this.commentsTextView.getVisibility() == VISIBLE) {
            contentHeight += Utils.convertDpToPx(getContext(), 10) + this.commentsTextView.getMeasuredHeight();
        }
        // Adds 35dp to the sum of the children and their gaps.
        setMeasuredDimension(width, contentHeight + Utils.convertDpToPx(getContext(), 35));
    }

    /**
     * Measures with no limit on either axis, so the view takes its natural size. Hidden views are
     * skipped and keep their last measurement.
     */
    private void measureTextViewIfVisible(TextView textView) {
        if (textView.getVisibility() == VISIBLE) {
            textView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
    }

    private boolean isOneTickerVisible() {
        return this.subscriberTextView.getVisibility() == VISIBLE || this.tagTextView.getVisibility() == VISIBLE;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int subscriberLeft;
        int width = r - l;
        if (this.thumbImageView.getVisibility() == VISIBLE) {
            // The thumbnail is centred horizontally. A 1000px card with a 950px thumbnail gives a
            // left edge of 25.
            int thumbLeft = (width - this.thumbImageView.getMeasuredWidth()) / 2;
            int thumbTop = Utils.convertDpToPx(getContext(), 15);
            this.thumbImageView.layout(thumbLeft, thumbTop, thumbLeft + this.thumbImageView.getMeasuredWidth(), thumbTop + this.thumbImageView.getMeasuredHeight());
        }
        // The content inset is 2.5% of the width, 25px on a 1000px card. This lines the text up
        // with the thumbnail's left edge and leaves 95% of the width for the text, as measured.
        int contentLeft = (width * 5) / 200;
        // A hidden (GONE) thumbnail keeps its old bounds, so the content then starts from the top.
        int tickersTop = (this.thumbImageView.getVisibility() == VISIBLE ? this.thumbImageView.getBottom() : 0) + Utils.convertDpToPx(getContext(), 15);
        if (this.tagTextView.getVisibility() == VISIBLE) {
            this.tagTextView.layout(contentLeft, tickersTop, contentLeft + this.tagTextView.getMeasuredWidth(), tickersTop + this.tagTextView.getMeasuredHeight());
        }
        if (this.subscriberTextView.getVisibility() == VISIBLE) {
            if (this.tagTextView.getVisibility() == VISIBLE) {
                // The subscriber ticker follows the tag with a 15dp gap, or takes the tag's place
                // when there is no tag.
                subscriberLeft = this.tagTextView.getRight() + Utils.convertDpToPx(getContext(), 15);
            } else {
                subscriberLeft = contentLeft;
            }
            this.subscriberTextView.layout(subscriberLeft, tickersTop, subscriberLeft + this.subscriberTextView.getMeasuredWidth(), tickersTop + this.subscriberTextView.getMeasuredHeight());
        }
        // A hidden ticker keeps its old bounds, so only the visible ones give the bottom.
        int tickerBottom = Math.max(this.subscriberTextView.getVisibility() == VISIBLE ? this.subscriberTextView.getBottom() : 0,
                this.tagTextView.getVisibility() == VISIBLE ? this.tagTextView.getBottom() : 0);
        int titleTop = tickersTop;
        if (isOneTickerVisible()) {
            titleTop = tickerBottom + Utils.convertDpToPx(getContext(), 15);
        }
        this.titleTextView.layout(contentLeft, titleTop, contentLeft + this.titleTextView.getMeasuredWidth(), titleTop + this.titleTextView.getMeasuredHeight());
        int authorBottom = 0;
        int authorDescriptionBottom = 0;
        if (this.authorTextView.getVisibility() == VISIBLE) {
            int authorTop = this.titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
            this.authorTextView.layout(contentLeft, authorTop, contentLeft + this.authorTextView.getMeasuredWidth(), authorTop + this.authorTextView.getMeasuredHeight());
            authorBottom = this.authorTextView.getBottom();
            if (this.authorDescriptionTextView.getVisibility() == VISIBLE) {
                int authorDescriptionTop = this.authorTextView.getBottom() + Utils.convertDpToPx(getContext(), 5);
                this.authorDescriptionTextView.layout(contentLeft, authorDescriptionTop, contentLeft + this.authorDescriptionTextView.getMeasuredWidth(), authorDescriptionTop + this.authorDescriptionTextView.getMeasuredHeight());
                authorDescriptionBottom = this.authorDescriptionTextView.getBottom();
            }
        }
        // The description starts 10dp below the lowest of title, author and author description.
        // Only the author lines that were laid out in this pass can raise it, because their
        // bottoms stay 0 otherwise.
        int descriptionTop = Math.max(Math.max(authorBottom, authorDescriptionBottom), this.titleTextView.getBottom()) + Utils.convertDpToPx(getContext(), 10);
        this.descriptionTextView.layout(contentLeft, descriptionTop, contentLeft + this.descriptionTextView.getMeasuredWidth(), descriptionTop + this.descriptionTextView.getMeasuredHeight());
        if (this.timeTextView.getVisibility() == VISIBLE) {
            int timeTop = this.descriptionTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
            this.timeTextView.layout(contentLeft, timeTop, contentLeft + this.timeTextView.getMeasuredWidth(), timeTop + this.timeTextView.getMeasuredHeight());
        }
        int right = width - contentLeft;
        // Right-aligned to the inset: with width 1000 the right edge is 975, and a 120px label
        // starts at 855.
        int commentsLeft = right - this.commentsTextView.getMeasuredWidth();
        // Aligned with the top of the time view; without a time, the comments take its place
        // below the description.
        int commentsTop = this.timeTextView.getVisibility() == VISIBLE ? this.timeTextView.getTop()
                : this.descriptionTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        this.commentsTextView.layout(commentsLeft, commentsTop, right, commentsTop + this.commentsTextView.getMeasuredHeight());
    }
}
