/*
 * Rubric module built in code: the constructor inflates a title row with a "+" button above a
 * horizontal RecyclerView, and routes item taps and the plus button to a weakly held callback.
 * fillViewWithData applies title, font and colours, then either installs a new
 * CategoryPreviewRecyclerAdapter or refreshes the existing one, depending on whether the same
 * adapter object is passed again. Later cover updates go through updateViewAdapterAtIndex and
 * refreshCoverAtIndex on that stored adapter.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.CategoryPreviewRecyclerAdapter;
import com.melvarex.model.GenericConst;
import com.melvarex.petrolette.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.cover.ShortcutCoverView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Rubric module of the overview: a title row with a "+" button, above a horizontal row of covers
 * that may end with a shortcut tile to the whole rubric. The tile's position is the cover count,
 * which the callback receives like any other item index.
 */
public class RubricPreviewView extends LinearLayout {

    public static class RubricPreviewViewAdapter {
        public String title;
        public String titleFontName;
        public String accessibilityDescription;
        /**
         * -1 means no colour for both colours.
         */
        public int mainColor = -1;
        /**
         * As an ARGB int, opaque white (0xFFFFFFFF) equals -1, so it is treated as no colour and
         * never applied.
         */
        public int backgroundColor = -1;
        public boolean isShortcutViewShown;
        /**
         * Callers add covers here before filling the view; the list is shared with the recycler
         * adapter built from it.
         */
        private final List<IssueCoverView.IssueCoverViewAdapter> coverViewAdaptersList = new ArrayList<>();

        public void addCoverViewAdapter(IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter) {
            coverViewAdaptersList.add(issueCoverViewAdapter);
        }

        public List<IssueCoverView.IssueCoverViewAdapter> getCoverViewAdaptersList() {
            // Returns the live list, not a copy, so changes to it reach the recycler adapter after
            // a refresh.
            return coverViewAdaptersList;
        }
    }

    public interface HorizontalCoverListCallback {
        void onItemClickedAtIndex(int coverIndex);

        void onPlusButtonClicked();
    }

    private final TextView titleTextView;
    private final View separatorView;
    private final TextView moreButton;
    private final RecyclerView recyclerView;
    private final LinearLayoutManager linearLayoutManager;
    private RubricPreviewViewAdapter rubricPreviewViewAdapter;
    private CategoryPreviewRecyclerAdapter categoryPreviewRecyclerAdapter;
    private WeakReference<HorizontalCoverListCallback> horizontalCoverListCallbackWeakReference = new WeakReference<>(null);

    /**
     * The position comes from the RecyclerView, so a tap on the shortcut tile reports the cover
     * count as its index.
     */
    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (horizontalCoverListCallbackWeakReference.get() != null)
                horizontalCoverListCallbackWeakReference.get().onItemClickedAtIndex(position);
        }

        @Override
        public void onItemLongClick(View view, int position) {}
    };

    public RubricPreviewView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.overview_rubric_preview_layout, this, true);
        titleTextView = findViewById(R.id.title_text_view);
        separatorView = findViewById(R.id.separator_line_view);
        moreButton = findViewById(R.id.more_button);
        moreButton.setOnClickListener(v -> {
            if (horizontalCoverListCallbackWeakReference.get() != null)
                horizontalCoverListCallbackWeakReference.get().onPlusButtonClicked();
        });
        recyclerView = findViewById(R.id.recycler_view);
        // Kept as a field because getCoverViewAtIndex asks it for laid-out children.
        linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, onRecycledItemClickListener));
    }

    public void setHorizontalCoverListCallback(HorizontalCoverListCallback horizontalCoverListCallback) {
        horizontalCoverListCallbackWeakReference = new WeakReference<>(horizontalCoverListCallback);
    }

    /**
     * Filling again with the adapter already shown refreshes the covers in place and keeps the
     * scroll position.
     */
    public void fillViewWithData(RubricPreviewViewAdapter adapter) {
        titleTextView.setText(adapter.title);
        titleTextView.setContentDescription(adapter.accessibilityDescription);
        // The name is passed to Typeface.create as a family name, in bold; an empty name keeps the
        // current typeface.
        if (!Utils.isEmptyString(adapter.titleFontName))
            titleTextView.setTypeface(Typeface.create(adapter.titleFontName, Typeface.BOLD));
        // With -1 the title, button and separator keep whatever colours they had, including those
        // from an earlier fill.
        if (adapter.mainColor != -1) {
            titleTextView.setTextColor(adapter.mainColor);
            moreButton.setTextColor(adapter.mainColor);
            separatorView.setBackgroundColor(adapter.mainColor);
        }
        if (adapter.backgroundColor != -1)
            setBackgroundColor(adapter.backgroundColor);

        ShortcutCoverView.ShortcutCoverViewAdapter shortcutCoverViewAdapter = new ShortcutCoverView.ShortcutCoverViewAdapter();
        // The shortcut tile gets mainColor as is, including -1.
        shortcutCoverViewAdapter.shortcutColor = adapter.mainColor;

        // Compared by identity: a different adapter object builds a new recycler adapter, which
        // resets the scroll position, while the same object is refreshed in place. Example:
        // refilling with the stored adapter after a cover list change keeps the row where the user
        // left it.
        if (categoryPreviewRecyclerAdapter == null || rubricPreviewViewAdapter != adapter) {
            categoryPreviewRecyclerAdapter = new CategoryPreviewRecyclerAdapter(adapter.getCoverViewAdaptersList());
            categoryPreviewRecyclerAdapter.setShortcutCoverViewAdapter(shortcutCoverViewAdapter);
            categoryPreviewRecyclerAdapter.setShortcutViewShown(adapter.isShortcutViewShown);
            recyclerView.setAdapter(categoryPreviewRecyclerAdapter);
        } else {
            categoryPreviewRecyclerAdapter.setShortcutCoverViewAdapter(shortcutCoverViewAdapter);
            categoryPreviewRecyclerAdapter.setShortcutViewShown(adapter.isShortcutViewShown);
            categoryPreviewRecyclerAdapter.notifyDataSetChanged();
        }
        // Stored last so the identity check on the next call compares with this adapter.
        rubricPreviewViewAdapter = adapter;
    }

    public RubricPreviewViewAdapter getHorizontalCoverListAdapter() {
        return rubricPreviewViewAdapter;
    }

    public void updateViewAdapterAtIndex(IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter, int position) {
        // Only changes the list; call refreshCoverAtIndex to redraw. Requires a prior fill, and a
        // position outside the list size throws IndexOutOfBoundsException.
        rubricPreviewViewAdapter.getCoverViewAdaptersList().set(position, issueCoverViewAdapter);
    }

    /**
     * Returns the cover laid out at this position, or null when it is off screen.
     */
    public IssueCoverView getCoverViewAtIndex(int position) {
        // findViewByPosition only returns children that are currently laid out, and any view that
        // is not an IssueCoverView also gives null.
        View view = linearLayoutManager.findViewByPosition(position);
        return view instanceof IssueCoverView ? (IssueCoverView) view : null;
    }

    public void refreshCoverAtIndex(int position) {
        // Rebinds only this item; the index uses the same positions as the click callback.
        categoryPreviewRecyclerAdapter.notifyItemChanged(position);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The row shows about 2.8 covers (5.5 on tablets); the adapter sizes each cover from the
        // row height, a cover being height / golden ratio wide.
        double coversPerRow = getResources().getBoolean(R.bool.deviceIsATablet) ? 5.5 : 2.8;
        int coverWidth = (int) (MeasureSpec.getSize(widthMeasureSpec) / coversPerRow);
        // Example on a phone 1080 px wide: 1080 / 2.8 = 385.7, truncated to 385, and the row
        // height becomes 385 multiplied by GenericConst.GOLDEN_RATIO, truncated. The height is set
        // before super.onMeasure so this pass uses it.
        recyclerView.getLayoutParams().height = (int) (coverWidth * GenericConst.GOLDEN_RATIO);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
