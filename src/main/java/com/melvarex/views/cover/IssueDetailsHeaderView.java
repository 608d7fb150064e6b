/*
 * Lays out the header of an issue detail screen: a centered cover with an overlay layer above an
 * animated backdrop, then the title and date, an optional availability line, a row of up to three
 * icon buttons and a vertical stack of action buttons. Callers pass a HeaderViewAdapter to
 * bindAdapterToView, which on a later UI-thread turn loads the cover with Glide, fills the texts
 * and switches optional views on or off. onMeasure adds the heights of the visible children into
 * one column, and onLayout places them top to bottom with gaps that must match the ones onMeasure
 * reserved. Taps on the cover and every button go through one listener to a weakly held
 * HeaderViewCallback.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.model.GenericConst;
import com.melvarex.petrolette.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.views.widget.AnimatedBackgroundView;

import java.lang.ref.WeakReference;

import static com.melvarex.utils.Utils.convertDpToPx;
import static com.melvarex.utils.Utils.isEmptyString;
import static java.lang.Math.max;

public class IssueDetailsHeaderView extends ViewGroup {
    private AnimatedBackgroundView animatedBackgroundView;
    private ImageView coverImageView;
    private CoverLayerView coverLayerView;
    private TextView issueTitleTextView;
    private TextView issueDateTextView;
    private TextView enrichedTextView;
    private View extractButton;
    private View tableOfContentsButton;
    private View shareButton;
    private TextView mainActionTextView;
    private TextView subscribeTextView;
    private TextView signInTextView;
    /**
     * Holds the callback weakly, so the host must keep its own strong reference to it, or taps are
     * silently dropped once the host is collected.
     */
    private WeakReference<HeaderViewCallback> headerViewCallbackWeakReference;

    /**
     * Shared by the cover and all six buttons; it picks the callback method by the tapped view's
     * id. A cleared or never-set reference makes every tap a no-op.
     */
    private final View.OnClickListener onClickListener = view -> {
        if (headerViewCallbackWeakReference.get() == null) return;

        if (view.getId() == R.id.cover_image_view) {
            headerViewCallbackWeakReference.get().onCoverPressed();
        } else if (view.getId() == R.id.extract_button) {
            headerViewCallbackWeakReference.get().onExtractButtonPressed();
        } else if (view.getId() == R.id.contents_button) {
            headerViewCallbackWeakReference.get().onTableOfContentsButtonPressed();
        } else if (view.getId() == R.id.share_button) {
            headerViewCallbackWeakReference.get().onShareButtonPressed();
        } else if (view.getId() == R.id.main_action_button) {
            headerViewCallbackWeakReference.get().onMainActionButtonPressed();
        } else if (view.getId() == R.id.subscribe_button) {
            headerViewCallbackWeakReference.get().onSubscribeButtonPressed();
        } else if (view.getId() == R.id.sign_in_button) {
            headerViewCallbackWeakReference.get().onSignInButtonPressed();
        }
    };

    public IssueDetailsHeaderView(Context context) {
        super(context);
    }

    public IssueDetailsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueDetailsHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The child fields are null until this runs, so bindAdapterToView, onMeasure and onLayout all
     * depend on inflation having finished first.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        animatedBackgroundView = findViewById(R.id.animated_background_view);
        coverImageView = findViewById(R.id.cover_image_view);
        coverImageView.setOnClickListener(onClickListener);
        coverLayerView = findViewById(R.id.cover_layer_view);
        // The overlay on this header is always drawn at the large cover size.
        coverLayerView.setCoverSize(CoverSize.LARGE);
        issueTitleTextView = findViewById(R.id.issue_title_text_view);
        issueDateTextView = findViewById(R.id.issue_date_text_view);
        enrichedTextView = findViewById(R.id.enriched_text_view);
        extractButton = findViewById(R.id.extract_button);
        extractButton.setOnClickListener(onClickListener);
        tableOfContentsButton = findViewById(R.id.contents_button);
        tableOfContentsButton.setOnClickListener(onClickListener);
        shareButton = findViewById(R.id.share_button);
        shareButton.setOnClickListener(onClickListener);
        mainActionTextView = findViewById(R.id.main_action_button);
        mainActionTextView.setOnClickListener(onClickListener);
        subscribeTextView = findViewById(R.id.subscribe_button);
        subscribeTextView.setOnClickListener(onClickListener);
        signInTextView = findViewById(R.id.sign_in_button);
        signInTextView.setOnClickListener(onClickListener);

        // An empty reference rather than null, so the listener's get() check works before any
        // callback is set.
        headerViewCallbackWeakReference = new WeakReference<>(null);
    }

    public CoverLayerView getCoverLayerView() {
        return coverLayerView;
    }

    /**
     * Replacing the reference drops the previous callback; passing null turns all taps into
     * no-ops.
     */
    public void setHeaderViewCallback(HeaderViewCallback headerViewCallback) {
        headerViewCallbackWeakReference = new WeakReference<>(headerViewCallback);
    }

    /**
     * Changes only the text; whether the main action button shows is still decided by the adapter
     * bound last.
     */
    public void setMainActionText(String text) {
        mainActionTextView.setText(text);
    }

    /**
     * Deferred with post so the binding runs on the UI thread after work already queued, such as a
     * pending layout pass. The internal method reads the cover's measured width, which is zero
     * before the first measure.
     */
    public void bindAdapterToView(HeaderViewAdapter headerViewAdapter) {
        post(() -> bindAdapterToViewInternal(headerViewAdapter));
    }

    private void bindAdapterToViewInternal(HeaderViewAdapter headerViewAdapter) {

        // Both Glide requests below are sized from this width, so the cover must already be
        // measured when this runs.
        int coverWidth = coverImageView.getMeasuredWidth();
        // One action is shared by the full-size and thumbnail requests, so whichever succeeds
        // first clips the cover to its bounds.
        Runnable onSuccessAction = () -> {
            // Clip the outline to the view bounds once an image is loaded
            coverImageView.setOutlineProvider(ViewOutlineProvider.BOUNDS);
        };

        // The requested image height is 1.65 times the width, for example 400 px wide gives a 660
        // px request.
        int coverHeight = (int)(coverWidth * 1.65);

        // Built from the application context, so the request follows the application's lifecycle
        // rather than the hosting screen's. The thumbnail from placeHolderUrl can show while the
        // full cover loads, and the spare URL and timestamp go to the listener of the main request
        // only. Both requests carry a signature built from coverTimestamp.
        Glide.with(getContext().getApplicationContext()).load(headerViewAdapter.coverUrl)
                .listener(new ImageRequestListener(getContext()).withImageView(coverImageView).withImageSpareUrl(headerViewAdapter.coverSpareUrl).withImageTimestamp(headerViewAdapter.coverTimestamp).withOnSuccessAction(onSuccessAction))
                .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder).override(coverImageView.getMeasuredWidth(), coverHeight).signature(new TimestampGlideSignature(headerViewAdapter.coverTimestamp)))
                .thumbnail(Glide.with(getContext().getApplicationContext()).load(headerViewAdapter.placeHolderUrl)
                        .listener(new ImageRequestListener(getContext()).withOnSuccessAction(onSuccessAction))
                        .apply(new RequestOptions().override(coverImageView.getMeasuredWidth(), coverHeight).signature(new TimestampGlideSignature(headerViewAdapter.coverTimestamp))))
                .transition(GenericTransitionOptions.with(R.anim.fade_in))
                .into(coverImageView);

        // With no overlay data the overlay keeps whatever it showed before.
        if (headerViewAdapter.coverLayerViewAdapter != null) {
            coverLayerView.fillViewWithData(headerViewAdapter.coverLayerViewAdapter);
        }
        animatedBackgroundView.displayBackgroundImageWithUrl(headerViewAdapter.coverUrl, headerViewAdapter.coverTimestamp, false);
        issueTitleTextView.setText(headerViewAdapter.title);
        issueDateTextView.setText(headerViewAdapter.date);

        // Chooses the availability line: with both flags the two labels are merged through the
        // pattern string, with one flag that label alone, with neither the text stays empty and
        // the view is left untouched.
        String enrichedTextViewText = "";
        if (headerViewAdapter.enrichmentAvailable && headerViewAdapter.reflowAvailable) {
            enrichedTextViewText = getContext().getString(R.string.enrichment_pattern, getContext().getString(R.string.enriched_edition), getContext().getString(R.string.reflow_available));
        } else if (headerViewAdapter.enrichmentAvailable) {
            enrichedTextViewText = getContext().getString(R.string.enriched_edition);
        } else if (headerViewAdapter.reflowAvailable) {
            enrichedTextViewText = getContext().getString(R.string.reflow_available);
        }
        if (!isEmptyString(enrichedTextViewText)) {
            enrichedTextView.setVisibility(VISIBLE);
            enrichedTextView.setText(enrichedTextViewText);
        }
        // These optional views are only switched on here; rebinding never hides one that is
        // already visible, unlike the subscribe and sign-in buttons below, which are set both
        // ways.
        if (headerViewAdapter.extractAvailable) {
            extractButton.setVisibility(VISIBLE);
        }
        if (headerViewAdapter.tableOfContentsAvailable) {
            tableOfContentsButton.setVisibility(VISIBLE);
        }
        if (headerViewAdapter.mainActionAvailable) {
            mainActionTextView.setVisibility(VISIBLE);
            mainActionTextView.setText(headerViewAdapter.mainAction);
            // A colour of -1 keeps the button's own background tint; any other value recolours it
            // with SRC_IN.
            if (headerViewAdapter.actionButtonsColor != -1) {
                mainActionTextView.getBackground().setColorFilter(headerViewAdapter.actionButtonsColor, PorterDuff.Mode.SRC_IN);
            }
        }
        if (headerViewAdapter.subscriptionAvailable) {
            subscribeTextView.setVisibility(VISIBLE);
            changeButtonColorIfNeeded(headerViewAdapter, subscribeTextView);
        } else {
            subscribeTextView.setVisibility(GONE);
        }
        if (headerViewAdapter.signInAvailable) {
            signInTextView.setVisibility(VISIBLE);
            changeButtonColorIfNeeded(headerViewAdapter, signInTextView);
        } else {
            signInTextView.setVisibility(GONE);
        }

        // The whole header gets one spoken description from the adapter.
        setContentDescription(headerViewAdapter.accessibilityDescription);
    }

    /**
     * Recolours an outlined button's text and its 1 dp stroke. The button's background must be a
     * RippleDrawable holding a GradientDrawable layer with id shape, or the casts throw.
     */
    private void changeButtonColorIfNeeded(HeaderViewAdapter headerViewAdapter, TextView button) {
        if (headerViewAdapter.actionButtonsColor == -1) return;

        button.setTextColor(headerViewAdapter.actionButtonsColor);
        GradientDrawable drawable = (GradientDrawable) ((RippleDrawable)button.getBackground()).findDrawableByLayerId(R.id.shape);
        drawable.setStroke(convertDpToPx(getContext(), 1), headerViewAdapter.actionButtonsColor);

    }

    /**
     * Measures a single column: the height is built up from the children, ignoring the height
     * spec, and the width is whatever size the width spec carries.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int screenWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int minimumHeight = getMinimumHeight();
        // Starts with a top gap of one tenth of the minimum height, the space above the cover in
        // portrait.
        int currentHeight = minimumHeight/10;

        int imagePreferredWidth;
        // In landscape the cover takes a fixed fraction of the width, for example 1000 px gives a
        // 381 px cover; in portrait the width is divided by the ratio constant.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            imagePreferredWidth = (int) (screenWidth * 0.381966011231047);
        } else {
            imagePreferredWidth = (int) (screenWidth / GenericConst.GOLDEN_RATIO);
        }
        // The cover's width is fixed, while its height may not exceed the minimum height.
        coverImageView.measure(MeasureSpec.makeMeasureSpec(imagePreferredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(minimumHeight, MeasureSpec.AT_MOST));
        currentHeight += coverImageView.getMeasuredHeight();
        // The overlay is given exactly the cover's measured size so it can lie over it.
        if (coverLayerView.getVisibility() == VISIBLE) {
            coverLayerView.measure(MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }

        // The backdrop spans the full width but is capped at the cover's height, or nine tenths of
        // it in landscape, for example 600 px becomes 540 px. It is not added to the total because
        // it sits behind the cover at the top.
        int animatedBackgroundHeight = coverImageView.getMeasuredHeight();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            animatedBackgroundHeight = coverImageView.getMeasuredHeight() * 9 / 10;
        }

        animatedBackgroundView.measure(MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(animatedBackgroundHeight, MeasureSpec.AT_MOST));

        // The title may use at most nine tenths of the width. Adding one and a half times its
        // height leaves the half-height gap onLayout puts above it; the date below follows the
        // same rule.
        issueTitleTextView.measure(MeasureSpec.makeMeasureSpec(screenWidth*9/10, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        currentHeight += issueTitleTextView.getMeasuredHeight()*3/2;

        issueDateTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        currentHeight += issueDateTextView.getMeasuredHeight()*3/2;

        if (enrichedTextView.getVisibility() == VISIBLE) {
            enrichedTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Twice the height: one height of gap above the line and one for the line itself,
            // matching onLayout.
            currentHeight += enrichedTextView.getMeasuredHeight() * 2;
        }
        if (extractButton.getVisibility() == VISIBLE) {
            extractButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        if (tableOfContentsButton.getVisibility() == VISIBLE) {
            tableOfContentsButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        if (shareButton.getVisibility() == VISIBLE) {
            shareButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // Reserves the icon row as the share button's height plus the 20 dp offset onLayout puts
        // above the row; the other icons do not add height.
        currentHeight += shareButton.getMeasuredHeight() + convertDpToPx(getContext(), 20);

        // Action buttons start as wide as the cover and are 40 dp tall with 15 dp gaps, or 43 dp
        // and 25 dp on tablets.
        int buttonPreferredWidth = coverImageView.getMeasuredWidth();
        int buttonPreferredHeight = convertDpToPx(getContext(), 40);
        int verticalMargin = convertDpToPx(getContext(), 15);
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            buttonPreferredHeight = convertDpToPx(getContext(), 43);
            verticalMargin = convertDpToPx(getContext(), 25);
        }

        // Sign-in is first measured at its natural size so a wider label widens the shared button
        // width. It is measured here before the main action and subscribe buttons so they get the
        // same width.
        if (signInTextView.getVisibility() == VISIBLE) {
            signInTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            buttonPreferredWidth = max(buttonPreferredWidth, signInTextView.getMeasuredWidth());
            signInTextView.measure(MeasureSpec.makeMeasureSpec(buttonPreferredWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(buttonPreferredHeight, MeasureSpec.EXACTLY));
            currentHeight += signInTextView.getMeasuredHeight() + verticalMargin;
        }
        if (mainActionTextView.getVisibility() == VISIBLE) {
            mainActionTextView.measure(MeasureSpec.makeMeasureSpec(buttonPreferredWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(buttonPreferredHeight, MeasureSpec.EXACTLY));
            // The main action carries an extra 5 dp above it, the same offset onLayout adds.
            currentHeight += mainActionTextView.getMeasuredHeight() + verticalMargin + convertDpToPx(getContext(), 5);
        }
        if (subscribeTextView.getVisibility() == VISIBLE) {
            subscribeTextView.measure(MeasureSpec.makeMeasureSpec(buttonPreferredWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(buttonPreferredHeight, MeasureSpec.EXACTLY));
            currentHeight += subscribeTextView.getMeasuredHeight() + verticalMargin;
        }

        // Leaves 30 dp below the last button.
        currentHeight += convertDpToPx(getContext(), 30);

        setMeasuredDimension(screenWidth, currentHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed in this view's own coordinates, so only the width is needed.
        final int parentWidth = r - l;

        // The backdrop is pinned at the top-left at its measured size, behind the cover.
        animatedBackgroundView.layout(0, 0, animatedBackgroundView.getMeasuredWidth(), animatedBackgroundView.getMeasuredHeight());

        int imageLayoutPositionX = (parentWidth - coverImageView.getMeasuredWidth()) / 2;
        // The cover sits one tenth of the minimum height down in portrait and one twentieth in
        // landscape, within the gap onMeasure reserved.
        int imageLayoutPositionY = getMinimumHeight()/10;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) imageLayoutPositionY = getMinimumHeight()/20;
        int imageLayoutPositionR = imageLayoutPositionX + coverImageView.getMeasuredWidth();
        int imageLayoutPositionB = imageLayoutPositionY + coverImageView.getMeasuredHeight();
        coverImageView.layout(imageLayoutPositionX, imageLayoutPositionY, imageLayoutPositionR, imageLayoutPositionB);

        if (coverLayerView.getVisibility() == VISIBLE) {
            coverLayerView.layout(imageLayoutPositionX, imageLayoutPositionY, imageLayoutPositionR, imageLayoutPositionB);
        }

        // Title, date and availability line are each centered horizontally; the title sits half
        // its height below the cover and the date half its height below the title.
        int titleLayoutPositionX = (parentWidth - issueTitleTextView.getMeasuredWidth()) / 2;
        int titleLayoutPositionY = coverImageView.getBottom() + issueTitleTextView.getMeasuredHeight()/2;
        int titleLayoutPositionR = titleLayoutPositionX + issueTitleTextView.getMeasuredWidth();
        int titleLayoutPositionB = titleLayoutPositionY + issueTitleTextView.getMeasuredHeight();
        issueTitleTextView.layout(titleLayoutPositionX, titleLayoutPositionY, titleLayoutPositionR, titleLayoutPositionB);

        int dateLayoutPositionX = (parentWidth - issueDateTextView.getMeasuredWidth()) / 2;
        int dateLayoutPositionY = issueTitleTextView.getBottom() + issueDateTextView.getMeasuredHeight()/2;
        int dateLayoutPositionR = dateLayoutPositionX + issueDateTextView.getMeasuredWidth();
        int dateLayoutPositionB = dateLayoutPositionY + issueDateTextView.getMeasuredHeight();
        issueDateTextView.layout(dateLayoutPositionX, dateLayoutPositionY, dateLayoutPositionR, dateLayoutPositionB);

        int buttonsLayoutPositionY = issueDateTextView.getBottom();
        if (enrichedTextView.getVisibility() == VISIBLE) {
            int enrichedLayoutPositionX = (parentWidth - enrichedTextView.getMeasuredWidth()) / 2;
            // Placed one line-height below the date, the gap onMeasure reserved by counting this
            // line twice.
            int enrichedLayoutPositionY = buttonsLayoutPositionY + enrichedTextView.getMeasuredHeight();
            int enrichedLayoutPositionR = enrichedLayoutPositionX + enrichedTextView.getMeasuredWidth();
            int enrichedLayoutPositionB = enrichedLayoutPositionY + enrichedTextView.getMeasuredHeight();
            enrichedTextView.layout(enrichedLayoutPositionX, enrichedLayoutPositionY, enrichedLayoutPositionR, enrichedLayoutPositionB);
        }
        // The icon row starts below whichever of the date and the availability line ends lower.
        buttonsLayoutPositionY = max(buttonsLayoutPositionY, enrichedTextView.getBottom());

        // Starts at one so the width is cut into one more slot than there are visible icons,
        // keeping the outer ones off the edges. With three icons in 1200 px the divisor is 4.
        int totalButtonsVisible = 1;
        if (extractButton.getVisibility() == VISIBLE) totalButtonsVisible++;
        if (tableOfContentsButton.getVisibility() == VISIBLE) totalButtonsVisible++;
        if (shareButton.getVisibility() == VISIBLE) totalButtonsVisible++;

        if (extractButton.getVisibility() == VISIBLE) {
            // The extract icon is centered at the first slot boundary, 1200 / 4 = 300 px in the
            // three-icon example.
            int extractButtonLayoutPositionX = parentWidth/totalButtonsVisible - extractButton.getMeasuredWidth()/2;
            int extractButtonLayoutPositionY = buttonsLayoutPositionY + convertDpToPx(getContext(), 20);
            int extractButtonLayoutPositionR = extractButtonLayoutPositionX + extractButton.getMeasuredWidth();
            int extractButtonLayoutPositionB = extractButtonLayoutPositionY + extractButton.getMeasuredHeight();
            extractButton.layout(extractButtonLayoutPositionX, extractButtonLayoutPositionY, extractButtonLayoutPositionR, extractButtonLayoutPositionB);
        }
        if (tableOfContentsButton.getVisibility() == VISIBLE) {
            // Centered one slot to the right of the extract icon's center, for example 300 + 300 =
            // 600 px.
            int tableOfContentsButtonLayoutPositionX = extractButton.getLeft() + extractButton.getMeasuredWidth()/2 + parentWidth/totalButtonsVisible - tableOfContentsButton.getMeasuredWidth()/2;
            int tableOfContentsButtonLayoutPositionY = buttonsLayoutPositionY + convertDpToPx(getContext(), 20);
            int tableOfContentsButtonLayoutPositionR = tableOfContentsButtonLayoutPositionX + tableOfContentsButton.getMeasuredWidth();
            int tableOfContentsButtonLayoutPositionB = tableOfContentsButtonLayoutPositionY + tableOfContentsButton.getMeasuredHeight();
            tableOfContentsButton.layout(tableOfContentsButtonLayoutPositionX, tableOfContentsButtonLayoutPositionY, tableOfContentsButtonLayoutPositionR ,tableOfContentsButtonLayoutPositionB);
        }
        if (shareButton.getVisibility() == VISIBLE) {
            // Centered one slot to the right of whichever earlier icon center lies further right,
            // for example max(300, 600) + 300 = 900 px.
            int shareButtonLayoutPositionX = max(extractButton.getRight() - extractButton.getMeasuredWidth()/2, tableOfContentsButton.getRight() - tableOfContentsButton.getMeasuredWidth()/2) + parentWidth/totalButtonsVisible - shareButton.getMeasuredWidth()/2;
            int shareButtonLayoutPositionY = buttonsLayoutPositionY + convertDpToPx(getContext(), 20);
            int shareButtonLayoutPositionR = shareButtonLayoutPositionX + shareButton.getMeasuredWidth();
            int shareButtonLayoutPositionB = shareButtonLayoutPositionY + shareButton.getMeasuredHeight();
            shareButton.layout(shareButtonLayoutPositionX, shareButtonLayoutPositionY, shareButtonLayoutPositionR, shareButtonLayoutPositionB);
        }

        // The action stack starts below the share button and uses the same margins as onMeasure.
        int buttonLayoutPositionY = shareButton.getBottom();
        int verticalMargin = convertDpToPx(getContext(), 15);
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            verticalMargin = convertDpToPx(getContext(), 25);
        }
        // Laid out in the order main action, subscribe, sign-in; each centered button moves the
        // running bottom down so the next one follows it.
        if (mainActionTextView.getVisibility() == VISIBLE) {
            int mainActionButtonLayoutPositionX = (parentWidth - mainActionTextView.getMeasuredWidth()) / 2;
            int mainActionButtonLayoutPositionY = buttonLayoutPositionY + verticalMargin + convertDpToPx(getContext(), 5);
            int mainActionButtonLayoutPositionR = mainActionButtonLayoutPositionX + mainActionTextView.getMeasuredWidth();
            int mainActionButtonLayoutPositionB = mainActionButtonLayoutPositionY + mainActionTextView.getMeasuredHeight();
            mainActionTextView.layout(mainActionButtonLayoutPositionX, mainActionButtonLayoutPositionY, mainActionButtonLayoutPositionR, mainActionButtonLayoutPositionB);
            buttonLayoutPositionY = mainActionTextView.getBottom();
        }
        if (subscribeTextView.getVisibility() == VISIBLE) {
            int subscribeButtonLayoutPositionX = (parentWidth - subscribeTextView.getMeasuredWidth()) / 2;
            int subscribeButtonLayoutPositionY = buttonLayoutPositionY + verticalMargin;
            int subscribeButtonLayoutPositionR = subscribeButtonLayoutPositionX + subscribeTextView.getMeasuredWidth();
            int subscribeButtonLayoutPositionB = subscribeButtonLayoutPositionY + subscribeTextView.getMeasuredHeight();
            subscribeTextView.layout(subscribeButtonLayoutPositionX, subscribeButtonLayoutPositionY, subscribeButtonLayoutPositionR, subscribeButtonLayoutPositionB);
            buttonLayoutPositionY = subscribeTextView.getBottom();
        }
        if (signInTextView.getVisibility() == VISIBLE) {
            int signInButtonLayoutPositionX = (parentWidth - signInTextView.getMeasuredWidth()) / 2;
            int signInButtonLayoutPositionY = buttonLayoutPositionY + verticalMargin;
            int signInButtonLayoutPositionR = signInButtonLayoutPositionX + signInTextView.getMeasuredWidth();
            int signInButtonLayoutPositionB = signInButtonLayoutPositionY + signInTextView.getMeasuredHeight();
            signInTextView.layout(signInButtonLayoutPositionX, signInButtonLayoutPositionY, signInButtonLayoutPositionR, signInButtonLayoutPositionB);
        }

    }

    /**
     * A plain data holder read once per bind. A colour of -1 leaves the action buttons' default
     * styling, and coverTimestamp feeds both Glide signatures and the animated backdrop.
     */
    public static class HeaderViewAdapter{
        public String coverUrl;
        public String coverSpareUrl;
        public String placeHolderUrl;
        public long coverTimestamp;
        public String title;
        public String date;
        public CoverLayerView.CoverLayerViewAdapter coverLayerViewAdapter;
        public boolean enrichmentAvailable;
        public boolean reflowAvailable;
        public boolean extractAvailable;
        public boolean tableOfContentsAvailable;
        public boolean mainActionAvailable;
        public String mainAction;
        public boolean subscriptionAvailable;
        public boolean signInAvailable;
        public String accessibilityDescription;
        public int actionButtonsColor;
    }

    /**
     * Receives the taps routed by the shared listener, one method per tappable view; it is held
     * weakly by the header.
     */
    public interface HeaderViewCallback {
        void onCoverPressed();
        void onExtractButtonPressed();
        void onTableOfContentsButtonPressed();
        void onShareButtonPressed();
        void onMainActionButtonPressed();
        void onSubscribeButtonPressed();
        void onSignInButtonPressed();
    }
}
