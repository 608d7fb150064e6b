/*
 * Lays out a consent screen of three stacked sections: tracking, analytics and reporting. Each
 * section has a title, an on/off switch beside it and a description below, and 1 dp separators
 * follow the first two descriptions. bindAdapterToView fills the texts and switch states from a
 * ConsentViewAdapter and can hide the tracking section. onMeasure and onLayout then place every
 * child by hand, and titles and descriptions share a left edge taken from the analytics
 * description's width. Switch changes go through one shared listener to a weakly held
 * ConsentViewCallback, so onFinishInflate must have run before binding, measuring or setting the
 * callback.
 */
package com.melvarex.views.plus;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

public class ConsentView extends ViewGroup
{
    /**
     * These child references stay null until initView runs from onFinishInflate; bind, measure and
     * layout all use them without null checks.
     */
    private TextView trackingTitleTextView;
    private TextView trackingDescriptionTextView;
    private SwitchCompat trackingSwitch;
    private View separatorView1;
    private TextView analyticsTitleTextView;
    private TextView analyticsDescriptionTextView;
    private SwitchCompat analyticsSwitch;
    private View separatorView2;
    private TextView reportingTitleTextView;
    private TextView reportingDescriptionTextView;
    private SwitchCompat reportingSwitch;

    /**
     * Held weakly, so this view does not keep its owner alive; the owner must keep its own strong
     * reference, or switch events stop once the callback is collected.
     */
    private WeakReference<ConsentViewCallback> consentViewCallbackWeakReference;

    /**
     * Plain data passed to bindAdapterToView. trackingEnabled decides whether the whole tracking
     * section is shown, the three description strings go through Utils.textFromHtml before
     * display, and the three checked flags set the switches.
     */
    public static class ConsentViewAdapter {

        public boolean trackingEnabled;

        public String trackingDescription;
        public boolean trackingChecked;

        public String analyticsDescription;
        public boolean analyticsChecked;

        public String reportingDescription;
        public boolean reportingChecked;

    }

    /**
     * Receives the new checked state of one switch per method, dispatched by the shared listener
     * at the end of the class.
     */
    public interface ConsentViewCallback {
        void onTrackingSwitched(boolean checked);
        void onAnalyticsSwitched(boolean checked);
        void onReportingSwitched(boolean checked);
    }

    public ConsentView(Context context)
    {
        super(context);
    }
    public ConsentView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }
    public ConsentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Children can only be looked up once inflation has added them, so initView runs here rather
     * than in the constructors.
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        initView();
    }

    private void initView()
    {
        trackingTitleTextView = findViewById(R.id.tracking_title_text_view);
        trackingSwitch = findViewById(R.id.tracking_switch);
        // Registering here works because the listener is a field initializer, already built by the
        // time onFinishInflate runs.
        trackingSwitch.setOnCheckedChangeListener(onCheckedChangeListener);

        trackingDescriptionTextView = findViewById(R.id.tracking_description_text_view);
        separatorView1 = findViewById(R.id.separator_line_view_1);
        analyticsTitleTextView = findViewById(R.id.analytics_title_text_view);

        analyticsSwitch = findViewById(R.id.analytics_switch);
        analyticsSwitch.setOnCheckedChangeListener(onCheckedChangeListener);

        analyticsDescriptionTextView = findViewById(R.id.analytics_description_text_view);
        // Only the analytics description is given LinkMovementMethod here, so that links in its
        // text respond to taps.
        analyticsDescriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());

        separatorView2 = findViewById(R.id.separator_line_view_2);
        reportingTitleTextView = findViewById(R.id.reporting_title_text_view);

        reportingSwitch = findViewById(R.id.reporting_switch);
        reportingSwitch.setOnCheckedChangeListener(onCheckedChangeListener);

        reportingDescriptionTextView = findViewById(R.id.reporting_description_text_view);

        // Starts with an empty reference so the listener's get() returns null instead of the field
        // itself being null; this also replaces any callback set before inflation, so
        // setConsentViewCallback has to be called afterwards.
        consentViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Each call replaces the previous callback; passing null stops further events.
     */
    public void setConsentViewCallback(ConsentViewCallback consentViewCallback)
    {
        consentViewCallbackWeakReference = new WeakReference<>(consentViewCallback);
    }

    /**
     * The adapter must be non-null. Only the tracking section can be hidden; the analytics and
     * reporting views always get new text and states, and their visibility is never changed here.
     */
    public void bindAdapterToView(ConsentViewAdapter consentViewAdapter)
    {
        if (consentViewAdapter.trackingEnabled)
        {
            // The title, description, switch and first separator change visibility together,
            // because onMeasure checks only the title's visibility while onLayout checks each
            // view's own.
            separatorView1.setVisibility(View.VISIBLE);
            trackingTitleTextView.setVisibility(View.VISIBLE);
            trackingDescriptionTextView.setVisibility(View.VISIBLE);
            trackingSwitch.setVisibility(View.VISIBLE);

            trackingDescriptionTextView.setText(Utils.textFromHtml(consentViewAdapter.trackingDescription));
            // setChecked fires the change listener only when the state actually changes; with no
            // callback set yet, the change is not reported.
            trackingSwitch.setChecked(consentViewAdapter.trackingChecked);
        }
        else
        {
            // GONE rather than INVISIBLE: onMeasure then subtracts this section's height and
            // onLayout skips these views.
            separatorView1.setVisibility(View.GONE);
            trackingTitleTextView.setVisibility(View.GONE);
            trackingDescriptionTextView.setVisibility(View.GONE);
            trackingSwitch.setVisibility(View.GONE);
        }

        analyticsDescriptionTextView.setText(Utils.textFromHtml(consentViewAdapter.analyticsDescription));
        analyticsSwitch.setChecked(consentViewAdapter.analyticsChecked);

        reportingDescriptionTextView.setText(Utils.textFromHtml(consentViewAdapter.reportingDescription));
        reportingSwitch.setChecked(consentViewAdapter.reportingChecked);
    }


    /**
     * Height is built from content and does not come from the parent spec. Hidden tracking views
     * are taken off again, because their measured size is not reset when they become GONE.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The width is used as the parent gives it; the parent's height is read but overwritten
        // below by the content sum.
        int usingWidth = MeasureSpec.getSize(widthMeasureSpec);
        int usingHeight = MeasureSpec.getSize(heightMeasureSpec);

        //////////////////////////////////////////////////////////////////////
        // Tracking section
        //////////////////////////////////////////////////////////////////////
        trackingTitleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Titles and switches are measured at their natural size with no width limit, so a long
        // title is not wrapped.
        trackingSwitch.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Descriptions may use at most 90% of the width and wrap inside it; at 1080 px wide that
        // is 972 px, and a short text measures narrower.
        trackingDescriptionTextView.measure(MeasureSpec.makeMeasureSpec(usingWidth * 9 / 10, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The separator is exactly as wide as the description it follows and 1 dp tall.
        separatorView1.measure(MeasureSpec.makeMeasureSpec(trackingDescriptionTextView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));

        //////////////////////////////////////////////////////////////////////
        // Analytics section
        //////////////////////////////////////////////////////////////////////
        analyticsTitleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        analyticsSwitch.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // This measured width also sets the shared left margin in onLayout, so the analytics text
        // length shifts all three sections: at 1080 px wide, 972 gives a margin of 54 and 600
        // gives 240.
        analyticsDescriptionTextView.measure(MeasureSpec.makeMeasureSpec(usingWidth * 9 / 10, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        separatorView2.measure(MeasureSpec.makeMeasureSpec(analyticsDescriptionTextView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));

        //////////////////////////////////////////////////////////////////////
        // Reporting section
        //////////////////////////////////////////////////////////////////////
        reportingTitleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        reportingSwitch.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        reportingDescriptionTextView.measure(MeasureSpec.makeMeasureSpec(usingWidth * 9 / 10, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The 100 dp matches the fixed gaps used in onLayout: 15 dp above tracking, 15 dp below
        // each of the three titles, 15 dp above analytics and 25 dp above reporting.
        usingHeight = trackingTitleTextView.getMeasuredHeight()
                + trackingDescriptionTextView.getMeasuredHeight()
                + separatorView1.getMeasuredHeight()
                + analyticsTitleTextView.getMeasuredHeight()
                + analyticsDescriptionTextView.getMeasuredHeight()
                + separatorView2.getMeasuredHeight()
                + reportingTitleTextView.getMeasuredHeight()
                + reportingDescriptionTextView.getMeasuredHeight()
                + Utils.convertDpToPx(getContext(), 100);

        // A hidden tracking section takes no room, nor do its 15 dp gaps above and below its title.
        if (trackingTitleTextView.getVisibility() != View.VISIBLE)
        {
            // Example: with a 60 px title, a 200 px description, a 3 px separator and 30 dp equal
            // to 90 px, the height drops by 353 px.
            usingHeight -= trackingTitleTextView.getMeasuredHeight()
                    + trackingDescriptionTextView.getMeasuredHeight()
                    + separatorView1.getMeasuredHeight()
                    + Utils.convertDpToPx(getContext(), 30);
        }

        // The height is the content sum whatever the parent's mode is, so an AT_MOST or EXACTLY
        // height limit from the parent is not applied.
        setMeasuredDimension(usingWidth, usingHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Only the width is needed; every top is computed downward from 0.
        int usingWidth = r - l;

        // Titles and descriptions start at this x, which centers the analytics description; a
        // width of 1080 and a description of 972 give 54.
        int localLeft = (usingWidth - analyticsDescriptionTextView.getMeasuredWidth()) / 2;
        int localRight;
        int localTop;
        int localBottom;

        if (trackingTitleTextView.getVisibility() == View.VISIBLE)
        {
            localTop = Utils.convertDpToPx(getContext(), 15);
            localRight = localLeft + trackingTitleTextView.getMeasuredWidth();
            localBottom = localTop + trackingTitleTextView.getMeasuredHeight();

            trackingTitleTextView.layout(localLeft, localTop, localRight, localBottom);
        }

        if (trackingSwitch.getVisibility() == View.VISIBLE)
        {
            // Switches mirror that margin on the right, so with 54 and 1080 a switch ends at 1026.
            // localLeft is overwritten here, which is why the next steps recompute it.
            localRight = usingWidth - localLeft;
            localLeft = localRight - trackingSwitch.getMeasuredWidth();
            // Centers the switch vertically on its title; a switch taller than the title gets a
            // top above the title's top.
            localTop = trackingTitleTextView.getTop() + (trackingTitleTextView.getMeasuredHeight() - trackingSwitch.getMeasuredHeight()) / 2;
            localBottom = localTop + trackingSwitch.getMeasuredHeight();

            trackingSwitch.layout(localLeft, localTop, localRight, localBottom);
        }

        if (trackingDescriptionTextView.getVisibility() == View.VISIBLE)
        {
            localLeft = (usingWidth - analyticsDescriptionTextView.getMeasuredWidth()) / 2;
            // Relies on the title having just been laid out, because getBottom reads its current
            // bounds.
            localTop = trackingTitleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
            localRight = localLeft + trackingDescriptionTextView.getMeasuredWidth();
            localBottom = localTop + trackingDescriptionTextView.getMeasuredHeight();

            trackingDescriptionTextView.layout(localLeft, localTop, localRight, localBottom);
        }

        if (separatorView1.getVisibility() == View.VISIBLE)
        {
            // Separators are centered on their own width, not placed at the shared left margin.
            localLeft = (usingWidth - separatorView1.getMeasuredWidth()) / 2;
            // There is no gap: the separator sits directly on the description's bottom edge.
            localTop = trackingDescriptionTextView.getBottom();
            localRight = localLeft + separatorView1.getMeasuredWidth();
            localBottom = localTop + separatorView1.getMeasuredHeight();

            separatorView1.layout(localLeft, localTop, localRight, localBottom);
        }

        localLeft = (usingWidth - analyticsDescriptionTextView.getMeasuredWidth()) / 2;
        // When the tracking section is GONE, separatorView1 keeps the bounds of any earlier layout,
        // so analytics then starts 15 dp from the top.
        localTop = (separatorView1.getVisibility() == View.VISIBLE ? separatorView1.getBottom() : 0) + Utils.convertDpToPx(getContext(), 15);
        // The title's right edge uses its own measured width, while its left edge uses the shared
        // margin.
        localRight = localLeft + analyticsTitleTextView.getMeasuredWidth();
        localBottom = localTop + analyticsTitleTextView.getMeasuredHeight();

        analyticsTitleTextView.layout(localLeft, localTop, localRight, localBottom);

        localRight = usingWidth - localLeft;
        localLeft = localRight - analyticsSwitch.getMeasuredWidth();
        localTop = analyticsTitleTextView.getTop() + (analyticsTitleTextView.getMeasuredHeight() - analyticsSwitch.getMeasuredHeight()) / 2;
        localBottom = localTop + analyticsSwitch.getMeasuredHeight();

        analyticsSwitch.layout(localLeft, localTop, localRight, localBottom);

        localLeft = (usingWidth - analyticsDescriptionTextView.getMeasuredWidth()) / 2;
        localTop = analyticsTitleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        localRight = localLeft + analyticsDescriptionTextView.getMeasuredWidth();
        localBottom = localTop + analyticsDescriptionTextView.getMeasuredHeight();

        analyticsDescriptionTextView.layout(localLeft, localTop, localRight, localBottom);

        localLeft = (usingWidth - separatorView2.getMeasuredWidth()) / 2;
        localTop = analyticsDescriptionTextView.getBottom();
        localRight = localLeft + separatorView2.getMeasuredWidth();
        localBottom = localTop + separatorView2.getMeasuredHeight();

        separatorView2.layout(localLeft, localTop, localRight, localBottom);

        localLeft = (usingWidth - analyticsDescriptionTextView.getMeasuredWidth()) / 2;
        // The reporting title gets 25 dp above it, 10 dp more than the analytics title.
        localTop = separatorView2.getBottom() + Utils.convertDpToPx(getContext(), 25);
        localRight = localLeft + reportingTitleTextView.getMeasuredWidth();
        localBottom = localTop + reportingTitleTextView.getMeasuredHeight();

        reportingTitleTextView.layout(localLeft, localTop, localRight, localBottom);

        localRight = usingWidth - localLeft;
        localLeft = localRight - reportingSwitch.getMeasuredWidth();
        localTop = reportingTitleTextView.getTop() + (reportingTitleTextView.getMeasuredHeight() - reportingSwitch.getMeasuredHeight()) / 2;
        localBottom = localTop + reportingSwitch.getMeasuredHeight();

        reportingSwitch.layout(localLeft, localTop, localRight, localBottom);

        localLeft = (usingWidth - analyticsDescriptionTextView.getMeasuredWidth()) / 2;
        // As in the other sections, the description starts 15 dp under its title; the bottom of
        // this view is the last edge that onMeasure's total accounts for.
        localTop = reportingTitleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        localRight = localLeft + reportingDescriptionTextView.getMeasuredWidth();
        localBottom = localTop + reportingDescriptionTextView.getMeasuredHeight();

        reportingDescriptionTextView.layout(localLeft, localTop, localRight, localBottom);

    }

    /**
     * One listener serves all three switches and routes by view id. Changes made while no callback
     * is set, or after it has been collected, are not reported.
     */
    private final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = (buttonView, isChecked) ->
    {
        // Read once into a local so the reference that is checked for null is the same one that
        // gets called.
        final ConsentViewCallback consentViewCallback = consentViewCallbackWeakReference.get();
        if (consentViewCallback == null)
        {
            return;
        }

        // Routing compares ids, so the inflated switches must carry these exact ids; a change from
        // a view with any other id is ignored.
        if (buttonView.getId() == R.id.tracking_switch)
        {
            consentViewCallback.onTrackingSwitched(isChecked);
        }
        else if (buttonView.getId() == R.id.analytics_switch)
        {
            consentViewCallback.onAnalyticsSwitched(isChecked);
        }
        else if (buttonView.getId() == R.id.reporting_switch)
        {
            consentViewCallback.onReportingSwitched(isChecked);
        }
    };

}
