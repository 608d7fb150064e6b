/*
 * Merges a server issue list into the shared GenericMagDataHolder and reports whether anything new
 * arrived. parseIssuesList treats each top-level key as a rubric id holding an array of issue
 * objects. The key "unavailable" is the exception: its array of content ids goes to
 * cleanLocalIssueList, which removes those issues from the holder. Each parsed Issue takes its
 * liberated flag from the locally stored copy before it is added.
 */
package com.melvarex.JSONParsers;

import android.text.TextUtils;

import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.petrolette.GenericMagDataHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchContentJSONParser {

	public static boolean parseIssuesList(JSONObject jsonObject) throws JSONException {
		List<String> modifiedRubricsId = new ArrayList<>();
		
		// An empty object returns false before the holder is touched.
		if(jsonObject.length() == 0)
			return false;

		GenericMagDataHolder magHolder = GenericMagDataHolder.getSharedInstance();
		
		//Handle unavailable content as a rubric
		
		String rubricId;
		IssueRubric rubric;
		JSONArray issuesArray;
		JSONObject issueJSON;
		Issue mIssue;
		boolean newContentFound = false;
		
		for(int i = 0 ; i < jsonObject.names().length() ; i++) {
			rubricId = jsonObject.names().getString(i);
			
			if(TextUtils.equals(rubricId, "unavailable")) {
				cleanLocalIssueList(jsonObject);
				continue;
			}
			
			rubric = magHolder.getRubricById(rubricId);
			if(!rubric.isNil() && !modifiedRubricsId.contains(rubric.getRubricId()))
				modifiedRubricsId.add(rubric.getRubricId());
			
			issuesArray = jsonObject.getJSONArray(rubricId);
			
			for(int j = 0 ; j < issuesArray.length() ; j++) {
				try {
					issueJSON = issuesArray.getJSONObject(j);
					
					mIssue = new Issue();
					mIssue.fillObjectFromJSON(issueJSON);
					boolean issueAlreadyKnown = !magHolder.getIssueByContentId(mIssue.contentId).isNil();

					//Check if issue is liberated
					List<Issue> onStorageIssues = LocalStorageManager.getLocalStorageManagerSharedInstance().getOnStorageIssuesList();
					// Copying isLiberated before addIssue keeps the stored flag on the replacement
					// object. Matching relies on Issue equality against the storage list.
					if(onStorageIssues.contains(mIssue)) {
						mIssue.isLiberated = onStorageIssues.get(onStorageIssues.indexOf(mIssue)).isLiberated;
					}
					// A known issue is replaced only when the incoming copy is strictly newer:
					// with a stored timestamp of 100, an incoming 120 is added and an incoming 100
					// is not.
					boolean isUpdatedIssue = (issueAlreadyKnown
							&& mIssue.issueTimestamp > magHolder.getIssueByContentId(mIssue.contentId).issueTimestamp);
					
					
					if(!issueAlreadyKnown || isUpdatedIssue) {
						newContentFound = true;
						magHolder.addIssue(mIssue);
					}
					
				} catch (JSONException e) {
					// A malformed element is logged and skipped, and the rest still parse. A
					// rubric value that is not an array throws from getJSONArray, outside this
					// try, and ends the whole call.
					e.printStackTrace();
				}
			}
		}
		
		return newContentFound;
	}

	private static void cleanLocalIssueList(JSONObject jsonObject) throws JSONException {
		JSONArray jsonArray = jsonObject.getJSONArray("unavailable");
		for(int i = 0 ; i < jsonArray.length() ; i++) {
			GenericMagDataHolder.getSharedInstance().removeIssueByContentId(jsonArray.getString(i));
		}
	}
	
}
