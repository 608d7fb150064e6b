/*
 * Rating dialog that routes the user to one of two follow-up panels. A rating of three or more
 * shows a positive panel whose send button opens the store page externally; a rating of one or two
 * shows a message panel whose send button forwards the typed text through the monitoring manager.
 * Either send marks feedback as sent and dismisses, and every dismissal resets the read count
 * through UserFeedbackManager. The shown panel index and typed message are saved and restored
 * across recreation. show commits with state loss allowed, and the window animation is switched
 * off while paused and restored 500 ms after resume.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.actions.MonitoringManager;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.UserFeedbackManager;
import com.melvarex.model.AppParameters;
import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.feedback.PositiveFeedbackView;
import com.melvarex.views.feedback.UserFeedbackParentView;
import com.melvarex.views.feedback.UserFeedbackView;
import com.melvarex.views.feedback.UserMessagePopupView;

public class UserFeedbackPopup extends AppCompatDialogFragment {
    private static final String MESSAGE_TEXT = "messageText";
    private static final String VIEW_INDEX = "viewIndex";

    /**
     * Created in onViewCreated; the callbacks and onDismiss use it, so it exists only once the
     * view has been created.
     */
    private UserFeedbackManager userFeedbackManager;

    private UserFeedbackParentView userFeedbackParentView;
    /**
     * Kept in a field because the send callback and onSaveInstanceState both read its message.
     */
    private UserMessagePopupView userMessagePopupView;

    private final UserFeedbackView.UserFeedbackViewCallback userFeedbackViewCallback = new UserFeedbackView.UserFeedbackViewCallback() {
        @Override
        public void onRatingChanged(int newRating) {
            // -> no rating selected
            if (newRating == 0) {
                Toast.makeText(requireContext(), getString(R.string.you_need_to_assign_rating), Toast.LENGTH_SHORT).show();
            }
            // -> positive feedback
            else if (newRating >= 3) {
                userFeedbackParentView.showPositiveFeedbackView();
            }
            // -> negative feedback
            else {
                userFeedbackParentView.showUserMessageView();
            }
        }
    };

    private final UserMessagePopupView.UserMessagePopupViewCallback userMessagePopupViewCallback = new UserMessagePopupView.UserMessagePopupViewCallback() {
        @Override
        public void onSendButtonClicked() {
            String message = userMessagePopupView.getMessage();

            // An empty message sends nothing and keeps the dialog open, so the user can type again
            // or cancel.
            if (!Utils.isEmptyString(message)) {
                // send user feedback through monitoring
                MonitoringManager.sendMonitoringMessage(requireContext().getApplicationContext(), MonitoringManager.MonitoringActionType.USER_FEEDBACK, message);

                // show feedback message
                Toast.makeText(requireContext(), getString(R.string.user_negative_feedback), Toast.LENGTH_LONG).show();

                if (userFeedbackManager != null) {
                    userFeedbackManager.setUserFeedbackSent();
                }

                // dismiss user message popup
                dismissAllowingStateLoss();
            }
        }

        @Override
        public void onCancelButtonClicked() {
            dismissAllowingStateLoss();
        }
    };

    private final PositiveFeedbackView.PositiveFeedbackViewCallback positiveFeedbackViewCallback = new PositiveFeedbackView.PositiveFeedbackViewCallback() {
        @Override
        public void onSendButtonClicked() {
            // open store page
            UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_WEB_PAGE_EXTERNALLY);

            // The store page address comes from AppParameters and is passed under the "action_url"
            // key.
            uiAction.addParameter("action_url", AppParameters.APP_STORE_PAGE_URL);

            UIActionManager.performUIAction(requireActivity(), uiAction);

            // notify the user review action has been made
            userFeedbackManager.setUserFeedbackSent();

            // dismiss user message popup
            dismissAllowingStateLoss();
        }

        @Override
        public void onCancelButtonClicked() {
            // dismiss positive feedback view
            dismissAllowingStateLoss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        userFeedbackParentView = (UserFeedbackParentView) inflater.inflate(R.layout.user_feedback_popup_layout, container);

        return userFeedbackParentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        userFeedbackManager = new UserFeedbackManager(requireActivity());

        userFeedbackParentView.getUserFeedbackView().setUserFeedbackViewCallback(userFeedbackViewCallback);

        userMessagePopupView = userFeedbackParentView.getUserMessagePopupView();
        userMessagePopupView.setUserMessagePopupViewCallback(userMessagePopupViewCallback);

        userFeedbackParentView.getPositiveFeedbackView().setPositiveFeedbackViewCallback(positiveFeedbackViewCallback);

        // A fresh dialog starts on child index 1 of the parent view; a recreated one uses the
        // saved index and message.
        int viewIndex;
        // restore displayed view and typed message
        if (savedInstanceState != null) {
            viewIndex = savedInstanceState.getInt(VIEW_INDEX);
            userFeedbackParentView.setDisplayedChildIndex(viewIndex);

            String messageText = savedInstanceState.getString(MESSAGE_TEXT);
            userMessagePopupView.setMessage(messageText);
        } else {
            viewIndex = 1;
        }

        userFeedbackParentView.setDisplayedChildIndex(viewIndex);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // requestFeature must run before the dialog content is set, which has not happened yet
        // inside onCreateDialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlide;

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The saved panel index and message are what onViewCreated reads back when
        // savedInstanceState is non-null.
        outState.putInt(VIEW_INDEX, userFeedbackParentView.getDisplayedChildIndex());
        outState.putString(MESSAGE_TEXT, userMessagePopupView.getMessage());
    }

    @Override
    public void onPause() {
        super.onPause();

        // disable window animation while paused
        requireDialog().getWindow().setWindowAnimations(FullscreenFragment.NO_ANIMATION);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a view there is nothing to post the delayed task on.
        if (getView() == null) return;

        // restore window animation after a delay
        requireView().postDelayed(() -> {
            // The dialog may be gone by the time the 500 ms delay ends, so it is checked before
            // the animation is restored.
            if (getDialog() != null) {
                requireDialog().getWindow().setWindowAnimations(R.style.DialogAnimationSlide);
            }
        }, 500L);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Adds the fragment in a transaction committed with state loss allowed; if the manager
        // still throws IllegalStateException, it is reported to analytics and the dialog is not
        // shown.
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Runs on every dismissal, whether it comes from send, cancel or the dialog being closed
        // some other way.
        userFeedbackManager.resetReadCount();
    }

}
