/*
 * A table-of-contents row laid out by hand that shows either a theme heading or a title with a
 * description, depending on isHeader in the data object passed to fillViewWithData. onMeasure and
 * onLayout branch on that same stored object, so fillViewWithData must run before the first
 * measure pass. Children are stacked vertically and indented from the left by 2.5% of the row
 * width. The nested holder wraps the view for a RecyclerView.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;

/**
 * Une cellule de la table des matières
 */

public class IssueTableContentsItemView extends ViewGroup {

    private TextView themeTextView;
    private TextView titleTextView;
    private TextView descriptionTextView;
    /**
     * Holds the last bound data. Measure and layout read its isHeader, title and description to
     * choose their branch.
     */
    private IssueTableContentsItemViewAdapter issueTableContentsItemViewAdapter;

    public IssueTableContentsItemView(Context context) {
        super(context);
    }

    public IssueTableContentsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueTableContentsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        themeTextView = findViewById(R.id.theme_text_view);
        titleTextView = findViewById(R.id.title_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
    }

    public void fillViewWithData(IssueTableContentsItemViewAdapter issueTableContentsItemViewAdapter) {
        this.issueTableContentsItemViewAdapter = issueTableContentsItemViewAdapter;
        // Visibility is set for all three text views in both branches, so a view bound first as an
        // item and later as a header, or the other way round, shows only the right fields.
        if (issueTableContentsItemViewAdapter.isHeader) {
            themeTextView.setText(issueTableContentsItemViewAdapter.theme);
            //Visibles
            themeTextView.setVisibility(VISIBLE);
            //Invisibles
            titleTextView.setVisibility(GONE);
            descriptionTextView.setVisibility(GONE);
        }
        else {
            titleTextView.setText(issueTableContentsItemViewAdapter.title);
            descriptionTextView.setText(issueTableContentsItemViewAdapter.description);
            //Visibles
            themeTextView.setVisibility(GONE);
            titleTextView.setVisibility(VISIBLE);
            descriptionTextView.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = 0;
        // Height is each shown child's height plus the gap above it, plus a 15dp bottom margin. At
        // density 2, a 40px theme gives 40 + 60 + 30 = 130px. A 50px title with an 80px
        // description gives 50 + 30 + 80 + 30 + 30 = 220px.
        if (issueTableContentsItemViewAdapter.isHeader) {
            //Theme text view
            themeTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            parentHeight += themeTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 30);
        }
        else {
            //Title
            if (!Utils.isEmptyString(issueTableContentsItemViewAdapter.title)) {
                // Text may wrap within 95% of the row width. For a 400px row that is at most
                // 380px.
                titleTextView.measure(MeasureSpec.makeMeasureSpec(parentWidth * 95 / 100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                parentHeight += titleTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 15);
            }
            // An empty title takes no height, so onLayout places the description at the top.
            else titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
            //Description
            if (!Utils.isEmptyString(issueTableContentsItemViewAdapter.description)) {
                // An empty description is not measured here and adds no height.
                descriptionTextView.measure(MeasureSpec.makeMeasureSpec(parentWidth * 95 / 100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                parentHeight += descriptionTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 15);
            }
        }
        //Dernière marge
        parentHeight += Utils.convertDpToPx(getContext(), 15);
        // The width is the spec size whatever the spec mode, and the height is the sum computed
        // above.
        setMeasuredDimension(parentWidth, parentHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int parentWidth = r - l;
        if (issueTableContentsItemViewAdapter.isHeader) {
            //Theme text view
            int startMargin = parentWidth * 5 / 100;
            int le = startMargin/2;
            int ri = themeTextView.getMeasuredWidth() + startMargin / 2;
            // The 30dp top offset matches the 30dp counted above the theme in onMeasure.
            int to = Utils.convertDpToPx(getContext(), 30);
            int bo = to + themeTextView.getMeasuredHeight();
            themeTextView.layout(le, to, ri, bo);
        }
        else {
            //Title text view
            int startMargin = parentWidth * 5 / 100;
            int le = startMargin/2;
            int ri = titleTextView.getMeasuredWidth() + startMargin / 2;
            int to = Utils.convertDpToPx(getContext(), 15);
            int bo = to + titleTextView.getMeasuredHeight();
            titleTextView.layout(le, to, ri, bo);
            //Description text view
            le = startMargin/2;
            ri = descriptionTextView.getMeasuredWidth() + startMargin / 2;
            // With an empty title measured at 0x0, the title's bottom sits at 15dp, so the
            // description starts at 30dp. Its bottom then lands exactly at the 15dp + 15dp +
            // description height reserved in onMeasure.
            to = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
            bo = to + descriptionTextView.getMeasuredHeight();
            descriptionTextView.layout(le, to, ri, bo);
        }
    }

    /**
     * Plain data holder read by fillViewWithData, onMeasure and onLayout. isHeader decides whether
     * theme, or title and description, are used.
     */
    public static class IssueTableContentsItemViewAdapter {

        /**Adapte la vue selon qu'elle doit représenter un header ou un item.*/
        public boolean isHeader;

        /**Hint: le champ n'a pas besoin d'être rempli si isHeader est à false.*/
        public String theme;

        public String title;

        public String description;

    }

    public static class IssueTableContentsItemViewHolder extends RecyclerView.ViewHolder {

        public IssueTableContentsItemViewHolder(IssueTableContentsItemView itemView) {
            super(itemView);
        }

        /**
         * The cast always holds, because the constructor accepts only an
         * IssueTableContentsItemView.
         */
        public IssueTableContentsItemView getIssueTableContentsItemView() {
            return (IssueTableContentsItemView)itemView;
        }

    }

}
