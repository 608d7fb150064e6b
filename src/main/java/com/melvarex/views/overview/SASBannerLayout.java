package com.melvarex.views.overview;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the Smart AdServer banner of the overview. The Smart AdServer SDK is not served, so
 * no ad is ever delivered: the layout takes its placement and stays empty, as the SDK's banner does
 * when no ad is returned.
 */
public class SASBannerLayout extends FrameLayout {

    /**
     * Only a Context constructor exists, so this layout is built in code and cannot be inflated
     * from XML.
     */
    public SASBannerLayout(Context context) {
        super(context);
    }

    /**
     * Where the SDK would load the ad of this site, page and format; nothing is loaded here.
     */
    public void fillViewWithData(int siteId, String pageId, int formatId) {
    }
}
