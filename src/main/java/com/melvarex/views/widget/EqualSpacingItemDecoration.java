package com.melvarex.views.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts the same spacing between items and around the edges of a list or grid.
 */
public class EqualSpacingItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Any other mode value sets no offsets.
     */
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int GRID = 2;

    private final int spacing;
    private final int displayMode;

    /**
     * @param displayMode HORIZONTAL, VERTICAL or GRID
     */
    public EqualSpacingItemDecoration(int spacing, int displayMode) {
        this.spacing = spacing;
        this.displayMode = displayMode;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int itemCount = state.getItemCount();
        // Views without an adapter position, such as items being removed, get no offsets from this
        // decoration.
        if (position == RecyclerView.NO_POSITION)
            return;

        if (displayMode == HORIZONTAL) {
            // Every item gets spacing on its leading edge, and only the last one on its trailing
            // edge, so each gap is exactly one spacing.
            outRect.set(spacing, spacing, position == itemCount - 1 ? spacing : 0, spacing);
        } else if (displayMode == VERTICAL) {
            outRect.set(spacing, spacing, spacing, position == itemCount - 1 ? spacing : 0);
        } else if (displayMode == GRID && parent.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) parent.getLayoutManager();
            int spanCount = gridLayoutManager.getSpanCount();
            GridLayoutManager.SpanSizeLookup lookup = gridLayoutManager.getSpanSizeLookup();
            int spanSize = lookup.getSpanSize(position);
            int column = lookup.getSpanIndex(position, spanCount);
            // Full-row items (headers, loaders) get no side spacing. Cells share the gaps so each
            // column keeps the same width: left = s - column * s / n, right = (column + 1) * s / n.
            if (spanSize == spanCount) {
                outRect.set(0, 0, 0, spacing);
            } else {
                // Example with s = 12 and n = 3. Column 0 gets left 12 and right 4, column 1 gets
                // 8 and 8, column 2 gets 4 and 12. Each inner gap is 4 + 8 = 12. When s is not a
                // multiple of n, integer division makes the shares uneven.
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;
                // Only the first row of cells gets top spacing, and every cell gets bottom
                // spacing.
                outRect.top = lookup.getSpanGroupIndex(position, spanCount) == 0 ? spacing : 0;
                outRect.bottom = spacing;
            }
        }
    }
}
