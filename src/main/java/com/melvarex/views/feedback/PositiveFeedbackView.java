/*
 * Shows the step offered after a good rating and passes taps on its send and cancel buttons to one
 * registered callback. The buttons are wired in onFinishInflate. Each tap reads the callback field
 * when it happens, so the callback can be set before or after inflation, and a later call to the
 * setter replaces it.
 */
package com.melvarex.views.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.melvarex.petrolette.R;

/**
 * Propose de laisser un avis sur le store après une bonne note.
 */
public class PositiveFeedbackView extends LinearLayout
{
    public interface PositiveFeedbackViewCallback {
        void onSendButtonClicked();
        void onCancelButtonClicked();
    }

    private PositiveFeedbackViewCallback positiveFeedbackViewCallback;

    public PositiveFeedbackView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        findViewById(R.id.send_button).setOnClickListener(v -> {
            // With no callback set, a tap does nothing.
            if (positiveFeedbackViewCallback != null) positiveFeedbackViewCallback.onSendButtonClicked();
        });
        findViewById(R.id.cancel_button).setOnClickListener(v -> {
            if (positiveFeedbackViewCallback != null) positiveFeedbackViewCallback.onCancelButtonClicked();
        });
    }

    /**
     * Holds a strong reference; passing null turns both buttons back into no-ops.
     */
    public void setPositiveFeedbackViewCallback(PositiveFeedbackViewCallback positiveFeedbackViewCallback)
    {
        this.positiveFeedbackViewCallback = positiveFeedbackViewCallback;
    }
}
