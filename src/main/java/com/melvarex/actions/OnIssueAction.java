package com.melvarex.actions;

import android.content.Context;
import android.content.ContextWrapper;

import com.melvarex.model.Issue;
import com.melvarex.model.IssueCategory;
import com.melvarex.petrolette.GenericMagDataHolder;

public class OnIssueAction extends ContextWrapper {

	public OnIssueAction(Context base) {
		super(base);
	}

	/**
	 * Actions performed when an user taps on an issue
	 * @param issue : the tapped issue
	 * @param magazineId : the id of the category the issue was tapped from
	 */
	public void actionPerformedOnCover(Issue issue, String magazineId) {
		
		// The category id is added only when the issue was tapped from a known category of type
		// CATEGORY.
		UIAction openIssueAction = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
		openIssueAction.addParameter("contentId", issue.contentId);

		IssueCategory sourceCategory = GenericMagDataHolder.getSharedInstance().getCategoryById(magazineId);
		if(!sourceCategory.isNil() && sourceCategory.getSiblingType() == IssueCategory.Type.CATEGORY) {
			openIssueAction.addParameter("categoryId", sourceCategory.getCategoryId());
		}
		
		UIActionManager.performUIAction(getBaseContext(), openIssueAction);
	}

}
