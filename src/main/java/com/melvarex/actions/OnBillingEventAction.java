/*
 * Turns billing events into on-screen feedback: a restore offer dialog, a progress snackbar while
 * verification or restoration runs, and short snackbar messages for results and errors.
 * handleBillingEvent is the entry point. It stores the view that messages anchor on, then routes
 * purchase failures, the start of verification, and every other event type, which it handles as a
 * restore result. The single ProgressSnackBarHelper is the shared state that later events dismiss.
 */
package com.melvarex.actions;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.melvarex.events.BillingEvent;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.GenericConst;
import com.melvarex.petrolette.R;
import com.melvarex.views.widget.ProgressSnackBarHelper;
import com.google.android.material.snackbar.Snackbar;

public class OnBillingEventAction extends ContextWrapper {

	private final ProgressSnackBarHelper progressSnackBarHelper;
	/**
	 * Set by handleBillingEvent and showRestoreDialog. showMessageWithText reads it, so one of
	 * these must have run first.
	 */
	private View parentView;

	public OnBillingEventAction(Context base) {
		super(base);
		
		this.progressSnackBarHelper = new ProgressSnackBarHelper(base);
	}

	public void showRestoreDialog(int stringId, final View parentView) {
		this.parentView = parentView;
		MaterialDialog restoreDialog = new MaterialDialog.MaterialDialogBuilder(getBaseContext())
				.withTitle(getString(R.string.restore_dialog_title))
				.withMessage(getString(stringId))
				.setPositiveButton(R.string.restore, () -> {
					// Restoration is requested first and the progress snackbar appears next. A
					// later restore event dismisses it in handleBillingRestoreEvent.
					WorkerFragment.getWorkerFragment().restorePurchasesHistory();
					showRestorationInProgressMessage(parentView);
				})
				.setNegativeButton(R.string.cancel)
				.build();

		restoreDialog.showDialog();
	}

	public void showRestorationInProgressMessage(View parentView) {
		progressSnackBarHelper.showProgressSnackOnViewWithMessage(parentView, getString(R.string.restore_in_progress));
	}

	public void handleBillingEvent(BillingEvent billingEvent, View parentView) {
		this.parentView = parentView;

		if(billingEvent.getEventType() == BillingEvent.Type.PURCHASE_FAILED) {
			// An already-owned item leads to a restore offer instead of an error. A failure code
			// other than the three checked here shows nothing and leaves any progress snackbar
			// visible.
			if(billingEvent.getErrorCode() == GenericConst.BILLING_ERROR_ALREADY_OWNED) {
				showRestoreDialog(R.string.already_owned_message, parentView);
            } else if(billingEvent.getErrorCode() == GenericConst.BILLING_NETWORK_ERROR) {
                dismissProgressMessageIfAny();
                showMessageWithText(R.string.error_no_network);
            } else if(billingEvent.getErrorCode() == GenericConst.BILLING_ERROR_DEFAULT) {
			    dismissProgressMessageIfAny();
			    showMessageWithText(R.string.error_contact_support);
            }
		}
		else if (billingEvent.getEventType() == BillingEvent.Type.VERIFICATION_STARTED) {
			progressSnackBarHelper.showProgressSnackOnViewWithMessage(parentView, getString(R.string.terminating_transaction));
		}
		else {
			// Every remaining event type goes to the restore handler, which at least dismisses a
			// visible progress snackbar.
			handleBillingRestoreEvent(billingEvent);
		}
	}


	private void handleBillingRestoreEvent(BillingEvent billingEvent) {

		if(getBaseContext() == null)
			return;

		if(progressSnackBarHelper.isSnackBarShown()) {
			progressSnackBarHelper.dismissProgressSnackBar();
		}

		if(billingEvent.getEventType() == BillingEvent.Type.RESTORE_SUCCESS) {
			// A success with zero restored in-app items and zero subscriptions gets its own
			// message. Any non-zero count gets the plain success text.
			if(billingEvent.getRestoredInAppCount() == 0
					&& billingEvent.getRestoredSubsCount() == 0) {
				showMessageWithText(R.string.restore_success_no_purchase);
			}
			else {
				showMessageWithText(R.string.restore_success);
			}
		}
		else if(billingEvent.getEventType() == BillingEvent.Type.RESTORE_FAILED) {
            // Only the network code gets a specific message. Every other restore failure points
            // the user to support.
            if(billingEvent.getErrorCode() == GenericConst.BILLING_NETWORK_ERROR) {
                showMessageWithText(R.string.error_no_network);
            } else {
                showMessageWithText(R.string.error_contact_support);
            }
		}
	}

	private void showMessageWithText(int stringId) {
		// Posting defers the snackbar to the view's UI thread, after this call has returned.
		parentView.post(() -> {
			Snackbar snackBar = Snackbar.make(parentView, getString(stringId), Snackbar.LENGTH_LONG);
			snackBar.setActionTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorPrimary));
			// The OK action only dismisses the snackbar. It triggers nothing else.
			snackBar.setAction(R.string.ok, v -> snackBar.dismiss());
			snackBar.show();
		});
	}

	public void dismissProgressMessageIfAny() {
		if(progressSnackBarHelper.isSnackBarShown()) {
			progressSnackBarHelper.dismissProgressSnackBar();
		}
	}
}
