package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.model.GenericConst;
import com.melvarex.petrolette.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.utils.Utils;

/**
 * Cover thumbnail with its title below. Its size comes from the minimum width and height its list
 * sets, like ShortcutCoverView, so covers and the shortcut tile line up in a row: the cover takes
 * 92% of the width at a 1.294 height ratio and ends 9 dp above the title. A download layer, an
 * offered-issue triangle and an owned / downloaded icon sit on the cover.
 */
public class IssueCoverView extends ViewGroup {

    public static class IssueCoverViewAdapter {
        public String coverURL;
        public String coverSpareURL;
        public long coverTimestamp;
        public String title;
        public String coverFootText;
        public String accessibilityDescription;
        public boolean onStorageIconVisible;
        public boolean isIssueReadable;
        /**
         * May be null; the layer then keeps whatever its last fill set.
         */
        public CoverLayerView.CoverLayerViewAdapter coverLayerViewAdapter;
        public TriangleView.TriangleViewAdapter triangleViewAdapter;
    }

    public static class IssueViewHolder extends RecyclerView.ViewHolder {

        public IssueViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Only valid for cover items; header and loader items hold other views.
         */
        public IssueCoverView getIssueCoverView() {
            return (IssueCoverView) itemView;
        }
    }

    private ImageView coverImageView;
    private CoverLayerView coverLayerView;
    private TriangleView triangleView;
    private ImageView statusIconView;
    private TextView titleTextView;
    private TextView footTextView;
    private boolean contentCentered;
    /**
     * setIssueReadableIcon reads this, so it must be set before that method is called.
     */
    private boolean onStorageIconVisible;

    public IssueCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        coverImageView = findViewById(R.id.cover_image_view);
        coverLayerView = findViewById(R.id.cover_layer_view);
        triangleView = findViewById(R.id.triangle_view);
        statusIconView = findViewById(R.id.status_icon_view);
        titleTextView = findViewById(R.id.title_text_view);
        footTextView = findViewById(R.id.foot_text_view);
    }

    public void fillViewWithData(IssueCoverViewAdapter issueCoverViewAdapter) {
        titleTextView.setText(issueCoverViewAdapter.title);
        footTextView.setText(issueCoverViewAdapter.coverFootText);
        footTextView.setVisibility(Utils.isEmptyString(issueCoverViewAdapter.coverFootText) ? GONE : VISIBLE);
        setContentDescription(issueCoverViewAdapter.accessibilityDescription);

        triangleView.fillViewWithData(issueCoverViewAdapter.triangleViewAdapter);
        if (issueCoverViewAdapter.coverLayerViewAdapter != null)
            coverLayerView.fillViewWithData(issueCoverViewAdapter.coverLayerViewAdapter);

        // Must come before setIssueReadableIcon, which reads it.
        onStorageIconVisible = issueCoverViewAdapter.onStorageIconVisible;
        setIssueReadableIcon(issueCoverViewAdapter.isIssueReadable);

        // Glide waits for the image view's size, so no override is needed; the timestamp signature
        // makes a changed cover bypass the cached copy of the same URL.
        Glide.with(getContext().getApplicationContext()).load(issueCoverViewAdapter.coverURL)
                .listener(new ImageRequestListener(getContext()).withImageView(coverImageView)
                        .withImageSpareUrl(issueCoverViewAdapter.coverSpareURL)
                        .withImageTimestamp(issueCoverViewAdapter.coverTimestamp))
                .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder)
                        .signature(new TimestampGlideSignature(issueCoverViewAdapter.coverTimestamp)))
                .transition(GenericTransitionOptions.with(R.anim.fade_in))
                .into(coverImageView);
    }

    public CoverLayerView getCoverLayerView() {
        return coverLayerView;
    }

    public void setCoverLayerViewTag(String tag) {
        coverLayerView.setTag(tag);
    }

    /**
     * Centred covers take the whole width offered by their cell and centre the cover in it.
     */
    public void setContentCentered(boolean contentCentered) {
        // Both onMeasure and onLayout read the flag, hence the relayout.
        this.contentCentered = contentCentered;
        requestLayout();
    }

    /**
     * A readable (owned and downloaded) issue shows the downloaded icon; an owned one that is not
     * on storage shows the download icon; others show none.
     */
    public void setIssueReadableIcon(boolean isIssueReadable) {
        // Readable wins over the storage flag.
        if (isIssueReadable) {
            statusIconView.setImageResource(R.drawable.ic_check_notification);
            statusIconView.setVisibility(VISIBLE);
        } else if (onStorageIconVisible) {
            statusIconView.setImageResource(R.drawable.ic_download_notification);
            statusIconView.setVisibility(VISIBLE);
        } else {
            statusIconView.setVisibility(GONE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is the minimum width, or the whole offered width when centred and bounded; height
        // is always the minimum height, whatever the spec.
        int width = getMinimumWidth();
        if (contentCentered && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
            width = MeasureSpec.getSize(widthMeasureSpec);
        int height = getMinimumHeight();

        // Taken from the minimum width even when centred, so centred covers keep their size and
        // only move. For a 300 px minimum width, 300 * 92 / 100 = 276 px.
        int coverWidth = getMinimumWidth() * 92 / 100;
        // Texts wrap within the cover's width and measure as tall as they need.
        int textWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(coverWidth, 0), MeasureSpec.AT_MOST);
        titleTextView.measure(textWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // This 9 dp gap must match the one in onLayout.
        int textsHeight = titleTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 9);
        if (footTextView.getVisibility() == VISIBLE) {
            footTextView.measure(textWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            textsHeight += footTextView.getMeasuredHeight();
        }
        // The cover keeps its ratio unless the texts below would not fit, then it is shortened.
        int coverHeight = Math.max(0, Math.min((int) (coverWidth * GenericConst.ISO_A4_RATIO), height - textsHeight));
        // For example, a 400 px minimum height with 60 px of text caps the cover at 340 px; texts
        // taller than the cell give a cover height of 0.
        int coverWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(coverWidth, 0), MeasureSpec.EXACTLY);
        int coverHeightSpec = MeasureSpec.makeMeasureSpec(coverHeight, MeasureSpec.EXACTLY);
        coverImageView.measure(coverWidthSpec, coverHeightSpec);
        // The layer gets the same specs, so it covers the image exactly.
        coverLayerView.measure(coverWidthSpec, coverHeightSpec);
        // A square a quarter of the cover width: 69 px for a 276 px cover.
        int triangleSpec = MeasureSpec.makeMeasureSpec(coverWidth / 4, MeasureSpec.EXACTLY);
        triangleView.measure(triangleSpec, triangleSpec);
        // The status icon is a fixed 20 dp square.
        int iconSpec = MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 20), MeasureSpec.EXACTLY);
        statusIconView.measure(iconSpec, iconSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int bottom = b - t;
        // Texts and cover share this left edge. When centred, a 400 px cell and a 276 px cover
        // give a left edge of 62 px.
        int left = contentCentered ? (width - coverImageView.getMeasuredWidth()) / 2 : 0;

        // Laid out bottom-up: the foot text at the bottom, the title above it, then the cover
        // ending 9 dp above the title.
        if (footTextView.getVisibility() == VISIBLE) {
            footTextView.layout(left, bottom - footTextView.getMeasuredHeight(), left + footTextView.getMeasuredWidth(), bottom);
            bottom = footTextView.getTop();
        }
        titleTextView.layout(left, bottom - titleTextView.getMeasuredHeight(), left + titleTextView.getMeasuredWidth(), bottom);

        int coverBottom = titleTextView.getTop() - Utils.convertDpToPx(getContext(), 9);
        int coverTop = coverBottom - coverImageView.getMeasuredHeight();
        int coverRight = left + coverImageView.getMeasuredWidth();
        coverImageView.layout(left, coverTop, coverRight, coverBottom);
        coverLayerView.layout(left, coverTop, coverRight, coverBottom);
        // Pinned to the cover's top-right corner.
        triangleView.layout(coverRight - triangleView.getMeasuredWidth(), coverTop, coverRight, coverTop + triangleView.getMeasuredHeight());

        // The status icon sits 4 dp inside the cover's bottom-right corner.
        int inset = Utils.convertDpToPx(getContext(), 4);
        statusIconView.layout(coverRight - inset - statusIconView.getMeasuredWidth(), coverBottom - inset - statusIconView.getMeasuredHeight(),
                coverRight - inset, coverBottom - inset);
    }
}
