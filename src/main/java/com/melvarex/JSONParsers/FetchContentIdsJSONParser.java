/*
 * Applies server data to rubric and category objects already held by the shared
 * GenericMagDataHolder. Each method reads one top-level key, walks the names of its nested object,
 * fetches the matching model by id from the holder and has that model fill itself from its own
 * sub-object. Neither method creates or removes holder entries.
 */
package com.melvarex.JSONParsers;

import com.melvarex.model.IssueCategory;
import com.melvarex.model.IssueRubric;
import com.melvarex.petrolette.GenericMagDataHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchContentIdsJSONParser {

	/*
	 * PUBLIC METHODS
	 */
	
	public static void parseRubricsJson(JSONObject jsonObject) throws JSONException {
		GenericMagDataHolder magHolder = GenericMagDataHolder.getSharedInstance();
		
		if(!jsonObject.has("rubrics"))
			return;
		
		JSONObject rubricsJson = jsonObject.getJSONObject("rubrics");
		
		// names() returns null for an empty object, so an empty map leaves the holder unchanged,
		// just like a missing key.
		if(rubricsJson.names() == null)
			return;
		
		String rubricId = "";
		IssueRubric rubric;
		for(int i = 0 ; i < rubricsJson.names().length() ; i++) {
			rubricId = rubricsJson.names().getString(i);
			rubric = magHolder.getRubricById(rubricId);
			// A value that is not a JSON object throws here, which stops the loop and passes the
			// exception to the caller.
			rubric.fillObjectFromJSON(rubricsJson.getJSONObject(rubricId));
		}
	}
	
	public static void parseCategoriesJson(JSONObject jsonObject) throws JSONException {
		GenericMagDataHolder magHolder = GenericMagDataHolder.getSharedInstance();
		
		if(!jsonObject.has("categories"))
			return;
		
		JSONObject categoriesJson = jsonObject.getJSONObject("categories");
		
		if(categoriesJson.names() == null)
			return;
		
		String categoryId = "";
		IssueCategory category;
		for(int i = 0 ; i < categoriesJson.names().length() ; i++) {
			categoryId = categoriesJson.names().getString(i);
			category = magHolder.getCategoryById(categoryId);
			// The same lookup-then-fill pattern as for rubrics, keyed by category id.
			category.fillObjectFromJSON(categoriesJson.getJSONObject(categoryId));
		}
	}
	
}
