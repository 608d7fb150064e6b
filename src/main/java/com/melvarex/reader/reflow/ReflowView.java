package com.melvarex.reader.reflow;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.melvarex.petrolette.R;

import java.lang.ref.WeakReference;

/**
 * Root of the reflow screen: the article pager, the articles list container, the close, list and
 * zoom buttons, and the tutorial arrows and central hint. On a tablet in landscape the list stays
 * beside the pager; otherwise it is shown over the pager on demand.
 */
public class ReflowView extends RelativeLayout {

    /**
     * Receives the taps on the screen controls and the pager page changes (pager positions).
     */
    public interface ReflowViewCallback {
        void onListButtonClicked();
        void onArticlePageChanged(int newArticlePageIndex);
        void onClose();
        void onZoomInClicked();
        void onZoomOutClicked();
        void onArrowLeftClicked();
        void onArrowRightClicked();
    }

    /**
     * Starts empty, so taps before setReflowViewCallback are ignored. Being weak, the view does
     * not keep the callback alive. Its owner must hold it, or the callbacks silently stop.
     */
    private WeakReference<ReflowViewCallback> reflowViewCallbackWeakReference = new WeakReference<>(null);

    private ViewPager viewPager;
    private View listContainerView;
    private View leftArrowView;
    private View rightArrowView;
    private View tutorialCentralView;
    private boolean articlesListMustStayVisible;

    public ReflowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs only when the view is inflated from XML, and needs all the ids below in that layout.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        viewPager = findViewById(R.id.view_pager);
        listContainerView = findViewById(R.id.list_container);
        leftArrowView = findViewById(R.id.left_arrow_image_view);
        rightArrowView = findViewById(R.id.right_arrow_image_view);
        tutorialCentralView = findViewById(R.id.tutorial_central_view);

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (reflowViewCallbackWeakReference.get() != null) {
                    reflowViewCallbackWeakReference.get().onArticlePageChanged(position);
                }
            }
        });

        findViewById(R.id.close_button).setOnClickListener(v -> {
            if (reflowViewCallbackWeakReference.get() != null) {
                reflowViewCallbackWeakReference.get().onClose();
            }
        });
        findViewById(R.id.list_button).setOnClickListener(v -> {
            // The list button toggles the list, unless it must stay beside the pager.
            if (listContainerView.getVisibility() == VISIBLE) {
                // When the list must stay beside the pager, a tap on the list button while it is
                // visible does nothing.
                if (!articlesListMustStayVisible) {
                    hideArticlesListContainerView();
                }
            } else {
                // The callback fires only when the list is shown, never when it is hidden.
                listContainerView.setVisibility(VISIBLE);

                if (reflowViewCallbackWeakReference.get() != null) {
                    reflowViewCallbackWeakReference.get().onListButtonClicked();
                }
            }
        });
        findViewById(R.id.zoom_in_button).setOnClickListener(v -> {
            if (reflowViewCallbackWeakReference.get() != null) {
                reflowViewCallbackWeakReference.get().onZoomInClicked();
            }
        });
        findViewById(R.id.zoom_out_button).setOnClickListener(v -> {
            if (reflowViewCallbackWeakReference.get() != null) {
                reflowViewCallbackWeakReference.get().onZoomOutClicked();
            }
        });
        leftArrowView.setOnClickListener(v -> {
            if (reflowViewCallbackWeakReference.get() != null) {
                reflowViewCallbackWeakReference.get().onArrowLeftClicked();
            }
        });
        rightArrowView.setOnClickListener(v -> {
            if (reflowViewCallbackWeakReference.get() != null) {
                reflowViewCallbackWeakReference.get().onArrowRightClicked();
            }
        });
    }

    public void setReflowViewCallback(ReflowViewCallback reflowViewCallback) {
        reflowViewCallbackWeakReference = new WeakReference<>(reflowViewCallback);
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * On a tablet in landscape the list is shown beside the pager for good; otherwise it is hidden
     * until the list button is tapped.
     */
    public void resolveArticleListVisibilityForOrientation() {
        // Computed only here, so this must be called again after a rotation for the layout to
        // follow.
        articlesListMustStayVisible = getResources().getBoolean(R.bool.deviceIsATablet)
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        final LayoutParams pagerLayoutParams = (LayoutParams) viewPager.getLayoutParams();

        if (articlesListMustStayVisible) {
            // Places the pager after the list, side by side. Without the rule the pager spans the
            // full width and the list lies over it.
            pagerLayoutParams.addRule(END_OF, R.id.list_container);
            listContainerView.setVisibility(VISIBLE);
        } else {
            pagerLayoutParams.removeRule(END_OF);
            listContainerView.setVisibility(GONE);
        }

        // Setting the params back applies the changed rule; editing them in place does not trigger
        // a new layout.
        viewPager.setLayoutParams(pagerLayoutParams);
    }

    public boolean articlesListMustStayVisible() {
        return articlesListMustStayVisible;
    }

    public void hideArticlesListContainerView() {
        listContainerView.setVisibility(GONE);
    }

    /**
     * @param articleIndex a pager position; positions out of range go to the nearest end.
     */
    public void showHtmlPageAtIndex(int articleIndex) {
        // A change of position also fires onPageSelected, and so onArticlePageChanged.
        viewPager.setCurrentItem(articleIndex);
    }

    public void showTutorialArrows() {
        leftArrowView.setVisibility(VISIBLE);
        rightArrowView.setVisibility(VISIBLE);
    }

    public void hideTutorialArrows() {
        leftArrowView.setVisibility(GONE);
        rightArrowView.setVisibility(GONE);
    }

    public void showTutorialCentralView() {
        tutorialCentralView.setVisibility(VISIBLE);
    }

    public void hideTutorialCentralView() {
        tutorialCentralView.setVisibility(GONE);
    }
}
