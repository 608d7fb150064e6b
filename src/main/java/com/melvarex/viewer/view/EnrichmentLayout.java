/*
 * Takes its whole measure spec, then fits a centred page rectangle of the set width-to-height
 * ratio inside it, leaving equal margins on the longer side. Each child must be a
 * BaseEnrichmentView with its enrichment already set. onMeasure sizes each child exactly to its
 * zone's fractions of that rectangle, and onLayout places it at the zone's offset, reading the
 * pageRect stored by the last measure pass.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.melvarex.viewer.model.Enrichment;

/**
 * Lies over a page drawn fit-centre and places each enrichment view on its zone, given in
 * fractions of the page.
 */
public class EnrichmentLayout extends ViewGroup {

    private final RectF pageRect = new RectF();
    private float pageRatio;

    public EnrichmentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param pageRatio page width over height; 0 lets the page fill the layout
     */
    public void setPageRatio(float pageRatio) {
        this.pageRatio = pageRatio;
        // A new ratio changes every child's size and place, so a new layout pass is requested.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        float pageWidth = width;
        float pageHeight = height;
        if (pageRatio > 0 && height > 0) {
            // Example: a 1000x800 layout with ratio 0.75 is wider than the page (1.25 > 0.75), so
            // the page becomes 600x800 with 200 px margins on the left and right.
            if ((float) width / height > pageRatio) {
                pageWidth = height * pageRatio;
            } else {
                pageHeight = width / pageRatio;
            }
        }
        pageRect.set((width - pageWidth) / 2, (height - pageHeight) / 2, (width + pageWidth) / 2, (height + pageHeight) / 2);

        for (int i = 0; i < getChildCount(); i++) {
            Enrichment.PlacementZone zone = ((BaseEnrichmentView) getChildAt(i)).enrichment.placementZone;
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec((int) (zone.width * pageWidth), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) (zone.height * pageHeight), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            BaseEnrichmentView child = (BaseEnrichmentView) getChildAt(i);
            Enrichment.PlacementZone zone = child.enrichment.placementZone;
            // Continuing the example, zone x 0.5 gives left = 200 + 0.5 * 600 = 500.
            int left = (int) (pageRect.left + zone.x * pageRect.width());
            int top = (int) (pageRect.top + zone.y * pageRect.height());
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }
}
