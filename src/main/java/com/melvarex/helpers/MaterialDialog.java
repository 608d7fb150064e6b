/*
 * Collects a dialog's texts, button labels and click action in MaterialDialogBuilder, then build
 * turns them into one AppCompat AlertDialog that showDialog displays. The builder's values are
 * read once in the constructor, so changing the builder after build has no effect on that dialog.
 */
package com.melvarex.helpers;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * Simple alert dialog: a title, a message, a positive button running an action and an optional
 * negative button that only closes it.
 */
public class MaterialDialog {

    private final AlertDialog alertDialog;

    private MaterialDialog(MaterialDialogBuilder builder) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(builder.context)
                .setTitle(builder.title)
                .setMessage(builder.message);
        // A zero resource id means no positive button: setPositiveButton was never called or was
        // given 0, and Android never assigns 0 as a resource id.
        if (builder.positiveButtonTitleResId != 0) {
            final Runnable onClick = builder.positiveButtonAction;
            // AlertDialog closes itself after this listener returns, so only the optional action
            // has to run here.
            alertBuilder.setPositiveButton(builder.positiveButtonTitleResId, (dialog, which) -> {
                if (onClick != null) {
                    onClick.run();
                }
            });
        }
        if (builder.negativeButtonTitleResId != 0) {
            // This button only closes the dialog; the builder offers no way to attach a callback
            // to it.
            alertBuilder.setNegativeButton(builder.negativeButtonTitleResId, (dialog, which) -> dialog.dismiss());
        }
        alertDialog = alertBuilder.create();
    }

    public void showDialog() {
        alertDialog.show();
    }

    public static class MaterialDialogBuilder {
        private final Context context;
        private String title;
        private String message;
        private int positiveButtonTitleResId;
        private Runnable positiveButtonAction;
        private int negativeButtonTitleResId;

        public MaterialDialogBuilder(Context context) {
            this.context = context;
        }

        public MaterialDialogBuilder withTitle(String title) {
            this.title = title;
            return this;
        }

        public MaterialDialogBuilder withMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * The label and the action are stored together; a null action gives a button that just
         * closes the dialog.
         */
        public MaterialDialogBuilder setPositiveButton(int titleResId, Runnable onClick) {
            this.positiveButtonTitleResId = titleResId;
            this.positiveButtonAction = onClick;
            return this;
        }

        public MaterialDialogBuilder setNegativeButton(int titleResId) {
            this.negativeButtonTitleResId = titleResId;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }
    }
}
