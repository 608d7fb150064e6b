package com.melvarex.reader.reflow;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Article WebView inside the reflow pager: while it can still scroll horizontally (zoomed text),
 * it keeps the touch gesture from the pager.
 */
public class ScrollableWebView extends WebView {

    public ScrollableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // Called on each scroll step. While the content is not clamped horizontally, the parent
        // pager is kept from intercepting the drag.
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // Once the content reaches a horizontal edge, the pager may take the swipe again.
        getParent().requestDisallowInterceptTouchEvent(!clampedX);
    }
}
