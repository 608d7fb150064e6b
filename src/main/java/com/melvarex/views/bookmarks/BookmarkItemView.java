package com.melvarex.views.bookmarks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.petrolette.R;
import com.melvarex.utils.GenericFileUtils;

import java.io.File;

/**
 * One bookmarked page in the bookmarks grid: its thumbnail, label, page number and delete button.
 */
public class BookmarkItemView extends LinearLayout {

    /**
     * Plain data for one row of the bookmarks list: an issue header (label is the issue name) or
     * a bookmark (pageNumber is 1-based).
     */
    public static class BookmarkItemViewAdapter {
        public boolean isHeader;
        public String label;
        public int pageNumber;
        public String thumbFilePath;
    }

    public static class BookmarkItemViewHolder extends RecyclerView.ViewHolder {
        public BookmarkItemViewHolder(View itemView) {
            super(itemView);
        }

        public BookmarkHeaderView getBookmarkHeaderView() {
            return (BookmarkHeaderView) itemView;
        }
    }

    private ImageView thumbImageView;
    private TextView labelTextView;
    private TextView pageTextView;
    private View deleteButton;

    public BookmarkItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        thumbImageView = findViewById(R.id.thumb_image_view);
        labelTextView = findViewById(R.id.title_text_view);
        pageTextView = findViewById(R.id.page_text_view);
        deleteButton = findViewById(R.id.delete_button);
    }

    public void fillViewWithData(BookmarkItemViewAdapter bookmarkItemViewAdapter) {
        labelTextView.setText(bookmarkItemViewAdapter.label);
        pageTextView.setText(getContext().getString(R.string.page_number, bookmarkItemViewAdapter.pageNumber));
        loadThumbnail(thumbImageView, bookmarkItemViewAdapter.thumbFilePath);
    }

    /**
     * The button carries the row position in its tag for the shared click listener.
     */
    public void setUpDeleteBookmarkButton(int position, View.OnClickListener deleteBookmarkClickListener) {
        deleteButton.setTag(position);
        deleteButton.setOnClickListener(deleteBookmarkClickListener);
    }

    /**
     * Thumbnails are the encrypted thumbCache files, read without caching.
     */
    static void loadThumbnail(ImageView imageView, String thumbFilePath) {
        Glide.with(imageView)
                .load(GenericFileUtils.readEncryptedBytesFromFile(new File(thumbFilePath)))
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder).error(R.drawable.cover_placeholder))
                .into(imageView);
    }
}
