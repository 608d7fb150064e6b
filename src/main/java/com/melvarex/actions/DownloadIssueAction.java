/*
 * Starts an issue download through the shared DownloadManager. When downloads are limited to Wi-Fi
 * and the device is not on Wi-Fi, it shows a dialog instead, whose positive button opens the
 * settings view.
 */
package com.melvarex.actions;

import android.content.Context;

import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;

public class DownloadIssueAction {

	public static void execute(Context context, Issue issue) {
		// A nil issue does nothing, so no dialog appears either.
		if(issue.isNil())
			return;

		if(!AppParameters.DOWNLOAD_ON_WIFI_ONLY || Utils.isWifiConnected(context)) {
			DownloadManager.getDownloadManager().downloadIssue(issue);
		}
		else {
			MaterialDialog downloadDeniedDialog = new MaterialDialog.MaterialDialogBuilder(context)
				.withTitle(context.getString(R.string.wifi_only_popup_title))
				.withMessage(context.getString(R.string.wifi_only_popup_message))
				.setPositiveButton(R.string.ok, () -> UIActionManager.performUIAction(context, new UIAction(UIAction.UIActionType.OPEN_SETTINGS_VIEW)))
				.setNegativeButton(R.string.cancel)
				.build();

			downloadDeniedDialog.showDialog();
		}
	}
	
}
