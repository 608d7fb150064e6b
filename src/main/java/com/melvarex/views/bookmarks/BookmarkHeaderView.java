package com.melvarex.views.bookmarks;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.petrolette.R;

/**
 * Header row of the bookmarks list: the cover thumbnail and name, above its bookmarks.
 */
public class BookmarkHeaderView extends LinearLayout {

    public static class BookmarkHeaderHolder extends BookmarkItemView.BookmarkItemViewHolder {
        public BookmarkHeaderHolder(BookmarkHeaderView bookmarkHeaderView) {
            super(bookmarkHeaderView);
        }
    }

    private ImageView thumbImageView;
    private TextView titleTextView;

    public BookmarkHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        thumbImageView = findViewById(R.id.thumb_image_view);
        titleTextView = findViewById(R.id.title_text_view);
    }

    public void fillViewWithData(BookmarkItemView.BookmarkItemViewAdapter bookmarkItemViewAdapter) {
        titleTextView.setText(bookmarkItemViewAdapter.label);
        BookmarkItemView.loadThumbnail(thumbImageView, bookmarkItemViewAdapter.thumbFilePath);
    }
}
