/*
 * Shows a white card with a title, an optional more button, a separator line, a horizontally paged
 * area and a row of page dots, all sized and placed by its own measure and layout code. Callers
 * give the pager its pages through getViewPager, and call fillViewWithData to set the title and to
 * decide whether the button and the dots appear. Selecting a page moves the selected dot, and a
 * tap on the more button reports this view's tag to a callback that is held only weakly. Measure
 * must run before layout, because layout places each child from its measured size.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.melvarex.model.GenericConst;
import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;
import com.google.android.material.card.MaterialCardView;

import java.lang.ref.WeakReference;

public class AssociatedApplicationsView extends MaterialCardView {
    /*------------------------------------------*
     * CONSTANTS
     *------------------------------------------*/

    static public class AssociatedApplicationsViewAdapter {
        public String title;
        /**
         * When true the more button is shown; when false it is set to GONE, which also leaves its
         * width out of the separator calculation in onMeasure.
         */
        public boolean isMoreButtonEnabled;
        /**
         * Above 1, fillViewWithData shows this many dots; 0 or 1 hides the indicator.
         */
        public int dotsCount;
    }

    public interface AssociatedApplicationsViewCallback {
        /**
         * Receives the string form of the card's tag stored under R.string.view_tag_key, so each
         * card needs that tag set for the callback to tell cards apart.
         */
        void onPlusButtonClicked(String identifier);
    }

    /*------------------------------------------*
     * ATTRIBUTES
     *------------------------------------------*/

    private TextView titleTextView;
    private TextView moreButtonView;
    private View separatorView;
    private ViewPager viewPager;
    private DotsIndicatorView dotsIndicatorView;

    /**
     * Held weakly so the card does not keep its listener alive; once the listener has been
     * collected, taps do nothing. initView starts it as an empty reference so the field itself is
     * never null.
     */
    private WeakReference<AssociatedApplicationsViewCallback> associatedApplicationsViewCallbackWeakReference;
    private final View.OnClickListener onClickListener = v -> {
        if (associatedApplicationsViewCallbackWeakReference.get() != null)
            associatedApplicationsViewCallbackWeakReference.get().onPlusButtonClicked(getTag(R.string.view_tag_key).toString());
    };

    private final ViewPager.SimpleOnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            // Page n selects dot n, so the pager is expected to hold as many pages as there are
            // dots.
            dotsIndicatorView.selectDotAtPosition(position);
        }
    };

    /*------------------------------------------*
     * CONSTRUCTORS
     *------------------------------------------*/

    public AssociatedApplicationsView(Context context) {
        super(context);
        initView();
    }

    public AssociatedApplicationsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AssociatedApplicationsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /*------------------------------------------*
     * INITIALIZERS
     *------------------------------------------*/

    private void initView() {
        // Attaching to this card (attachToRoot true) makes the inflated children direct children,
        // so the findViewById calls below find them and onLayout positions them.
        LayoutInflater.from(getContext()).inflate(R.layout.overview_associated_applications_layout, this, true);

        titleTextView = findViewById(R.id.title_text_view);
        separatorView = findViewById(R.id.separator_line_view);
        moreButtonView = findViewById(R.id.more_button);
        // The listener fields are already assigned here, because field initializers run after
        // super(...) returns and before the constructor body that calls initView.
        moreButtonView.setOnClickListener(onClickListener);

        viewPager = findViewById(R.id.view_pager);
        viewPager.addOnPageChangeListener(onPageChangeListener);

        dotsIndicatorView = findViewById(R.id.dots_indicator_view);

        this.setCardBackgroundColor(Color.WHITE);
        this.setCardElevation(Utils.convertDpToPx(getContext(), 1));
        this.associatedApplicationsViewCallbackWeakReference = new WeakReference<>(null);
    }

    /*------------------------------------------*
     * GETTERS / SETTERS
     *------------------------------------------*/

    public ViewPager getViewPager() {
        return viewPager;
    }

    public void setAssociatedApplicationsViewCallback(AssociatedApplicationsViewCallback callback) {
        // Replaces any earlier callback; passing null stops click reports.
        associatedApplicationsViewCallbackWeakReference = new WeakReference<>(callback);
    }

    /*------------------------------------------*
     * PUBLIC METHODS
     *------------------------------------------*/

    public void fillViewWithData(AssociatedApplicationsViewAdapter adapter) {
        // Safe to call again for a new item, since each call sets the button's visibility and the
        // dots' visibility and count afresh.
        this.titleTextView.setText(adapter.title);
        this.moreButtonView.setVisibility(adapter.isMoreButtonEnabled ? VISIBLE : GONE);
        if (adapter.dotsCount > 1) {
            dotsIndicatorView.setVisibility(VISIBLE);
            dotsIndicatorView.initWithDotParams(adapter.dotsCount, 2, R.drawable.grey_dot_non_selected_item, R.drawable.grey_dot_selected_item);
        } else {
            dotsIndicatorView.setVisibility(GONE);
        }
    }

    /*------------------------------------------*
     * VIEW METHODS
     *------------------------------------------*/

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the size of the width spec is used and its mode is ignored; the card reports 97% of
        // it, so 1000 px gives 970 px, truncated by the integer division.
        int width = MeasureSpec.getSize(widthMeasureSpec);

        int containerContentViewWidth = width * 97 / 100;

        // Measured without limits so the title keeps its natural width, which the separator width
        // below subtracts.
        titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        if (moreButtonView.getVisibility() == VISIBLE)
            moreButtonView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The separator fills what is left of the row after the title, the more button when shown
        // and 35 dp of margins.
        int moreButtonWidth = moreButtonView.getVisibility() == VISIBLE ? moreButtonView.getMeasuredWidth() : 0;
        int separatorViewWidth = containerContentViewWidth - titleTextView.getMeasuredWidth() - moreButtonWidth - Utils.convertDpToPx(getContext(), 35);
        separatorView.measure(MeasureSpec.makeMeasureSpec(separatorViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));

        // Pager height derived from the golden ratio
        int viewPagerContentHeight = (int) (containerContentViewWidth / Math.pow(GenericConst.GOLDEN_RATIO, 2));
        // Starting from the content width divided by GOLDEN_RATIO squared and truncated, tablets
        // halve the height and landscape divides it again by GOLDEN_RATIO; the compound division
        // casts back to int, so both steps truncate, and a landscape tablet gets both.
        if (getResources().getBoolean(R.bool.deviceIsATablet))
            viewPagerContentHeight /= 2;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            viewPagerContentHeight /= GenericConst.GOLDEN_RATIO;
        // The pager keeps 10 dp free on each side, as it is placed 10 dp in from the left edge.
        viewPager.measure(MeasureSpec.makeMeasureSpec(containerContentViewWidth - Utils.convertDpToPx(getContext(), 20), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewPagerContentHeight, MeasureSpec.EXACTLY));

        // Total height is the title, the pager and 35 dp of fixed spacing, plus the dots' height
        // and 20 dp when they are visible; for example a 40 px title, a 370 px pager and 35 dp
        // converting to 70 px give 480 px.
        int calculatedCardViewContainerHeight = titleTextView.getMeasuredHeight() + viewPager.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 35);
        if (dotsIndicatorView.getVisibility() == VISIBLE) {
            dotsIndicatorView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            calculatedCardViewContainerHeight += dotsIndicatorView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 20);
        }
        // The card reports the 97% content width as its width, not the full size of the spec.
        setMeasuredDimension(containerContentViewWidth, calculatedCardViewContainerHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int measuredWidth = r - l;

        int offsetX = Utils.convertDpToPx(getContext(), 10);
        int offsetY = Utils.convertDpToPx(getContext(), 10);

        if (moreButtonView.getVisibility() == VISIBLE) {
            // The button is right-aligned 6 dp in from the card's right edge and sits 10 dp from
            // the top; it is laid out before the title because the title's top reads its getTop().
            int moreButtonLeft = measuredWidth - Utils.convertDpToPx(getContext(), 6) - moreButtonView.getMeasuredWidth();
            int moreButtonTop = Utils.convertDpToPx(getContext(), 10);
            int moreButtonRight = moreButtonLeft + moreButtonView.getMeasuredWidth();
            int moreButtonBottom = moreButtonTop + moreButtonView.getMeasuredHeight();
            moreButtonView.layout(moreButtonLeft, moreButtonTop, moreButtonRight, moreButtonBottom);
        }

        int titleTextViewLeft = offsetX;
        // With the button shown, the title is centred on it vertically: a 48 px button at top 20
        // and a 32 px title give 20 + (48 - 32) / 2 = 28. Without the button, the title sits 10 dp
        // down.
        int titleTextViewTop = moreButtonView.getVisibility() == VISIBLE ? moreButtonView.getTop() + (moreButtonView.getMeasuredHeight() - titleTextView.getMeasuredHeight()) / 2 : offsetY;
        int titleTextViewRight = titleTextViewLeft + titleTextView.getMeasuredWidth();
        int titleTextViewBottom = titleTextViewTop + titleTextView.getMeasuredHeight();
        titleTextView.layout(titleTextViewLeft, titleTextViewTop, titleTextViewRight, titleTextViewBottom);

        // The separator starts 10 dp right of the title, and its top is at the title's vertical
        // middle, so the 1 dp line runs level with the text.
        int separatorViewLeft = titleTextView.getRight() + offsetX;
        int separatorViewTop = titleTextView.getTop() + titleTextView.getMeasuredHeight() / 2;
        int separatorViewRight = separatorViewLeft + separatorView.getMeasuredWidth();
        int separatorViewBottom = separatorViewTop + separatorView.getMeasuredHeight();
        separatorView.layout(separatorViewLeft, separatorViewTop, separatorViewRight, separatorViewBottom);

        int viewPagerLeft = offsetX;
        // The pager starts 10 dp below the title, and its 10 dp left offset matches the 20 dp
        // taken off its width in onMeasure.
        int viewPagerTop = titleTextView.getBottom() + offsetY;
        int viewPagerRight = viewPagerLeft + viewPager.getMeasuredWidth();
        int viewPagerBottom = viewPagerTop + viewPager.getMeasuredHeight();
        viewPager.layout(viewPagerLeft, viewPagerTop, viewPagerRight, viewPagerBottom);

        if (dotsIndicatorView.getVisibility() == VISIBLE) {
            // The dots are centred across the card's width and placed 5 dp under the pager.
            int dotIndicatorViewLeft = (measuredWidth - dotsIndicatorView.getMeasuredWidth()) / 2;
            int dotIndicatorViewTop = viewPager.getBottom() + Utils.convertDpToPx(getContext(), 5);
            int dotIndicatorViewRight = dotIndicatorViewLeft + dotsIndicatorView.getMeasuredWidth();
            int dotIndicatorViewBottom = dotIndicatorViewTop + dotsIndicatorView.getMeasuredHeight();
            dotsIndicatorView.layout(dotIndicatorViewLeft, dotIndicatorViewTop, dotIndicatorViewRight, dotIndicatorViewBottom);
        }
    }
}
