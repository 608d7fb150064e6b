/*
 * Opens the reader for a downloaded issue, either in full or as a timed preview. execute looks up
 * the stored copy and ignores issues that are not on storage or are still queued for download,
 * then picks the play mode from ownership. A preview waits for PreviewManager data and may show a
 * confirmation dialog first. An owned issue goes through CheckContentUpdateManager, whose callback
 * starts the reader. The issue, play mode and extra params are fields shared by these steps.
 */
package com.melvarex.actions;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.CheckContentUpdateManager;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.PreviewManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.UserFeedbackManager;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.Issue;
import com.melvarex.petrolette.R;
import com.melvarex.reader.ReaderActivity;

import java.util.Map;

public class ReadIssueAction extends ContextWrapper {

	/**
	 * Holds the stored copy set by execute. The update callback reads this field when it fires,
	 * not when it is registered.
	 */
	private Issue issue;
	private final CheckContentUpdateManager issueUpdateManager;
	private final PreviewManager previewManager;
	/**
	 * Replaced only by the two-argument execute, so a one-argument call reuses the bundle from the
	 * last such call, or an empty one.
	 */
	private Bundle params;
	private IssuePlayMode issuePlayMode;
	private final LocalStorageManager localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
	private final SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
	
	public ReadIssueAction(Context base) {
		super(base);
		
		this.issueUpdateManager = new CheckContentUpdateManager(base);
		this.issueUpdateManager.setIssueUpdateManagerCallback(() -> startReaderForIssue(issue));
		
		this.previewManager = PreviewManager.getPreviewManager();
		this.params = new Bundle();
	}
	
	/**
	 * Start reader activity for given issue or validate preview popup if needed
	 * @param issue
	 */
	public void execute(Issue issue) {
		this.issue = localStorageManager.getStoredIssueByContentId(issue.contentId);

		if(!this.localStorageManager.isIssueOnStorage(this.issue)
				|| DownloadManager.getDownloadManager().isIssueInDownloadQueue(this.issue))
			return;

		// This must be set before any path reaches startReaderForIssue, which writes it into the
		// bundle.
		issuePlayMode = secureDataHandler.isIssueOwned(issue) ? IssuePlayMode.STANDARD : IssuePlayMode.PREVIEW;

		if(issuePlayMode == IssuePlayMode.PREVIEW) {
			previewManager.loadData(() -> {
				// The first preview of this content asks for confirmation. A preview session that
				// has already started opens directly.
				if(previewManager.previewSessionNotStartedYetForContentId(this.issue.contentId)) {
					showPreviewIsActivatedPopup();
				}
				else {
					startReaderForIssue(this.issue);
				}
			});
		}
		else if(issuePlayMode == IssuePlayMode.STANDARD) {
			// An owned issue drops any preview record. The reader then starts only through the
			// update manager callback set in the constructor.
			previewManager.removePreviewForContentId(this.issue.contentId);
			issueUpdateManager.checkUpdateForOnDeviceIssue(this.issue);
			
			//Check for feedback popup
			UserFeedbackManager feedbackManager = new UserFeedbackManager(getBaseContext());
			feedbackManager.incrementReadCount();
		}
	}

	/**
	 * Start reader activity for given issue with a bundle
	 * @param issue
	 * @param params
	 */
	public void execute(Issue issue, Bundle params) {
		this.params = params;
		execute(issue);
	}
	
	
	private void showPreviewIsActivatedPopup() {
		int[] previewTime = previewManager.getDurationInMinutesAndSeconds(issue.getPreviewDurationInSeconds());

		// previewTime[0] is used as the minute count and previewTime[1] as the seconds. For [1,
		// 30] the text is the minutes text, a space, then the seconds text. [0, 45] uses only the
		// seconds text, [2, 0] keeps the minutes text alone, and [0, 0] gives an empty string.
		String minutesText = getResources().getQuantityString(R.plurals.minutes, previewTime[0],previewTime[0]);
		String secondsText = getResources().getQuantityString(R.plurals.seconds, previewTime[1], previewTime[1]);
		
		if(previewTime[0] > 0 && previewTime[1] > 0) {
			minutesText = String.format("%s %s", minutesText, secondsText);
		}
		else if(previewTime[0] <= 0) {
			minutesText = (previewTime[1] > 0) ? secondsText : "";
		}

		MaterialDialog previewActivatedDialog = new MaterialDialog.MaterialDialogBuilder(getBaseContext())
			.withTitle(getString(R.string.free_preview))
			.withMessage(getString(R.string.preview_popup_message, minutesText))
			.setPositiveButton(R.string.validate, () -> startReaderForIssue(issue))
			.build();

		previewActivatedDialog.showDialog();
	}
	
	private void startReaderForIssue(Issue mIssue) {
		Intent startIntent = new Intent(getBaseContext(), ReaderActivity.class);
		Bundle b = new Bundle();
		b.putString("contentId", mIssue.contentId);
		b.putString("PLAY_MODE", issuePlayMode.toString());
		
		if(issuePlayMode == IssuePlayMode.PREVIEW) {
			String issuePrice = secureDataHandler.getPriceForProductId(mIssue.productId);
			b.putString("ISSUE_PRICE", issuePrice);
			// The preview is registered, with its duration, only once the reader is actually
			// launched.
			previewManager.addPreviewForContentId(mIssue.contentId, mIssue.getPreviewDurationInSeconds());
		}
		
		// Caller params are merged after contentId, PLAY_MODE and ISSUE_PRICE, so they can
		// override those keys. Every key written below overrides them in turn.
		if(!params.isEmpty())
			b.putAll(params);
		
		b.putBoolean("SEARCH_ENABLED", mIssue.isInReaderSearchEnabled());
		b.putString("ID_FOR_PUBLISHER", mIssue.idForPublisher);
		b.putString("CONTENT_DATE", mIssue.publicationDate);
		// Indexes and reflow are flagged only when the issue has them and they are also downloaded
		// locally.
		b.putBoolean("HAS_INDEXES",
				mIssue.hasIndexes && localStorageManager.areIndexesDownloadedForIssue(mIssue));
		b.putBoolean("HAS_TABLE_OF_CONTENTS", mIssue.hasTableOfContents);
		b.putBoolean("HAS_REFLOW",
				mIssue.hasReflow && localStorageManager.isReflowDownloadedForIssue(mIssue));
		//Add PDFReader specific parameters
		for(Map.Entry<String, String> entry : mIssue.getReaderProperties().entrySet()) {
			b.putString(entry.getKey(), entry.getValue());
		}
		// Written after the reader-property loop, so PDF_DECRYPTION_KEY, ISSUE_DIR_PATH and
		// DOCUMENT_NAME win over properties with the same names.
		b.putString("PDF_DECRYPTION_KEY", mIssue.pdfDecryptionKey);
		b.putString("ISSUE_DIR_PATH", mIssue.getLocalStoragePath());
		b.putString("DOCUMENT_NAME", mIssue.pdfName);
		//End of PDFReader specific parameters
		
		startIntent.putExtras(b);
		startActivity(startIntent);

		//Prepare intelligent tagging analytics
		AnalyticTag analyticTag = AnalyticTag.newInstance("\u00e9dition_lue");
		analyticTag.addParameter("code", mIssue.idForPublisher);
		analyticTag.addParameter("contentId", mIssue.contentId);
		AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
		//End analytics
	}

	//Inner enumeration
	public enum IssuePlayMode {
		STANDARD,
		PREVIEW;
	}
}
