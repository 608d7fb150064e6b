/*
 * Holds the three feedback steps as the children of a ViewAnimator, so only one child is displayed
 * at a time. After inflation it exposes each step view so a caller can attach callbacks, and it
 * switches between steps by child index. The index follows the child order in the inflated layout.
 */
package com.melvarex.views.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewAnimator;

import com.melvarex.petrolette.R;

/**
 * Contient les trois étapes de la popup d'avis, une seule visible à la fois :
 * 0 avis positif (store), 1 notation, 2 message libre.
 */
public class UserFeedbackParentView extends ViewAnimator
{
    private static final int POSITIVE_FEEDBACK_INDEX = 0;
    /**
     * The rating step at index 1 has no constant or show method; callers reach it through
     * setDisplayedChildIndex(1).
     */
    private static final int USER_MESSAGE_INDEX = 2;

    private PositiveFeedbackView positiveFeedbackView;
    private UserFeedbackView userFeedbackView;
    private UserMessagePopupView userMessagePopupView;

    public UserFeedbackParentView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // These fields stay null until inflation finishes, so the getters return null before then.
        positiveFeedbackView = findViewById(R.id.positive_feedback_view);
        userFeedbackView = findViewById(R.id.user_feedback_view);
        userMessagePopupView = findViewById(R.id.user_message_popup_view);
    }

    public PositiveFeedbackView getPositiveFeedbackView()
    {
        return positiveFeedbackView;
    }

    public UserFeedbackView getUserFeedbackView()
    {
        return userFeedbackView;
    }

    public UserMessagePopupView getUserMessagePopupView()
    {
        return userMessagePopupView;
    }

    public int getDisplayedChildIndex()
    {
        return getDisplayedChild();
    }

    public void setDisplayedChildIndex(int viewIndex)
    {
        // ViewAnimator wraps an index that is out of range: one past the last child shows child 0,
        // and a negative index shows the last child.
        setDisplayedChild(viewIndex);
    }

    public void showPositiveFeedbackView()
    {
        setDisplayedChild(POSITIVE_FEEDBACK_INDEX);
    }

    public void showUserMessageView()
    {
        setDisplayedChild(USER_MESSAGE_INDEX);
    }
}
