/*
 * One page of the associated applications pager: after inflation it keeps references to its icon,
 * title and description views, and fillViewWithData copies an adapter into them and starts a Glide
 * load of the icon.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.petrolette.R;
import com.melvarex.utils.ImageRequestListener;

/**
 * One page of the associated applications pager: the application icon beside its name and
 * description. Its children come from overview_associated_applications_item.
 */
public class AssociatedApplicationsItemView extends LinearLayout {

    /**
     * Plain values supplied by the caller; nothing here validates them.
     */
    public static class AssociatedApplicationsItemViewAdapter {
        public String title;
        public String description;
        public String iconURL;
        public String accessibilityDescription;
    }

    private ImageView iconImageView;
    private TextView titleTextView;
    private TextView descriptionTextView;

    public AssociatedApplicationsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These lookups only work once inflation has finished, so fillViewWithData must not be
        // called before onFinishInflate.
        iconImageView = findViewById(R.id.icon_image_view);
        titleTextView = findViewById(R.id.title_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
    }

    public void fillViewWithData(AssociatedApplicationsItemViewAdapter associatedApplicationsItemViewAdapter) {
        titleTextView.setText(associatedApplicationsItemViewAdapter.title);
        descriptionTextView.setText(associatedApplicationsItemViewAdapter.description);
        // The accessibility text is set on the whole item, so screen readers read it as one
        // element.
        setContentDescription(associatedApplicationsItemViewAdapter.accessibilityDescription);
        // The placeholder icon shows while the image loads. Using the application context means
        // the request does not follow the activity lifecycle. Rebinding starts a new load into the
        // same ImageView.
        Glide.with(getContext().getApplicationContext()).load(associatedApplicationsItemViewAdapter.iconURL)
                .listener(new ImageRequestListener(getContext()).withImageView(iconImageView))
                .apply(new RequestOptions().placeholder(R.drawable.ic_icon_placeholder))
                .into(iconImageView);
    }
}
