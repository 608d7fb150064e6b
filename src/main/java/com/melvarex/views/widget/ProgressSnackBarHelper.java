/*
 * ContextWrapper that owns at most one indefinite snackbar at a time, showing it with a progress
 * wheel and dismissing it on request. The wrapped context is used only to convert dp to pixels.
 * The progress bar takes the parent view's context.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.android.material.snackbar.Snackbar;
import com.melvarex.utils.Utils;

/**
 * Shows an indefinite snackbar with a small progress wheel before its message, until dismissed.
 */
public class ProgressSnackBarHelper extends ContextWrapper {

    private Snackbar progressSnackBar;

    public ProgressSnackBarHelper(Context base) {
        super(base);
    }

    /**
     * Replaces any progress snackbar already shown.
     */
    public void showProgressSnackOnViewWithMessage(View parentView, String message) {
        dismissProgressSnackBar();
        progressSnackBar = Snackbar.make(parentView, message, Snackbar.LENGTH_INDEFINITE);
        // The snackbar's root view holds its content layout as first child. Inserting at index 0
        // places the wheel before the message text.
        ViewGroup contentLayout = (ViewGroup) ((ViewGroup) progressSnackBar.getView()).getChildAt(0);
        ProgressBar progressBar = new ProgressBar(parentView.getContext());
        // The wheel is a 24dp square, converted for screen density.
        int size = Utils.convertDpToPx(this, 24);
        contentLayout.addView(progressBar, 0, new ViewGroup.LayoutParams(size, size));
        progressSnackBar.show();
    }

    public boolean isSnackBarShown() {
        return progressSnackBar != null && progressSnackBar.isShownOrQueued();
    }

    public void dismissProgressSnackBar() {
        if (progressSnackBar != null) {
            progressSnackBar.dismiss();
            // Cleared, so isSnackBarShown then reports false and a second dismiss does nothing.
            progressSnackBar = null;
        }
    }
}
