/*
 * Shows a horizontally paged banner with an optional row of dots drawn over its bottom edge and an
 * optional timed advance to the next page. createDotsIfAny stores the dot count and the delay, and
 * it shows the dots and starts the timer only when there is more than one dot. The timer is a
 * delayed Runnable posted on this view: each smooth page change it makes enters the settling
 * state, which posts the next slide, while a user drag removes the pending one. Dot selection
 * wraps the page position by the dot count, so the pager can hold more pages than dots.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.melvarex.model.GenericConst;
import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;

public class BannerView extends ViewGroup {
    /*------------------------------------------*
     * ATTRIBUTES
     *------------------------------------------*/

    private ViewPager viewPager;
    private DotsIndicatorView dotsIndicatorView;

    /**
     * Divisor that maps page positions to dots; createDotsIfAny must have set it to a nonzero
     * value before any page is selected.
     */
    private int dotsCount;
    /**
     * Delay in milliseconds between automatic slides; 0 or less disables them.
     */
    private long autoScrollPeriod;
    private final Runnable slideRunnable = () -> {
        // Moves one page forward with a smooth scroll, never back, so the banner keeps advancing.
        int nextItem = viewPager.getCurrentItem() + 1;
        viewPager.setCurrentItem(nextItem, true);
    };

    private final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            // With 3 dots, page 7 selects dot 7 % 3 = 1.
            int dotPosition = position % dotsCount;
            dotsIndicatorView.selectDotAtPosition(dotPosition);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // A drag cancels the pending slide. Settling follows a released drag that still has to
            // move, and also each smooth slide, and it posts the next slide, which keeps the timed
            // cycle going.
            if (state == ViewPager.SCROLL_STATE_DRAGGING)
                stopAutomaticAnimationIfAny();
            else if (state == ViewPager.SCROLL_STATE_SETTLING)
                startAutomaticAnimationIfAny();
        }
    };


    /*------------------------------------------*
     * CONSTRUCTORS
     *------------------------------------------*/

    public BannerView(Context context) {
        super(context);
        initView();
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.overview_banner_layout, this, true);
        viewPager = findViewById(R.id.pager);
        viewPager.addOnPageChangeListener(onPageChangeListener);
        dotsIndicatorView = findViewById(R.id.dots_indicator_view);
    }

    /*------------------------------------------*
     * PUBLIC METHODS
     *------------------------------------------*/

    public void createDotsIfAny(int dotsCount, long autoScrollPeriod) {
        this.dotsCount = dotsCount;
        this.autoScrollPeriod = autoScrollPeriod;
        if (dotsCount > 1) {
            dotsIndicatorView.setVisibility(VISIBLE);
            dotsIndicatorView.initWithDotParams(dotsCount, 5, R.drawable.white_dot_non_selected_item, R.drawable.white_dot_selected_item);
            // This call starts the timer only when there is more than one dot; with one dot or
            // none the indicator is GONE and nothing is posted here.
            startAutomaticAnimationIfAny();
        } else
            dotsIndicatorView.setVisibility(GONE);
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    private void startAutomaticAnimationIfAny() {
        if (autoScrollPeriod > 0)
            postDelayed(slideRunnable, autoScrollPeriod);
    }

    public void stopAutomaticAnimationIfAny() {
        // Removes any pending slide; a later settling state schedules a new one.
        removeCallbacks(slideRunnable);
    }

    /*------------------------------------------*
     * VIEW METHODS
     *------------------------------------------*/

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Height derived from the golden ratio
        int measuredHeight = (int) (measuredWidth / GenericConst.GOLDEN_RATIO);

        // A 1080 px width gives a height of 1080 / GOLDEN_RATIO, truncated; the pager fills that
        // box exactly, and the dots take their natural size.
        viewPager.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
        if (dotsIndicatorView.getVisibility() == VISIBLE)
            dotsIndicatorView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int measuredWidth = r - l;
        int measuredHeight = b - t;

        int offsetX = 0;
        int offsetY = 0;

        int viewPagerLeft = offsetX;
        int viewPagerTop = offsetY;
        int viewPagerRight = viewPagerLeft + viewPager.getMeasuredWidth();
        int viewPagerBottom = viewPagerTop + viewPager.getMeasuredHeight();
        viewPager.layout(viewPagerLeft, viewPagerTop, viewPagerRight, viewPagerBottom);

        if (dotsIndicatorView.getVisibility() == VISIBLE) {
            int dotIndicatorViewLeft = (measuredWidth - dotsIndicatorView.getMeasuredWidth()) / 2;
            int dotIndicatorViewRight = dotIndicatorViewLeft + dotsIndicatorView.getMeasuredWidth();
            // The dots sit inside the pager area, centred across it with their bottom 10 dp above
            // the banner's bottom edge; a 1000 px banner with 120 px of dots places them from x
            // 440 to 560.
            int dotIndicatorViewBottom = measuredHeight - Utils.convertDpToPx(getContext(), 10);
            int dotIndicatorViewTop = dotIndicatorViewBottom - dotsIndicatorView.getMeasuredHeight();
            dotsIndicatorView.layout(dotIndicatorViewLeft, dotIndicatorViewTop, dotIndicatorViewRight, dotIndicatorViewBottom);
        }
    }
}
