/*
 * A card-shaped shortcut tile laid out by hand, with a colored rectangle scaled by
 * GenericConst.ISO_A4_RATIO, a "see more" text and a square icon centred inside it, and an
 * empty-text label centred below it. Its size comes from the view's minimum width and height, not
 * from the parent's measure specs, so those minimums decide how large it is. onLayout stacks the
 * children upward from the bottom edge. fillViewWithData only tints the colored rectangle.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.model.GenericConst;
import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;

public class ShortcutCoverView extends ViewGroup {

    private View coloredView;
    private TextView seeMoreTextView;
    private ImageView iconImageView;
    private TextView emptyTextView;

    public ShortcutCoverView(Context context) {
        super(context);
    }

    public ShortcutCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShortcutCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        coloredView = findViewById(R.id.colored_view);
        seeMoreTextView = findViewById(R.id.see_more_text_view);
        iconImageView = findViewById(R.id.icon_view);
        emptyTextView = findViewById(R.id.empty_text_view);
    }

    public void fillViewWithData(ShortcutCoverViewAdapter shortcutCoverViewAdapter) {
        // A value of -1 leaves the current background unchanged. As an ARGB int, -1 is opaque
        // white, so that color cannot be applied through this field.
        if (shortcutCoverViewAdapter.shortcutColor != -1)
            coloredView.setBackgroundColor(shortcutCoverViewAdapter.shortcutColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final double ratio = GenericConst.ISO_A4_RATIO;
        double phi = GenericConst.GOLDEN_RATIO;
        // The measure specs are ignored. With minimum width and height of 0, every child and the
        // view itself end up with zero width.
        int parentWidth = getMinimumWidth();
        int parentHeight = getMinimumHeight();
        //Partie colorée
        int coloredViewWidth = parentWidth * 92 / 100;
        int coloredViewHeight = (int) (coloredViewWidth * ratio);
        coloredView.measure(MeasureSpec.makeMeasureSpec(coloredViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coloredViewHeight, MeasureSpec.EXACTLY));
        //Texte 'voir la suite'
        seeMoreTextView.measure(MeasureSpec.makeMeasureSpec(coloredViewWidth * 95 / 100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        //Logo
        int iconImageViewWidth = (int)(coloredView.getMeasuredWidth() / phi);
        // The icon is square, so the text and icon stacked in onLayout fit inside the card.
        iconImageView.measure(MeasureSpec.makeMeasureSpec(iconImageViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconImageViewWidth, MeasureSpec.EXACTLY));
        //Texte vide
        emptyTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(parentWidth, parentHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int parentHeight = b - t;
        //Texte vide
        int emptyTextViewLeft = ((r - l) - emptyTextView.getMeasuredWidth()) / 2;
        int emptyTextViewRight = emptyTextViewLeft + emptyTextView.getMeasuredWidth();
        int emptyTextViewTop = parentHeight - emptyTextView.getMeasuredHeight();
        int emptyTextViewBottom = parentHeight;
        emptyTextView.layout(emptyTextViewLeft, emptyTextViewTop, emptyTextViewRight, emptyTextViewBottom);
        //Colored View
        int coloredViewLeft = 0;
        int coloredViewRight = coloredViewLeft + coloredView.getMeasuredWidth();
        // The rectangle ends 9dp above the empty-text label and rises by its measured height from
        // there, left-aligned at 0. If the view is too short, its top becomes negative.
        int coloredViewBottom = emptyTextView.getTop() - Utils.convertDpToPx(getContext(), 9);
        int coloredTop = coloredViewBottom - coloredView.getMeasuredHeight();
        coloredView.layout(coloredViewLeft, coloredTop, coloredViewRight, coloredViewBottom);
        //Texte 'see more'
        int totalCoveredTextViewsSize = seeMoreTextView.getMeasuredHeight() + iconImageView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 8);
        int seeMoreTextViewLeft = coloredView.getLeft() + (coloredView.getMeasuredWidth() - seeMoreTextView.getMeasuredWidth()) / 2;
        int seeMoreTextViewTop = coloredView.getTop() + (coloredView.getMeasuredHeight() - totalCoveredTextViewsSize)/2;
        int seeMoreTextViewRight = seeMoreTextViewLeft + seeMoreTextView.getMeasuredWidth();
        int seeMoreTextViewBottom = seeMoreTextViewTop + seeMoreTextView.getMeasuredHeight();
        seeMoreTextView.layout(seeMoreTextViewLeft, seeMoreTextViewTop, seeMoreTextViewRight, seeMoreTextViewBottom);
        //Icone
        int iconImageViewLeft = coloredView.getLeft() + (coloredView.getMeasuredWidth() - iconImageView.getMeasuredWidth()) / 2;
        // The icon sits 5dp below the "see more" text and is centred horizontally in the rectangle
        // like the text.
        int iconImageViewTop = seeMoreTextView.getBottom() + Utils.convertDpToPx(getContext(), 5);
        int iconImageViewRight = iconImageViewLeft + iconImageView.getMeasuredWidth();
        int iconImageViewBottom = iconImageViewTop + iconImageView.getMeasuredHeight();
        iconImageView.layout(iconImageViewLeft, iconImageViewTop, iconImageViewRight, iconImageViewBottom);
    }

    public static class ShortcutCoverViewAdapter {

        /**
         * An ARGB color for the rectangle, where -1 means no change.
         */
        public int shortcutColor;

    }

    public static class ShortcutCoverViewHolder extends IssueCoverView.IssueViewHolder {

        public ShortcutCoverViewHolder(View itemView) {
            super(itemView);
        }

    }

}
