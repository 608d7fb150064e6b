package com.melvarex.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page bookmarked in the reader: the contentId, a label and the 0-based page index.
 */
public class Bookmark implements JSONParcelable {
    public String contentId;
    public String label;
    public int pageNumber;

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        contentId = jsonObject.getString("contentId");
        label = jsonObject.optString("label");
        pageNumber = jsonObject.getInt("pageNumber");
    }

    @Override
    public JSONObject parseToJSON() {
        final JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("contentId", contentId);
            jsonObject.put("label", label);
            jsonObject.put("pageNumber", pageNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
