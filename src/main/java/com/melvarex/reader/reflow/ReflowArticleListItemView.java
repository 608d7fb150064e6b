/*
 * Lays out one article row of the reflow list. onFinishInflate binds the child views from the
 * inflated layout, fillViewWithData copies an ArticleListItemViewAdapter into them and schedules
 * the thumbnail load, and onMeasure and onLayout then place the children by hand. The row is
 * always as wide as the parent offers and half as tall, and every child size is derived from that
 * width. onLayout places children from the sizes that onMeasure stored. ArticleListItemViewHolder
 * hands the row to a RecyclerView adapter and casts it back when binding.
 */
package com.melvarex.reader.reflow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.model.GenericConst;
import com.melvarex.petrolette.R;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;

import java.io.File;

/**
 * ViewGroup used to display an article list item in the Reflow ListView
 */
public class ReflowArticleListItemView extends ViewGroup {

    public static class ArticleListItemViewHolder extends RecyclerView.ViewHolder {
        public ArticleListItemViewHolder(ReflowArticleListItemView itemView) {
            super(itemView);
        }

        /**
         * The cast holds because the constructor only accepts a ReflowArticleListItemView as
         * itemView.
         */
        public ReflowArticleListItemView getReflowArticleListItemView(){
            return (ReflowArticleListItemView) itemView;
        }
    }

    /**
     * Plain value holder for one row; fillViewWithData reads every field, and an empty description
     * or pages string hides that text view.
     */
    public static class ArticleListItemViewAdapter {
        public String thumbFilePath;
        public String title;
        public String description;
        public String pages;
        /**
         * Chooses the row background: panels_color when true, transparent otherwise, so a recycled
         * row does not keep a highlight from its previous bind.
         */
        public boolean isSelected;
        public String accessibilityDescription;
    }

    private View separatorView;
    private ImageView thumbnail;
    private TextView title;
    private TextView description;
    private TextView pages;

    public ReflowArticleListItemView(Context context) {
        super(context);
    }

    public ReflowArticleListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReflowArticleListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child lookups run here because the inflated children exist only now; onMeasure, onLayout
        // and fillViewWithData all use these fields.
        initView();
    }

    private void initView() {
        title = findViewById(R.id.article_title_text_view);
        description = findViewById(R.id.article_description_text_view);
        pages = findViewById(R.id.pages_numbers_text_view);
        thumbnail = findViewById(R.id.thumb_image_view);
        separatorView = findViewById(R.id.separator_view);
    }

    public void fillViewWithData(ArticleListItemViewAdapter articleListItemViewAdapter){
        if (articleListItemViewAdapter.isSelected) {
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.panels_color));
        } else {
            setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        }

        title.setText(articleListItemViewAdapter.title);
        // An empty description is set to GONE so onMeasure skips it and onLayout reserves no space
        // for it; the VISIBLE call in the other branch undoes the GONE left by an earlier bind of
        // a recycled row.
        if (Utils.isEmptyString(articleListItemViewAdapter.description)) {
            description.setVisibility(GONE);
        } else {
            description.setVisibility(VISIBLE);
            description.setText(articleListItemViewAdapter.description);
        }
        if (Utils.isEmptyString(articleListItemViewAdapter.pages)) {
            pages.setVisibility(GONE);
        } else {
            pages.setVisibility(VISIBLE);
            pages.setText(articleListItemViewAdapter.pages);
        }

        // The load is posted to the view's message queue, so it runs after this bind returns and
        // the file bytes are read at that point. Memory and disk caching are both turned off, so
        // each bind decodes the file again while the placeholder shows.
        post(() -> Glide.with(getContext().getApplicationContext())
                .load(GenericFileUtils.readEncryptedBytesFromFile(new File(articleListItemViewAdapter.thumbFilePath)))
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder))
                .into(thumbnail));

        setContentDescription(articleListItemViewAdapter.accessibilityDescription);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //We want our width to match the parent
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        //Our thumbnail view will be 25% of our total width, with a golden ratio height
        int thumbWidth = parentWidth * 25 / 100;
        // Example: a 1000 px wide parent gives a 250 px wide thumbnail whose height is 250 times
        // GOLDEN_RATIO, both EXACTLY.
        thumbnail.measure(MeasureSpec.makeMeasureSpec(thumbWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int)(thumbWidth * GenericConst.GOLDEN_RATIO), MeasureSpec.EXACTLY));

        //Our text views leave 30dp of margins besides the thumbnail
        int separatorHeight = Utils.convertDpToPx(getContext(), 1);
        // The text width subtracts the thumbnail and 30dp. AT_MOST lets title and description wrap
        // within that width while their height stays unbounded.
        int textViewWidth = parentWidth - (thumbnail.getMeasuredWidth() + Utils.convertDpToPx(getContext(), 30));
        title.measure(MeasureSpec.makeMeasureSpec(textViewWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        if (description.getVisibility() == VISIBLE) {
            description.measure(MeasureSpec.makeMeasureSpec(textViewWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        if (pages.getVisibility() == VISIBLE) {
            // Pages text is measured at its natural size.
            pages.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        //Separator view will have a width of 80% of parent's width
        //Height of 1 dp
        separatorView.measure(MeasureSpec.makeMeasureSpec(parentWidth * 8 / 10, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(separatorHeight, MeasureSpec.EXACTLY));

        //Our height is half of our width
        setMeasuredDimension(parentWidth, parentWidth / 2);
    }

    /**
     * Positions rely on sizes from onMeasure; the description height counts only while it is
     * VISIBLE, because GONE views keep their last measured size.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        //Thumbnail is vertically centered, with a left margin of 10dp
        int margin = Utils.convertDpToPx(getContext(), 10);
        // Centers the thumbnail vertically: a 500 px row with a 400 px thumbnail gives top 50.
        int top = (this.getMeasuredHeight() - thumbnail.getMeasuredHeight()) / 2;
        int left = margin;
        int right = left + thumbnail.getMeasuredWidth();
        int bottom = top + thumbnail.getMeasuredHeight();
        thumbnail.layout(left, top, right, bottom);

        //Title and description are centered around the upper golden section of our height,
        //10dp right of the thumbnail

        int elementsMargin = Utils.convertDpToPx(getContext(), 5);
        // The block height adds the 5dp gap only when the description shows, so a lone title is
        // centered on its own height.
        int titlePlusDescriptionHeight = title.getMeasuredHeight()
                + (description.getVisibility() == VISIBLE ? description.getMeasuredHeight() + elementsMargin : 0);

        left = thumbnail.getRight() + Utils.convertDpToPx(getContext(), 10);
        // Example: for a 500 px row and a 120 px text block, top = (int)(500 × 0.381966…) − 60 =
        // 190 − 60 = 130.
        top = (int) ((b - t) * 0.381966011231047) - (titlePlusDescriptionHeight / 2);

        right = left + title.getMeasuredWidth();
        bottom = top + title.getMeasuredHeight();
        title.layout(left, top, right, bottom);

        if (description.getVisibility() == VISIBLE) {
            left = title.getLeft();
            top = title.getBottom() + elementsMargin;

            right = left + description.getMeasuredWidth();
            bottom = top + description.getMeasuredHeight();

            description.layout(left, top, right, bottom);
        }

        if (pages.getVisibility() == VISIBLE) {
            bottom = getMeasuredHeight() - Utils.convertDpToPx(getContext(), 10);
            // Pages text is anchored to the bottom right, 10dp above the bottom and 10dp left of
            // r, at its measured size.
            top = bottom - pages.getMeasuredHeight();
            right = r - Utils.convertDpToPx(getContext(), 10);
            left = right - pages.getMeasuredWidth();

            pages.layout(left, top, right, bottom);
        }

        //Separator view is positioned at the bottom, starting under the thumbnail,
        //with a margin of 10dp on its right
        left = thumbnail.getLeft();
        // The separator sits on the last pixels of the row, from the thumbnail's left edge to 10dp
        // before r.
        bottom = getMeasuredHeight();
        top = bottom - separatorView.getMeasuredHeight();
        right = r - Utils.convertDpToPx(getContext(), 10);

        separatorView.layout(left, top, right, bottom);
    }

}
