/*
 * Draws one row of a RecyclerView menu: either a header with a full-width separator on top and an
 * upper-cased title, or an option with an optional remote icon and a title. fillViewWithData sets
 * which child views are visible. onMeasure and onLayout then choose the header or option
 * arrangement from those visibilities alone, so data must be filled before the next measure pass.
 * Icons load through Glide in a posted step, sized to the icon's measured 26 dp square.
 */
package com.melvarex.views.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.petrolette.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;

public class PlusOptionView extends ViewGroup
{

    private ImageView iconImageView;
    private TextView optionTitleTextView;
    private TextView headerTitleTextView;
    private View separatorView;

    /**
     * Plain row data: isHeader picks the arrangement, headerTitle is used only by headers, and
     * iconURL and optionTitle only by options.
     */
    public static class PlusOptionViewAdapter {

        public boolean isHeader;
        public String headerTitle;

        public String iconURL;
        public String optionTitle;

    }

    /**
     * Holder for one menu row; getPlusOptionView's cast holds because the constructor accepts only
     * a PlusOptionView.
     */
    public static class PlusOptionViewHolder extends RecyclerView.ViewHolder {

        public PlusOptionViewHolder(PlusOptionView itemView)
        {
            super(itemView);
        }

        public PlusOptionView getPlusOptionView()
        {
            return (PlusOptionView)itemView;
        }

    }

    public PlusOptionView(Context context)
    {
        super(context);
    }
    public PlusOptionView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }
    public PlusOptionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        initView();
    }

    private void initView()
    {
        separatorView = findViewById(R.id.separator_line_view);
        headerTitleTextView = findViewById(R.id.header_title_text_view);
        iconImageView = findViewById(R.id.icon_image_view);
        optionTitleTextView = findViewById(R.id.option_title_text_view);
    }

    /**
     * The adapter must be non-null. Each call sets the visibility of all four children, so a
     * recycled row never keeps the arrangement of its previous data.
     */
    public void fillViewWithData(PlusOptionViewAdapter plusOptionViewAdapter)
    {
        if (plusOptionViewAdapter.isHeader)
        {
            // An empty header title hides the title view, so onMeasure and onLayout then treat the
            // row as an option row with no icon or title shown.
            if (Utils.isEmptyString(plusOptionViewAdapter.headerTitle))
            {
                headerTitleTextView.setVisibility(View.GONE);
            }
            else
            {
                headerTitleTextView.setVisibility(View.VISIBLE);
                // Upper-casing uses the default locale.
                headerTitleTextView.setText(plusOptionViewAdapter.headerTitle.toUpperCase());
            }

            separatorView.setVisibility(View.VISIBLE);
            iconImageView.setVisibility(View.GONE);
            optionTitleTextView.setVisibility(View.GONE);
        }
        else
        {
            separatorView.setVisibility(View.GONE);
            headerTitleTextView.setVisibility(View.GONE);
            optionTitleTextView.setVisibility(View.VISIBLE);

            optionTitleTextView.setText(plusOptionViewAdapter.optionTitle);
            // An empty URL hides the icon, and onLayout then starts the title 17 dp from the left
            // instead of after the icon.
            if (Utils.isEmptyString(plusOptionViewAdapter.iconURL))
            {
                iconImageView.setVisibility(View.GONE);
            }
            else
            {
                iconImageView.setVisibility(View.VISIBLE);

                // post defers the request to a later message on the UI thread so that the icon's
                // measured size can be passed to override. The application context means the
                // request is not tied to an activity's lifecycle. The placeholder shows until
                // loading ends, and ImageRequestListener receives the result.
                post(() ->
                        Glide.with(getContext().getApplicationContext())
                                .load(plusOptionViewAdapter.iconURL)
                                .listener(new ImageRequestListener(getContext()))
                                .apply(new RequestOptions()
                                        .placeholder(R.drawable.ic_icon_placeholder)
                                        .override(iconImageView.getMeasuredWidth(), iconImageView.getMeasuredHeight()))
                                .into(iconImageView));
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The width follows the parent; the parent's height is replaced by a value computed from
        // the content.
        int usingWidth = MeasureSpec.getSize(widthMeasureSpec);
        int usingHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (headerTitleTextView.getVisibility() == View.VISIBLE)
        {
            // The separator spans the row's width, already in pixels.
            separatorView.measure(MeasureSpec.makeMeasureSpec(usingWidth,
                    MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));

            headerTitleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            // Header rows are three title heights tall: a 48 px title gives 144 px and sits
            // centered with 48 px above and below it.
            usingHeight = 3 * headerTitleTextView.getMeasuredHeight();
        }
        else
        {
            // Option rows are twice this 26 dp size tall whether or not the icon shows; if 26 dp
            // is 78 px, the row is 156 px and the icon's top is at 39.
            int size = Utils.convertDpToPx(getContext(), 26);

            if (iconImageView.getVisibility() == View.VISIBLE)
            {
                iconImageView.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
            }

            // The option title is measured at its natural size and is not wrapped to the row
            // width.
            optionTitleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            usingHeight = 2 * size;
        }

        setMeasuredDimension(usingWidth, usingHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Vertical centering below uses the height that layout is given.
        int usingHeight = b - t;

        if (separatorView.getVisibility() == View.VISIBLE)
        {
            // The separator sits on the row's top edge at its measured size.
            separatorView.layout(0, 0,
                    0 + separatorView.getMeasuredWidth(),
                    0 + separatorView.getMeasuredHeight());
        }

        int localLeft;
        int localRight;
        int localTop;
        int localBottom;

        if (headerTitleTextView.getVisibility() == View.VISIBLE)
        {
            // Header titles are inset 20 dp from the left and centered vertically.
            localLeft = Utils.convertDpToPx(getContext(), 20);
            localTop = (usingHeight - headerTitleTextView.getMeasuredHeight()) / 2;
            localRight = localLeft + headerTitleTextView.getMeasuredWidth();
            localBottom = localTop + headerTitleTextView.getMeasuredHeight();

            headerTitleTextView.layout(localLeft, localTop, localRight, localBottom);
        }
        else
        {
            if (iconImageView.getVisibility() == View.VISIBLE)
            {
                localLeft = Utils.convertDpToPx(getContext(), 15);
                localTop = (usingHeight - iconImageView.getMeasuredHeight()) / 2;
                localRight = localLeft + iconImageView.getMeasuredWidth();
                localBottom = localTop + iconImageView.getMeasuredHeight();

                iconImageView.layout(localLeft, localTop, localRight, localBottom);
            }

            // getRight reads the icon's last layout; the next line overrides that value when the
            // icon is hidden, so a position left over from earlier data is not used.
            localLeft = iconImageView.getRight() + Utils.convertDpToPx(getContext(), 15);
            if (iconImageView.getVisibility() != View.VISIBLE)
                localLeft = Utils.convertDpToPx(getContext(), 17);

            localTop = (usingHeight - optionTitleTextView.getMeasuredHeight()) / 2;
            localRight = localLeft + optionTitleTextView.getMeasuredWidth();
            localBottom = localTop + optionTitleTextView.getMeasuredHeight();

            optionTitleTextView.layout(localLeft, localTop, localRight, localBottom);
        }
    }

}
