/*
 * Free-text message step with a text field and send and cancel buttons. The buttons only notify
 * the callback, so the receiver reads the text through getMessage when it handles a tap. Views are
 * wired in onFinishInflate, and the accessors depend on that having run.
 */
package com.melvarex.views.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melvarex.petrolette.R;

/**
 * Formulaire de message libre après une mauvaise note.
 */
public class UserMessagePopupView extends LinearLayout
{
    public interface UserMessagePopupViewCallback {
        void onSendButtonClicked();
        void onCancelButtonClicked();
    }

    private EditText messageEditText;
    private UserMessagePopupViewCallback userMessagePopupViewCallback;

    public UserMessagePopupView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // Kept as a field because getMessage and setMessage use it after inflation.
        messageEditText = findViewById(R.id.message_edit_text);
        findViewById(R.id.send_button).setOnClickListener(v -> {
            if (userMessagePopupViewCallback != null) userMessagePopupViewCallback.onSendButtonClicked();
        });
        findViewById(R.id.cancel_button).setOnClickListener(v -> {
            if (userMessagePopupViewCallback != null) userMessagePopupViewCallback.onCancelButtonClicked();
        });
    }

    public String getMessage()
    {
        // Returns the current text, which is an empty string when the field is blank.
        return messageEditText.getText().toString();
    }

    public void setMessage(String messageText)
    {
        // Can prefill the field, or clear it by passing an empty string.
        messageEditText.setText(messageText);
    }

    public void setUserMessagePopupViewCallback(UserMessagePopupViewCallback userMessagePopupViewCallback)
    {
        // A null callback makes both buttons do nothing.
        this.userMessagePopupViewCallback = userMessagePopupViewCallback;
    }
}
