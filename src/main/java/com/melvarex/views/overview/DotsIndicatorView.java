/*
 * Draws one ImageView per page, each showing either the selected or the non-selected drawable.
 * initWithDotParams rebuilds the row and stores both drawables, and selectDotAtPosition only swaps
 * images, so initWithDotParams has to run first.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melvarex.utils.Utils;

/**
 * Row of page dots under a pager; the selected page's dot uses the selected drawable.
 */
public class DotsIndicatorView extends LinearLayout {

    /**
     * Zero until initWithDotParams sets them; selectDotAtPosition reads these fields.
     */
    private int nonSelectedDotDrawableRes;
    private int selectedDotDrawableRes;

    public DotsIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * @param dotSpacing space between two dots, in dp
     */
    public void initWithDotParams(int dotsCount, int dotSpacing, int nonSelectedDotDrawableRes, int selectedDotDrawableRes) {
        this.nonSelectedDotDrawableRes = nonSelectedDotDrawableRes;
        this.selectedDotDrawableRes = selectedDotDrawableRes;
        // Clearing first lets a repeat call rebuild the row for a new page count instead of
        // appending to it.
        removeAllViews();
        // Each dot gets this margin on its left and its right, so two neighbouring dots end up two
        // margins apart.
        int margin = Utils.convertDpToPx(getContext(), dotSpacing);
        for (int i = 0; i < dotsCount; i++) {
            ImageView dotImageView = new ImageView(getContext());
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(margin, 0, margin, 0);
            addView(dotImageView, layoutParams);
        }
        // A fresh row always starts with page 0 selected; with zero dots this does nothing.
        selectDotAtPosition(0);
    }

    public void selectDotAtPosition(int position) {
        // A position outside 0 to count - 1 leaves every dot unselected.
        for (int i = 0; i < getChildCount(); i++)
            ((ImageView) getChildAt(i)).setImageResource(i == position ? selectedDotDrawableRes : nonSelectedDotDrawableRes);
    }
}
