/*
 * Star-rating step: the current value of the RatingBar is read only when the validate button is
 * pressed, and it is passed to the callback as a whole number.
 */
package com.melvarex.views.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.melvarex.petrolette.R;

/**
 * Notation par étoiles ; le bouton Valider transmet la note choisie (0 si aucune).
 */
public class UserFeedbackView extends LinearLayout
{
    public interface UserFeedbackViewCallback {
        void onRatingChanged(int newRating);
    }

    private UserFeedbackViewCallback userFeedbackViewCallback;

    public UserFeedbackView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // The rating bar is looked up once and captured by the click lambda, so every press reads
        // its current value.
        RatingBar ratingBar = findViewById(R.id.rating_bar);
        findViewById(R.id.validate_button).setOnClickListener(v -> {
            // The cast truncates toward zero: 3.5 stars reports 3, and an untouched bar reports 0.
            if (userFeedbackViewCallback != null)
                userFeedbackViewCallback.onRatingChanged((int) ratingBar.getRating());
        });
    }

    public void setUserFeedbackViewCallback(UserFeedbackViewCallback userFeedbackViewCallback)
    {
        this.userFeedbackViewCallback = userFeedbackViewCallback;
    }
}
