package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One reflowed article of an issue, as listed in the reflow/reflow.json array:
 * {"id", "title", "subtitle", "pages": [1-based page numbers], "images": [paths relative to the
 * reflow folder]}. Its HTML is reflow/html/&lt;id&gt;.html or reflow/html/&lt;id&gt;_encrypt.html.
 */
public class ReflowArticle implements JSONParcelable {
    private static final String ID = "id";
    private static final String TITLE = "title";
    private static final String SUBTITLE = "subtitle";
    private static final String PAGES = "pages";
    private static final String IMAGES = "images";

    public String id;
    public String title;
    public String subtitle;
    private final List<Integer> associatedPagesNumbers = new ArrayList<>();
    private final List<String> associatedImages = new ArrayList<>();

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        id = jsonObject.getString(ID);
        title = jsonObject.optString(TITLE);
        subtitle = jsonObject.optString(SUBTITLE);

        associatedPagesNumbers.clear();
        final JSONArray pagesArray = jsonObject.optJSONArray(PAGES);

        for (int i = 0; pagesArray != null && i < pagesArray.length(); i++) {
            associatedPagesNumbers.add(pagesArray.getInt(i));
        }

        associatedImages.clear();
        final JSONArray imagesArray = jsonObject.optJSONArray(IMAGES);

        for (int i = 0; imagesArray != null && i < imagesArray.length(); i++) {
            associatedImages.add(imagesArray.getString(i));
        }
    }

    @Override
    public JSONObject parseToJSON() {
        final JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(ID, id);
            jsonObject.put(TITLE, title);
            jsonObject.put(SUBTITLE, subtitle);
            jsonObject.put(PAGES, new JSONArray(associatedPagesNumbers));
            jsonObject.put(IMAGES, new JSONArray(associatedImages));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public List<Integer> getAssociatedPagesNumbers() {
        return associatedPagesNumbers;
    }

    public List<String> getAssociatedImages() {
        return associatedImages;
    }
}
