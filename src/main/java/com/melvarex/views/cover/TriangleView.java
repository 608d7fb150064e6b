/*
 * Draws a filled right triangle whose corners are the view's top-left, top-right and bottom-right
 * points, in a colour taken from its adapter. The path is rebuilt on every draw from the current
 * size.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.melvarex.petrolette.R;

/**
 * Coloured corner triangle drawn over the top right corner of a cover; it marks offered issues.
 */
public class TriangleView extends View {

    public static class TriangleViewAdapter {
        public boolean triangleVisible;
        /**
         * -1 means no colour, the app's primary colour is used instead.
         */
        public int triangleColor = -1;
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public TriangleView(Context context) {
        super(context);
    }

    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void fillViewWithData(TriangleViewAdapter triangleViewAdapter) {
        // A null adapter hides the view just as triangleVisible false does.
        if (triangleViewAdapter == null || !triangleViewAdapter.triangleVisible) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        paint.setColor(triangleViewAdapter.triangleColor != -1 ? triangleViewAdapter.triangleColor
                : ContextCompat.getColor(getContext(), R.color.colorPrimary));
        // Redraws with the new paint colour, since a visibility that has not changed would not
        // trigger a redraw.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is reset and rebuilt on every draw, so a change of size needs no extra
        // handling.
        path.reset();
        path.moveTo(0, 0);
        path.lineTo(getWidth(), 0);
        path.lineTo(getWidth(), getHeight());
        path.close();
        canvas.drawPath(path, paint);
    }
}
