package com.melvarex.viewer.view;

import android.content.Context;
import android.util.AttributeSet;

import com.melvarex.viewer.model.ButtonProperties;

/**
 * A tap zone: a push button runs its actions, a switch flips its state and tells its slaves.
 */
public class ButtonView extends BaseEnrichmentView {

    public interface OnButtonViewEventListener {
        void onButtonClicked(String enrichmentId);

        void onButtonChecked(String enrichmentId, boolean isChecked);
    }

    private OnButtonViewEventListener onButtonViewEventListener;
    private boolean checked;

    public ButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A real tap takes the same path as an activation by another button.
        setOnClickListener(v -> activateAsSlave());
    }

    public void setOnButtonViewEventListener(OnButtonViewEventListener onButtonViewEventListener) {
        this.onButtonViewEventListener = onButtonViewEventListener;
    }

    /**
     * Selected state lets a state-list background show whether the switch is on.
     */
    public void setChecked(boolean isChecked) {
        checked = isChecked;
        setSelected(isChecked);
    }

    /**
     * Does what a tap does, so a button activated by another one plays its own actions.
     */
    public void activateAsSlave() {
        // The listener has to be set before the first tap or activation, as it is called without a
        // null check.
        if (((ButtonProperties) enrichment.specificProperties).buttonType == ButtonProperties.ButtonType.SWITCH) {
            // The state flips before the listener is told, so it receives the new value.
            setChecked(!checked);
            onButtonViewEventListener.onButtonChecked(enrichment.id, checked);
        } else {
            onButtonViewEventListener.onButtonClicked(enrichment.id);
        }
    }
}
