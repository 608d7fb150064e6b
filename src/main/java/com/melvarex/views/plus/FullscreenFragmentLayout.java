/*
 * Stacks a toolbar above a content view that fills the remaining height, and forwards taps on the
 * toolbar's navigation button to a weakly held BackPressedCallback. Children are looked up in
 * onFinishInflate, so setTitle, measuring and setting the callback all need inflation to have
 * finished first.
 */
package com.melvarex.views.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.melvarex.petrolette.R;
import com.melvarex.views.widget.BackPressedCallback;

import java.lang.ref.WeakReference;

public class FullscreenFragmentLayout extends ViewGroup
{

    private Toolbar toolbar;
    private View contentLayout;

    /**
     * Weak, so the owner must keep the callback alive itself; the empty reference set in
     * onFinishInflate replaces any callback given before inflation.
     */
    private WeakReference<BackPressedCallback> backPressedCallbackWeakReference;

    public FullscreenFragmentLayout(Context context)
    {
        super(context);
    }
    public FullscreenFragmentLayout(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }
    public FullscreenFragmentLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(onClickListener);

        contentLayout = findViewById(R.id.content_layout);

        backPressedCallbackWeakReference = new WeakReference<>(null);
    }

    public void setBackPressedCallback(BackPressedCallback backPressedCallback)
    {
        backPressedCallbackWeakReference = new WeakReference<>(backPressedCallback);
    }

    public void setTitle(String title)
    {
        toolbar.setTitle(title);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int usingWidth = MeasureSpec.getSize(widthMeasureSpec);
        int usingHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (toolbar.getVisibility() == View.VISIBLE)
        {
            // The toolbar takes the full width and its own natural height.
            toolbar.measure(MeasureSpec.makeMeasureSpec(usingWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // Content gets exactly the height that remains: a 1920 px spec and a 168 px toolbar leave
        // 1752 px. A toolbar that was never measured reports 0, which leaves content the full
        // height.
        contentLayout.measure(MeasureSpec.makeMeasureSpec(usingWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(usingHeight - toolbar.getMeasuredHeight(), MeasureSpec.EXACTLY));

        setMeasuredDimension(usingWidth, usingHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        if (toolbar.getVisibility() == View.VISIBLE)
        {
            toolbar.layout(0, 0,
                    0 + toolbar.getMeasuredWidth(),
                    0 + toolbar.getMeasuredHeight());
        }

        // Content starts at the toolbar's current bottom, which is 0 if the toolbar was never laid
        // out.
        contentLayout.layout(0, toolbar.getBottom(),
                0 + contentLayout.getMeasuredWidth(),
                toolbar.getBottom() + contentLayout.getMeasuredHeight());
    }

    /**
     * A tap on the navigation button does nothing when no callback is set or the callback has been
     * collected.
     */
    private final OnClickListener onClickListener = v ->
    {
        if (backPressedCallbackWeakReference.get() != null)
        {
            backPressedCallbackWeakReference.get().onBackButtonPressed();
        }
    };

}
