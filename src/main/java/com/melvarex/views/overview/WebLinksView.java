/*
 * Renders a titled vertical list in which child 0 is a fixed title TextView and every later child
 * is a link row. Each fillViewWithData call removes all rows after the title and rebuilds one row
 * per stored link, in the order the links were added to the adapter. Each row gets a Glide-loaded
 * icon and a label from the pair stored by addWebLink. A tap passes this view's string tag and the
 * row index to a weakly held callback, and nothing is reported while none is set or after it has
 * been collected.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.petrolette.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * List of web links under a title, one row (icon and label) per link. A tap reports the identifier
 * stored as the view_tag_key tag and the link's index in the order the links were added.
 */
public class WebLinksView extends LinearLayout {

    public static class WebLinksViewAdapter {
        public String title;
        /**
         * Each entry is a two-element array: index 0 holds the icon URL and index 1 the label.
         * Being private, it can only be filled from outside this file through addWebLink, which
         * keeps that pair shape.
         */
        private final List<String[]> webLinks = new ArrayList<>();

        public void addWebLink(String iconURL, String label) {
            webLinks.add(new String[]{iconURL, label});
        }
    }

    public interface WebLinksViewCallback {
        void onWebLinkClicked(String identifier, int actionIndex);
    }

    private final TextView titleTextView;
    /**
     * Held weakly, so the caller must keep its own reference for taps to keep being reported.
     */
    private WeakReference<WebLinksViewCallback> webLinksViewCallbackWeakReference = new WeakReference<>(null);

    public WebLinksView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        titleTextView = new TextView(context);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        int padding = Utils.convertDpToPx(context, 10);
        // No bottom padding, because the first row's own top padding separates it from the title.
        titleTextView.setPadding(padding, padding, padding, 0);
        addView(titleTextView);
    }

    public void setWebLinksViewCallback(WebLinksViewCallback webLinksViewCallback) {
        webLinksViewCallbackWeakReference = new WeakReference<>(webLinksViewCallback);
    }

    public void fillViewWithData(WebLinksViewAdapter webLinksViewAdapter) {
        titleTextView.setText(webLinksViewAdapter.title);
        // An empty title hides the TextView but keeps it as child 0, so the row removal below
        // still skips the right child.
        titleTextView.setVisibility(Utils.isEmptyString(webLinksViewAdapter.title) ? GONE : VISIBLE);
        // Rows follow the title, which stays the first child.
        removeViews(1, getChildCount() - 1);

        int padding = Utils.convertDpToPx(getContext(), 10);
        int iconSize = Utils.convertDpToPx(getContext(), 26);
        // Example: with three links, removeViews leaves only the title, and this loop adds rows as
        // children 1 to 3 with actionIndex 0 to 2.
        for (int i = 0; i < webLinksViewAdapter.webLinks.size(); i++) {
            String[] webLink = webLinksViewAdapter.webLinks.get(i);
            LinearLayout rowLayout = new LinearLayout(getContext());
            rowLayout.setGravity(Gravity.CENTER_VERTICAL);
            rowLayout.setPadding(padding, padding, padding, padding);

            ImageView iconImageView = new ImageView(getContext());
            // The icon is fixed at 26 dp square, whatever the size of the source image.
            rowLayout.addView(iconImageView, new LayoutParams(iconSize, iconSize));
            Glide.with(getContext().getApplicationContext()).load(webLink[0])
                    .listener(new ImageRequestListener(getContext()).withImageView(iconImageView))
                    .apply(new RequestOptions().placeholder(R.drawable.ic_icon_placeholder))
                    .into(iconImageView);

            TextView labelTextView = new TextView(getContext());
            labelTextView.setPadding(padding, 0, 0, 0);
            labelTextView.setText(webLink[1]);
            rowLayout.addView(labelTextView);

            // Copied into a final local because the lambda cannot capture the changing loop
            // variable. Each row keeps its own index.
            final int actionIndex = i;
            // The identifier is read from this view's tag at tap time, not from the row, so all
            // rows report the same identifier and differ only by index. The tag must be a String
            // or the cast throws.
            rowLayout.setOnClickListener(v -> {
                if (webLinksViewCallbackWeakReference.get() != null)
                    webLinksViewCallbackWeakReference.get().onWebLinkClicked((String) getTag(R.string.view_tag_key), actionIndex);
            });
            addView(rowLayout);
        }
    }
}
